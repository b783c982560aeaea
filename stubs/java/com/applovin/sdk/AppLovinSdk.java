/*
 * Stand-in for the AppLovin SDK entry point (com.applovin.sdk.AppLovinSdk), which is not served
 * here. It reaches no ad network: initialization completes at once, reported on the main thread
 * as the SDK does, and ads load only through the mediation adapter the MAX stand-ins are given
 * (com.applovin.mediation.ads.MaxWaterfall); without one they fail with no fill.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {

	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	private static AppLovinSdk instance;

	private String mediationProvider;

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public void setMediationProvider(String mediationProvider) {
		this.mediationProvider = mediationProvider;
	}

	public static void initializeSdk(Context context, final SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSdkInitialized(new AppLovinSdkConfiguration() {
					});
				}
			}
		});
	}
}
