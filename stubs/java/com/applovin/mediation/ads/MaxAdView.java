/*
 * Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView), which is not
 * served here. It shows nothing and never loads an ad: every loadAd is answered with
 * onAdLoadFailed(NO_FILL) on the main thread, through the listener set on the view, as the SDK
 * would.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends RelativeLayout {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private final Map<String, Object> localExtraParameters = new HashMap<>();
	private MaxAdViewAdListener listener;
	private boolean destroyed;

	public MaxAdView(String adUnitId, Context context) {
		this(adUnitId, MaxAdFormat.BANNER, context);
	}

	public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
		super(context);
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdViewAdListener listener) {
		this.listener = listener;
	}

	public void setLocalExtraParameter(String key, Object value) {
		localExtraParameters.put(key, value);
	}

	/**
	 * No mediated network is reachable, so the request ends in NO_FILL. After destroy() nothing is
	 * reported.
	 */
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

	/**
	 * The stand-in never refreshes on its own, so there is nothing to stop.
	 */
	public void stopAutoRefresh() {
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		localExtraParameters.clear();
	}
}
