/*
 * Loads an interstitial ad through a renderer chosen by zone type, then shows it in
 * ValvonexFullScreenActivity. loadInterstitialAd parses the JSON custom event data, gets a
 * renderer from AdRendererFactory and starts its load, reporting the result to the load listener.
 * showInterstitialAd must follow a successful load: it puts the renderer in LocalCache and starts
 * the activity with the cache keys as intent extras. Renderer events after that go to the show
 * listener, and destroy releases the renderer and cancels any activity cached under this
 * instance's key.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexFullScreenActivity;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererFactory;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Vlog;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom event that loads a Valvonex interstitial ad and shows it in a full-screen activity.
 */
public class ValvonexCustomEventInterstitial implements CustomEventInterstitial {

   private static final String LOG_TAG = "ValvonexCustomEventInterstitial";

   private Context context = null;
   private AdRenderer adRenderer = null;
   private CustomEventShowListener customEventShowListener = null;
   private String requestId;
   /**
    * Fixed for the life of this instance and sent to the activity as the
    * fullScreenActivityCacheKey extra; destroy later looks up whatever LocalCache holds under it.
    */
   private String fullScreenActivityCacheKey = UUID.randomUUID().toString();

   private boolean suppressCloseButton = false;

   private ValvonexCustomEventInterstitial() {}

   /**
    * Returns a new, unloaded instance on every call; the data argument is not read here, only the
    * one given to loadInterstitialAd.
    */
   public static ValvonexCustomEventInterstitial getInstance(String customEventData) {
      return new ValvonexCustomEventInterstitial();
   }

   /**
    * Releases the renderer, cancels a ValvonexFullScreenActivity if one is cached under this
    * instance's key, and clears the listener and context.
    */
   @Override
   public void destroy() {
      Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventInterstitial");

      if (adRenderer != null) {
         adRenderer.destroyRenderer();
         adRenderer = null;
      }

      // Make sure to cancel the FullScreenActivity as needed
      if (LocalCache.get(fullScreenActivityCacheKey) != null && LocalCache.get(fullScreenActivityCacheKey) instanceof
              ValvonexFullScreenActivity) {
         ((ValvonexFullScreenActivity) LocalCache.get(fullScreenActivityCacheKey)).cancelActivity();
      }
      // The key is removed even when nothing was cancelled, so a later lookup under it finds
      // nothing.
      LocalCache.remove(fullScreenActivityCacheKey);
      customEventShowListener = null;
      context = null;
   }

   @Override
   public void loadInterstitialAd(Context context, final CustomEventLoadListener listener, String customEventData, Map<String, Object> serverParameters, String adUnitId) {
      this.context = context;
      // Null when the server parameters carry no valvonexRequestId; it is passed on to the
      // renderer and to the activity.
      requestId = (String) serverParameters.get("valvonexRequestId");

      JSONObject customEventDataObj;
      try {
         customEventDataObj = new JSONObject(customEventData);
      } catch (JSONException e) {
         Vlog.w(LOG_TAG, "Cannot parse custom event data " + customEventData);
         e.printStackTrace();
         listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
         return;
      }

      ZoneType zt = ZoneType.getByValue(customEventDataObj.optString("zoneType"));
      // An unknown or missing zoneType yields null here and fails the load with INTERNAL_SDK,
      // whereas unparseable JSON above fails with INVALID_AD_CONTENT.
      if (zt == null) {
         Vlog.w(LOG_TAG, "Cannot load custom event because zone type cannot be determined");
         listener.onAdFailedToLoad(Reason.INTERNAL_SDK);
         return;
      }

      // LOADED and FAILED_TO_LOAD go to the load listener; display events go to
      // customEventShowListener, which only showInterstitialAd sets, so such events arriving
      // before show are dropped. Event types not listed are ignored.
      AdRendererListener rendererListener = new AdRendererListener() {
         @Override
         public void onEvent(AdRendererEvent adRendererEvent) {
            Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + adRendererEvent.getType());
            switch(adRendererEvent.getType()) {
               case LOADED:
                  listener.onAdLoaded();
                  break;
               case FAILED_TO_LOAD:
                  listener.onAdFailedToLoad(adRendererEvent.getReason());
                  break;
               case RENDERED:
                  if (customEventShowListener != null) {
                     customEventShowListener.onAdShown();
                  }
                  break;
               case FAILED_TO_RENDER:
                  if (customEventShowListener != null) {
                     customEventShowListener.onAdFailedToShow(adRendererEvent.getReason());
                  }
                  break;
               case CLICKED:
                  if (customEventShowListener != null) {
                     customEventShowListener.onAdClicked();
                  }
                  break;
               case DISMISSED:
                  if (customEventShowListener != null) {
                     customEventShowListener.onAdDismissed();
                  }
                  break;
            }
         }
      };

      String creative = customEventDataObj.optString("creative", "");
      // Missing size fields default to 320 by 320; OM is off, the OM strings are empty and the
      // passback timeout is 0 unless the data sets them.
      float adWidth = (float) customEventDataObj.optDouble("adWidth", 320.0f);
      float adHeight = (float) customEventDataObj.optDouble("adHeight", 320.0f);
      boolean isOmEnabled = customEventDataObj.optBoolean("isOmEnabled", false);
      String omPartnerName = customEventDataObj.optString("omPartnerName", "");
      String omSdkUrl = customEventDataObj.optString("omSdkUrl", "");
      long customPassbackTimeout = customEventDataObj.optLong("customJsPassbackTimeout", 0L);
      suppressCloseButton = customEventDataObj.optBoolean("suppressCloseButton", false);

      adRenderer = AdRendererFactory.getAdRenderer(context, requestId, zt, AdType.INTERSTITIAL, creative, adWidth, adHeight, isOmEnabled, omPartnerName, omSdkUrl, rendererListener, customPassbackTimeout);
      if (adRenderer == null) {
         Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zt);
         listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
         return;
      }

      adRenderer.load();
   }

   @Override
   public void showInterstitialAd(CustomEventShowListener listener) {
      customEventShowListener = listener;

      String cacheString = UUID.randomUUID().toString();
      // The renderer itself is not placed in the intent; instead a fresh random key for it goes in
      // as rendererCacheKey.
      LocalCache.put(cacheString, adRenderer);

      Intent intent = new Intent(context, ValvonexFullScreenActivity.class);

      intent.putExtra("requestId", requestId);
      intent.putExtra("rendererCacheKey", cacheString);
      intent.putExtra("fullScreenActivityCacheKey", fullScreenActivityCacheKey);
      intent.putExtra("suppressCloseButton", suppressCloseButton);

      // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
      // not an Activity, such as the application context.
      if (!(context instanceof Activity)) {
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      context.startActivity(intent);
   }
}
