package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Interface for banner custom event details.
 */
public interface CustomEventBanner extends CustomEvent {

    /**
     * Loads the banner ad specified by the data parameter, without showing it.  The outcome is
     * reported once through the load listener.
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
    void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener,
                      String customEventData, Map<String, Object> localExtras,
                      String serverExtras);

    /**
     * Tells the custom event to show the previously loaded banner ad inside the given view.
     *
     * @param bannerView                the view that will contain the banner
     * @param customEventShowListener   the listener to designate interaction with
     *                                  ValvonexCore
     */
    void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener);
}
