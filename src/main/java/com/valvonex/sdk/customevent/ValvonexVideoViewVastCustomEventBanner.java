/*
 * Plays a VAST or DAAST video as a banner through VideoViewVastAdRenderer. loadBannerAd parses the
 * outer JSON for zone type and size, then a nested JSON string for the video URL, sound setting,
 * progress trackers and optional click-through and end-card URLs, builds a Vast model and starts
 * the renderer's load. showBannerAd must follow a successful load: it starts the renderer and adds
 * its view to the given container on the main thread. Renderer events go to the load listener or,
 * once show has set it, the show listener; destroy tears down the view and renderer on the main
 * thread.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.VideoViewVastAdRenderer;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.model.Vast;
import com.valvonex.sdk.model.VastTrackerEvent;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a helper class to facilitate a VideoView-based VAST video custom event.
 */
public class ValvonexVideoViewVastCustomEventBanner implements CustomEventBanner {

   private static final String LOG_TAG = "ValvonexVideoViewVastCustomEventBanner";

   /**
    * Set only by loadBannerAd after all required fields parse; showBannerAd and destroy use it.
    */
   private AdRenderer adRenderer = null;
   /**
    * The container passed to showBannerAd, kept so that destroy and a render failure can empty it.
    */
   private ViewGroup bannerView = null;
   private CustomEventShowListener customEventShowListener = null;

   private ValvonexVideoViewVastCustomEventBanner() {}

   public static ValvonexVideoViewVastCustomEventBanner getInstance(String customEventData) {
      return new ValvonexVideoViewVastCustomEventBanner();
   }

   /**
    * The fields are cleared only when the posted task runs, not when destroy returns.
    */
   @Override
   public void destroy() {
      Vlog.v(LOG_TAG, "Destroying ValvonexVideoViewVastCustomEventBanner");

      // Must do our content removal on the main thread
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (bannerView != null) {
               bannerView.removeAllViews();
               bannerView = null;
            }

            if (adRenderer != null) {
               adRenderer.destroyRenderer();
               adRenderer = null;
            }
            customEventShowListener = null;
         }
      });
   }

   /**
    * Fails with INVALID_AD_CONTENT for unparseable outer or nested JSON or a missing video_url,
    * and with INTERNAL_SDK for a zone type other than VAST or DAAST; optional fields that fail to
    * parse are logged and skipped.
    */
   @Override
   public void loadBannerAd(Context context, final CustomEventLoadListener listener, final String customEventData, Map<String, Object> serverParameters, String adUnitId) {
      JSONObject customEventDataObj = null;
      try {
         customEventDataObj = new JSONObject(customEventData);
      } catch (JSONException e) {
         Vlog.i(LOG_TAG, "Cannot load ad because data string cannot be parsed: " + customEventData);
         listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
         return;
      }

      final ZoneType zoneType = ZoneType.getByValue(customEventDataObj.optString("zoneType"));
      // A null zone type, from a missing or unknown zoneType, also fails this check.
      if (zoneType != ZoneType.VAST && zoneType != ZoneType.DAAST) {
         Vlog.w(LOG_TAG, "Cannot load custom event because zone type is not VAST");
         listener.onAdFailedToLoad(Reason.INTERNAL_SDK);
         return;
      }

      // Load results go to the load listener; display, click, expand and video events go to
      // customEventShowListener only once showBannerAd has set it, so earlier ones are dropped.
      final AdRendererListener rendererListener = new AdRendererListener() {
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
                  // On a render failure the container is emptied first, removing the renderer's
                  // view added by showBannerAd, and then the show listener is told.
                  if (bannerView != null) {
                     bannerView.removeAllViews();
                  }
                  if (customEventShowListener != null) {
                     customEventShowListener.onAdFailedToShow(adRendererEvent.getReason());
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
            }
         }
      };

      float adWidth = (float) customEventDataObj.optDouble("adWidth", 320.0f);
      float adHeight = (float) customEventDataObj.optDouble("adHeight", 320.0f);

      // The customEventData value inside the outer object is itself a JSON string; a missing key
      // gives an empty string, which fails to parse and ends the load.
      String customEventDataString = customEventDataObj.optString("customEventData", "");
      JSONObject customEventDataString2Obj;

      // Parse the nested custom event data
      try {
         customEventDataString2Obj = new JSONObject(customEventDataString);
      } catch (JSONException e) {
         Vlog.i(LOG_TAG, "Cannot load ad because custom event data '" + customEventDataString +
                 "' cannot be parsed: " + e.toString());
         listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
         return;
      }

      Vast vast = new Vast();
      try {
         // getString throws when video_url is absent, and that exception is caught here, so
         // video_url is the one required nested field.
         vast.setVideoUrl(Uri.parse(customEventDataString2Obj.getString("video_url")));
      } catch (Exception e) {
         Vlog.i(LOG_TAG, "Cannot load VAST ad because a required attribute cannot be parsed: " + e.toString());
         listener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
         return;
      }

      // Sound is on only when sound_on is exactly 1; a missing or any other value means muted.
      vast.setIsSoundOn(customEventDataString2Obj.optInt("sound_on", 0) == 1);

      // Five trackers are tagged with fractions 0.0, 0.25, 0.5, 0.75 and 1.0, matching the start,
      // quartile and complete keys; each is tried on its own, so one that throws is left out while
      // the others are still added.
      List<VastTrackerEvent> vastTrackerEventList = new ArrayList<>();
      try {
         vastTrackerEventList.add(new VastTrackerEvent(0.0f, customEventDataString2Obj.optJSONArray("trackers_start")));
      } catch (Exception e) {
         Vlog.d(LOG_TAG, "Ignoring VAST trackers_start event due to parse error: " + e.toString());
      }
      try {
         VastTrackerEvent e = new VastTrackerEvent(0.25f, customEventDataString2Obj.optJSONArray("trackers_q1"));
         vastTrackerEventList.add(e);
      } catch (Exception e) {
         Vlog.d(LOG_TAG, "Ignoring VAST trackers_q1 event due to parse error: " + e.toString());
      }
      try {
         vastTrackerEventList.add(new VastTrackerEvent(0.50f, customEventDataString2Obj.optJSONArray("trackers_q2")));
      } catch (Exception e) {
         Vlog.d(LOG_TAG, "Ignoring VAST trackers_q2 event due to parse error: " + e.toString());
      }
      try {
         vastTrackerEventList.add(new VastTrackerEvent(0.75f, customEventDataString2Obj.optJSONArray("trackers_q3")));
      } catch (Exception e) {
         Vlog.d(LOG_TAG, "Ignoring VAST trackers_q3 event due to parse error: " + e.toString());
      }
      try {
         vastTrackerEventList.add(new VastTrackerEvent(1.0f, customEventDataString2Obj.optJSONArray("trackers_complete")));
      } catch (Exception e) {
         Vlog.d(LOG_TAG, "Ignoring VAST trackers_complete event due to parse error: " + e.toString());
      }
      vast.setTrackerEventList(vastTrackerEventList);

      // Try to set a click-through URI if supplied
      if (customEventDataString2Obj.has("click_url")) {
         try {
            // The same click_url serves as the click-through for both the video and the end card.
            vast.setVideoClickthroughUrl(Uri.parse(customEventDataString2Obj.optString("click_url")));
            vast.setEndCardClickthroughUrl(Uri.parse(customEventDataString2Obj.optString("click_url")));
         } catch (Exception e) {
            Vlog.d(LOG_TAG, "Cannot parse video click-through URI: " + e.toString());
         }
      }

      // Try to set an end-card URI if supplied
      if (customEventDataString2Obj.has("endcard_url")) {
         try {
            // Without endcard_url no end-card URL is set on the Vast model.
            vast.setEndCardUrl(Uri.parse(customEventDataString2Obj.optString("endcard_url")));
         } catch (Exception e) {
            Vlog.d(LOG_TAG, "Cannot parse VAST endcard_url URI: " + e.toString());
         }
      }

      // Width and height default to 320 each; the renderer reports back through rendererListener,
      // starting with LOADED or FAILED_TO_LOAD.
      adRenderer = new VideoViewVastAdRenderer(context, vast, adWidth, adHeight, AdType.BANNER, rendererListener);
      adRenderer.load();
   }

   /**
    * Precondition: loadBannerAd has created a renderer. The container and listener are stored
    * before start so that events raised by starting can reach them.
    */
   @Override
   public void showBannerAd(final ViewGroup bannerContainer, CustomEventShowListener listener) {
      bannerView = bannerContainer;
      customEventShowListener = listener;

      adRenderer.start();

      // Must do our content addition on the main thread
      Handler handler = new Handler(Looper.getMainLooper());
      // addView runs later on the main thread, after start has already been called on the calling
      // thread.
      handler.post(new Runnable() {
         @Override
         public void run() {
            bannerContainer.addView(adRenderer.getView());
         }
      });
   }
}
