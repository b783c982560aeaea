package com.valvonex.sdk.om;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.ScriptInjector;
import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.FriendlyObstructionPurpose;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Base class which all OM facade classes derive from
 */
@SuppressWarnings("unused")
public abstract class AbstractOmFacade extends OmFacade {
    /**
     * The lock field guards adSession and adEvents; every read or write of them happens inside
     * synchronized (lock), mostly from tasks posted to the main looper.
     */
    private static final String LOG_TAG = "AbstractOmFacade";
    protected final Object lock = new Object();
    protected AdSession adSession = null;
    protected AdEvents adEvents = null;

    protected String partnerName;
    /**
     * Cache shared by all facades, so one download serves every instance built with the same URL;
     * these fields are only written while omSdkDownloadLock is held.
     */
    private static String lastOmSdkUrl = "";
    private static String lastOmSdk = "";
    private static final Object omSdkDownloadLock = new Object();

    /**
     * Constructor
     * @param partnerName is the name of the OM partner
     * @param omSdkUrl is the URL to download the OM SDK from
     */
    protected AbstractOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        this.partnerName = partnerName;

        // Holding the static lock across the download means two constructors with the same URL
        // never both fetch it; the second waits and then sees lastOmSdkUrl already set.
        synchronized(omSdkDownloadLock) {
            // If omSdkUrl is given and has not already been downloaded, download it
            if (!TextUtils.isEmpty(omSdkUrl) && !omSdkUrl.equals(lastOmSdkUrl)) {
                // The constructor blocks until the request finishes or times out, so it should not
                // be called on the main thread.
                BackgroundTask<String> task = new HttpTask(omSdkUrl, HttpTask.RequestMethod.GET, null, null);
                // The download gets 3000 ms; on timeout or error the cache keeps its previous URL
                // and SDK, and a later constructor with this URL tries again.
                task.withTimeout(3000);
                task.run();

                TaskResult<String> result = task.waitForResult();
                task.destroy();
                if (result.isOk()) {
                    // The URL is recorded only on success, so a failed download is not mistaken
                    // for a cached one.
                    lastOmSdkUrl = omSdkUrl;
                    lastOmSdk = result.getValue();
                } else {
                    Vlog.d(LOG_TAG, "Unable to download OM JS SDK from " + omSdkUrl + ": " + result.getMessage());
                }
            }
        }
    }

    /**
     * Called when the ad is loaded
     * @param startVolume is the start volume (applies only to video)
     */
    protected abstract void onAdLoaded(Float startVolume);

    /**
     * Called when an ad is shown
     */
    protected abstract void onAdShown();

    /**
     * Called once the ad view is ready, so that the OM ad session can be created
     * @param adView is the ad view
     */
    protected abstract void onAdViewReady(View adView);

    /**
     * Calls {@link AdSession#registerAdView(View)} to notify OM of a changed ad view
     * @param newAdView is the replacement ad view
     */
    protected void notifyAdViewReplaced(View newAdView) {
        // A replaced view and a resized view are both reported by registering the view again with
        // the session.
        Vlog.v(LOG_TAG, "onAdViewReplaced() called");
        registerAdView(newAdView);
    }

    /**
     * Calls {@link AdSession#registerAdView(View)} to notify OM of an ad size change
     * @param updatedAdView is the updated ad view
     */
    protected void notifyAdSizeChanged(View updatedAdView) {
        Vlog.v(LOG_TAG, "onAdSizeChanged() called");
        registerAdView(updatedAdView);
    }

    /**
     * Sends an OM close button friendly obstruction view notification
     * @param closeButtonView is the close button view
     */
    protected void notifyCloseButtonAdded(View closeButtonView) {
        Vlog.v(LOG_TAG, "onCloseButtonAdded() called");

        // This check is on the caller's thread; the session itself is read later on the main
        // thread, where it may already be null.
        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonAdded() because OM is not active");
        } else {
            // The OM call is posted to the main looper rather than run in place; the caller does
            // not wait and gets no result.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            // The session is null before onAdViewReady has created it or after
                            // releaseSession has finished it, so a late notification is only
                            // logged.
                            if (adSession == null) {
                                Vlog.d(LOG_TAG, "Cannot add OM friendly obstruction view because adSession is null");
                            } else {
                                adSession.addFriendlyObstruction(closeButtonView, FriendlyObstructionPurpose.CLOSE_AD, "Close button overlay");
                            }
                        }
                    } catch(Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception adding OM friendly obstruction view: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Calls {@link com.iab.omid.library.vrtcal.adsession.AdSession#removeFriendlyObstruction(View)}
     * to notify OM when the close button is removed
     */
    protected void notifyCloseButtonRemoved(View closeButtonView) {
        Vlog.v(LOG_TAG, "onCloseButtonRemoved() called");

        // Must pass the same view object given to notifyCloseButtonAdded for OM to match the
        // obstruction.
        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonRemoved() because OM is not active");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            if (adSession == null) {
                                Vlog.d(LOG_TAG, "Cannot remove OM friendly obstruction view because ad session is null");
                            } else {
                                adSession.removeFriendlyObstruction(closeButtonView);
                            }
                        }
                    } catch(Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception removing OM friendly obstruction view: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Called when a video player started; does nothing by default
     */
    protected void notifyVideoStarted(float duration, float startVolume) {
    }

    /**
     * Called when a video player reached the first quartile; does nothing by default
     */
    protected void notifyVideoFirstQuartile() {
    }

    /**
     * Called when a video player reached the second quartile; does nothing by default
     */
    protected void notifyVideoMidpoint() {
    }

    /**
     * Called when a video player reached the third quartile; does nothing by default
     */
    protected void notifyVideoThirdQuartile() {
    }

    /**
     * Called when a video player reached the video end; does nothing by default
     */
    protected void notifyVideoComplete() {
    }

    /**
     * Called when a video player is paused by the user; does nothing by default
     */
    protected void notifyVideoPausedByUser() {
    }

    /**
     * Called when a video player is paused due to buffering; does nothing by default
     */
    protected void notifyVideoPausedDueToBuffering() {
    }

    /**
     * Called when a video player resumes after buffering; does nothing by default
     */
    protected void notifyVideoResumedAfterBuffering() {
    }

    /**
     * Called when a video player is resumed by the user; does nothing by default
     */
    protected void notifyVideoResumedByUser() {
    }

    /**
     * Called when a video is skipped by the user; does nothing by default
     */
    protected void notifyVideoSkipped() {
    }

    /**
     * Called when the video volume is changed; does nothing by default
     */
    protected void notifyVideoVolumeChange(float newVolume) {
    }

    /**
     * Returns the OM SDK
     * @return the OM SDK
     */
    protected String getOmSdk() {
        // Returns the empty string when no download has succeeded yet; injectIntoCreative then
        // leaves the creative unchanged.
        return lastOmSdk;
    }

    /**
     * Registers the ad view with an OM ad session
     * @param adView is the ad view
     */
    private void registerAdView(View adView) {
        // Shared by notifyAdViewReplaced and notifyAdSizeChanged; silently does nothing when OM is
        // not active.
        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process registerAdView() because OM is not active");
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (lock) {
                            if (adSession == null) {
                                Vlog.d(LOG_TAG, "Cannot register ad view with OM because adSession is null");
                            } else {
                                adSession.registerAdView(adView);
                            }
                        }
                    } catch (Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception registering ad view with OM: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Finishes the OM ad session
     */
    protected void releaseSession() {
        // Not gated on isOmActive, so a session is finished even if the active check fails at
        // teardown.
        Vlog.v(LOG_TAG, "destroy() called");
        // Posted to the main looper, so it runs after any OM calls posted earlier from this
        // facade.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // adEvents is cleared first so event calls after this point log and skip
                    // instead of using a finished session.
                    adEvents = null;

                    // Finishing only when non-null makes a second release a no-op.
                    if (adSession != null) {
                        adSession.finish();
                        adSession = null;
                        Vlog.v(LOG_TAG, "OM adSession finished");
                    }
                }
            }
        });
    }

    /**
     * Injects the OM SDK JS into the creative
     * @param creative is the creative
     * @return the creative containing the injected OM SDK JS
     */
    protected String injectIntoCreative(String creative) {
        Vlog.v(LOG_TAG, "injectOmSdk() called");
        // Every failure path returns the creative unmodified, so callers can always use the
        // result.
        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot inject OM SDK because OM is not active.  Returning creative unmodified.");

            return creative;
        } else {
            // ScriptInjector is run on the UI thread through this task.
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                public String call() {
                    if (TextUtils.isEmpty(getOmSdk())) {
                        Vlog.d(LOG_TAG, "Cannot inject OM SDK because it has not been downloaded.  Returning creative unmodified.");
                        return creative;
                    } else {
                        String returnValue;

                        try {
                            returnValue = ScriptInjector.injectScriptContentIntoHtml(getOmSdk(), creative);
                        } catch (Exception e) {
                            Vlog.d(LOG_TAG,"Exception injecting OM SDK: " + e.toString() + ".  Returning creative unmodified.");
                            returnValue = creative;
                        }

                        return returnValue;
                    }
                }
            });

            // Run the task on the UI thread
            return Util.runOnUiThread(task, 200, creative);
        }
    }
}
