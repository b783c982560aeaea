/*
 * Stand-in for AppLovin MAX's interstitial (com.applovin.mediation.ads.MaxInterstitialAd), which
 * is not served here. Like MAX, a load creates the mediation adapter of the waterfall (see
 * MaxWaterfall; MAX's ad server can't be had, so the waterfall is given by system properties) and
 * calls it off the main thread; the ad is ready once the adapter reports it loaded, and showAd asks
 * the same adapter to show it. Events reach the listener on the main thread. With no adapter given,
 * or when the adapter can't be created or called, the load answers onAdLoadFailed(NO_FILL); showAd
 * without a loaded ad answers onAdDisplayFailed.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

import java.util.HashMap;
import java.util.Map;

public class MaxInterstitialAd {

	private static final String TAG = "MaxInterstitialAd";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private final Activity activity;
	private final Map<String, Object> localExtraParameters = new HashMap<>();
	private MaxAdListener listener;
	private MaxInterstitialAdapter adapter;
	private MaxAdapterResponseParameters parameters;
	private volatile boolean ready;
	private boolean destroyed;

	public MaxInterstitialAd(String adUnitId, Activity activity) {
		this.adUnitId = adUnitId;
		this.activity = activity;
	}

	public void setListener(MaxAdListener listener) {
		this.listener = listener;
	}

	public void setLocalExtraParameter(String key, Object value) {
		localExtraParameters.put(key, value);
	}

	public void loadAd() {
		MaxAdapter created = null;
		try {
			created = MaxWaterfall.createAdapter(activity);
		} catch (Exception e) {
			Log.w(TAG, "Cannot create mediation adapter: " + e);
		}

		if (!(created instanceof MaxInterstitialAdapter)) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdLoadFailed(adUnitId, MaxAdapterError.NO_FILL);
				}
			});
			return;
		}

		if (adapter != null) {
			adapter.onDestroy();
		}
		ready = false;
		adapter = (MaxInterstitialAdapter) created;
		parameters = MaxWaterfall.responseParameters(localExtraParameters);
		final MaxInterstitialAdapter loadingAdapter = adapter;
		final MaxAdapterResponseParameters loadParameters = parameters;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingAdapter.initialize(MaxWaterfall.initializationParameters(), activity, new MaxAdapter.OnCompletionListener() {
						@Override
						public void onCompletion(MaxAdapter.InitializationStatus status, String errorMessage) {
						}
					});
					loadingAdapter.loadInterstitialAd(loadParameters, activity, adapterListener);
				} catch (Exception e) {
					Log.w(TAG, "Mediation adapter failed to load an ad: " + e);
					adapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
				}
			}
		}, "MaxInterstitialAd_load").start();
	}

	public boolean isReady() {
		return ready;
	}

	public void showAd() {
		if (!ready || adapter == null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdDisplayFailed(MaxWaterfall.AD, MaxAdapterError.NO_FILL);
				}
			});
			return;
		}

		// An ad is shown once
		ready = false;
		final MaxInterstitialAdapter showingAdapter = adapter;
		final MaxAdapterResponseParameters showParameters = parameters;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					showingAdapter.showInterstitialAd(showParameters, activity, adapterListener);
				} catch (Exception e) {
					Log.w(TAG, "Mediation adapter failed to show an ad: " + e);
					adapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		ready = false;
		listener = null;
		localExtraParameters.clear();
		if (adapter != null) {
			adapter.onDestroy();
			adapter = null;
		}
	}

	/** Runs an event on the main thread unless the ad was destroyed or has no listener. */
	private void post(final Runnable event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					event.run();
				}
			}
		});
	}

	/** Passes the adapter's events on to the app's listener. */
	private final MaxInterstitialAdapterListener adapterListener = new MaxInterstitialAdapterListener() {
		@Override
		public void onInterstitialAdLoaded() {
			ready = true;
			post(new Runnable() {
				@Override
				public void run() {
					// Every event gets the one shared MaxWaterfall.AD, which reports nothing,
					// where MAX passes a MaxAd describing this ad.
					listener.onAdLoaded(MaxWaterfall.AD);
				}
			});
		}

		@Override
		public void onInterstitialAdLoadFailed(final MaxAdapterError error) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdLoadFailed(adUnitId, error);
				}
			});
		}

		@Override
		public void onInterstitialAdDisplayed() {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdDisplayed(MaxWaterfall.AD);
				}
			});
		}

		@Override
		public void onInterstitialAdDisplayFailed(final MaxAdapterError error) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdDisplayFailed(MaxWaterfall.AD, error);
				}
			});
		}

		@Override
		public void onInterstitialAdClicked() {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdClicked(MaxWaterfall.AD);
				}
			});
		}

		@Override
		public void onInterstitialAdHidden() {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onAdHidden(MaxWaterfall.AD);
				}
			});
		}
	};
}
