/*
 * Adapts AppLovin MAX banners and interstitials to the Valvonex custom-event interfaces, so a
 * Valvonex caller can load and show the MAX ad unit named by adUnitId in its JSON data. A banner
 * goes through two steps. loadBannerAd builds and sizes a MaxAdView and reports success at once.
 * showBannerAd then attaches a MAX listener and starts the real MAX load, and when MAX reports the
 * ad displayed, addBannerToUi moves the view into the Valvonex container. An interstitial is
 * really loaded in loadInterstitialAd and shown by showInterstitialAd, which stores its listener
 * so the MAX callbacks built at load time can reach it; initSdk starts the SDK once per process
 * and destroy() releases what either flow created.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Bridges Valvonex's banner and interstitial custom-event contracts to AppLovin MAX. All mutable ad
 * state is guarded by lock, and destroy() clears it on the main thread.
 */
public class AppLovinCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    public static final String LOG_TAG = "AppLovinCustomEvent";
    /**
     * Set by the first initSdk call before any SDK work, so every later call returns early even if
     * that first attempt threw.
     */
    private static final AtomicBoolean isSdkInitialized = new AtomicBoolean(false);

    /**
     * Stored by loadBannerAd; showBannerAd treats null as "banner not loaded", and destroy() nulls
     * it.
     */
    private Context context = null;
    private final Object lock = new Object();
    /**
     * Created and sized by loadBannerAd, given its listener and loaded by showBannerAd, and
     * attached to the container by addBannerToUi.
     */
    private MaxAdView adView = null;
    /**
     * The container passed to showBannerAd; addBannerToUi replaces its children with adView.
     */
    private ViewGroup valvonexBannerView = null;
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Set by showInterstitialAd and read by the MAX interstitial listener when display, hide and
     * click events fire, so a listener supplied after the load still receives them.
     */
    private CustomEventShowListener customEventShowListener = null;

    /**
     * Size in dp, defaulting to 320x50 until loadBannerAd overwrites it from params.
     */
    private float bannerWidth = 320f;
    private float bannerHeight = 50f;

    // AppLovin sometimes reports a click twice, so clicks within 500 ms of the last one are ignored.
    private long lastAdClickedEventTime = 0L;

    /**
     * Instances come from getInstance, which builds a fresh object on each call; only the SDK-init
     * flag is shared between them.
     */
    protected AppLovinCustomEvent() {}

    /**
     * Attaches adView to the Valvonex container on the UI thread and waits up to 2000 ms for the
     * result. It returns false if either view has been cleared, for example by destroy().
     */
    private boolean addBannerToUi() {
        // The view work is wrapped in a FutureTask for Util.runOnUiThread because Android views
        // may only be changed on the UI thread; lock is taken inside the task so destroy(), which
        // also runs on the main thread under lock, cannot clear the views halfway through.
        return Util.runOnUiThread(new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (lock) {
                    if (adView == null || valvonexBannerView == null) {
                        Log.w(LOG_TAG, "Cannot show AppLovin banner because adView or valvonexBannerView is null");
                        return false;
                    }
                    // Removing the old children first leaves the container holding this single
                    // banner when showBannerAd runs again.
                    valvonexBannerView.removeAllViews();
                    valvonexBannerView.addView(adView);
                }

                return true;
            }
        }), 2000L, false);
    }

    public static void initSdk(Context context, List<String> placements) {
        // getAndSet tests and sets in one atomic step, so two threads calling at once cannot both
        // start the SDK.
        if (isSdkInitialized.getAndSet(true)) {
            Log.d(LOG_TAG, "Will not initialize AppLovin SDK because it has already been initialized");
            return;
        }

        try {
            AppLovinSdk.getInstance(context).setMediationProvider("max");

            Vlog.v(LOG_TAG, "Initializing AppLovin SDK");
            AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    Log.v(LOG_TAG, "AppLovin onSdkInitialized()");
                }
            });
        } catch (Exception e) {
            // A failure is only logged, and because the flag is already true, a later call does
            // not try again.
            Log.w(LOG_TAG, "Exception initializing AppLovin SDK: " + e);
        }
    }

    public static AppLovinCustomEvent getInstance(String freakyString) {
        return new AppLovinCustomEvent();
    }

    public static String getVersion() {
        return "11.3.1";
    }

    @Override
    public void destroy() {
        // Cleanup is posted to the main looper rather than run inline, so the calling thread
        // returns before anything is released and the view work runs on the UI thread.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   synchronized (lock) {
                                       if (adView != null) {
                                           // The MAX view is destroyed before the container is
                                           // emptied, and both are nulled so addBannerToUi and
                                           // showBannerAd see the banner as gone.
                                           adView.destroy();
                                           adView = null;
                                       }

                                       if (valvonexBannerView != null) {
                                           valvonexBannerView.removeAllViews();
                                           valvonexBannerView = null;
                                       }

                                       if (interstitialAd != null) {
                                           interstitialAd.destroy();
                                           interstitialAd = null;
                                       }

                                       // With context cleared, a later showBannerAd fails with
                                       // CUSTOM_EVENT_ERROR until loadBannerAd runs again.
                                       customEventShowListener = null;
                                       context = null;
                                   }
                               } catch (Exception e) {
                                   Log.w(LOG_TAG, "Exception destroying AppLovin ad: " + e);
                               }
                           }
                       }
                );
    }

    @Override
    public void loadBannerAd(Context context,
                             final CustomEventLoadListener loadListener,
                             String customEventData,
                             Map<String, Object> params,
                             String valvonexRequestToken) {
        Log.v(LOG_TAG, "loadBannerAd() called with data='" + customEventData + "'" );
        try {
            synchronized (lock) {
                this.context = context;

                // The casts require Double values: a missing key throws NullPointerException and
                // another number type throws ClassCastException, and both end in the catch below
                // with CUSTOM_EVENT_ERROR.
                bannerWidth = ((Double)params.get("valvonexAdWidth")).floatValue();
                bannerHeight = ((Double)params.get("valvonexAdHeight")).floatValue();


                // Malformed JSON throws and is reported as CUSTOM_EVENT_ERROR. A missing adUnitId
                // makes optString return "", which is reported as INVALID_PARAM.
                JSONObject json = new JSONObject(customEventData);
                String id = json.optString("adUnitId");
                if (TextUtils.isEmpty(id)) {
                    Log.i(LOG_TAG, "Cannot load AppLovin banner because adUnitId is empty");
                    loadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                    return;
                }

                MaxAdFormat maxAdFormat = MaxAdFormat.BANNER;
                // Both sizes are rounded before the comparison. For example, 299.6 x 250.4 rounds
                // to 300 x 250 and picks MREC, while 320 x 50 stays BANNER.
                if ((Math.round(bannerWidth) == 300) && (Math.round(bannerHeight) == 250)) {
                    //If banner's size is 300x250, create an MREC (Medium Rectangle) instead
                    maxAdFormat = MaxAdFormat.MREC;
                }

                adView = new MaxAdView(id, maxAdFormat, context);

                // The dp size is converted to pixels for the view's layout params.
                int width = Util.dipToPx(context, bannerWidth);
                int height = Util.dipToPx(context, bannerHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                adView.setLayoutParams(layoutParams);
                adView.setBackgroundColor(Color.TRANSPARENT);

                // The token travels with the request so that AppLovinValvonexCustomEvent can read it
                // back from its local extra parameters.
                adView.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", valvonexRequestToken);

                // The banner is reported as loaded here; the AppLovin load itself happens in showBannerAd.
                loadListener.onAdLoaded();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin banner: " + e);
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void loadInterstitialAd(Context context,
                                   final CustomEventLoadListener loadListener,
                                   String customEventData,
                                   Map<String, Object> localParams,
                                   String valvonexRequestToken) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data='" + customEventData + "'" );

        // MaxInterstitialAd must be built from an Activity, so any other Context fails here with
        // CUSTOM_EVENT_ERROR before the data is parsed.
        if (!(context instanceof Activity)) {
            Log.v(LOG_TAG, "Cannot load AppLovin interstitial because context is not of type Activity" );
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        try {
            // This follows the banner path: a JSON parse error gives CUSTOM_EVENT_ERROR, and an
            // empty adUnitId gives INVALID_PARAM.
            JSONObject json = new JSONObject(customEventData);
            String id = json.optString("adUnitId");
            if (TextUtils.isEmpty(id)) {
                Log.i(LOG_TAG, "Cannot load AppLovin interstitial because adUnitId is empty");
                loadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                return;
            }

            synchronized (lock) {
                interstitialAd = new MaxInterstitialAd(id, (Activity) context);
                interstitialAd.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", valvonexRequestToken);

                // Load results go to the captured loadListener, while display, hide and click
                // events go to whatever customEventShowListener holds when they fire.
                interstitialAd.setListener(new MaxAdListener() {

                    @Override
                    public void onAdLoaded(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded()");
                        if (loadListener != null) {
                            loadListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed(): " + maxError);
                        if (loadListener != null) {
                            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed(): " + maxError);
                    }

                    @Override
                    public void onAdHidden(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                    }

                    @Override
                    public void onAdClicked(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }

                });

                // Loading starts while lock is still held; the result arrives later through the
                // listener above, not as a return value.
                interstitialAd.loadAd();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin interstitial: " + e);
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showBannerAd(ViewGroup valvonexBanner, final CustomEventShowListener listener) {
        // Everything below runs under lock, including listener registration and loadAd, so it
        // cannot interleave with loadBannerAd or destroy().
        synchronized (lock) {
            if (context == null || adView == null) {
                Log.v(LOG_TAG, "Cannot show AppLovin banner because it has not been loaded");
                listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }

            // Saved for addBannerToUi, which runs only after MAX reports the ad displayed.
            valvonexBannerView = valvonexBanner;

            try {
                adView.setListener(new MaxAdViewAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded() called");
                        try {
                            // Auto-refresh is stopped as soon as the first ad loads, so this view
                            // keeps that one ad instead of rotating to new ones.
                            adView.stopAutoRefresh();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Exception disabling AppLovin banner refresh: " + e);
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd maxAd) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed() called");

                        // addBannerToUi blocks this callback for up to 2000 ms while the UI thread
                        // attaches the view. Show success is reported only once the view is in the
                        // container.
                        if (addBannerToUi()) {
                            listener.onAdShown();
                        } else {
                            listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden() called");
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked() called");
                        // Suppose clicks arrive at 1000 ms and 1300 ms: 300 is not over 500, so
                        // the second click is dropped. The timestamp is updated even for dropped
                        // clicks, so a third click at 1700 ms is dropped too. The initial 0 lets
                        // the first click through.
                        if (System.currentTimeMillis() - lastAdClickedEventTime > 500) {
                            listener.onAdClicked();
                        }
                        lastAdClickedEventTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed() called: " + error.getMessage());
                        // By this point loadBannerAd has already reported success, so a MAX load
                        // failure surfaces as a show failure.
                        listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed() called: " + error.getMessage());
                        listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdExpanded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdExpanded() called");
                        listener.onAdExpanded();
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdCollapsed() called");
                        listener.onAdCollapsed();
                    }
                });

                // This is the actual MAX banner request, and its outcome comes back only through
                // the listener above.
                adView.loadAd();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin banner: " + e);
                listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void showInterstitialAd(CustomEventShowListener listener) {
        synchronized (lock) {
            // The listener is stored before the readiness check so the MAX listener created in
            // loadInterstitialAd can deliver displayed, hidden and clicked events for this show.
            customEventShowListener = listener;
            try {
                // isReady stays false until MAX has loaded the ad, so calling this before
                // loadListener.onAdLoaded fires results in onAdFailedToShow.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                } else if (listener != null) {
                    listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin interstitial: " + e);
                listener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }
}
