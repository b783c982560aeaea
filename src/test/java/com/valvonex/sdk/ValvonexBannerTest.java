package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bridavik.AppFlow;

import adstub.ValvonexAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ad SDK against the stand-in ad server: a banner loads the server's ad, and an empty answer
 * fails the banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValvonexBannerTest.FinishingShadowWebView.class)
public class ValvonexBannerTest {

	/** Robolectric's WebView has no page engine: this one reports every page it is given as finished. */
	@Implements(WebView.class)
	public static class FinishingShadowWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	private Activity activity;
	private final AtomicReference<ValvonexBanner> loaded = new AtomicReference<>();
	private final AtomicReference<Reason> failed = new AtomicReference<>();

	@Before
	public void setUp() throws Exception {
		ValvonexAdServer.start(0);
		com.valvonex.sdk.util.Config.setServerProtocol("http");
		com.valvonex.sdk.util.Config.setServerHost(ValvonexAdServer.baseUrl().substring("http://".length()));

		activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The SDK initialises once per process, and the sandbox keeps it between tests
		if (!ValvonexSdk.getAdaptersInitialized()) {
			AtomicBoolean initialized = new AtomicBoolean(false);
			AtomicReference<Reason> initFailure = new AtomicReference<>();
			ValvonexSdk.init(activity, 1, new ValvonexSdkListener() {
				@Override
				public void onSdkInitialized() {
					initialized.set(true);
				}

				@Override
				public void onSdkFailedToInitialize(Reason reason) {
					initFailure.set(reason);
				}
			});
			AppFlow.idleUntil(() -> initialized.get() || initFailure.get() != null);
			assertNull(initFailure.get());
		}
	}

	@After
	public void tearDown() {
		ValvonexAdServer.stop();
	}

	private ValvonexBanner loadBanner(int zoneId) {
		ValvonexBanner banner = new ValvonexBanner(activity);
		activity.setContentView(banner);
		banner.setAdListener(new ValvonexBannerListener() {
			@Override
			public void onAdLoaded(ValvonexBanner bannerAd) {
				loaded.set(bannerAd);
			}

			@Override
			public void onAdFailed(ValvonexBanner bannerAd, Reason reason) {
				failed.set(reason);
			}
		});
		banner.loadAd(zoneId);
		AppFlow.idleUntil(() -> loaded.get() != null || failed.get() != null);
		return banner;
	}

	@Test
	public void bannerShowsTheAdServersAdAndReportsItLoaded() {
		ValvonexBanner banner = loadBanner(7);

		assertNull(failed.get());
		assertSame(banner, loaded.get());
		AppFlow.idleUntil(() -> banner.getChildCount() == 1);
		WebView webView = findWebView(banner);
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Test ad for zone 7 of " + activity.getPackageName()));
	}

	@Test
	public void emptyAdListFailsTheBannerWithNoFill() {
		ValvonexBanner banner = loadBanner(0);

		assertNull(loaded.get());
		assertEquals(Reason.NO_FILL, failed.get());
		assertEquals(0, banner.getChildCount());
	}

	static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
