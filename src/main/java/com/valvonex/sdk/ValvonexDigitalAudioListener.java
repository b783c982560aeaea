/*
 * Declares the digital audio ad callbacks as empty methods, so callers override only the ones they
 * need.
 */
package com.valvonex.sdk;

/**
 * Set through ValvonexDigitalAudio.setAdListener, which wraps it: onAdFailedToLoad,
 * onAdFailedToStart and onAdDismissed are each followed by destroy of the ad view, so that
 * instance cannot be loaded again after any of those callbacks.
 */
public abstract class ValvonexDigitalAudioListener {

    /**
     * Called when an ad has been loaded and is ready to be started
     *
     * @param bannerAd the affected ad
     */
    public void onAdLoaded(ValvonexDigitalAudio bannerAd) {

    }

    /**
     * Called when the ad has been started
     *
     * @param digitalAudio the affected ad
     */
    public void onAdStarted(ValvonexDigitalAudio digitalAudio) {

    }

    /**
     * Called when the ad audio has been completed
     *
     * @param digitalAudio the affected ad
     */
    public void onAdAudioCompleted(ValvonexDigitalAudio digitalAudio) {

    }

    /**
     * Called when the ad audio has been started
     *
     * @param digitalAudio the affected ad
     */
    public void onAdAudioStarted(ValvonexDigitalAudio digitalAudio) {

    }

    /**
     * Called when the ad is clicked
     * @param digitalAudio the affected ad
     */
    public void onAdClicked(ValvonexDigitalAudio digitalAudio) {

    }

    /**
     * Called when the ad has failed to load
     * @param digitalAudio the affected ad
     * @param reason reason for the error, see {@link Reason}
     */
    public void onAdFailedToLoad(ValvonexDigitalAudio digitalAudio, Reason reason) {

    }

    /**
     * Called when the ad has failed to start
     * @param digitalAudio the affected ad
     * @param reason reason for the error, see {@link Reason}
     */
    public void onAdFailedToStart(ValvonexDigitalAudio digitalAudio, Reason reason) {

    }

    /**
     * Called when the ad has been dismissed
     *
     * @param digitalAudio The affected ad
     */
    public void onAdDismissed(ValvonexDigitalAudio digitalAudio) {

    }

}
