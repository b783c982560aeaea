package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

/**
 * Interface used by CustomEvents to report ad load status.
 */
public interface CustomEventLoadListener {

    /**
     * Fired when a custom event has loaded an ad
     */
    void onAdLoaded();

    /**
     * Fired when a custom event has been unable to load an ad
     * @param reason    the reason the ad failed to load
     */
    void onAdFailedToLoad(Reason reason);
}
