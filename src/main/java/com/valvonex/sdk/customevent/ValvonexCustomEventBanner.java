/*
 * Runs a Valvonex banner creative through the custom event contract by wrapping an ad renderer.
 * Instances come only from getInstance, which CustomEventFactory reaches by reflection.
 * loadBannerAd parses the JSON data built by the config factory, creates a renderer and starts its
 * load. Renderer events then go to the load listener, or to the show listener once showBannerAd
 * has stored the container and the listener. destroy releases the container, renderer and listener
 * on the main thread.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererFactory;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.util.Vlog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic internal Valvonex-originated event based on CustomEventBanner interface.
 *
 */
public class ValvonexCustomEventBanner implements CustomEventBanner {

    private static final String LOG_TAG = "ValvonexCustomEventBanner";

    /**
     * Read from the local extras on every load and passed unchanged to the renderer factory.
     */
    private String requestId;
    /**
     * Set only by a load that gets a renderer back from the factory; showBannerAd, the RENDERED
     * handler and destroy all depend on it.
     */
    private AdRenderer adRenderer = null;
    private ViewGroup bannerView = null;
    private CustomEventShowListener customEventShowListener = null;

    /**
     * Private, so the reflective getInstance is the only way to get an instance.
     */
    private ValvonexCustomEventBanner() {

    }

    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventBanner");
        // We destroy the banner view on the UI thread as it is touching any views
        // owned by the app's view hierarchy that is in place
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The runnable reads the fields when it runs, not when it is posted, so it also releases
        // anything stored in between.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(bannerView != null) {
                    bannerView.removeAllViews();
                    bannerView = null;
                }
                if(adRenderer != null) {
                    adRenderer.destroyRenderer();
                    adRenderer = null;
                }

                // Both work on the main looper in order, so once this has run, a RENDERED runnable
                // queued after it finds a null container and listener and does nothing.
                customEventShowListener = null;
            }
        });
    }

    @Override
    public void loadBannerAd(final Context context, final CustomEventLoadListener listener,
                             String data, Map<String, Object> localExtras, String serverExtras) {
        // A missing key leaves requestId null, and it is passed to the renderer factory as null.
        this.requestId = (String) localExtras.get("valvonexRequestId");

        JSONObject jsonObject;
        try {
            // A parse failure is reported through the listener as an internal SDK error instead of
            // being thrown to the caller.
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            Vlog.w(LOG_TAG, "Cannot parse custom event data " + data);
            listener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // optString gives an empty string for a missing key; if getByValue returns null, the load
        // ends with an internal error.
        ZoneType zoneType = ZoneType.getByValue(jsonObject.optString("zoneType"));
        if (zoneType == null) {
            Vlog.w(LOG_TAG,
                    "Cannot load custom event because zone type cannot be determined");
            listener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // The listener must exist before the renderer, because the factory takes it. The show
        // fields are read only when each event arrives, so show events fired before showBannerAd
        // are dropped.
        AdRendererListener adRendererListener = new AdRendererListener() {
            @Override
            public void onEvent(AdRendererEvent event) {
                Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + event.getType());
                switch(event.getType()) {
                    case LOADED:
                        listener.onAdLoaded();
                        break;

                    case FAILED_TO_LOAD:
                        listener.onAdFailedToLoad(event.getReason());
                        break;

                    // Adding the view and reporting it shown are posted to the main looper,
                    // because views may be touched only there, whatever thread delivered this
                    // event.
                    case RENDERED:
                        // Add the banner view onto the app view on the UI thread
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bannerView != null) {
                                    bannerView.addView(adRenderer.getView());
                                }
                                // Report the "ad shown" event to the outer custom event show listener
                                if (customEventShowListener != null) {
                                    customEventShowListener.onAdShown();
                                }
                            }
                        });
                        break;

                    case FAILED_TO_RENDER:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(event.getReason());
                        }
                        break;

                    case CLICKED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;

                    case EXPANDED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;

                    case COLLAPSED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
                        }
                        break;

                    case VIDEO_STARTED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;

                    case VIDEO_COMPLETED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;

                    // Any other event type, including DISMISSED, is ignored for banners.
                    default:

                }
            }
        };

        // A missing creative reaches the renderer factory as an empty string, not null.
        String creative = jsonObject.optString("creative", "");
        // Size defaults apply only when the keys are absent; the banner falls back to 320 wide by
        // 50 high.
        float adWidth = (float) jsonObject.optDouble("adWidth", 320.0);
        float adHeight = (float) jsonObject.optDouble("adHeight", 50.0);
        // Open measurement stays off and the passback timeout stays 0 unless the data supplies
        // them.
        boolean isOmEnabled = jsonObject.optBoolean("isOmEnabled", false);
        String omPartnerName = jsonObject.optString("omPartnerName", "");
        String omSdkUrl = jsonObject.optString("omSdkUrl", "");
        long customJsPassbackTimeoutMs = jsonObject.optLong("customJsPassbackTimeout", 0);

        this.adRenderer = AdRendererFactory.getAdRenderer(
                context,
                requestId,
                zoneType,
                AdType.BANNER,
                creative,
                adWidth,
                adHeight,
                isOmEnabled,
                omPartnerName,
                omSdkUrl,
                adRendererListener, customJsPassbackTimeoutMs);

        // A null renderer is reported as invalid ad content, unlike the parse and zone failures
        // above, which report an internal error.
        if (adRenderer == null) {
            Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        // This only starts loading; the result arrives later as a LOADED or FAILED_TO_LOAD event.
        this.adRenderer.load();
    }

    @Override
    public void showBannerAd(ViewGroup bannerView,
                             CustomEventShowListener customEventShowListener) {
        // Both are stored before start() so that any event start() raises already finds the
        // container and the listener.
        this.bannerView = bannerView;
        this.customEventShowListener = customEventShowListener;
        // Requires an earlier load that got a renderer, since adRenderer is assigned only in
        // loadBannerAd.
        this.adRenderer.start();
    }

    /**
     * Returns an instance of ValvonexCustomEventBanner
     * @param data  data associated with the custom event.  Ignored.
     * @return  an instance
     */
    public static ValvonexCustomEventBanner getInstance(String data) {
        // The data is not used. CustomEventFactory falls back to this single-String form when no
        // getInstance(AdType, String) exists.
        return new ValvonexCustomEventBanner();
    }
}
