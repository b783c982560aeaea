/*
 * Tries the ad configs from a fetch in order, loading each as a banner custom event until one
 * succeeds, then returns that event with its config. Each candidate is created by
 * CustomEventFactory and reserved through CustomEventReservationManager; an event that is already
 * reserved is skipped. Each candidate then loads inside a nested task bounded by the config's own
 * load timeout, while the outer task is bounded by the mediation timeout. The shared localExtras
 * map gets the request id and ad size before every load. An event that loads is handed on still
 * reserved, and one that fails is destroyed and unreserved.
 */
package com.valvonex.sdk.task;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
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

public class BannerAdMediatorTask extends BackgroundTask<AdMediationTaskResultValue> {
    private static final String LOG_TAG = "BannerAdMediatorTask";

    private Context context;
    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    /**
     * The caller's map is used directly, and its valvonex keys are overwritten on each attempt.
     */
    private Map<String, Object> localExtras = new HashMap<>();
    private String requestId;

    public BannerAdMediatorTask(Context context, String requestId, List<CustomEventConfig> customEventConfigList, Map<String, Object> localExtras) {
        super(LOG_TAG);

        this.context = context;
        this.requestId = requestId;
        this.customEventConfigList = customEventConfigList;
        this.localExtras = localExtras;

        withTimeout(Config.getMediateAdTimeout());
    }

    /**
     * Clearing context here is how doWork learns, after a successful load, that the task was
     * destroyed.
     */
    @Override
    public void doDestroy() {
        context = null;
        customEventConfigList = null;
    }

    @Override
    protected void doWork() throws TaskFailureException {
        List<CustomEventConfig> attemptedCustomEventConfigs = new ArrayList<>();

        for (CustomEventConfig adConfig : customEventConfigList) {
            // The config is added before any skip check, so the attempted list also holds configs
            // that were never loaded.
            attemptedCustomEventConfigs.add(adConfig);

            // Configs with no ad engine are skipped until the SDK reports that its adapters are
            // initialized.
            if ((adConfig.getAdEngine() == null) && !ValvonexSdk.getAdaptersInitialized()) {
                Vlog.d(LOG_TAG, "Cannot load mediated ad because adapters have not been initialized.  Trying next ad.");
                continue;
            }

            CustomEventBanner customEventBanner = null;

            try {
                customEventBanner = CustomEventFactory.getCustomEventBanner(adConfig);

                if (customEventBanner == null) {
                    Vlog.w(LOG_TAG, "Cannot load ad because custom event did not return an instance.  Trying next ad.");
                    continue;
                }

                Vlog.v(LOG_TAG, "Found custom event class " + customEventBanner.getClass().getName());

                // A false result means the event is already held, so this config is skipped
                // without loading.
                boolean reservationSuccessful = CustomEventReservationManager.reserve(customEventBanner);

                if (!reservationSuccessful) {
                    Vlog.d(LOG_TAG, "Custom event already reserved.  Trying next ad.");
                    continue;
                }

                Vlog.v(LOG_TAG,"Reserved custom event for " + requestId + " in preparation to load custom event");

                final CustomEventBanner loaderBanner = customEventBanner;

                // The nested task turns the custom event's callbacks into a result this thread can
                // wait on. Whichever comes first decides it: onAdLoaded, onAdFailedToLoad, an
                // exception from loadBannerAd or the timeout.
                BackgroundTask<Void> customEventLoaderTask = new BackgroundTask<Void>(LOG_TAG + "_customEventLoaderTask") {
                    private CustomEventLoadListener customEventLoadListener = null;

                    @Override
                    protected void doDestroy() {
                        super.doDestroy();

                        customEventLoadListener = null;
                    }

                    @Override
                    protected void doWork() throws TaskFailureException {
                        customEventLoadListener = new CustomEventLoadListener() {
                            @Override
                            public void onAdFailedToLoad(Reason reason) {
                                Vlog.v(LOG_TAG,"Custom event onAdFailedToLoad() called with reason: " + reason);

                                setResult(TaskResult.failed(reason, "Custom event failed to load ad"));
                            }

                            @Override
                            public void onAdLoaded() {
                                Vlog.v(LOG_TAG,"Custom event onAdLoaded() called");
                                setResult(TaskResult.ok(null));
                            }
                        };

                        localExtras.put("valvonexRequestId", requestId);
                        localExtras.put("valvonexAdWidth", adConfig.getAdWidth());
                        localExtras.put("valvonexAdHeight", adConfig.getAdHeight());

                        // Ad-requested trackers fire once per load attempt, before loadBannerAd is
                        // called.
                        TrackingEventUtil.fireTrackingEvent(adConfig.getAdRequestedTrackingUrlList());

                        try {
                            loaderBanner.loadBannerAd(context, customEventLoadListener, adConfig.getData(), localExtras, adConfig.getRequestToken());
                        }
                        catch (Exception e) {
                            setResult(TaskResult.failed(Reason.CUSTOM_EVENT_ERROR, "Exception calling loadAd() on custom event: " + e.toString()));
                        }
                    }
                };

                // The config's own load timeout bounds this wait. A custom event that never calls
                // back yields a timed-out, non-ok result and takes the failure branch below.
                customEventLoaderTask.withTimeout(adConfig.getLoadCustomEventTimeout());
                customEventLoaderTask.run();
                TaskResult<Void> result = customEventLoaderTask.waitForResult();
                customEventLoaderTask.destroy();

                if (result.isOk()) {
                    // A load that ends after the mediation timed out, or was cancelled or
                    // destroyed (which clears context), has no taker: its custom event is released.
                    if (hasResult() || context == null) {
                        customEventBanner.destroy();
                        CustomEventReservationManager.unreserve(customEventBanner);
                        return;
                    }
                    // The event stays reserved and is handed to the caller along with every config
                    // tried so far.
                    setResult(TaskResult.ok(new AdMediationTaskResultValue(customEventBanner, adConfig, attemptedCustomEventConfigs)));
                    return;
                }
                else {
                    Vlog.v(LOG_TAG, "Destroying custom event for " + requestId + " because it failed to load");
                    customEventBanner.destroy();

                    Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because it failed to load");
                    CustomEventReservationManager.unreserve(customEventBanner);

                    // A load failure ends mediation with that failure's reason, so configs after
                    // this one are not tried.
                    throw new TaskFailureException(result.getReason(), result.getMessage());
                }
            }
            catch (ClassNotFoundException e) {
                // Reflection errors from creating the custom event are only logged, and the loop
                // moves on to the next config.
                Vlog.w(LOG_TAG, "Cannot load ad because custom event class " + adConfig.getClassName() + " cannot be found.  Trying next ad.");
            }
            catch (NoSuchMethodException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event does not implement getInstance().  Trying next ad.");
            }
            catch (InvocationTargetException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() in custom event threw exception.  Trying next ad.");
            }
            catch (IllegalAccessException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because getInstance() threw IllegalAccessException.  Trying next ad.");
            }
            catch (ClassCastException e) {
                Vlog.w(LOG_TAG, "Cannot load ad because custom event claas does not implement CustomEventBanner.  Trying next ad.");
            }
            catch (Exception e) {
                // Any other exception releases the reservation before the loop moves on.
                Vlog.w(LOG_TAG, "Cannot load ad because an exception occurred: " + e.toString() + ".  Trying next ad.");

                CustomEventReservationManager.unreserve(customEventBanner);
            }
        }

        // Reached when the list is empty or every config was skipped, which gives NO_FILL.
        setResult(TaskResult.failed(Reason.NO_FILL, "None of the ads in ad list was able to load"));
    }
}
