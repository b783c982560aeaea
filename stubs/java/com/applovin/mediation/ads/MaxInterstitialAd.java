/*
 * Stand-in for AppLovin MAX's interstitial (com.applovin.mediation.ads.MaxInterstitialAd), which
 * is not served here. It never loads an ad: every loadAd is answered with onAdLoadFailed(NO_FILL)
 * on the main thread, so it is never ready, and showAd is answered with onAdDisplayFailed.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private final Map<String, Object> localExtraParameters = new HashMap<>();
	private MaxAdListener listener;
	private boolean destroyed;

	public MaxInterstitialAd(String adUnitId, Activity activity) {
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdListener listener) {
		this.listener = listener;
	}

	public void setLocalExtraParameter(String key, Object value) {
		localExtraParameters.put(key, value);
	}

	public void loadAd() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onAdLoadFailed(adUnitId, MaxAdapterError.NO_FILL);
				}
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Nothing was loaded, so there is nothing to show: the SDK reports a display failure.
	 */
	public void showAd() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onAdDisplayFailed(null, MaxAdapterError.NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		localExtraParameters.clear();
	}
}
