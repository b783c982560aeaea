package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

/**
 * Listener to notify on various ad presentation lifecycle events.  Methods on this
 * interface are internal and complement CustomEventLoadListener.
 *
 */
public interface CustomEventShowListener {

    /**
     * Called when an ad was unable to be shown
     * @param reason    the reason the ad failed to be shown
     */
    void onAdFailedToShow(Reason reason);

    /**
     * Called when an ad is shown
     */
    void onAdShown();

    /**
     * Called when an ad is clicked through
     */
    void onAdClicked();

    /**
     * Called when an ad is dismissed from user view
     */
    void onAdDismissed();

    /**
     * Called when an ad is expanded
     */
    void onAdExpanded();

    /**
     * Called when an expanded ad is collapsed
     */
    void onAdCollapsed();

    /**
     * Called when an ad has started playing
     */
    void onAdVideoStarted();

    /**
     * Called when an ad has finished playing
     */
    void onAdVideoCompleted();
}
