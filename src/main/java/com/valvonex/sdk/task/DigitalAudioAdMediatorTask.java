package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventDigitalAudio;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tries each mediation config in order and reports the first custom event that loads, or NO_FILL
 * when every config fails or is skipped. The whole loop runs under the mediate-ad timeout set in
 * the constructor.
 */
public class DigitalAudioAdMediatorTask extends BackgroundTask<AdMediationTaskResultValue> {

    private static final String LOG_TAG = "DigitalAudioAdMediatorTask";

    private Context context = null;
    private String requestId;
    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    private Map<String, Object> localExtras = new HashMap<>();

    public DigitalAudioAdMediatorTask(Context context, String requestId, List<CustomEventConfig> customEventConfigList, Map<String, Object> localExtras) {
        super(LOG_TAG);
        this.context = context;
        this.requestId = requestId;
        this.customEventConfigList = customEventConfigList;
        this.localExtras = localExtras;

        withTimeout(Config.getMediateAdTimeout());
    }

    @Override
    public void doDestroy() {
        // Only the list and context are dropped. localExtras is kept and may still be written by a
        // loader task that is running.
        this.customEventConfigList = null;
        this.context = null;
    }

    @Override
    protected void doWork() throws TaskFailureException {

        // Every config tried so far (including the one that loads), passed along with a successful result
        List<CustomEventConfig> unsuccessfulCustomEvents = new ArrayList<>();

        // Loop through the provided customEventConfigList until one loads successfully or until we run
        // out of custom events
        for (CustomEventConfig config : customEventConfigList) {

            // Added before any attempt, so the list handed to a successful result also holds the
            // config that loaded, and it is always the last entry.
            unsuccessfulCustomEvents.add(config);

            CustomEventDigitalAudio customEvent = null;

            try {

                customEvent = CustomEventFactory.getCustomEventDigitalAudio(config);

                if (customEvent == null) {
                    Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                    // No reservation was made yet, so there is nothing to undo before moving on.
                    continue;
                }

                Vlog.v(LOG_TAG, "Found custom event class " + customEvent.getClass().getName());

                // ----------------------------------------------------------------
                // Reserve the custom event so that only one class is using it at a time
                // ----------------------------------------------------------------
                if (!CustomEventReservationManager.reserve(customEvent)) {
                    Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
                    // The event is held elsewhere; it must not be unreserved or destroyed here.
                    continue;
                }

                Vlog.v(LOG_TAG, "Reserved custom event for " + requestId + " in preparation to load custom event");

                // The anonymous loader task can only capture an effectively final variable, and
                // customEvent is reassigned on every pass.
                final CustomEventDigitalAudio customEventForLoad = customEvent;

                // ----------------------------------------------------------------
                // Define the task used to load the ad
                // ----------------------------------------------------------------
                BackgroundTask<Void> customEventLoaderTask = new BackgroundTask<Void>(LOG_TAG + "_customEventLoaderTask") {
                    @Override
                    protected void doWork() throws TaskFailureException {

                        // Create a listener
                        CustomEventLoadListener listener = new CustomEventLoadListener() {

                            @Override
                            public void onAdFailedToLoad(Reason reason) {
                                Vlog.v(LOG_TAG, "Custom event onAdFailedToLoad() called with reason: " + reason);
                                // Whichever callback reaches setResult first decides what
                                // waitForResult returns.
                                setResult(TaskResult.failed(reason, "Custom event failed to load ad"));
                            }

                            @Override
                            public void onAdLoaded() {
                                Vlog.v(LOG_TAG, "Custom event onAdLoaded() called");
                                setResult(TaskResult.ok(null));
                            }
                        };

                        // Add the valvonex request id to the local extras.
                        localExtras.put("valvonexRequestId", requestId);

                        // Initiate the ad request
                        TrackingEventUtil.fireTrackingEvent(config.getAdRequestedTrackingUrlList());

                        try {
                            customEventForLoad.loadDigitalAudioAd(context, listener, config.getData(), localExtras, config.getRequestToken());
                        } catch (Exception e) {
                            // A synchronous throw from the adapter is turned into a failed result
                            // so that the loop can move on to the next config.
                            setResult(TaskResult.failed(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadAd() on custom event: " + e.toString()));
                        }

                    }
                };

                // ----------------------------------------------------------------
                // Run the task and wait for it to complete or to timeout
                // ----------------------------------------------------------------
                customEventLoaderTask.withTimeout(config.getLoadCustomEventTimeout());
                // Each adapter gets its own per-config timeout, nested inside the overall
                // mediation timeout.
                customEventLoaderTask.run();
                TaskResult<Void> taskResult = customEventLoaderTask.waitForResult();
                // The loader task is destroyed before its result is read, so late callbacks from
                // the adapter cannot reach it.
                customEventLoaderTask.destroy();

                if (taskResult.isOk()) {

                    // A load that ends after the mediation timed out, or was cancelled or
                    // destroyed (which clears context), has no taker: its custom event is released.
                    if (hasResult() || context == null) {
                        customEvent.destroy();
                        CustomEventReservationManager.unreserve(customEvent);
                        return;
                    }

                    TrackingEventUtil.fireTrackingEvent(config.getAdReceivedTrackingUrlList());

                    // Return with a successful result
                    setResult(TaskResult.ok(new AdMediationTaskResultValue(customEvent, config, unsuccessfulCustomEvents)));

                    // On success the event stays reserved; the caller that receives the result now
                    // owns it.
                    return;

                } else {

                    // ----------------------------------------------------------------
                    // Unreserve the custom event because we were not able to load an ad and we want to try
                    // the next entry in the ad list
                    // ----------------------------------------------------------------
                    Vlog.v(LOG_TAG, "Destroying custom event for " + requestId + " because it failed to load");
                    // The event is destroyed before it is unreserved, so no other task can reserve
                    // an instance that is still loading.
                    customEvent.destroy();

                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because it failed to load");
                    CustomEventReservationManager.unreserve(customEvent);

                    // Handled by the generic catch below, which moves on to the next ad
                    throw new TaskFailureException(taskResult.getReason(), taskResult.getMessage());
                }

            } catch (ClassNotFoundException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class " + config.getClassName() + " cannot be found.  Trying next ad.");

            } catch (NoSuchMethodException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event does not implement getInstance().  Trying next ad.");

            } catch (InvocationTargetException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() in custom event threw exception.  Trying next ad.");

            } catch (IllegalAccessException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() threw IllegalAccessException.  Trying next ad.");

            } catch (ClassCastException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event claas does not implement CustomEventDigitalAudio.  Trying next ad.");

            } catch (Exception e) {
                Vlog.w(LOG_TAG, "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
                // Unreserve runs whether or not reserve succeeded. customEvent may be null here if
                // the factory call threw.
                CustomEventReservationManager.unreserve(customEvent);
            }

        }

        // Unable to load an ad because we ran out of ads in the ad list to try to load
        setResult(TaskResult.failed(Reason.NO_FILL, "None of the ads in ad list was able to load"));
    }
}
