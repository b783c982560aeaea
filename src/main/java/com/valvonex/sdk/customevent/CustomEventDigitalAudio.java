package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Interface for DigitalAudio custom event details.
 */
public interface CustomEventDigitalAudio extends CustomEvent {

    /**
     * Loads the digital audio ad specified by the data parameter.  Each implementing
     * class will potentially perform different functions to load the content.
     *
     * @param context                   the context used to initiate the request
     *                                  and potentially load the ad
     * @param customEventLoadListener   the listener to designate interaction with
     *                                  ValvonexCore
     * @param customEventData           data specific to the custom event implementation.  Can
     *                                  potentially be any kind of data.
     * @param localExtras               extra custom event information, if any
     * @param serverExtras              extra custom event server info, if any
     */
    void loadDigitalAudioAd(Context context, CustomEventLoadListener customEventLoadListener,
                            String customEventData, Map<String, Object> localExtras,
                            String serverExtras);

    /**
     * Tells the custom event to start the previously loaded Digital Audio ad.
     *
     * @param customEventShowListener   the listener to designate interaction with
     *                                  ValvonexCore
     * @param adView                    the view that will contain the audio ad
     */
    void startDigitalAudioAd(ViewGroup adView, CustomEventShowListener customEventShowListener);
}
