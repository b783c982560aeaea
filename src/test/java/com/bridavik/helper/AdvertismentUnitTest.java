/*
 * Drives the main screen's ad slot from sign-in to the shown or missing banner, with the banner
 * request answered by whichever adapter class the applovin.max.adapter system property names.
 * RecordingAdapter keeps its request count and fill flag in static fields, so @Before resets the
 * count and sets the property, and @After clears every property and stops the ad server so nothing
 * reaches the next test. The shadow WebView is installed for the whole class, so every page loaded
 * into a web view reports as finished.
 */
package com.bridavik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.bridavik.AppFlow;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.TestAccounts;
import com.bridavik.TwitterStandIn;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import adstub.ValvonexAdServer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main screen's ad slot, from the launcher: its banner request goes through the AppLovin MAX
 * stand-in, which loads the mediation adapter it is given (applovin.max.adapter) as MAX does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertismentUnitTest.FinishingShadowWebView.class)
public class AdvertismentUnitTest {

	/** Robolectric's WebView has no page engine: this one reports every page it is given as finished. */
	@Implements(WebView.class)
	public static class FinishingShadowWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// The success callbacks run before the load is passed on to ShadowWebView, so the
			// view's client sees the page finish within this call.
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** The mediation adapter MAX is given: it counts the banner requests and fills them or not. */
	public static class RecordingAdapter extends MediationAdapterBase implements MaxAdViewAdapter {
		/**
		 * Static because the adapter is created from its class name and not by the test; atomic
		 * because requests may be counted off the main thread.
		 */
		static final AtomicInteger requests = new AtomicInteger();
		/**
		 * Volatile so the value each test sets before signing in is seen by whatever thread runs
		 * the load.
		 */
		static volatile boolean fill;

		public RecordingAdapter(AppLovinSdk sdk) {
			super(sdk);
		}

		@Override
		public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
		}

		@Override
		public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
			// Every request is counted before it is answered: with fill an empty View is handed
			// back as the ad, without it the load fails with MaxAdapterError.NO_FILL.
			requests.incrementAndGet();
			if (fill) {
				listener.onAdViewAdLoaded(new View(activity));
			} else {
				listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
			}
		}

		@Override
		public String getSdkVersion() {
			return "test";
		}

		@Override
		public String getAdapterVersion() {
			return "test";
		}

		@Override
		public void onDestroy() {
		}
	}

	@Rule
	public final TwitterStandIn twitter = new TwitterStandIn();

	@Before
	public void giveMaxTheAdapter() {
		TestAccounts.signOutEveryone();
		RecordingAdapter.requests.set(0);
		// Must be set before each test signs in, since the sign-in leads to the banner request.
		System.setProperty("applovin.max.adapter", RecordingAdapter.class.getName());
	}

	@After
	public void cleanUp() {
		System.clearProperty("applovin.max.adapter");
		System.clearProperty("applovin.max.app_id");
		System.clearProperty("applovin.max.placement_id");
		ValvonexAdServer.stop();
		TestAccounts.signOutEveryone();
	}

	@Test
	public void withNoFillTheHomePageShowsNoAdAndNoError() {
		RecordingAdapter.fill = false;
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);

		// AdMob (first in the waterfall) has no fill either; then the MAX banner is asked.
		AppFlow.idleUntil(() -> RecordingAdapter.requests.get() == 1);
		// The stand-in's answer reaches the unit through the main thread.
		SystemClock.sleep(100);
		// Once SystemClock.sleep has moved the clock on by 100 ms, idling the main looper runs the
		// tasks that are then due, so the failed load has reached the slot before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(main.canShowAdsWithTheCurrentActiveFragment());
		assertEquals(View.GONE, main.findViewById(R.id.adholder).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.error_bar).getVisibility());
		assertFalse(main.isFinishing());
		// The count is still 1 after idling, so the no-fill answer did not lead to a second
		// request.
		assertEquals(1, RecordingAdapter.requests.get());
	}

	@Test
	public void theCloseButtonHidesTheShownAd() {
		RecordingAdapter.fill = true;
		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		ViewGroup slot = main.findViewById(R.id.adholder);

		AppFlow.idleUntil(() -> slot.getVisibility() == View.VISIBLE);
		// The close button is taken to be an ImageView child of the slot; if there are several,
		// the last one wins.
		View close = null;
		for (int i = 0; i < slot.getChildCount(); i++) {
			if (slot.getChildAt(i) instanceof ImageView) {
				close = slot.getChildAt(i);
			}
		}
		assertNotNull(close);

		close.performClick();
		// Checked right after the click, without idling, so the slot must be hidden within the
		// click itself.
		assertEquals(View.GONE, slot.getVisibility());
	}

	/**
	 * MAX mediating through the Valvonex SDK: the custom event initialises the SDK on MAX's loading
	 * thread and waits for it, then the slot shows the stand-in ad server's banner.
	 */
	@Test
	public void throughTheValvonexCustomEventTheSlotShowsTheAdServersBanner() throws Exception {
		// The ad server is started first because the SDK's host is taken from its baseUrl().
		ValvonexAdServer.start(0);
		com.valvonex.sdk.util.Config.setServerProtocol("http");
		com.valvonex.sdk.util.Config.setServerHost(ValvonexAdServer.baseUrl().substring("http://".length()));
		// Replaces the RecordingAdapter set in @Before with the custom event, which also reads the
		// app and placement ids below.
		System.setProperty("applovin.max.adapter", AppLovinValvonexCustomEvent.class.getName());
		System.setProperty("applovin.max.app_id", "1");
		System.setProperty("applovin.max.placement_id", "7");

		BridavikMain main = (BridavikMain) new AppFlow().signIn(twitter.stub, true);
		ViewGroup slot = main.findViewById(R.id.adholder);

		AppFlow.idleUntil(() -> slot.getVisibility() == View.VISIBLE);
		boolean bannerShown = false;
		for (int i = 0; i < slot.getChildCount(); i++) {
			View child = slot.getChildAt(i);
			// The banner counts as shown only if a visible container in the slot has exactly one
			// child and that child is a ValvonexBanner.
			if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE
					&& ((ViewGroup) child).getChildCount() == 1 && ((ViewGroup) child).getChildAt(0) instanceof ValvonexBanner) {
				bannerShown = true;
			}
		}
		assertTrue(bannerShown);
	}
}
