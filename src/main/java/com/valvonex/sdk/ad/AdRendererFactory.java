/*
 * Chooses the concrete renderer for an ad response by zone type. Display zones go to the MRAID
 * renderer, and VAST and DAAST zones go to the web-view video renderer. All other arguments are
 * passed straight through to the chosen constructor.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ad.mraid.MraidAdRenderer;

public class AdRendererFactory {
    private static final String LOG_TAG = "AdRendererFactory";

    /**
     * The listener is handed to the renderer's constructor. The time argument is used only by the
     * MRAID renderer.
     */
    public static AdRenderer getAdRenderer(Context context,
                                           String zoneName,
                                           ZoneType zoneType,
                                           AdType adType,
                                           String responseBody,
                                           float width,
                                           float height,
                                           boolean audioEnabled,
                                           String eventUrl,
                                           String placementId,
                                           AdRendererListener listener,
                                           long time) {
        AdRenderer result = null;
    
        // A null zoneType throws NullPointerException from the switch. A constant with no case
        // leaves result null, so callers must handle a null renderer.
        switch (zoneType) {
            case DISPLAY: {
                result = new MraidAdRenderer(context, zoneName, width, height, adType, responseBody, audioEnabled, eventUrl, placementId, listener, time);
                break;
            }
            case VAST:
                // Video web view implementation
                result = new WebViewVastAdRenderer(context, zoneName, responseBody, width, height, adType, listener, audioEnabled, eventUrl, placementId);
                break;
            case DAAST:
                // DAAST is rendered by the same web view VAST renderer
                result = new WebViewVastAdRenderer(context, zoneName, responseBody, width, height, adType, listener, audioEnabled, eventUrl, placementId);
                break;
        }

        return result;
    }
}
