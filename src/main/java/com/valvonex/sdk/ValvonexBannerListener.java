/*
 * Defines the banner callbacks as an abstract class whose methods are all empty, so callers
 * override only the events they care about.
 */
package com.valvonex.sdk;

/**
 * ValvonexBanner's internal listener forwards each event through SdkEventHandler to the instance
 * set with setAdListener, and also schedules refreshes after onAdLoaded and after some onAdFailed
 * reasons.
 */
public abstract class ValvonexBannerListener {

    /**
     * Called when an ad is loaded
     *
     * @param bannerAd the affected banner ad
     */
    public void onAdLoaded(ValvonexBanner bannerAd) {

    }

    /**
     * Called when a video ad has been started
     *
     * @param bannerAd the affected banner ad
     */
    public void onAdVideoStarted(ValvonexBanner bannerAd) {

    }

    /**
     * Called when a video ad has been completed
     *
     * @param bannerAd the affected banner ad
     */
    public void onAdVideoCompleted(ValvonexBanner bannerAd) {

    }

    /**
     * Called when the banner ad is clicked
     * @param bannerAd the affected banner ad
     */
    public void onAdClicked(ValvonexBanner bannerAd) {

    }

    /**
     * Called when the banner ad has expanded
     * @param bannerAd the affected banner ad
     */
    public void onAdExpanded(ValvonexBanner bannerAd) {

    }

    /**
     * Called when the banner ad has collapsed
     * @param bannerAd the affected banner ad
     */
    public void onAdCollapsed(ValvonexBanner bannerAd) {

    }

    /**
     * Called when the banner ad has failed for any reason
     * @param bannerAd the affected banner ad
     * @param reason reason for the error, see {@link Reason}
     */
    public void onAdFailed(ValvonexBanner bannerAd, Reason reason) {

    }


}
