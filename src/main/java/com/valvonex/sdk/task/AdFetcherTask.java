/*
 * Builds an ad request for one zone from device, privacy, location and engagement data, posts it
 * to the ad server, and turns the JSON reply into an ordered list of custom event configs plus an
 * optional banner refresh interval. The work runs in doWork on the thread that BackgroundTask.run
 * starts, and that thread blocks on a nested HTTP task. Keys named in Config's suppressed-param
 * CSV are removed just before sending, and the reply may rewrite that CSV and the server host in
 * Config, so one fetch can shape the next. A failed request, a missing adList or a JSON parse
 * error ends the task as failed, while single entries that cannot become a config are skipped.
 */
package com.valvonex.sdk.task;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventConfigFactory;
import com.valvonex.sdk.dataprivacy.IabCcpaFacade;
import com.valvonex.sdk.dataprivacy.IabGdprFacade;
import com.valvonex.sdk.model.Platform;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFetcherTask extends BackgroundTask<AdFetcherTaskResultValue> {
    private static final String LOG_TAG = "AdFetcherTask";

    private Context context;
    private AdType adType;
    private int zoneId;
    private boolean hasCachedAd;

    /**
     * hasCachedAd is sent to the server as "valvonex_ad_cached" (1 or 0). It does not change how the
     * response is handled here.
     */
    public AdFetcherTask(Context context, AdType adType, int zoneId, boolean hasCachedAd) {
        super(LOG_TAG);

        this.context = context;
        this.adType = adType;
        this.zoneId = zoneId;
        this.hasCachedAd = hasCachedAd;

        // The same Config fetch timeout is also given to the nested HTTP task in doWork, so both
        // waits use one value; it is set here because run() schedules the timer with whatever
        // timeout is current.
        withTimeout(Config.getFetchAdTimeout());
    }

    @Override
    protected void doWork() throws TaskFailureException {
        // Keys are the wire names sent to the ad server, and any of them can later be dropped by
        // the suppressed-param CSV, so adding a key here also makes it suppressible.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("zid", zoneId);
        paramMap.put("make", DeviceInfo.getManufacturer());
        paramMap.put("model", DeviceInfo.getModel());
        paramMap.put("os", DeviceInfo.getOs());
        paramMap.put("osv", DeviceInfo.getOsVersion());
        paramMap.put("sdk_versions", ValvonexSdk.getSdkVersions());
        paramMap.put("valvonex_ad_cached", hasCachedAd ? 1 : 0);
        // dnt is 1 when the device reports limit-ad-tracking enabled, else 0.
        paramMap.put("dnt", DeviceInfo.getIsLimitAdTrackingEnabled() ? 1 : 0);
        // The GDPR values and the CCPA string are read through the IAB facades on every doWork
        // call, so a consent change shows up on the next fetch.
        paramMap.put("gdpr_cmp_present", IabGdprFacade.getCmpPresent(context));
        paramMap.put("gdpr_cmp_version", IabGdprFacade.getTcfPolicyVersion(context));
        paramMap.put("gdpr", IabGdprFacade.getSubjectToGdpr(context));
        paramMap.put("gdpr_consent_string", IabGdprFacade.getConsentString(context));
        paramMap.put("ccpa_privacy_string", IabCcpaFacade.getPrivacyString(context));
        paramMap.put("adid", DeviceInfo.getAdid());

        // Latitude and longitude are added only when a last known location exists; with no fix
        // both keys are left out rather than sent as zero.
        Location location = LocationManager.getLastLocation(context);
        if (location != null) {
            paramMap.put("lat", location.getLatitude());
            paramMap.put("long", location.getLongitude());
        }

        paramMap.put("carrier", DeviceInfo.getCarrier());
        paramMap.put("ua", Config.getUserAgent());
        // secure_ads_only is the inverse of the cleartext check: 1 when the app does not permit
        // cleartext traffic, 0 when it does.
        paramMap.put("secure_ads_only", !Util.isCleartextTrafficPermitted() ? 1 : 0);

        if (Config.getUserEngagementEnabled()) {
            // Engagement data is sent only when Config enables it, and the location-suppression
            // flag from Config is passed through to getLatestData.
            String userEngagementDataParams = UserEngagementManager.format(UserEngagementManager.getInstance()
                    .getLatestData(Config.isLocationParamSuppressed()));

            // Obfuscate data before sending
            userEngagementDataParams = Util.obfuscateUserEngagementData(userEngagementDataParams);

            paramMap.put("user_engagement_data", userEngagementDataParams);
        }

        paramMap.put("device_placement", adType.getValue());
        paramMap.put("valvonex_session_id", Config.getSessionId());

        // extras is always sent: "UNITY-INLINE" for a banner on the Unity platform and an empty
        // string otherwise.
        StringBuilder sb = new StringBuilder();
        if (adType == AdType.BANNER && Util.getPlatform() == Platform.UNITY) {
            sb.append("UNITY-INLINE");
        }
        paramMap.put("extras", sb.toString());
        paramMap.put("app_identifier", DeviceInfo.getPackageName());
        paramMap.put("app_version", DeviceInfo.getAppVersionCode());

        /*
        Get an array of which parameters to suppress, and remove them from the http parameters so
        they are not sent.
         */
        String[] suppressedHttpParams = Config.getSuppressedHttpParamsCsv().split(",");
        // Suppression runs after every key is added, so it can strip any of them, including lat
        // and long. Example: the CSV "lat,long,,adid" splits into four entries; the empty one is
        // skipped and the other three keys are removed if present. An empty CSV splits into one
        // empty entry and removes nothing.
        for (String param : suppressedHttpParams) {
            if (!TextUtils.isEmpty(param)) {
                Vlog.v(LOG_TAG, "Removing suppressed param " + param);
                paramMap.remove(param);
            }
        }

        String url = Config.getAdServerUrl();

        // The HTTP task runs on its own thread while this thread blocks in waitForResult. destroy
        // is called right after, whatever the outcome, which cancels that task's timeout timer.
        BackgroundTask<String> httpTask = new HttpTask(url, HttpTask.RequestMethod.POST, null, paramMap);
        httpTask.withTimeout(Config.getFetchAdTimeout());
        httpTask.run();
        TaskResult<String> result = httpTask.waitForResult();
        httpTask.destroy();

        // Any non-ok HTTP result stops the fetch here, and its reason is carried into the thrown
        // exception.
        if (!result.isOk()) {
            throw new TaskFailureException(result.getReason(), "Cannot load ad.  Cannot request ad from ad server.");
        }

        JSONObject response = new JSONObject();
        List<CustomEventConfig> customEventConfigList = new ArrayList<>();
        Long bannerRefreshInterval;

        try {
            String responseStr = result.getValue();
            JSONObject jsonResponse = new JSONObject(responseStr);
            response = jsonResponse;

            String zoneType = jsonResponse.optString("zone_type");

            // Missing size fields default to 320 by 50, and the same width and height go into
            // every config built from this reply.
            double adWidth = jsonResponse.optDouble("ad_width", 320);
            double adHeight = jsonResponse.optDouble("ad_height", 50);

            // Default to 6 seconds if the ad server does not define this
            long loadCustomEventTimeoutMillis = jsonResponse.optLong("load_custom_event_timeout_milliseconds", 6000);

            // A non-empty region host name is written into Config before the ad list is checked,
            // so it is kept even if this reply is later rejected.
            String adServerDns = jsonResponse.optString("activity_region_ad_server_dns_name", "");
            if (!TextUtils.isEmpty(adServerDns)) {
                Vlog.v(LOG_TAG, "Updating ad server host name to " + adServerDns);
                Config.setServerHost(adServerDns);
            }

            // If the reply has no suppressed_data key, the current CSV is written back unchanged.
            // The new CSV only affects later fetches, since this request's parameters were already
            // sent.
            String suppressedDataCsv = jsonResponse.optString("suppressed_data", Config.getSuppressedHttpParamsCsv());
            Config.setSuppressedHttpParamsCsv(suppressedDataCsv);

            // A reply without adList fails with INVALID_PARAM, while an empty adList succeeds with
            // an empty config list.
            JSONArray adListArray = jsonResponse.optJSONArray("adList");

            if (adListArray == null) {
                throw new TaskFailureException(Reason.INVALID_PARAM, "adList not found in ad response");
            }

            for (int i = 0; i < adListArray.length(); i++) {
                // Entries that are not JSON objects are skipped, so one bad entry does not drop
                // the rest of the list.
                JSONObject adJson = adListArray.optJSONObject(i);

                if (adJson == null) {
                    Vlog.i(LOG_TAG, "Cannot retrieve ad JSON.  Moving on to next ad in list.");
                    continue;
                }

                String adEngine = adJson.optString("ad_engine");
                String data = adJson.optString("ad_content");

                // omid_enabled and suppress_close_button count as true only when they are exactly
                // 1; any other number or a missing key means false.
                boolean omidEnabled = adJson.optInt("omid_enabled", 0) == 1;
                String omidPartnerName = adJson.optString("omid_partner_name","");
                String omidJsUrl = adJson.optString("omid_js_url","");

                String className = adJson.optString("custom_event_class");
                String customEventData = adJson.optString("custom_event_data");
                // custom_js_max_passback_ms defaults to 0 when absent.
                long customJsMaxPassbackMs = adJson.optLong("custom_js_max_passback_ms", 0);
                boolean suppressCloseButton = adJson.optInt("suppress_close_button", 0) == 1 ? true : false;

                // The three tracker lists are built the same way: a missing array gives an empty
                // list, empty entries are dropped and order is kept.
                List<String> adRequestedTrackingUrlList = new ArrayList<>();
                JSONArray trackingUrlArray = adJson.optJSONArray("tracker_ad_requested_urls");
                if (trackingUrlArray != null) {
                    for (int j = 0; j < trackingUrlArray.length(); j++) {
                        String trackingUrl = trackingUrlArray.optString(j, "");
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adRequestedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                List<String> adReceivedTrackingUrlList = new ArrayList<>();
                trackingUrlArray = adJson.optJSONArray("tracker_ad_received_urls");
                if (trackingUrlArray != null) {
                    for (int j = 0; j < trackingUrlArray.length(); j++) {
                        String trackingUrl = trackingUrlArray.optString(j, "");
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adReceivedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                List<String> adUsedTrackingUrlList = new ArrayList<>();
                trackingUrlArray = adJson.optJSONArray("tracker_ad_used_urls");
                if (trackingUrlArray != null) {
                    for (int j = 0; j < trackingUrlArray.length(); j++) {
                        String trackingUrl = trackingUrlArray.optString(j, "");
                        if (!TextUtils.isEmpty(trackingUrl)) {
                            adUsedTrackingUrlList.add(trackingUrl);
                        }
                    }
                }

                CustomEventConfig customEventConfig = null;

                // Only the engines "valvonex" and "customjs" use the Valvonex factory. Any other
                // value, including a missing "ad_engine", is treated as a mediated ad named by
                // "custom_event_class".
                if ("valvonex".equals(adEngine) || "customjs".equals(adEngine)) {
                    // AdEngine.getByValue maps the engine string to its enum value for the config;
                    // the mediated branch below passes no engine at all.
                    customEventConfig = CustomEventConfigFactory.getValvonexCustomEventConfig(adType,
                                                                                            zoneType,
                                                                                            omidEnabled,
                                                                                            omidPartnerName,
                                                                                            omidJsUrl,
                                                                                            data,
                                                                                            adWidth,
                                                                                            adHeight,
                                                                                            adRequestedTrackingUrlList,
                                                                                            adReceivedTrackingUrlList,
                                                                                            adUsedTrackingUrlList,
                                                                                            customJsMaxPassbackMs,
                                                                                            AdEngine.getByValue(adEngine),
                                                                                            loadCustomEventTimeoutMillis,
                                                                                            suppressCloseButton,
                                                                                            className,
                                                                                            customEventData);
                }
                else {
                    customEventConfig = CustomEventConfigFactory.getMediatedCustomEventConfig(className,
                                                                                              customEventData,
                                                                                              adRequestedTrackingUrlList,
                                                                                              adReceivedTrackingUrlList,
                                                                                              adUsedTrackingUrlList,
                                                                                              loadCustomEventTimeoutMillis,
                                                                                              adWidth,
                                                                                              adHeight);
                }

                // A null config from either factory skips this entry. The remaining entries keep
                // the server's order, which is the order the banner mediator tries them in.
                if (customEventConfig == null) {
                    Vlog.i(LOG_TAG, "CustomEventConfigFactory returned null.  Moving on to next ad in list.");
                    continue;
                }

                customEventConfigList.add(customEventConfig);
            }

            bannerRefreshInterval = null;
            // The refresh interval is read only for banner requests whose reply has the key.
            // Unlike other JSON errors, a value that getLong cannot convert is only logged and
            // left null, so it does not fail the whole reply.
            if (adType == AdType.BANNER && jsonResponse.has("banner_ad_refresh_milliseconds")) {
                try {
                    bannerRefreshInterval = jsonResponse.getLong("banner_ad_refresh_milliseconds");
                }
                catch (JSONException e) {
                    Vlog.w(LOG_TAG, "Unable to read banner refresh interval from ad response");
                }
            }

            // The refresh interval here is null for non-banner requests and when the server sent
            // none.
            setResult(TaskResult.ok(new AdFetcherTaskResultValue(customEventConfigList, bannerRefreshInterval)));
        }
        catch (JSONException e) {
            throw new TaskFailureException(Reason.INVALID_AD_CONTENT, "An exception occurred when parsing ad server response: " + e.toString());
        }
    }
}
