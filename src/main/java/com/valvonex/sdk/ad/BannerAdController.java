/*
 * Runs one banner load on a background task with a timeout. The steps are: lifecycle checks,
 * rejection of a repeated zone/request pair, throttling, and a server fetch. Then a waterfall runs
 * in which mediation reserves a custom event and a show task tries to display it, until one
 * succeeds or no configs remain. After a success, a leftover house ad is cached per zone for later
 * loads. The request-token set and the ad cache are static, so they are shared by every
 * controller. The task listener then reports the result to the banner listener and releases
 * anything left over.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.task.AdFetcherTask;
import com.valvonex.sdk.task.AdFetcherTaskResultValue;
import com.valvonex.sdk.task.AdMediationTaskResultValue;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.BannerAdMediatorTask;
import com.valvonex.sdk.task.ShowBannerAdTask;
import com.valvonex.sdk.task.TaskFailureException;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.FixedSizeQueue;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerAdController {

    private static final String LOG_TAG = "BannerAdController";
    
    /**
     * Tokens of recent requests across all controllers. A token is dropped only when
     * cleanupRequestTokenMap finds it expired against the load timeout.
     */
    private static Set<RequestToken> requestTokenSet = new HashSet<>();
    /**
     * Zone id to a queue of house-ad configs, bounded by Config.getAdCacheSize(). Guarded by
     * locking the map itself.
     */
    private static Map<Integer, FixedSizeQueue<CustomEventConfig>> cachedAdMap = new HashMap<>();

    /**
     * A new AdLifeCycle allows one load attempt, so calling loadAd again on the same controller
     * throws from loadAttempted inside the task.
     */
    private AdLifeCycle adLifeCycle;

    private ValvonexBanner valvonexBanner;
    private BackgroundTask<Void> task = null;
    private ShowBannerAdTask showAdTask = null;
    private CustomEventBanner customEvent = null;
    private Context context = null;
    /**
     * Used for mediation and logging. The requestId argument of loadAd is used instead to build
     * the request token.
     */
    private String requestId = null;
    /**
     * Filled from the fetch result inside the task, and applied to the banner in the task
     * listener.
     */
    private Long bannerRefreshInterval = null;

    public BannerAdController(ValvonexBanner valvonexBanner, String requestId) {
        this.context = valvonexBanner.getContext();
        this.requestId = requestId;
        this.valvonexBanner = valvonexBanner;
        this.adLifeCycle = new AdLifeCycle();
    }

    /*
     * Store the first unused VALVONEX house ad for the zone so that it can be used on a later ad request.
     */
    private void cacheUnusedAdForZone(Integer zone, List<CustomEventConfig> customEventConfigList) {
        // Walks the list in order and caches only the first VALVONEX config. If there is none,
        // nothing is cached. The zone's queue is created on first use.
        for (CustomEventConfig config : customEventConfigList) {
            if (AdEngine.VALVONEX.equals(config.getAdEngine())) {
                synchronized (cachedAdMap) {

                    Vlog.v(LOG_TAG, "Caching unused house ad");

                    if (cachedAdMap.get(zone) == null) {
                        cachedAdMap.put(zone, new FixedSizeQueue<CustomEventConfig>(Config.getAdCacheSize()));
                    }

                    cachedAdMap.get(zone).add(config);
                    Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zone).size());
                    return;
                }
            }
        }
    }
    
    /**
     * Prunes expired entries in every zone first, then removes and returns the head of this zone's
     * queue. Returns null when the zone has no queue or the queue is empty.
     */
    private CustomEventConfig getCachedAdForZone(Integer zone) {
        synchronized (cachedAdMap) {

            removeExpiredCachedAds();

            if (cachedAdMap.get(zone) != null) {
                if (cachedAdMap.get(zone).getFromHead(0) != null) {
                    Vlog.v(LOG_TAG, "Cached house ad available");
                    CustomEventConfig cachedAdConfig = cachedAdMap.get(zone).remove();
                    Vlog.v(LOG_TAG, "Number of cached ads: " + cachedAdMap.get(zone).size());

                    return cachedAdConfig;
                }
            }
        }

        return null;
    }

    private void removeExpiredCachedAds() {
        synchronized (cachedAdMap) {
            long now = System.currentTimeMillis();

            for (FixedSizeQueue<CustomEventConfig> fsq : cachedAdMap.values()) {
                // Only entries at the head are pruned, stopping at the first unexpired one. For
                // example, with now at 250 and expirations 100, 300, 200, only 100 is removed, and
                // 200 stays until it reaches the head.
                for (CustomEventConfig config = fsq.getFromHead(0); config != null; ) {
                    if (config.getExpirationTime() < now) {
                        fsq.remove();
                        config = fsq.getFromHead(0);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called while the caller already holds the set's lock; Java locks are reentrant, so this is
     * allowed.
     */
    private void cleanupRequestTokenMap() {

        synchronized (requestTokenSet) {

            Set<RequestToken> expiredElements = new HashSet<>();

            for (RequestToken requestToken : requestTokenSet) {
                if (requestToken.hasExpired(Config.getLoadAdTimeout())) {
                    expiredElements.add(requestToken);
                }
            }

            // Expired tokens are collected first and removed after the loop, because removing
            // during the for-each would throw ConcurrentModificationException.
            requestTokenSet.removeAll(expiredElements);
        }
    }

    public void loadAd(final int zoneId, final ValvonexBannerListener listener, final Map<String, Object> extras, final String requestId) {

        task = new BackgroundTask<Void>("BannerAdController_loadAd") {

            private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
            private CustomEventConfig customEventConfig = null;
            private BannerAdMediatorTask adMediatorTask = null;

            @Override
            protected void doDestroy() {
                // Besides the base teardown, this stops any running mediator and empties the
                // config list, so no further ad can be tried.
                super.doDestroy();

                if (adMediatorTask != null) {
                     adMediatorTask.destroy();
                     adMediatorTask = null;
                }

                customEventConfig = null;
                customEventConfigList.clear();
            }

            @Override
            protected void doWork() throws ValvonexException {

                // Runs before the token is registered, so a lifecycle failure leaves the token set
                // untouched.
                adLifeCycle.loadAttempted();

                // Built from zoneId and the requestId argument.
                RequestToken requestToken = new RequestToken(zoneId, requestId);

                // Circular request detection
                synchronized (requestTokenSet) {

                    if (requestTokenSet.contains(requestToken)) {
                        throw new TaskFailureException(Reason.CIRCULAR_REQUEST, "Request failed because circular request was detected");
                    } else {
                        requestTokenSet.add(requestToken);
                    }

                    // The contains check runs before the prune, so a matching token is rejected
                    // even if this call would have removed it as expired.
                    cleanupRequestTokenMap();
                }

                // Check if SDK should throttle the request
                if (!AdRequestThrottler.canProceed()) {
                    // The token is already registered at this point, so a throttled request keeps
                    // its token until it expires.
                    throw new TaskFailureException(Reason.THROTTLED, "Request failed due to throttling");
                }

                // Return a house ad from cache if there are any available. This ad will be served
                // if and only if no other ad nor custom event returns an ad
                CustomEventConfig cachedAdConfig = getCachedAdForZone(zoneId);
                
                // Fetch ads from the server
                AdFetcherTask task = new AdFetcherTask(context, AdType.BANNER, zoneId, cachedAdConfig != null);
                // The fetcher is told whether a cached ad exists. run plus waitForResult blocks
                // this background thread until the fetch ends, and the fetcher is destroyed
                // whether it succeeded or not.
                task.run();

                TaskResult<AdFetcherTaskResultValue> adFetcherTaskResult = task.waitForResult();
                task.destroy();

                if (!adFetcherTaskResult.isOk()) {
                    // A failed fetch fails the whole task with the fetcher's own result, not with
                    // NO_FILL.
                    throw new TaskFailureException(adFetcherTaskResult);
                }

                customEventConfigList.addAll(adFetcherTaskResult.getValue().getCustomEventConfigList());

                // Set the banner refresh interval if one was specified
                bannerRefreshInterval = adFetcherTaskResult.getValue().getBannerRefreshInterval();

                // Tag the ads with the load banner request token and ad expiration time for caching
                for (CustomEventConfig config : customEventConfigList) {
                    // For example, with a max cache time of 600000 ms, a config fetched at time t
                    // expires at t + 600000. removeExpiredCachedAds compares against this if the
                    // config is later cached.
                    config.setRequestToken(requestToken.getId());
                    config.setExpirationTime(System.currentTimeMillis() + Config.getMaxAdCacheTime());
                }

                // Append the previously cached ad for this zone to the list of custom event configs. This
                // will only be used if no other ad returns an ad to serve
                if (cachedAdConfig != null) {
                    Vlog.v(LOG_TAG, "Appending cached house ad to the end of ad list");

                    // Even though it was tagged before, refresh the request token
                    cachedAdConfig.setRequestToken(requestToken.getId());
                    // Keeps the expiration it was given when first fetched, and goes last so that
                    // it is tried only after every fresh config.
                    customEventConfigList.add(cachedAdConfig);
                }

                // Both are recorded before any show is tried; showAttempted throws unless loaded
                // came first.
                adLifeCycle.loaded();
                adLifeCycle.showAttempted();

                // Stays null when the list is empty from the start, which leads to NO_FILL below.
                TaskResult<Void> showAdTaskResult = null;

                // Attempt to show an ad. If an ad fails to display and if there are more ads to
                // try, try to show the next ad until one ad displays
                while (!hasResult() && customEventConfigList.size() > 0) {

                    // Reserve and create a custom event via a mediation task
                    adMediatorTask = new BannerAdMediatorTask(context, BannerAdController.this.requestId, customEventConfigList, extras);
                    // The mediator gets all remaining configs and reports which ones it attempted.
                    // The loop also stops once this task already has a result.
                    adMediatorTask.run();

                    TaskResult<AdMediationTaskResultValue> mediationTaskResult = adMediatorTask.waitForResult();
                    adMediatorTask.destroy();
                    adMediatorTask = null;

                    if (!mediationTaskResult.isOk()) {
                        // A mediation failure ends the task with its result, rather than moving on
                        // to the next config.
                        throw new TaskFailureException(mediationTaskResult);
                    }

                    // The cast requires mediation to return a CustomEventBanner for banner
                    // requests.
                    customEvent = (CustomEventBanner)mediationTaskResult.getValue().getCustomEvent();
                    customEventConfig = mediationTaskResult.getValue().getCustomEventConfig();

                    // Remove the custom event configs that the mediation task has attempted
                    for (CustomEventConfig config : mediationTaskResult.getValue().getAttemptedCustomEventConfigs()) {
                        // The attempted configs are removed so that the next pass starts from the
                        // ones that follow them.
                        customEventConfigList.remove(config);
                    }

                    // Display the banner ad
                    showAdTask = new ShowBannerAdTask(customEvent, valvonexBanner, listener);
                    // On success, customEvent and showAdTask stay set, so that destroy() or the
                    // failure path in the listener can release them later.
                    showAdTask.run();

                    // Wait for the task to complete
                    showAdTaskResult = showAdTask.waitForResult();

                    // Attempt to use the loaded ad and stop if the ad was used successfully
                    if (showAdTaskResult.isOk()) {

                        // Cache an unused house ad which might be used on a later call
                        // to loadAd if that call fails
                        cacheUnusedAdForZone(zoneId, customEventConfigList);

                        // Fire off ad used and received events for the successful ad
                        TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdReceivedTrackingUrlList());
                        // Tracking fires only for the config that was actually shown.
                        TrackingEventUtil.fireTrackingEvent(customEventConfig.getAdUsedTrackingUrlList());

                        break;
                    } else {
                        if (showAdTask != null) {
                            showAdTask.destroy();
                            showAdTask = null;
                        }

                        if (customEvent != null) {
                            Vlog.v(LOG_TAG, "Unreserving custom event for " + BannerAdController.this.requestId + " because ShowAdTask failed");
                            // A failed show releases the reservation and destroys the custom event
                            // before the next config is tried.
                            CustomEventReservationManager.unreserve(customEvent);
                            customEvent.destroy();
                            customEvent = null;
                        }
                    }
                }

                // NO_FILL covers both an empty list and a list used up without any successful
                // show.
                if (showAdTaskResult == null || !showAdTaskResult.isOk()) {
                    setResult(TaskResult.<Void>failed(Reason.NO_FILL, "No ads left to try"));
                } else {
                    setResult(TaskResult.<Void>ok(null));
                }
            }
        };

        TaskListener<Void> taskListener = new TaskListener<Void>() {
            @Override
            public void onTaskResult(TaskResult<Void> result) {

                // The task is destroyed before the result is handled.
                task.destroy();

                try {
                    // The server's refresh interval is applied whether the load succeeded or
                    // failed, as long as the fetch supplied one.
                    if (bannerRefreshInterval != null) {
                        valvonexBanner.updateRefreshIntervalFromServer(bannerRefreshInterval);
                    }
                    
                    if (result.isOk()) {

                        // Throws if this lifecycle has been destroyed or has failed. The catch
                        // below then reports adFailed, even for an ok result.
                        adLifeCycle.showing();

                        // No need to fire ad used events as those have already occurred above

                        SdkEventHandler.adLoaded(listener, valvonexBanner);
                    } else {
                        adLifeCycle.failed();

                        // Releases the reservation that was held for the shown ad, if there is
                        // one.
                        if (customEvent != null) {
                            Vlog.v(LOG_TAG, "Unreserving custom event for " + BannerAdController.this.requestId + " because BannerAdController_loadAd task failed");
                            CustomEventReservationManager.unreserve(customEvent);
                            customEvent.destroy();
                            customEvent = null;
                        }

                        if (showAdTask != null) {
                            showAdTask.destroy();
                            showAdTask = null;
                        }

                        SdkEventHandler.adFailed(listener, valvonexBanner, result.getReason());
                    }
                } catch (AdLifeCycleException e) {
                    Vlog.w(LOG_TAG, "Cannot fire ad loded event: " + e.getMessage());
                    SdkEventHandler.adFailed(listener, valvonexBanner, result.getReason());
                }
            }
        };

        // The timeout uses the same Config value that expires request tokens.
        task.withTimeout(Config.getLoadAdTimeout());
        task.withListener(taskListener);
        task.run();
    }

    /**
     * Each field is nulled after release, so a second call does nothing more. The running task is
     * destroyed last.
     */
    public void destroy() {
        context = null;
        valvonexBanner = null;

        if (customEvent != null) {
            Vlog.v(LOG_TAG, "Unreserving custom event for " + requestId + " because ad controller is being destroyed");
            CustomEventReservationManager.unreserve(customEvent);
            customEvent.destroy();
            customEvent = null;
        }

        if (showAdTask != null) {
            showAdTask.destroy();
            showAdTask = null;
        }

        if (task != null) {
            task.destroy();
            task = null;
        }
    }
}
