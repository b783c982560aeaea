/*
 * Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView), which is not
 * served here. Like MAX, a load creates the mediation adapter of the waterfall (see MaxWaterfall;
 * MAX's ad server can't be had, so the waterfall is given by system properties), calls it off the
 * main thread, shows the banner view it loads and reports its events to the listener on the main
 * thread. With no adapter given, or when the adapter can't be created or called, the load answers
 * onAdLoadFailed(NO_FILL).
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends RelativeLayout {

	private static final String TAG = "MaxAdView";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private final MaxAdFormat adFormat;
	private final Map<String, Object> localExtraParameters = new HashMap<>();
	private MaxAdViewAdListener listener;
	private MaxAdapter adapter;
	private boolean destroyed;

	public MaxAdView(String adUnitId, Context context) {
		this(adUnitId, MaxAdFormat.BANNER, context);
	}

	public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
		super(context);
		this.adUnitId = adUnitId;
		this.adFormat = adFormat;
	}

	public void setListener(MaxAdViewAdListener listener) {
		this.listener = listener;
	}

	public void setLocalExtraParameter(String key, Object value) {
		localExtraParameters.put(key, value);
	}

	public void loadAd() {
		MaxAdapter created = null;
		try {
			created = MaxWaterfall.createAdapter(getContext());
		} catch (Exception e) {
			Log.w(TAG, "Cannot create mediation adapter: " + e);
		}

		if (!(created instanceof MaxAdViewAdapter) || !(getContext() instanceof Activity)) {
			reportLoadFailed(MaxAdapterError.NO_FILL);
			return;
		}

		final MaxAdViewAdapter adViewAdapter = (MaxAdViewAdapter) created;
		final Activity activity = (Activity) getContext();
		final MaxAdapter previous = adapter;
		adapter = adViewAdapter;
		if (previous != null) {
			previous.onDestroy();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					adViewAdapter.initialize(MaxWaterfall.initializationParameters(), activity, new MaxAdapter.OnCompletionListener() {
						@Override
						public void onCompletion(MaxAdapter.InitializationStatus status, String errorMessage) {
						}
					});
					adViewAdapter.loadAdViewAd(MaxWaterfall.responseParameters(localExtraParameters), adFormat, activity, new AdapterListener());
				} catch (Exception e) {
					Log.w(TAG, "Mediation adapter failed to load an ad: " + e);
					reportLoadFailed(MaxAdapterError.NO_FILL);
				}
			}
		}, "MaxAdView_load").start();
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
		if (adapter != null) {
			adapter.onDestroy();
			adapter = null;
		}
		removeAllViews();
	}

	private void reportLoadFailed(final MaxAdapterError error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onAdLoadFailed(adUnitId, error);
				}
			}
		});
	}

	/** Passes the adapter's events on to the app's listener, on the main thread. */
	private class AdapterListener implements MaxAdViewAdapterListener {

		@Override
		public void onAdViewAdLoaded(final View adView) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					if (adView.getParent() instanceof ViewGroup) {
						((ViewGroup) adView.getParent()).removeView(adView);
					}
					removeAllViews();
					addView(adView);
					if (listener != null) {
						// This stub hands every event the one shared MaxWaterfall.AD, which
						// reports nothing, where MAX hands a MaxAd describing the ad that loaded.
						listener.onAdLoaded(MaxWaterfall.AD);
					}
				}
			});
		}

		@Override
		public void onAdViewAdLoadFailed(MaxAdapterError error) {
			reportLoadFailed(error);
		}

		@Override
		public void onAdViewAdDisplayed() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && listener != null) {
						listener.onAdDisplayed(MaxWaterfall.AD);
					}
				}
			});
		}

		@Override
		public void onAdViewAdClicked() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && listener != null) {
						listener.onAdClicked(MaxWaterfall.AD);
					}
				}
			});
		}

		@Override
		public void onAdViewAdExpanded() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && listener != null) {
						listener.onAdExpanded(MaxWaterfall.AD);
					}
				}
			});
		}

		@Override
		public void onAdViewAdCollapsed() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && listener != null) {
						listener.onAdCollapsed(MaxWaterfall.AD);
					}
				}
			});
		}
	}
}
