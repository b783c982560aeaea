/*
 * Keeps SDK-wide settings in static fields with built-in defaults, which the rest of the SDK reads
 * through the getters. parse applies a config JSON: it always sets sdkDisabled, and only when the
 * SDK is not disabled does it replace the timeouts, log level, request rate, COPPA flag, cache
 * time, ad server host and suppressed parameters. It also derives mediateAdTimeout,
 * requestThrottleTimeout and userEngagementEnabled from those values. The server base string is
 * rebuilt from protocol and host whenever either one is set.
 */
package com.valvonex.sdk.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Global configuration values used within the SDK, updated from the SDK config server response.
 */
public class Config {
    private static final String LOG_TAG = "Config";
    private static final String DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV = "adid,ua,lat,long,carrier,user_engagement_data";

    private static String serverHost = "adserver.example";
    private static String serverProtocol = "https";
    /**
     * Built once at class load from the defaults; after that, only the setters below change it.
     */
    private static String server = serverProtocol + "://" + serverHost;

    // Timeout values
    private static long initSdkTimeout = 10000;
    private static long loadAdTimeout = 10000;
    private static long showAdTimeout = 5000;
    private static long fetchAdTimeout = 3000;
    private static long mediateAdTimeout = 8000; // Should be a bit less than loadAdTimeout
    private static int httpRequestTimeout = 3000;

    // Other configs
    private static boolean sdkDisabled = false; // True if the SDK has been disabled by the config server
    private static int logLevel = 3;

    private static double maxRequestsPerSec = 2.0; // e.g. 1 means we can only request an ad once per second, 2 means we can request an ad twice per second, 0.5 means we can only request an ad once per two seconds, etc.
    /**
     * The 2000 ms default holds only until parse, which sets this to 80% of loadAdTimeout.
     */
    private static long requestThrottleTimeout = 2000;
    private static long mediationSdkInitTimeAllowance = 3000;
    private static long sensorSamplingInterval = 1000; // Milliseconds

    private static boolean coppaApplies = true;
    /**
     * 15 * 60 * 1000 = 900000 ms; parse reads this value in seconds and converts it back.
     */
    private static long maxAdCacheTime = 15 * 60 * 1000; // maximum time to keep ads cached, in milliseconds
    private static String suppressedHttpParamsCsv = DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV;
    /**
     * This matches the default CSV, which lists user_engagement_data; parse recomputes the flag
     * from the CSV.
     */
    private static boolean userEngagementEnabled = false;

    /**
     * Both stay empty strings until their setters are called.
     */
    private static String sessionId = "";
    private static String userAgent = "";
    private static int adCacheSize = 20;

    public static int getAdCacheSize() { return adCacheSize; }
    /**
     * Both URLs append a fixed path to the current server value on each call, so a host change
     * applies to the next call.
     */
    public static String getAdServerUrl() { return server + "/vrts/request.vap"; }
    public static String getConfigServerUrl() { return server + "/vrts/config.vap"; }
    public static boolean getCoppaApplies() { return coppaApplies; }
    public static long getFetchAdTimeout() { return fetchAdTimeout; }
    public static int getHttpRequestTimeout() { return httpRequestTimeout; }
    public static long getInitSdkTimeout() { return initSdkTimeout; }
    public static long getLoadAdTimeout() { return loadAdTimeout; }
    public static int getLogLevel() { return logLevel; }
    public static long getMaxAdCacheTime() { return maxAdCacheTime; }
    public static double getMaxRequestsPerSec() { return maxRequestsPerSec; }
    public static long getMediateAdTimeout() { return mediateAdTimeout; }
    public static long getMediationSdkInitTimeAllowance() { return mediationSdkInitTimeAllowance; }
    public static long getRequestThrottleTimeout() { return requestThrottleTimeout; }
    public static boolean getSdkDisabled() { return sdkDisabled; }
    public static long getSensorSamplingInterval() { return sensorSamplingInterval; }
    public static String getSessionId() { return sessionId; }
    public static long getShowAdTimeout() { return showAdTimeout; }
    public static String getSuppressedHttpParamsCsv() {
        // Only null falls back to the default list; an empty string is returned unchanged.
        return (suppressedHttpParamsCsv == null) ? DEFAULT_SUPPRESSED_HTTP_PARAMS_CSV : suppressedHttpParamsCsv;
    }
    public static String getUserAgent() { return userAgent; }
    public static boolean getUserEngagementEnabled() { return userEngagementEnabled; }
    /**
     * Returns true only if "lat" or "long" is an exact comma-separated item; items are not
     * trimmed, so " lat" does not match. The default CSV contains lat, so the default result is
     * true.
     */
    public static boolean isLocationParamSuppressed() {
        if (!TextUtils.isEmpty(suppressedHttpParamsCsv)) {
            String[] substrings = suppressedHttpParamsCsv.split(",");
            for (String param : substrings) {
                if ("lat".equals(param) || "long".equals(param)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Replaces the whole base string but leaves serverHost and serverProtocol unchanged, so a
     * later setServerHost or setServerProtocol rebuilds the base from those and discards this
     * value.
     */
    public static void setServer(String server) {
        Config.server = server;
    }

    public static void setServerHost(String serverHost) {
        Config.serverHost = serverHost;
        server = serverProtocol + "://" + serverHost;
    }

    public static void setServerProtocol(String serverProtocol) {
        Config.serverProtocol = serverProtocol;
        server = serverProtocol + "://" + serverHost;
    }

    public static void setSessionId(String sessionId) {
        Config.sessionId = sessionId;
    }

    public static void setSuppressedHttpParamsCsv(String suppressedHttpParamsCsv) {
        Config.suppressedHttpParamsCsv = suppressedHttpParamsCsv;
    }

    public static void setUserAgent(String userAgent) { Config.userAgent = userAgent; }

    public static void parse(JSONObject config) throws Exception {
        Vlog.v(LOG_TAG, "Config response: " + config.toString());
        // Only the value 1 disables the SDK; a missing key counts as 0.
        sdkDisabled = (config.optInt("sdk_disabled", 0) == 1);

        // When disabled, every other setting keeps its previous value.
        if (sdkDisabled) {
            Vlog.i(LOG_TAG, "SDK disabled.  Will not initialize rest of config values.");
        } else {
            // Each opt call defaults to the current value, so a key missing from the response
            // leaves that setting unchanged.
            loadAdTimeout = config.optLong("load_ad_timeout_milliseconds", loadAdTimeout);
            showAdTimeout = config.optLong("show_ad_timeout_milliseconds", showAdTimeout);
            fetchAdTimeout = config.optLong("fetch_ad_timeout_milliseconds", fetchAdTimeout);
            // Derived, not read from the response; for example, a loadAdTimeout of 10000 gives
            // 9500.
            mediateAdTimeout = loadAdTimeout - 500;
            logLevel = config.optInt("debug_level", logLevel);
            maxRequestsPerSec = config.optDouble("max_requests_per_second", maxRequestsPerSec);
            // For example, a loadAdTimeout of 10000 gives round(8000.0) = 8000 ms.
            requestThrottleTimeout = Math.round(loadAdTimeout * 0.8); // 80% of loadAdTimeout
            mediationSdkInitTimeAllowance = config.optLong("external_sdk_init_timeout_milliseconds", mediationSdkInitTimeAllowance);
            // A missing key defaults to 1, and any nonzero value means COPPA applies.
            coppaApplies = (config.optInt("coppa_applies", 1) != 0);
            // The response is in seconds; the default 900000 ms becomes 900 and then 900000 again,
            // and a value of 60 becomes 60000.
            maxAdCacheTime = config.optLong("max_ad_cache_time_seconds", maxAdCacheTime / 1000) * 1000; // Internally in milliseconds

            // An empty default means the host is changed only when the response names one.
            String adServerHostName = config.optString("activity_region_ad_server_dns_name", "");

            if (!TextUtils.isEmpty(adServerHostName)) {
                Vlog.v(LOG_TAG, "Updating ad server host name to " + adServerHostName);
                setServerHost(adServerHostName);
            }

            suppressedHttpParamsCsv = config.optString("suppressed_data", suppressedHttpParamsCsv);
            // This is a substring test, not a split on commas, so "adid,user_engagement_data"
            // turns user engagement off.
            userEngagementEnabled = (suppressedHttpParamsCsv.indexOf("user_engagement_data") == -1); // User engagement disabled if it's in the CSV

            Vlog.v(LOG_TAG, "loadAdTimeout=" + loadAdTimeout);
            Vlog.v(LOG_TAG, "showAdTimeout=" + showAdTimeout);
            Vlog.v(LOG_TAG, "fetchAdTimeout=" + fetchAdTimeout);
            Vlog.v(LOG_TAG, "mediateAdTimeout=" + mediateAdTimeout);
            Vlog.v(LOG_TAG, "logLevel=" + logLevel);
            Vlog.v(LOG_TAG, "maxRequestsPerSec=" + maxRequestsPerSec);
            Vlog.v(LOG_TAG, "requestThrottleTimeout=" + requestThrottleTimeout);
            Vlog.v(LOG_TAG, "mediationSdkInitTimeAllowance=" + mediationSdkInitTimeAllowance);
            Vlog.v(LOG_TAG, "coppaApplies=" + coppaApplies);
            Vlog.v(LOG_TAG, "maxAdCacheTime=" + maxAdCacheTime);
            Vlog.v(LOG_TAG, "suppressedHttpParamsCsv=" + suppressedHttpParamsCsv);
            Vlog.v(LOG_TAG, "userEngagementEnabled=" + userEngagementEnabled);
        }
    }
}
