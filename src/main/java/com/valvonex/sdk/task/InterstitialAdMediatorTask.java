package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventFactory;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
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
 * Tries each interstitial config in order and reports the first custom event that loads, or
 * NO_FILL when every config fails or is skipped.
 */
public class InterstitialAdMediatorTask extends BackgroundTask<AdMediationTaskResultValue> {

    private static final String LOG_TAG = "InterstitialAdMediatorTask";

    private Context context = null;
    private String requestId;
    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    private Map<String, Object> localExtras = new HashMap<>();

    public InterstitialAdMediatorTask(Context context, String requestId, List<CustomEventConfig> customEventConfigList, Map<String, Object> localExtras) {
        super(LOG_TAG);
        this.context = context;
        this.requestId = requestId;
        this.customEventConfigList = customEventConfigList;
        this.localExtras = localExtras;

        withTimeout(Config.getMediateAdTimeout());
    }

    @Override
    public void doDestroy() {
        // localExtras is kept, because a loader task may still be writing into it.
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

            // Added first, so the success result lists every config tried, including the winner,
            // which is the last entry.
            unsuccessfulCustomEvents.add(config);

            CustomEventInterstitial customEvent = null;

            // Without an ad engine, don't even try if the adapters have not been initialized
            if (config.getAdEngine() == null && !ValvonexSdk.getAdaptersInitialized()) {
                Vlog.d(LOG_TAG, "Cannot load mediated ad because adapters have not been initialized.  Trying next ad.");
                continue;
            }

            try {

                customEvent = CustomEventFactory.getCustomEventInterstitial(config);

                if (customEvent == null) {
                    Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                    // Nothing is reserved yet, so skipping the config needs no cleanup.
                    continue;
                }

                Vlog.v(LOG_TAG, "Found custom event class " + customEvent.getClass().getName());

                // ----------------------------------------------------------------
                // Reserve the custom event so that only one class is using it at a time
                // ----------------------------------------------------------------
                if (!CustomEventReservationManager.reserve(customEvent)) {
                    Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
                    // Someone else holds this event; leave it untouched.
                    continue;
                }

                Vlog.v(LOG_TAG, "Reserved custom event for " + requestId + " in preparation to load custom event");

                // A final copy is needed for the anonymous loader task to capture.
                final CustomEventInterstitial customEventForLoad = customEvent;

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
                                // The first result that is set determines the outcome seen by
                                // waitForResult.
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
                            customEventForLoad.loadInterstitialAd(context, listener, config.getData(), localExtras, config.getRequestToken());
                        } catch (Exception e) {
                            // A throw from the adapter becomes a failed result instead of escaping
                            // the loader task.
                            setResult(TaskResult.failed(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadAd() on custom event: " + e.toString()));
                        }
                    }
                };

                // ----------------------------------------------------------------
                // Run the task and wait for it to complete or to timeout
                // ----------------------------------------------------------------
                customEventLoaderTask.withTimeout(config.getLoadCustomEventTimeout());
                customEventLoaderTask.run();
                TaskResult<Void> taskResult = customEventLoaderTask.waitForResult();
                // Destroyed before the result is checked, which cuts off any late listener
                // callbacks.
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

                    // The reservation is kept; the receiver of the result is responsible for
                    // releasing it.
                    return;

                } else {

                    // ----------------------------------------------------------------
                    // Unreserve the custom event because we were not able to load an ad and we want to try
                    // the next entry in the ad list
                    // ----------------------------------------------------------------
                    Vlog.v(LOG_TAG, "Destroying custom event for " + requestId + " because it failed to load");
                    // The order matters: the event is destroyed and only then unreserved, so it is
                    // never handed out while still live.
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
                Vlog.w(LOG_TAG, "Cannot load ad because custom event claas does not implement CustomEventInterstitial.  Trying next ad.");

            } catch (Exception e) {
                Vlog.w(LOG_TAG, "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");
                // customEvent can be null here, or never reserved, if the exception came before
                // reserve.
                CustomEventReservationManager.unreserve(customEvent);
            }

        }

        // Unable to load an ad because we ran out of ads in the ad list to try to load
        setResult(TaskResult.failed(Reason.NO_FILL, "None of the ads in ad list was able to load"));
    }
}
