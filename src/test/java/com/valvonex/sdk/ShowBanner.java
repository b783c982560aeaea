package com.valvonex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.bridavik.AppFlow;

import adstub.ValvonexAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's ad SDK example: initialises the SDK against the stand-in ad server, loads a banner
 * for zone 7 (-Dzone=N for another) and prints what the banner got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValvonexBannerTest.FinishingShadowWebView.class)
public class ShowBanner {

	@Test
	public void show() throws Exception {
		ValvonexAdServer.start(0);
		com.valvonex.sdk.util.Config.setServerProtocol("http");
		com.valvonex.sdk.util.Config.setServerHost(ValvonexAdServer.baseUrl().substring("http://".length()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<String> result = new AtomicReference<>();

		ValvonexSdk.init(activity, 1, new ValvonexSdkListener() {
			@Override
			public void onSdkInitialized() {
				result.set("initialised");
			}

			@Override
			public void onSdkFailedToInitialize(Reason reason) {
				result.set("SDK failed to initialise: " + reason);
			}
		});
		AppFlow.idleUntil(() -> result.get() != null);
		System.out.println("ValvonexSdk: " + result.getAndSet(null));

		ValvonexBanner banner = new ValvonexBanner(activity);
		activity.setContentView(banner);
		banner.setAdListener(new ValvonexBannerListener() {
			@Override
			public void onAdLoaded(ValvonexBanner bannerAd) {
				result.set("loaded");
			}

			@Override
			public void onAdFailed(ValvonexBanner bannerAd, Reason reason) {
				result.set("failed: " + reason);
			}
		});
		banner.loadAd(Integer.getInteger("zone", 7));
		AppFlow.idleUntil(() -> result.get() != null);
		System.out.println("ValvonexBanner: " + result.get());

		WebView ad = ValvonexBannerTest.findWebView(banner);
		if (ad != null) {
			String page = shadowOf(ad).getLastLoadDataWithBaseURL().data;
			String body = page.substring(page.indexOf("<body>") + "<body>".length(), page.indexOf("</body>"));
			System.out.println("The ad shows: " + body.replaceAll("<[^>]*>", "").trim());
		}
		ValvonexAdServer.stop();
	}
}
