package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SDK internal factory for obtaining CustomEvents
 *
 */
public class CustomEventFactory {

    /**
     * Loads the class named in the config and calls its static getInstance. The two-argument form
     * (AdType, String) is tried first; if it is missing, the one-argument (String) form is used.
     * If neither exists, NoSuchMethodException reaches the caller.
     */
    private static CustomEvent getCustomEvent(CustomEventConfig customEventConfig, AdType adType)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Class<?> clazz = Class.forName(customEventConfig.getClassName());
        Method m;
        try {
            m = clazz.getMethod("getInstance", AdType.class, String.class);
            // Invoked with a null target, so getInstance must be static; exceptions it throws come
            // back wrapped in InvocationTargetException.
            return (CustomEvent)m.invoke(null, adType, customEventConfig.getData());
        } catch (NoSuchMethodException e) {
            m = clazz.getMethod("getInstance", String.class);
            return (CustomEvent)m.invoke(null, customEventConfig.getData());
        }
    }

    /**
     * Returns a CustomEventBanner as specified by the CustomEventConfig parameter
     * @param customEventConfig CustomEventConfig describing this custom event
     * @return  the CustomEventBanner
     */
    public static CustomEventBanner getCustomEventBanner(CustomEventConfig customEventConfig)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        // The cast throws ClassCastException if the named class returns an object that is not a
        // CustomEventBanner.
        return (CustomEventBanner) CustomEventFactory.getCustomEvent(customEventConfig,
                AdType.BANNER);
    }

    /**
     * Returns a CustomEventDigitalAudio as specified by the CustomEventConfig parameter
     * @param customEventConfig CustomEventConfig describing this custom event
     * @return  the CustomEventDigitalAudio
     */
    public static CustomEventDigitalAudio getCustomEventDigitalAudio(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventDigitalAudio) CustomEventFactory.getCustomEvent(customEventConfig,
                AdType.DIGITAL_AUDIO);
    }

    /**
     * Returns a CustomEventInterstitial as specified by the CustomEventConfig parameter
     * @param customEventConfig CustomEventConfig describing this custom event
     * @return  the CustomEventInterstitial
     */
    public static CustomEventInterstitial getCustomEventInterstitial(
            CustomEventConfig customEventConfig) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException {
        return (CustomEventInterstitial) CustomEventFactory.getCustomEvent(customEventConfig,
                AdType.INTERSTITIAL);
    }
}
