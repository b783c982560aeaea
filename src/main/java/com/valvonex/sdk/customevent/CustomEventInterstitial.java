package com.valvonex.sdk.customevent;

import android.content.Context;

import java.util.Map;

/**
 * Interface for interstitial custom event details.
 */
public interface CustomEventInterstitial extends CustomEvent {

    /**
     * Loads the interstitial ad specified by the data parameter, without showing it.  The outcome
     * is reported once through the load listener.
     *
     * @param context                   the context used to initiate the request
     *                                  and potentially load the ad
     * @param customEventLoadListener   the listener to designate interaction with
     *                                  ValvonexCore
     * @param customEventData           data specific to the custom event implementation.  Can
     *                                  potentially be any kind of data.
     * @param localExtras               extra custom event information, if any
     * @param serverExtras              extra custom event server info, if any (the request
     *                                  token of the load)
     */
    void loadInterstitialAd(Context context, CustomEventLoadListener customEventLoadListener,
                            String customEventData, Map<String, Object> localExtras,
                            String serverExtras);

    /**
     * Tells the custom event to show the previously loaded interstitial ad full screen.
     *
     * @param customEventShowListener   the listener to designate interaction with
     *                                  ValvonexCore
     */
    void showInterstitialAd(CustomEventShowListener customEventShowListener);
}
