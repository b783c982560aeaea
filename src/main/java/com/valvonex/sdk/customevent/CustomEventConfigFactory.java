package com.valvonex.sdk.customevent;

import android.text.TextUtils;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates CustomEventConfig objects for easy representation of different types of
 * custom events.
 */
public class CustomEventConfigFactory {

    private static final String LOG_TAG = "CustomEventConfigFactory";

    /**
     * Creates a custom event configuration representing a mediated ad request, as opposed to
     * a Valvonex-directed ad request.  The ad engine is left null.
     * @param customEventClass              the class name of the custom event
     * @param customEventData               the data associated with the custom event
     * @param adRequestTrackingUrlList      the list of ad requested event URLs
     * @param adReceivedTrackingUrlList     the list of ad received event URLs
     * @param adUsedTrackingUrlList         the list of ad used event URLs
     * @param customEventLoadTimeout        the amount of time to allow for a slow-to-load
     *                                      custom event
     * @param adWidth                       the width of the ad, in dp
     * @param adHeight                      the height of the ad, in dp
     * @return  a valid CustomEventConfig object if the custom event class name is not empty,
     *          and null if the custom event class name is empty
     */
    public static CustomEventConfig getMediatedCustomEventConfig(
            String customEventClass,
            String customEventData,
            List<String> adRequestTrackingUrlList,
            List<String> adReceivedTrackingUrlList,
            List<String> adUsedTrackingUrlList,
            long customEventLoadTimeout, double adWidth, double adHeight) {

        // TextUtils.isEmpty treats null and "" alike, so either one yields null here.
        if (TextUtils.isEmpty(customEventClass)) {
            Vlog.w(LOG_TAG,
                    "Cannot build custom event config because custom event class parameter is empty");
            return null;
        }

        // Mediated configs never carry an ad engine, and customJsPassbackTimeout and
        // expirationTime keep their zero defaults.
        return new CustomEventConfig(
                customEventClass,
                customEventData,
                adRequestTrackingUrlList,
                adReceivedTrackingUrlList,
                adUsedTrackingUrlList,
                null,
                customEventLoadTimeout,
                adWidth,
                adHeight);
    }

    /**
     * Creates a custom event configuration from data contained with the raw ad response
     * data structure.  Null is returned if a config cannot be built.<p></p>
     * <p>
     *     If a custom event class name is set, it is used with the built ad data.
     *     Otherwise the creative parameter must not be empty, and the ad type determines
     *     which Valvonex custom event class is used.
     * </p>
     * @param adType                        ad type - banner, interstitial or digital audio
     * @param zoneType                      the zone type
     * @param isOmEnabled                   true if open measurement is enabled for this
     *                                      ad, false if not
     * @param omPartnerName                 the open measurement partner name
     * @param omSdkUrl                      the open measurement SDK URL
     * @param creative                      the actual ad object
     * @param adWidth                       the width of the ad
     * @param adHeight                      the height of the ad
     * @param adRequestTrackingUrlList      the ad requested tracking URL list
     * @param adReceivedTrackingUrlList     the ad received tracking URL list
     * @param adUsedTrackingUrlList         the ad used tracking URL list
     * @param customJsPassbackTimeout       the timeout for the custom JavaScript passback
     * @param adEngine                      the engine used to serve this ad
     * @param customEventLoadTimeout        the amount of time to allow for a slow-to-load
     *                                      custom event
     * @param suppressCloseButton           true if the close button should be suppressed
     *                                      on this ad, false if not
     * @param customEventClass              the class name of the custom event, or empty
     *                                      string if the creative param should be used
     * @param customEventData               the data associated with the custom event
     * @return  a valid CustomEventConfig, or null if a config could not be built
     */
    public static CustomEventConfig getValvonexCustomEventConfig(AdType adType,
                                                               String zoneType,
                                                               boolean isOmEnabled,
                                                               String omPartnerName,
                                                               String omSdkUrl,
                                                               String creative,
                                                               double adWidth,
                                                               double adHeight,
                                                               List<String> adRequestTrackingUrlList,
                                                               List<String> adReceivedTrackingUrlList,
                                                               List<String> adUsedTrackingUrlList,
                                                               long customJsPassbackTimeout,
                                                               AdEngine adEngine,
                                                               long customEventLoadTimeout,
                                                               boolean suppressCloseButton,
                                                               String customEventClass,
                                                               String customEventData) {

        // Build a JSON string to be used as our internal data structure
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null creative, zone type or
        // partner name is simply missing from the data, and the readers fall back to their
        // defaults.
        try {
            jsonObject.put("creative", creative);
            jsonObject.put("adWidth", adWidth);
            jsonObject.put("adHeight", adHeight);
            jsonObject.put("zoneType", zoneType);
            jsonObject.put("isOmEnabled", isOmEnabled);
            jsonObject.put("omPartnerName", omPartnerName);
            jsonObject.put("omSdkUrl", omSdkUrl);
            // The passback timeout travels inside the data JSON; the config's own
            // customJsPassbackTimeout field is not set by this factory.
            jsonObject.put("customJsPassbackTimeout", customJsPassbackTimeout);
            jsonObject.put("suppressCloseButton", suppressCloseButton);
            jsonObject.put("customEventData", customEventData);
        } catch (JSONException e) {
            Vlog.w(LOG_TAG, "Exception putting values into ad data JSON: " + e.toString());
            return null;
        }

        // This string becomes the config's data, which the Valvonex custom event classes parse again
        // in their load methods.
        String adDataJsonString = jsonObject.toString();

        // If there is a custom event class, everything we build in this case will be a custom event
        if (!TextUtils.isEmpty(customEventClass)) {
            return new CustomEventConfig(
                    customEventClass,
                    adDataJsonString,
                    adRequestTrackingUrlList,
                    adReceivedTrackingUrlList,
                    adUsedTrackingUrlList,
                    null,
                    customEventLoadTimeout,
                    adWidth,
                    adHeight);
        }
        else if (TextUtils.isEmpty(creative)) {
            Vlog.w(LOG_TAG,
                    "Cannot build custom event config because ad tag parameter is empty");
            return null;
        }

        else if (adType == AdType.BANNER) {
            return new CustomEventConfig(
                        "com.valvonex.sdk.customevent.ValvonexCustomEventBanner",
                        adDataJsonString,
                        adRequestTrackingUrlList,
                        adReceivedTrackingUrlList,
                        adUsedTrackingUrlList,
                        adEngine,
                        customEventLoadTimeout,
                        adWidth,
                        adHeight);

        } else if (adType == AdType.INTERSTITIAL) {
                return new CustomEventConfig(
                        "com.valvonex.sdk.customevent.ValvonexCustomEventInterstitial",
                        adDataJsonString,
                        adRequestTrackingUrlList,
                        adReceivedTrackingUrlList,
                        adUsedTrackingUrlList,
                        adEngine,
                        customEventLoadTimeout,
                        adWidth,
                        adHeight);

        } else if (adType == AdType.DIGITAL_AUDIO) {
                return new CustomEventConfig(
                        "com.valvonex.sdk.customevent.ValvonexCustomEventDigitalAudio",
                        adDataJsonString,
                        adRequestTrackingUrlList,
                        adReceivedTrackingUrlList,
                        adUsedTrackingUrlList,
                        adEngine,
                        customEventLoadTimeout,
                        adWidth,
                        adHeight);
        }

        // Any other ad type, including null, produces no config.
        return null;
    }
}
