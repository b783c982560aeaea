package com.valvonex.sdk.om;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidAdRenderer;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static facade class supporting both MRAID and VAST + OMSDK.  An AbstractOmFacade instance is created
 * for each ad request.  The static ad renderer callbacks funnel into this object.  If an
 * AbstractOmFacade instance does not exist for a given request ID, the callbacks are no-ops.
 * <br><br>
 * Here is the sequence for ad session registration and lifecycle:
 *   1. Call {@link #initOmSdk(Context)} to initialize the OM SDK - this is idempotent.
 *   2. Call {@link #create(String, AdRenderer, String, String)} to create an OM facade instance (which downloads the OM SDK)
 *   3. A call to {@link #injectOmSdk(String, String)} adds JS to the ad creative for rendering within a WebView
 *   4. Call OmFacade.onAdViewReady() one time, after the ad is loaded and is ready to be shown (this creates and starts the ad session).
 *   5. Call OmFacade.onAdShown() one time, after the ad is shown.
 *   6. Call OmFacade.onAdSizeChanged() anytime the ad view size changes
 *   7. Call OmFacade.onAdViewReplaced() if the ad view is replaced by another view
 *   8. Call {@link #destroy(String)} to finish the ad session
 */
@SuppressWarnings("unused")
public abstract class OmFacade {
    private static final String LOG_TAG = "OmFacade";

    // Map of request IDs to AbstractOmFacade instances
    private final static Map<String, AbstractOmFacade> instanceMap = new HashMap<>();
    /**
     * Caches only a true result; while false, each call asks Omid again on the UI thread.
     */
    private static final AtomicBoolean omActive = new AtomicBoolean(false);

    /**
     * Returns the current OM active status.
     * @return OM status
     */
    protected static boolean isOmActive() {
        if (omActive.get()) {
            return true;
        } else {
            // Run the task on the UI thread
            FutureTask<Boolean> getOmActiveTask = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Omid.isActive() is read on the UI thread and its result is stored for later
                    // calls.
                    omActive.set(Omid.isActive());

                    if (!omActive.get()) {
                        Vlog.v(LOG_TAG, "OM is not active");
                    }

                    return omActive.get();
                }
            });

            // Waits up to 100 ms; if the UI thread is busy the answer is false and the calling
            // operation is skipped.
            boolean active = Util.runOnUiThread(getOmActiveTask, 100, false);

            return active;
        }
    }

    /**
     * Creates an OM facade instance which contains everything needed to maintain the ad session
     * @param requestId is the ad request ID
     * @param adRenderer is the ad renderer, which determines which derived class is instantiated
     * @param partnerName is the partner name provided by OM
     * @param omSdkUrl is URL to download the OM SDK from
     */
    public static void create(String requestId, AdRenderer adRenderer, String partnerName, String omSdkUrl) {
        Vlog.v(LOG_TAG, "create() called with requestId=" + requestId + ", partnerName=" + partnerName + ", omSdkUrl=" + omSdkUrl);
        
        // An empty or null omSdkUrl is allowed; the facade is then created without downloading the
        // OM SDK.
        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(partnerName) || adRenderer == null) {
            Vlog.d(LOG_TAG, "Cannot create OmFacade instance because a required parameter is null");
        } else {
            AbstractOmFacade facade = null;
            if (adRenderer instanceof MraidAdRenderer) {
                // Constructing a facade can block on the OM SDK download, up to its 3000 ms
                // timeout.
                facade = new DisplayOmFacade(partnerName, omSdkUrl);
            } else if (adRenderer instanceof WebViewVastAdRenderer) {
                facade = new WebViewVideoOmFacade(partnerName, omSdkUrl);
            } else {
                Vlog.d(LOG_TAG, "Cannot create OmFacade instance because the renderer type " + adRenderer.getClass().getName() + " is unknown to OmFacade");
            }

            if (facade != null) {
                // A second create with the same request ID replaces the earlier facade without
                // releasing its session.
                synchronized (instanceMap) {
                    instanceMap.put(requestId, facade);
                }
            }
        }
    }

    /**
     * Closes the OM ad session and removes the OM facade instance
     * @param requestId is the ad request ID
     */
    public static void destroy(String requestId) {
        Vlog.v(LOG_TAG, "destroy() called");

        // getInstance returns null when OM is not active, so the session is then not released, but
        // the map entry is still removed.
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.releaseSession();
        }

        synchronized (instanceMap) {
            // Removing the entry makes every later callback for this request ID a no-op.
            instanceMap.remove(requestId);
        }
    }

    /**
     * Returns the {@link AbstractOmFacade} instance corresponding to the request ID
     * @param requestId is the ad request ID
     * @return the {@link AbstractOmFacade} instance corresponding to the request ID
     */
    public static AbstractOmFacade getInstance(String requestId) {
        AbstractOmFacade returnValue = null;

        // No need to check for an OM facade instance if the OM SDK is not active
        if (isOmActive()) {
            synchronized (instanceMap) {
                returnValue = instanceMap.get(requestId);
            }
        }

        return returnValue;
    }

    /**
     * Injects the OM SDK into the creative
     * @param requestId is the request ID
     * @param creative is the creative
     * @return the OM SDK-injected creative
     */
    public static String injectOmSdk(String requestId, String creative) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            // Without an instance the creative is returned untouched.
            return instance.injectIntoCreative(creative);
        } else {
            return creative;
        }
    }

    /**
     * Activates the OM SDK if it is not already active
     * @param context is the app context
     */
    public static void initOmSdk(Context context) {
        Vlog.v(LOG_TAG, "initOmSdk() called");

        // Activation runs on the main looper, posted and not awaited, so isOmActive may still be
        // false right after this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {public void run() {
            // Skipping when already active is what makes repeated calls harmless.
            if (Omid.isActive()) {
                Vlog.i(LOG_TAG, "OM SDK is already active.  Will not activate again.");
                return;
            }
            try {
                Vlog.v(LOG_TAG, "Attempting to activate OM SDK");
                // The application context is used so OM does not hold a reference to the caller's
                // context.
                Omid.activate(context.getApplicationContext());
            } catch (Exception e) {
                // OM throws exceptions.  Log them.
                Vlog.w(LOG_TAG, "Exception initializing OM SDK: " + e.toString());
            }
        }});
    }

    /**
     * Performs the OM "ad loaded" function
     * @param requestId is the request ID
     * @param volume is the start volume (applies only to video)
     */
    public static void onAdLoaded(String requestId, Float volume) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            // Each static callback below only looks up the facade and forwards; threading and null
            // checks happen in the facade.
            instance.onAdLoaded(volume);
        }
    }

    /**
     * Performs the OM "ad shown" function
     * @param requestId is the request ID
     */
    public static void onAdShown(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.onAdShown();
        }
    }

    /**
     * Performs the OM "ad size changed" function
     * @param requestId is the request ID
     * @param updatedAdView is the updated ad view
     */
    public static void onAdSizeChanged(String requestId, View updatedAdView) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyAdSizeChanged(updatedAdView);
        }
    }

    /**
     * Performs the OM "ad view ready" function
     * @param requestId is the request ID
     * @param adView is the ad view
     */
    public static void onAdViewReady(String requestId, View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called with requestId=" + requestId);
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            // Must be called once per request; calling again creates a new session without
            // finishing the previous one.
            instance.onAdViewReady(adView);
        }
    }

    /**
     * Performs the OM "ad view replaced" function
     * @param requestId is the request ID
     * @param newAdView is the updated ad view
     */
    public static void onAdViewReplaced(String requestId, View newAdView) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyAdViewReplaced(newAdView);
        }
    }

    /**
     * Performs the OM friendly obstruction "close button added" function
     * @param requestId is the request ID
     * @param closeButtonView is the view serving as a "close button"
     */
    public static void onCloseButtonAdded(String requestId, View closeButtonView) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyCloseButtonAdded(closeButtonView);
        }
    }

    /**
     * Performs the OM friendly obstruction "close button removed" function
     * @param requestId is the request ID
     * @param closeButtonView is the view serving as a "close button"
     */
    public static void onCloseButtonRemoved(String requestId, View closeButtonView) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyCloseButtonRemoved(closeButtonView);
        }
    }

    /**
     * Performs the OM "video midpoint" function
     * @param requestId is the request ID
     */
    public static void onVideoMidpoint(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoMidpoint();
        }
    }

    /**
     * Performs the OM "video first quartile" function
     * @param requestId is the request ID
     */
    public static void onVideoFirstQuartile(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoFirstQuartile();
        }
    }

    /**
     * Performs the OM "video third quartile" function
     * @param requestId is the request ID
     */
    public static void onVideoThirdQuartile(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoThirdQuartile();
        }
    }

    /**
     * Performs the OM "video paused by user" function
     * @param requestId is the request ID
     */
    public static void onVideoPausedByUser(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoPausedByUser();
        }
    }

    /**
     * Performs the OM "video paused due to buffering" function
     * @param requestId is the request ID
     */
    public static void onVideoPausedDueToBuffering(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoPausedDueToBuffering();
        }
    }

    /**
     * Performs the OM "video resumed after buffering" function
     * @param requestId is the request ID
     */
    public static void onVideoResumedAfterBuffering(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoResumedAfterBuffering();
        }
    }

    /**
     * Performs the OM "video resumed by user" function
     * @param requestId is the request ID
     */
    public static void onVideoResumedByUser(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoResumedByUser();
        }
    }

    /**
     * Performs the OM "video skipped" function
     * @param requestId is the request ID
     */
    public static void onVideoSkipped(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoSkipped();
        }
    }

    /**
     * Performs the OM "video started" function
     * @param requestId is the request ID
     * @param duration is the video duration
     * @param volume is the starting volume
     */
    public static void onVideoStarted(String requestId, float duration, float volume) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoStarted(duration, volume);
        }
    }

    /**
     * Performs the OM "video complete" function
     * @param requestId is the request ID
     */
    public static void onVideoComplete(String requestId) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoComplete();
        }
    }

    /**
     * Performs the OM "video volume changed" function
     * @param requestId is the request ID
     * @param newVolume is the new video volume
     */
    public static void onVideoVolumeChange(String requestId, float newVolume) {
        AbstractOmFacade instance = getInstance(requestId);
        if (instance != null) {
            instance.notifyVideoVolumeChange(newVolume);
        }
    }
}
