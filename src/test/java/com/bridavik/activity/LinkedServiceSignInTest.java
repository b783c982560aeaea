package com.bridavik.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bridavik.AppFlow;
import com.bridavik.BridavikApplication;
import com.bridavik.net.api.image.FlickrAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servicestub.ServiceStub;

/**
 * Buffer's and Flickr's sign-in screens completed against their stand-ins. No screen of the app
 * opens them, so each is started as its caller would start it; the user's answer is given at the
 * stand-in and the callback URL handed to the web view's client, as AppFlow does for Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedServiceSignInTest {

	private ServiceStub services;

	@Before
	public void startServices() throws Exception {
		services = ServiceStub.start(0);
		System.setProperty("bridavik.buffer.url", services.baseUrl());
		System.setProperty("bridavik.flickr.url", services.baseUrl());
	}

	@After
	public void stopServices() {
		System.clearProperty("bridavik.buffer.url");
		System.clearProperty("bridavik.flickr.url");
		services.stop();
	}

	@Test
	public void buffersSignInEndsWithTheAccessTokenBufferHandedOut() {
		services.bufferClient("YOUR_BUFFER_CLIENT_ID", "YOUR_BUFFER_CLIENT_SECRET", BufferAccessActivity.CALLBACK_URL);
		Activity screen = Robolectric.buildActivity(BufferAccessActivity.class).setup().get();

		answer(screen, services.bufferAuthorize(loaded(screen), true));

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(services.bufferTokens().get(0), shadowOf(screen).getResultIntent().getStringExtra(BufferAccessActivity.ACCESS_TOKEN_KEY));
	}

	@Test
	public void flickrsSignInStoresTheTokenFlickrHandedOut() {
		services.flickrApp(FlickrAPI.FLICKR_API_KEY, "5ecre7", "http://app.example/callbackflickr");
		Intent intent = new Intent().putExtra(FlickrAccessActivity.PARAM_API_KEY, FlickrAPI.FLICKR_API_KEY)
				.putExtra(FlickrAccessActivity.PARAM_API_SIG, "5ecre7");
		Activity screen = Robolectric.buildActivity(FlickrAccessActivity.class, intent).setup().get();

		answer(screen, services.flickrAuthorize(loaded(screen)));

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(services.flickrTokens().get(0),
				BridavikApplication.getApp().getPrefs().getOriginPreferences().getString("flickr_token", null));
	}

	// ---- helpers ----

	/** The sign-in page the screen's web view was given. */
	private static String loaded(Activity screen) {
		WebView browser = webView(screen.getWindow().getDecorView());
		AppFlow.idleUntil(() -> shadowOf(browser).getLastLoadedUrl() != null);
		return shadowOf(browser).getLastLoadedUrl();
	}

	/** Hands where the service sends the browser to the web view's client, then waits for the screen to finish. */
	private static void answer(Activity screen, String callback) {
		WebView browser = webView(screen.getWindow().getDecorView());
		shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, callback);
		AppFlow.idleUntil(screen::isFinishing);
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
