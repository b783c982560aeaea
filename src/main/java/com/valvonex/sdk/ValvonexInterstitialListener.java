/*
 * Base class for interstitial callbacks. Every method is an empty default, so apps override only
 * what they need. When set through ValvonexInterstitial, the dismissed, failed-to-load and
 * failed-to-show events are followed by destroy(), so the interstitial cannot be loaded or shown
 * again.
 */
package com.valvonex.sdk;

public abstract class ValvonexInterstitialListener {

    /**
     * Called when an ad has been loaded and is ready to be shown
     *
     * @param interstitialAd the affected interstitial ad
     */
    public void onAdLoaded(ValvonexInterstitial interstitialAd) {

    }

    /**
     * Called when the ad has been shown
     *
     * @param interstitialAd the affected interstitial ad
     */
    public void onAdShown(ValvonexInterstitial interstitialAd) {

    }

    /**
     * Called when the interstitial ad is clicked
     *
     * @param interstitialAd the affected interstitial ad
     */
    public void onAdClicked(ValvonexInterstitial interstitialAd) {

    }

    /**
     * Called when the interstitial ad has been dismissed
     *
     * @param interstitialAd the affected interstitial ad
     */
    public void onAdDismissed(ValvonexInterstitial interstitialAd) {

    }

    /**
     * Called when the ad has failed to load
     * @param interstitialAd the affected interstitial ad
     * @param reason reason for the error, see {@link Reason}
     */
    public void onAdFailedToLoad(ValvonexInterstitial interstitialAd, Reason reason) {

    }

    /**
     * Called when the ad has failed to show
     * @param interstitialAd the affected interstitial ad
     * @param reason reason for the error, see {@link Reason}
     */
    public void onAdFailedToShow(ValvonexInterstitial interstitialAd, Reason reason) {

    }

}
