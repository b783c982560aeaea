/*
 * Runs the load-then-show cycle behind one ValvonexInterstitial. loadAd runs a background task
 * that records a request token for circular-request detection, checks throttling, fetches
 * custom-event configs and mediates among them; its listener stores the winning custom event and
 * reports loaded or failed. showAd runs a second task that asks that custom event to show and
 * waits for its shown or failed callback, or for the show timeout. AdLifeCycle transitions may
 * throw AdLifeCycleException, which is how a load or show that finishes after destroy is turned
 * into a failure report. lock guards customEvent and showAdTask against destroy.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.InterstitialAdMediatorTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ad controller for interstitial ads.  This is an internal class that is not supposed to be used directly by an SDK app.
 */
public class InterstitialAdController {
    private static final String LOG_TAG = "InterstitialAdController";

    /**
     * Tokens of the interstitial loads in progress, shared by every controller, so that a load that
     * comes back through a mediated SDK with the same zone and token is failed as circular.
     */
    private static final Set<RequestToken> requestTokenSet = new HashSet<>();

    /**
     * Every step calls a transition on it. A thrown AdLifeCycleException aborts that step's
     * success path.
     */
    private final AdLifeCycle adLifeCycle;
    private Context context;
    private CustomEventInterstitial customEvent = null;
    private ValvonexInterstitial valvonexInterstitial;
    /**
     * Assigned by showAd and read by the custom event's callbacks under lock, so destroy can null
     * it safely against them.
     */
    private BackgroundTask<Void> showAdTask = null;
    private final Object lock = new Object();
    private ValvonexInterstitialListener adListener = null;
    private String requestId;
    /**
     * Written by the load task. The show listener reads it for the ad-used tracking URLs, so it
     * must be set by a successful load first.
     */
    private CustomEventConfig customEventConfig = null;
    /**
     * Kept in a field so a failed or timed-out load can destroy a mediation that may still be
     * running.
     */
    private InterstitialAdMediatorTask adMediatorTask = null;

    public InterstitialAdController(ValvonexInterstitial valvonexInterstitial, String requestId) {
        this.context = valvonexInterstitial.getContext();
        this.valvonexInterstitial = valvonexInterstitial;
        this.requestId = requestId;
        this.adLifeCycle = new AdLifeCycle();
    }

    /**
     * Cleanup resources used by this controller.
     */
    public void destroy() {
        synchronized (lock) {
            // Marked first, so any load or show that completes afterwards fails its lifecycle
            // transition and releases the custom event instead of reporting success.
            adLifeCycle.destroyed();

            if (customEvent != null) {
                // Unreserve and destroy share one try block, so an exception from the custom event
                // is logged, and the field is still cleared below.
                try {
                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller is being destroyed");
                    CustomEventReservationManager.unreserve(customEvent);
                    customEvent.destroy();
                } catch (Exception ex) {
                    Vlog.w(LOG_TAG, "Exception calling destroy() on custom event: " + ex.toString());
                }
                customEvent = null;
            }

            if (showAdTask != null) {
                showAdTask.destroy();
                showAdTask = null;
            }

            // Drops the references to the interstitial and its context so this controller does not
            // keep them alive.
            valvonexInterstitial = null;
            context = null;
        }
    }

    private void cleanupRequestTokenSet() {
        // Called while the caller already holds this monitor; Java monitors are reentrant, so this
        // does not block.
        synchronized (requestTokenSet) {
            // Expired tokens are collected first and removed afterwards, because removing during
            // the for-each loop would throw ConcurrentModificationException.
            Set<RequestToken> expiredElements = new HashSet<>();

            for (RequestToken requestToken : requestTokenSet) {
                // This is the only place tokens leave the set: once older than the load timeout. A
                // second load with the same zone and token inside that window is refused as
                // circular.
                if (requestToken.hasExpired(Config.getLoadAdTimeout())) {
                    expiredElements.add(requestToken);
                }
            }

            requestTokenSet.removeAll(expiredElements);
        }
    }

    /**
     * Performs a server side request and does ad mediation to get ad content.  Once an ad is
     * loaded, the ad loaded callback of the ad listener is fired; the app should not show the ad
     * before then.
     *
     * @param zoneId        the zone to request an ad for
     * @param localExtras   extras handed to the custom events
     * @param requestToken  the token of the request that led here through a mediated SDK, or null
     */
    public void loadAd(final int zoneId, final Map<String, Object> localExtras, final String requestToken) {
        // doWork runs the whole load inside the task and blocks on the fetch and mediation
        // sub-tasks in turn.
        final BackgroundTask<CustomEventInterstitial> task = new BackgroundTask<CustomEventInterstitial>("InterstitialAdController_loadAd") {
            @Override
            protected void doWork() throws ValvonexException {
                // A lifecycle refusal here, for example after destroy, aborts the load before any
                // token is recorded.
                adLifeCycle.loadAttempted();

                RequestToken token = new RequestToken(zoneId, requestToken);

                // Circular request detection
                synchronized (requestTokenSet) {
                    // A load that comes back in through a mediated SDK, with the same zone and the
                    // forwarded token, lands here.
                    if (requestTokenSet.contains(token)) {
                        throw new TaskFailureException(Reason.CIRCULAR_REQUEST, "Request failed because circular request was detected");
                    } else {
                        requestTokenSet.add(token);
                    }

                    // Runs after the add, so the fresh token just added is never expired by it.
                    cleanupRequestTokenSet();
                }

                // Checked after the token is recorded, so a throttled request still holds its
                // token until it expires.
                if (!AdRequestThrottler.canProceed()) {
                    throw new TaskFailureException(Reason.THROTTLED, "Request failed due to throttling");
                }

                List<CustomEventConfig> customEventConfigs = fetchAd(zoneId);

                // Tag the ads with the request token, which mediated custom events pass on
                for (CustomEventConfig config : customEventConfigs) {
                    // Every config carries this load's token ID, so a custom event that loads
                    // through this SDK again can pass it back as the request token.
                    config.setRequestToken(token.getId());
                }

                AdMediationTaskResultValue adMediationTaskResultValue = mediateAd(customEventConfigs, localExtras);

                // Written on the task's thread and read later by the show listener.
                customEventConfig = adMediationTaskResultValue.getCustomEventConfig();

                // The interstitial mediator's custom event is cast to CustomEventInterstitial, the
                // type the show task calls.
                setResult(TaskResult.ok((CustomEventInterstitial) adMediationTaskResultValue.getCustomEvent()));
            }
        };

        TaskListener<CustomEventInterstitial> listener = new TaskListener<CustomEventInterstitial>() {
            @Override
            public void onTaskResult(TaskResult<CustomEventInterstitial> result) {
                // The result is already in hand, so the task is released before the result is
                // handled.
                task.destroy();

                if (result.isOk()) {
                    try {
                        // Assigned before the lifecycle check, so the catch block below can
                        // release it.
                        customEvent = result.getValue();
                        adLifeCycle.loaded();
                        SdkEventHandler.adLoaded(adListener, valvonexInterstitial);
                    } catch (AdLifeCycleException e) {
                        // Loaded after the controller was destroyed: release the custom event and
                        // report the failure instead.
                        Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller cannot go into loaded state");
                        CustomEventReservationManager.unreserve(customEvent);

                        if (customEvent != null) {
                            customEvent.destroy();
                            customEvent = null;
                        }

                        Vlog.w(LOG_TAG, "Cannot fire ad loaded event: " + e.getMessage());
                        SdkEventHandler.adFailedToLoad(adListener, valvonexInterstitial, e.getReason());
                    }
                } else {
                    try {
                        // The failure is reported below even if the lifecycle refuses the failed
                        // state.
                        adLifeCycle.failed();
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Ad controller cannot go into failed state");
                    }

                    if (customEvent != null) {
                        customEvent.destroy();
                        customEvent = null;
                    }

                    // After a load timeout, mediation may still be running, so it is destroyed
                    // here.
                    if (adMediatorTask != null) {
                        adMediatorTask.destroy();
                        adMediatorTask = null;
                    }

                    // The reason comes from the thrown TaskFailureException (circular, throttled,
                    // fetch or mediation failure) or from the task itself, such as on timeout.
                    SdkEventHandler.adFailedToLoad(adListener, valvonexInterstitial, result.getReason());
                }
            }
        };

        // The timeout spans the whole load: token check, throttling, fetch and mediation together.
        task.withTimeout(Config.getLoadAdTimeout()).withListener(listener).run();
    }

    /**
     * Shows the loaded ad full screen.  This method should not be called before the ad loaded
     * callback.  Until the ad dismissed callback, the app should not show another ad.
     */
    public void showAd() {
        // Held while the task is built and started. Each call replaces showAdTask.
        synchronized (lock) {
            final CustomEventShowListener showListener = new CustomEventShowListener() {
                @Override
                public void onAdClicked() {
                    Vlog.v(LOG_TAG, "Custom event onAdClicked() called");
                    SdkEventHandler.adClicked(adListener, valvonexInterstitial);
                }

                @Override
                public void onAdDismissed() {
                    Vlog.v(LOG_TAG, "Custom event onAdDismissed() called");

                    try {
                        // After destroy this throws, and the app is not told about the dismissal.
                        adLifeCycle.dismissed();
                        SdkEventHandler.adDismissed(adListener, valvonexInterstitial);
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot fire ad dismissed event because ad is already destroyed.");
                    }
                }

                @Override
                public void onAdFailedToShow(Reason reason) {
                    Vlog.v(LOG_TAG, "Custom event onAdFailedToShow() called with reason: " + reason);

                    synchronized (lock) {
                        // destroy may have nulled the task. Checking under lock keeps this from
                        // racing with it.
                        if (showAdTask != null) {
                            showAdTask.setResult(TaskResult.failed(reason, "Custom event failed to show ad"));
                        }
                    }
                }

                @Override
                public void onAdShown() {
                    Vlog.v(LOG_TAG, "Custom event onAdShown() called");

                    synchronized (lock) {
                        if (showAdTask != null) {
                            showAdTask.setResult(TaskResult.ok(null));
                        }
                    }
                }

                @Override
                public void onAdVideoCompleted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoCompleted() called");
                }

                @Override
                public void onAdVideoStarted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoStarted() called");
                }

                @Override
                public void onAdCollapsed() {
                    Vlog.v(LOG_TAG, "Custom event onAdCollapsed() called");
                }

                @Override
                public void onAdExpanded() {
                    Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
                }
            };

            showAdTask = new BackgroundTask<Void>("InterstitialAdController_showAdTask") {
                @Override
                protected void doWork() throws ValvonexException {
                    // A lifecycle refusal, such as a show after destroy, ends the task with a
                    // failure.
                    adLifeCycle.showAttempted();

                    synchronized (lock) {
                        // destroy nulls customEvent under the same lock, so this check sees a
                        // consistent value.
                        if (customEvent == null) {
                            throw new TaskFailureException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
                        }

                        try {
                            // Finishes when the custom event reports shown or failed, or when the
                            // show timeout runs out.
                            customEvent.showInterstitialAd(showListener);
                        } catch (Exception e) {
                            throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR, "Exception calling showAd() on custom event: " + e.toString());
                        }
                    }
                }
            };

            // If the custom event calls neither onAdShown nor onAdFailedToShow within the show
            // timeout, this listener receives a failed result.
            showAdTask.withTimeout(Config.getShowAdTimeout()).withListener(new TaskListener() {
                @Override
                public void onTaskResult(TaskResult result) {
                    // Read without the lock, so the null check covers a destroy that ran
                    // meanwhile.
                    if (showAdTask != null) {
                        showAdTask.destroy();
                    }

                    try {
                        // Called for both outcomes, so a failed show passes through showing()
                        // before failed().
                        adLifeCycle.showing();

                        if (result.isOk()) {
                            // Tracking fires only on a successful show, before the app's
                            // onAdShown.
                            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());
                            SdkEventHandler.adShown(adListener, valvonexInterstitial);
                        } else {
                            adLifeCycle.failed();

                            SdkEventHandler.adFailedToShow(adListener, valvonexInterstitial, result.getReason());
                        }
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot show ad: " + e.getMessage());
                        SdkEventHandler.adFailedToShow(adListener, valvonexInterstitial, e.getReason());
                    }
                }
            });

            showAdTask.run();
        }
    }

    /**
     * A plain assignment with no lock. ValvonexInterstitial calls it from setAdListener.
     */
    public void setAdListener(ValvonexInterstitialListener adListener) {
        this.adListener = adListener;
    }

    private List<CustomEventConfig> fetchAd(int zoneId) throws TaskFailureException {
        // Created, run and awaited synchronously on the load task's thread, then destroyed before
        // its result is checked.
        BackgroundTask<AdFetcherTaskResultValue> adFetcherTask = new AdFetcherTask(context, AdType.INTERSTITIAL, zoneId, false);
        adFetcherTask.run();
        TaskResult<AdFetcherTaskResultValue> adFetcherResult = adFetcherTask.waitForResult();
        adFetcherTask.destroy();

        if (!adFetcherResult.isOk()) {
            // The fetch failure is rethrown with its own result, which ends the load task.
            throw new TaskFailureException(adFetcherResult);
        }

        return adFetcherResult.getValue().getCustomEventConfigList();
    }

    private AdMediationTaskResultValue mediateAd(List<CustomEventConfig> customEventConfigList, Map<String, Object> localExtras) throws TaskFailureException {
        // Stored in the field so the load listener can still destroy it if the load fails or times
        // out.
        adMediatorTask = new InterstitialAdMediatorTask(context, requestId, customEventConfigList, localExtras);
        adMediatorTask.run();
        TaskResult<AdMediationTaskResultValue> adMediatorResult = adMediatorTask.waitForResult();
        // Destroyed once its result is in. The field keeps the reference, and the failure path
        // destroys it again.
        adMediatorTask.destroy();

        if (!adMediatorResult.isOk()) {
            throw new TaskFailureException(adMediatorResult);
        }

        return adMediatorResult.getValue();
    }
}
