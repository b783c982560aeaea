/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which is not
 * served here. It shows nothing and never loads an ad: every loadAd is answered with a no-fill
 * failure on the main thread, through the AdListener set on the view, as the SDK would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * No ad network is reachable, so the request ends in ERROR_CODE_NO_FILL. After destroy() nothing
	 * is reported.
	 */
	public void loadAd(AdRequest adRequest) {
		// This stub does not check that the ad unit and size were set; the SDK throws
		// IllegalStateException in that case. Here unset values show as null in the message.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
							"No fill for ad unit " + adUnitId + " (" + adSize + ")"));
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
	}
}
