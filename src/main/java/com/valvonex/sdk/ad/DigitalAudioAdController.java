/*
 * Loads, starts and tears down one digital audio ad for its owning ValvonexDigitalAudio object.
 * loadAd runs a background task that checks the request throttler, fetches custom event configs,
 * mediates among them and keeps the winning custom event and config. Its listener moves the
 * AdLifeCycle to loaded or failed and reports through SdkEventHandler. startAd runs a second task
 * that asks the stored custom event to play; the show listener's onAdShown or onAdFailedToShow
 * settles that task. The lock guards fields shared by these tasks, the custom event callbacks and
 * destroy.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventDigitalAudio;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.DigitalAudioAdMediatorTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;

/**
 * Ad controller for digital audio ads.  This is an internal class that is not supposed to be used directly by an SDK app.
 */
public class DigitalAudioAdController {
    private static final String LOG_TAG = "DigitalAudioAdController";

    /**
     * Transitions such as loaded(), failed(), showing() and dismissed() sit inside catches for
     * AdLifeCycleException, so a refused transition becomes a log line or a failure callback
     * instead of propagating.
     */
    private final AdLifeCycle adLifeCycle;
    private Context context;
    /**
     * Winner of the last successful mediation. startAd plays it and destroy unreserves and
     * destroys it; null means there is no ad to show.
     */
    private CustomEventDigitalAudio customEvent = null;
    private ValvonexDigitalAudio valvonexDigitalAudio;
    /**
     * Set by startAd and settled by the show listener through setResult. Its callbacks and destroy
     * reach it under the lock.
     */
    private BackgroundTask<Void> showAdTask = null;
    private final Object lock = new Object();
    private ValvonexDigitalAudioListener adListener = null;
    private String requestId;
    /**
     * Config of the mediated winner; its ad-used tracking URLs are fired once the ad starts.
     */
    private CustomEventConfig customEventConfig = null;
    /**
     * Kept as a field so that the load failure path can destroy a mediator that is still running.
     */
    private DigitalAudioAdMediatorTask adMediatorTask = null;

    public DigitalAudioAdController(ValvonexDigitalAudio valvonexDigitalAudio, String requestId) {
        this.context = valvonexDigitalAudio.getContext();
        this.valvonexDigitalAudio = valvonexDigitalAudio;
        this.requestId = requestId;
        this.adLifeCycle = new AdLifeCycle();
    }

    /**
     * Cleanup resources used by this controller.
     */
    public void destroy() {
        // Holding the lock keeps destroy from interleaving with the show task, which reads
        // customEvent under the same lock.
        synchronized (lock) {
            adLifeCycle.destroyed();

            if (customEvent != null) {
                try {
                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller is being destroyed");
                    // Unreserve and destroy share one try, so an exception from either is only
                    // logged and the field is still cleared below.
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

            // Drops the controller's hold on the Android Context; events fired after this pass a
            // null ad object to the listener.
            valvonexDigitalAudio = null;
            context = null;
        }
    }

    /**
     * Performs a server side request and does ad mediation to get ad content.  Once ad content is retrieved (the ad is considered loaded), this
     * method fires the ad loaded callback on the ad listener.  Application should hold
     * off on displaying ad until this callback by the SDK indicating that the ad is loaded.
     */
    public void loadAd(final int maxAdLineItemsToAttempt, final Map<String, Object> keywordMap) {
        // Runs off the caller's thread. fetchAd and mediateAd each block on their own task inside
        // doWork, so the whole sequence is bounded by the load timeout set when the task is run.
        final BackgroundTask<CustomEventDigitalAudio> task = new BackgroundTask<CustomEventDigitalAudio>("DigitalAudioAdController_loadAd") {
            @Override
            protected void doWork() throws ValvonexException {
                // Recorded before the throttle check, so a throttled request still counts as a
                // load attempt.
                adLifeCycle.loadAttempted();

                if (!AdRequestThrottler.canProceed()) {
                    // The listener below reports this as adFailedToLoad with Reason.THROTTLED.
                    throw new TaskFailureException(Reason.THROTTLED, "Request failed due to throttling");
                }

                List<CustomEventConfig> customEventConfigs = fetchAd(maxAdLineItemsToAttempt);
                AdMediationTaskResultValue adMediationTaskResultValue = mediateAd(customEventConfigs, keywordMap);

                // Stored now so that startAd can later fire this config's tracking URLs.
                customEventConfig = adMediationTaskResultValue.getCustomEventConfig();

                // Remove from list the ones that had mediation performed on them
                for (CustomEventConfig config : adMediationTaskResultValue.getAttemptedCustomEventConfigs()) {
                    customEventConfigs.remove(config);
                }

                // The mediated custom event becomes the task's value, handed to the listener's
                // success branch.
                setResult(TaskResult.ok((CustomEventDigitalAudio) adMediationTaskResultValue.getCustomEvent()));
            }
        };

        TaskListener<CustomEventDigitalAudio> listener = new TaskListener<CustomEventDigitalAudio>() {
            @Override
            public void onTaskResult(TaskResult<CustomEventDigitalAudio> result) {
                // The result is already in hand, so the task is released before any callbacks run.
                task.destroy();

                if (result.isOk()) {
                    try {
                        // Assigned before loaded() so that, if the transition is refused, the
                        // catch can unreserve and destroy this same event.
                        customEvent = result.getValue();
                        adLifeCycle.loaded();
                        SdkEventHandler.adLoaded(adListener, valvonexDigitalAudio);
                    } catch (AdLifeCycleException e) {
                        Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller cannot go into loaded state");
                        CustomEventReservationManager.unreserve(customEvent);

                        if (customEvent != null) {
                            customEvent.destroy();
                            customEvent = null;
                        }

                        Vlog.w(LOG_TAG, "Cannot fire ad loaded event: " + e.getMessage());
                        SdkEventHandler.adFailedToLoad(adListener, valvonexDigitalAudio, e.getReason());
                    }
                } else {
                    try {
                        // A refused failed transition is only logged; the app still receives
                        // adFailedToLoad below.
                        adLifeCycle.failed();
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Ad controller cannot go into failed state");
                    }

                    if (customEvent != null) {
                        customEvent.destroy();
                        customEvent = null;
                    }

                    // Covers a load that ends, for example by timeout, while mediateAd is still
                    // waiting on the mediator.
                    if (adMediatorTask != null) {
                        adMediatorTask.destroy();
                        adMediatorTask = null;
                    }

                    SdkEventHandler.adFailedToLoad(adListener, valvonexDigitalAudio, result.getReason());
                }
            }
        };

        // A load that fails, throws or runs out of time reaches the listener as a not-ok result.
        task.withTimeout(Config.getLoadAdTimeout()).withListener(listener).run();
    }

    /**
     * Displays an ad if one is ready to display.  This method should not be called until ValvonexSdk has
     * called the {@link ValvonexDigitalAudioListener#adLoaded(com.valvonex.sdk.ValvonexDigitalAudio)} method indicating that the ad is loaded.  Until
     * {@link ValvonexDigitalAudioListener#adDismissed(com.valvonex.sdk.ValvonexDigitalAudio)} is called, the app should not attempt to show another ad.
     */
    public void startAd() {
        // Building the listener and task and running it under the lock keeps the showAdTask
        // assignment from racing destroy or the callbacks.
        synchronized (lock) {
            // Click, dismiss and audio start and complete events go straight to the app listener.
            // Shown and failed-to-show only settle showAdTask, whose listener then fires adStarted
            // or adFailedToStart.
            CustomEventShowListener showListener = new CustomEventShowListener() {
                @Override
                public void onAdClicked() {
                    Vlog.v(LOG_TAG, "Custom event onAdClicked() called");
                    SdkEventHandler.adClicked(adListener, valvonexDigitalAudio);
                }

                @Override
                public void onAdDismissed() {
                    Vlog.v(LOG_TAG, "Custom event onAdDismissed() called");

                    try {
                        adLifeCycle.dismissed();
                        SdkEventHandler.adDismissed(adListener, valvonexDigitalAudio);
                    } catch (AdLifeCycleException e) {
                        // The ad is no longer in a state where a dismissed event is expected, so the event is dropped.
                        Vlog.w(LOG_TAG, "Cannot fire ad dismissed event because ad is already destroyed.");
                    }
                }

                @Override
                public void onAdFailedToShow(Reason reason) {
                    Vlog.v(LOG_TAG, "Custom event onAdFailedToShow() called with reason: " + reason);

                    synchronized (lock) {
                        if (showAdTask != null) {
                            // Ends the running show task with the custom event's reason. If
                            // destroy has already cleared showAdTask, the callback does nothing.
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
                    // The custom event's video callbacks are reported to the app as audio events.
                    SdkEventHandler.adAudioCompleted(adListener, valvonexDigitalAudio);
                }

                @Override
                public void onAdVideoStarted() {
                    Vlog.v(LOG_TAG, "Custom event onAdVideoStarted() called");
                    SdkEventHandler.adAudioStarted(adListener, valvonexDigitalAudio);
                }

                // Collapse and expand events are only logged and never reach the app listener.
                @Override
                public void onAdCollapsed() {
                    Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
                }

                @Override
                public void onAdExpanded() {
                    Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
                }
            };

            showAdTask = new BackgroundTask<Void>("DigitalAudioAdController_showAdTask") {
                @Override
                protected void doWork() throws ValvonexException {
                    // Runs before the lock is taken, so the lifecycle records the attempt even
                    // when the ad turns out to be gone.
                    adLifeCycle.showAttempted();

                    synchronized (lock) {
                        // Null after destroy, or after a load that failed or could not enter the
                        // loaded state.
                        if (customEvent == null) {
                            throw new TaskFailureException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
                        }

                        try {
                            // Only starts playback. doWork sets no result, so the task ends when a
                            // show callback calls setResult or when the show timeout expires.
                            customEvent.startDigitalAudioAd(valvonexDigitalAudio, showListener);
                        } catch (Exception e) {
                            // Any exception from the custom event becomes a CUSTOM_EVENT_ERROR
                            // failure of the show task.
                            throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR, "Exception calling showAd() on custom event: " + e.toString());
                        }
                    }
                }
            };

            showAdTask.withTimeout(Config.getShowAdTimeout()).withListener(new TaskListener() {
                @Override
                public void onTaskResult(TaskResult result) {
                    // destroy may have cleared the field before this result arrived.
                    if (showAdTask != null) {
                        showAdTask.destroy();
                    }

                    try {
                        // Entered for both outcomes. For example, onAdFailedToShow(reason) gives a
                        // failed result, so the lifecycle goes to showing, then to failed, and
                        // adFailedToStart carries that reason.
                        adLifeCycle.showing();

                        if (result.isOk()) {
                            // customEventConfig comes from the last successful load.
                            TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());
                            SdkEventHandler.adStarted(adListener, valvonexDigitalAudio);
                        } else {
                            // Showing the ad failed, so go into failed state
                            adLifeCycle.failed();

                            SdkEventHandler.adFailedToStart(adListener, valvonexDigitalAudio, result.getReason());
                        }
                    } catch (AdLifeCycleException e) {
                        Vlog.w(LOG_TAG, "Cannot show ad: " + e.getMessage());
                        // A refused transition is reported as a start failure with the exception's
                        // reason, even when the custom event did show.
                        SdkEventHandler.adFailedToStart(adListener, valvonexDigitalAudio, e.getReason());
                    }
                }
            });

            showAdTask.run();
        }
    }

    public void setAdListener(ValvonexDigitalAudioListener adListener) {
        // Every event this controller fires goes to this listener, so it must be set before loadAd
        // for the loaded callback to reach the app.
        this.adListener = adListener;
    }

    /**
     * Runs an AdFetcherTask for DIGITAL_AUDIO with up to maxAdLineItemsToAttempt line items and
     * blocks for its result. A failed result is rethrown as a TaskFailureException wrapping it,
     * which fails the enclosing load task.
     */
    private List<CustomEventConfig> fetchAd(int maxAdLineItemsToAttempt) throws TaskFailureException {
        BackgroundTask<AdFetcherTaskResultValue> adFetcherTask = new AdFetcherTask(context, AdType.DIGITAL_AUDIO, maxAdLineItemsToAttempt, false);
        adFetcherTask.run();
        TaskResult<AdFetcherTaskResultValue> adFetcherResult = adFetcherTask.waitForResult();
        adFetcherTask.destroy();

        if (!adFetcherResult.isOk()) {
            throw new TaskFailureException(adFetcherResult);
        }

        return adFetcherResult.getValue().getCustomEventConfigList();
    }

    private AdMediationTaskResultValue mediateAd(List<CustomEventConfig> customEventConfigList, Map<String, Object> keywordMap) throws TaskFailureException {
        // Assigned to the field before running so that the load listener's failure path can
        // destroy it. It is then run, awaited and destroyed, and a failed result is rethrown.
        adMediatorTask = new DigitalAudioAdMediatorTask(context, requestId, customEventConfigList, keywordMap);
        adMediatorTask.run();
        TaskResult<AdMediationTaskResultValue> adMediatorResult = adMediatorTask.waitForResult();
        adMediatorTask.destroy();

        if (!adMediatorResult.isOk()) {
            throw new TaskFailureException(adMediatorResult);
        }

        return adMediatorResult.getValue();
    }
}
