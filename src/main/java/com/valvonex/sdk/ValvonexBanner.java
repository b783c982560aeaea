/*
 * Hosts one banner ad inside a RelativeLayout and keeps it refreshed on a timer. Each cycle, init
 * gives the view a fresh requestId, BannerAdController and MRAID listener, loadAd asks the
 * controller for an ad, and the internal listener schedules the next refresh after a load or a
 * retryable failure. When the timer fires, work is posted to the main thread, which checks pause,
 * attachment, visibility and destruction, tears down the old controller and callbacks, calls init
 * again and reloads the same zone. Host activity lifecycle callbacks and MRAID events pause,
 * resume or destroy this cycle.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvonex.sdk.ad.BannerAdController;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays banner ads within the screen real estate
 */
public class ValvonexBanner extends RelativeLayout {

    private static final String LOG_TAG = "ValvonexBanner";

    /**
     * Regenerated by every init, so each refresh cycle talks to MraidEventManager under a new id.
     */
    private String requestId = null;
    /**
     * Kept from the last loadAd so timer-driven reloads reuse the same zone.
     */
    private int zoneId = 0;
    /**
     * Milliseconds between refreshes; zero or less turns refreshing off, and positive values below
     * 15000 are raised to 15000 when scheduled.
     */
    private long refreshInterval = 30000;
    private BannerAdController adController;
    private ValvonexBannerListener adListener = null;
    /**
     * At most one pending Timer exists, because every scheduling path cancels the old one first
     * under refreshTimerLock.
     */
    private Timer refreshTimer = null;
    private final Object refreshTimerLock = new Object();
    /**
     * Guards adController, which loadAd uses and which both the refresh path and destroy clear on
     * the main thread.
     */
    private final Object adControllerLock = new Object();
    private final AtomicBoolean hasLoaded = new AtomicBoolean(false);
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Set only by pause and cleared only by resume; activity pauses cancel the timer without
     * touching it, so a later activity resume still reschedules.
     */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    private Rect lastVisbleRect = new Rect();
    private String requestToken = null;

    // receives events from the MRAID JS API
    private MraidEventListener mraidEventListener = new MraidEventListener() {
        @Override
        public void onAdDismissedByAd() {
            ValvonexBanner.this.destroy();
        }

        @Override
        public void onShouldPauseBannerRefresh() {
            ValvonexBanner.this.pause();
        }

        @Override
        public void onShouldResumeBannerRefresh() {
            ValvonexBanner.this.resume();
        }

    };

    public ValvonexBanner(@NonNull Context context) {
        super(context);

        init();
    }

    public ValvonexBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public String getRequestId() {
        return requestId;
    }

    // sets the listener to receive events from the SDK in the form of a ValvonexBannerListener
    public ValvonexBanner setAdListener(ValvonexBannerListener adListener) {
        this.adListener = adListener;
        return this;
    }

    // destroys the refresh timer
    private void destroyRefreshTimer() {
        // Cancelling stops the Timer and its pending task; clearing the field makes repeated calls
        // harmless.
        synchronized (this.refreshTimerLock) {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        }
    }

    private void detectVisibility () {

        // Starts empty, so a hidden or unshown banner reports a zero-size rect rather than its
        // last position.
        Rect visibleRect = new Rect();
        if (isShown() && (getVisibility() == VISIBLE)) {
            getGlobalVisibleRect(visibleRect);
        }

        lastVisbleRect = visibleRect;

        Vlog.v(LOG_TAG, "Exposure change detected: " + visibleRect);
        // Pushes the current on-screen rectangle to the MRAID side under the current requestId.
        MraidEventManager.fireAdViewVisibilityUpdatedEvent(requestId, visibleRect);

    }

    // initializes required objects
    private void init() {

        // A new id on every call means the controller and MRAID listener registered below belong
        // only to this load cycle.
        requestId = UUID.randomUUID().toString();
        adController = new BannerAdController(this, requestId);
        setVerticalScrollBarEnabled(false);

        // Lifecycle tracking needs the Application, which is reachable here only when the view was
        // created with an Activity context.
        if (getContext() instanceof Activity) {
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                    // These callbacks fire for every activity in the app, so each one is filtered
                    // to the activity hosting this banner.
                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity resumed.  Resuming banner refresh.");
                        // Goes through scheduleNextRefresh, so a banner paused by pause() or with
                        // refresh turned off stays idle.
                        scheduleNextRefresh();
                    }

                }

                @Override
                public void onActivityPaused(Activity activity) {

                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity paused.  Pausing banner refresh.");
                        destroyRefreshTimer();
                    }

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                    if (activity == getContext()) {
                        Vlog.v(LOG_TAG, "Activity destroyed.  Destroying banner.");
                        // Tears the banner down with its activity so views, timer and controller
                        // do not outlive it.
                        destroy();
                    }

                }
            };

            ((Activity)getContext()).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        }

        MraidEventManager.addListener(requestId, mraidEventListener);

    }

    // schedules the refresh timer to reload the banner ad content
    private void scheduleNextRefresh() {
        // Cancelling first means a second call replaces, never adds to, the pending refresh.
        destroyRefreshTimer();
        if (this.refreshInterval <= 0) {
            return;
        }

        if (this.isPaused.get()) {
            return;
        }

        // For example, a server interval of 5000 becomes 15000, while the default 30000 is used as
        // is.
        final long millisUntilNextRefresh = Math.max(this.refreshInterval, 15000);

        Vlog.v(LOG_TAG, "Scheduling next banner refresh, in " + millisUntilNextRefresh + " millis");

        synchronized (this.refreshTimerLock) {

            this.refreshTimer = new Timer();

            this.refreshTimer.schedule(new TimerTask() {

                // Runs on the Timer's own thread, so all view work is handed to the main looper.
                @Override
                public void run() {

                    (new Handler(getContext().getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {

                            // this will be called to cancel the current timer
                            destroyRefreshTimer();

                            // banner was paused.   Do not reload.
                            if (isPaused.get()) {
                                // A pause that lands between the timer firing and this post
                                // running wins, and no new timer is set until resume.
                                return;
                            }

                            // banner hasn't been attached to the view
                            if (getParent() == null) {
                                Vlog.i(LOG_TAG, "Banner has not been added to a parent view.  Will skip " +
                                        "current refresh and attempt again at next interval.");
                                // An unattached or hidden banner keeps its current ad and simply
                                // tries again one interval later.
                                scheduleNextRefresh();
                                return;
                            }

                            // banner container is not shown...  no need to refresh
                            if (getVisibility() != VISIBLE || !isShown()) {
                                Vlog.i(LOG_TAG, "Banner is not visible on screen.  Will skip current " +
                                        "refresh and attempt again at next interval.");
                                scheduleNextRefresh();
                                return;
                            }

                            // A destroyed banner ends the cycle here without rescheduling.
                            if (isDestroyed.get()) {
                                Vlog.v(LOG_TAG, "Will not refresh ad because it has already been destroyed.");
                                return;
                            }

                            // Views, the MRAID listener and the lifecycle callbacks are released
                            // before the controller is destroyed, because init below registers new
                            // ones under a new requestId.
                            removeAllViews();
                            MraidEventManager.removeListener(requestId, mraidEventListener);

                            if (getContext() instanceof Activity) {
                                ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                            }

                            activityLifecycleCallbacks = null;

                            synchronized (adControllerLock) {
                                if (adController != null) {
                                    adController.destroy();
                                    adController = null;
                                }
                            }

                            // Rebuilds id, controller, callbacks and listener; loadAd then reuses
                            // the stored zone, and its internal listener starts the next timer.
                            init();

                            loadAd(zoneId);

                        }
                    });

                }

            }, millisUntilNextRefresh);

        }

    }

    // forces destruction of assets
    public void destroy() {

        // Set first and synchronously, so a loadAd or pending refresh that runs afterwards sees
        // the banner as destroyed even before the posted cleanup runs.
        isDestroyed.set(true);

        Vlog.v(LOG_TAG, "Destroying banner");

        // Notifies the MRAID side under the current requestId before this banner stops listening
        // for its events.
        MraidEventManager.fireAdDismissedByAppEvent(requestId);
        MraidEventManager.removeListener(requestId, mraidEventListener);
        mraidEventListener = null;
        destroyRefreshTimer();

        if (getContext() instanceof Activity) {
            ((Activity)getContext()).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        activityLifecycleCallbacks = null;

        (new Handler(getContext().getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                // View removal and controller teardown are posted to the main looper, keeping view
                // changes on the UI thread whichever thread called destroy.
                removeAllViews();
                adListener = null;

                synchronized (adControllerLock) {
                    if (adController != null) {
                        adController.destroy();
                        adController = null;
                    }
                }

                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(ValvonexBanner.this);
                }

            }
        });

    }

    // loads the ad content
    public void loadAd(int zoneId) {

        Vlog.v(LOG_TAG, "Loading banner with zone ID " + zoneId + " and refresh interval " + refreshInterval);

        // The lifecycle callbacks and the Activity checks elsewhere depend on an Activity context,
        // so any other context fails with INVALID_PARAM.
        if (!(getContext() instanceof Activity)) {
            Vlog.w(LOG_TAG, "Cannot load because context is not of type Activity");
            SdkEventHandler.adFailed(adListener, this, Reason.INVALID_PARAM);
            return;
        }

        if (isDestroyed.get()) {
            Vlog.w(LOG_TAG, "Cannot load because it has already been destroyed");
            SdkEventHandler.adFailed(adListener, this, Reason.INVALID_STATE);
            return;
        }

        this.zoneId = zoneId;
        hasLoaded.set(true);

        synchronized (adControllerLock) {

            // set an internal listener that delegates any events received to the public listener set by the developer
            ValvonexBannerListener internalListener = new ValvonexBannerListener () {

                @Override
                public void onAdLoaded(ValvonexBanner bannerAd) {
                    SdkEventHandler.adLoaded(adListener, bannerAd);
                    // A successful load starts the next refresh interval.
                    scheduleNextRefresh();
                }

                @Override
                public void onAdFailed(ValvonexBanner bannerAd, Reason reason) {
                    SdkEventHandler.adFailed(adListener, bannerAd, reason);

                    // if no fill, server error, or network error, we should schedule the next ad request
                    if (reason == Reason.NO_FILL || reason == Reason.UNABLE_TO_CONNECT_TO_SERVER
                            || reason == Reason.TIMED_OUT || reason == Reason.THROTTLED) {
                        scheduleNextRefresh();
                    }
                }

                @Override
                public void onAdVideoStarted(ValvonexBanner bannerAd) {
                    SdkEventHandler.adVideoStarted(adListener, bannerAd);
                }

                @Override
                public void onAdVideoCompleted(ValvonexBanner bannerAd) {
                    SdkEventHandler.adVideoCompleted(adListener, bannerAd);
                }

                @Override
                public void onAdClicked(ValvonexBanner bannerAd) {
                    SdkEventHandler.adClicked(adListener, bannerAd);
                }

                @Override
                public void onAdExpanded(ValvonexBanner bannerAd) {
                    SdkEventHandler.adExpanded(adListener, bannerAd);
                }

                @Override
                public void onAdCollapsed(ValvonexBanner bannerAd) {
                    SdkEventHandler.adCollapsed(adListener, bannerAd);
                }

            };

            if (adController != null) {
                // The request token and local extras go with every load, including timer-driven
                // reloads.
                adController.loadAd(zoneId, internalListener, this.localExtras, this.requestToken);
            }
            else {
                Vlog.w(LOG_TAG, "Cannot load ad because ad controller is null");
                SdkEventHandler.adFailed(this.adListener, this, Reason.INTERNAL_SDK);
            }

        }
    }

    // used to pause the banner refresh timer
    public void pause() {
        // The flag is set before cancelling, so a refresh already posted to the main thread also
        // sees the pause.
        isPaused.set(true);
        destroyRefreshTimer();
    }

    // used to resume the banner refresh timer
    public void resume() {
        isPaused.set(false);
        // Scheduling restarts a full interval rather than continuing the one that was cancelled.
        scheduleNextRefresh();
    }

    // updates the refresh interval with a value from the server
    public void updateRefreshIntervalFromServer(long refreshIntervalMillis) {
        // Takes effect at the next scheduleNextRefresh; zero or less stops refreshing after the
        // current ad.
        this.refreshInterval = refreshIntervalMillis;
    }

    // sets local extras that are passed along with the ad request
    public ValvonexBanner setLocalExtras(Map<String, Object> localExtras) {
        // Null leaves the current map in place; a non-null map is kept by reference, so later
        // changes to it show up in later loads.
        if(localExtras != null) {
            this.localExtras = localExtras;
        }
        return this;
    }

    public void setRequestToken(String requestToken) {
        // Sent with the next loadAd and with every refresh after it until replaced.
        this.requestToken = requestToken;
    }

}
