/*
 * Stand-in for Google Mobile Ads' ad listener (com.google.android.gms.ads.AdListener), which is
 * not served here. As in the SDK, every callback does nothing unless overridden.
 */
package com.google.android.gms.ads;

/**
 * The SDK's onAdClicked and onAdImpression callbacks are absent in this stub.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
