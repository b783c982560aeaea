/*
 * Initializes the SDK in the background and keeps retrying the server config fetch until the
 * mediation adapters are set up. init stores the context and app id in static fields, then runs a
 * background task. That task POSTs device and privacy parameters to the config server, parses the
 * reply into Config, and starts the request throttler, the OM SDK and each mediated SDK through
 * reflection. It then sets a persisted session id, loads the default user agent on the main
 * thread, and reports the outcome through ValvonexSdkListener. All state is static and shared
 * between the init task and the retry timer thread, with the two AtomicBoolean flags guarding
 * one-time work. fetchConfigValuesAndInitAdapters relies on init having set context and appId
 * first.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valvonex.sdk.ad.AdLifeCycle;
import com.valvonex.sdk.ad.DefaultWebView;
import com.valvonex.sdk.dataprivacy.IabCcpaFacade;
import com.valvonex.sdk.dataprivacy.IabGdprFacade;
import com.valvonex.sdk.exception.AdLifeCycleException;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.AdRequestThrottler;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.UserEngagementManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValvonexSdk {
    private static final String LOG_TAG = "ValvonexSdk";
    public static final String REQUEST_TOKEN_KEY = "VALVONEX_REQUEST_TOKEN";
    public static final String VERSION = "2.1.2";
    /**
     * Stays null until init assigns it; the config fetch passes it to the privacy facades, the OM
     * SDK and every custom event's initSdk.
     */
    private static Context context;
    private static String gdprConsent;
    private static Boolean subjectToGdpr;
    /**
     * Becomes true only after a config reply parses, the SDK is not disabled and initMediatedSdks
     * returns; until then the fetch can run again and the retry timer keeps firing.
     */
    private static AtomicBoolean adaptersInitialized = new AtomicBoolean(false);
    /**
     * Kept separate from adaptersInitialized so that a retry after a late failure does not call
     * OmFacade.initOmSdk a second time.
     */
    private static AtomicBoolean omInitialized = new AtomicBoolean(false);
    /**
     * Remains 0 until init runs, and is sent as the "appid" request parameter.
     */
    private static int appId = 0;

    /**
     * Used as both the first delay and the period of the retry timer, in milliseconds.
     */
    public static final long initRetryInterval = 60000;  // retry every 1 minute
    /**
     * Created when the class loads; the retry task cancels it and sets it to null once the
     * adapters are initialized, and nothing here creates a new one.
     */
    private static Timer initRetryTimer = new Timer();

    /**
     * Runs synchronously on whichever thread calls it, either the init background task or the
     * retry timer thread, and blocks both on the HTTP reply and on the mediation sleep.
     */
    private static void fetchConfigValuesAndInitAdapters() {
        // This early return lets repeated calls from the timer do nothing once the work has
        // succeeded.
        if (adaptersInitialized.get()) {
            Vlog.d(LOG_TAG, "Adapters were already initialized.  Skipping fetching config " +
                       "values and initializing adapters.");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", appId);
        params.put("model", DeviceInfo.getModel());
        params.put("make", DeviceInfo.getManufacturer());
        params.put("os", DeviceInfo.getOs());
        params.put("osv", DeviceInfo.getOsVersion());
        params.put("sdk_versions", getSdkVersions());
        // Sends 1 when limit-ad-tracking is on and 0 otherwise.
        params.put("dnt", (DeviceInfo.getIsLimitAdTrackingEnabled() ? 1 : 0));

        params.put("gdpr_cmp_present", IabGdprFacade.getCmpPresent(context));
        params.put("gdpr_cmp_version", IabGdprFacade.getTcfPolicyVersion(context));
        params.put("gdpr", IabGdprFacade.getSubjectToGdpr(context));
        params.put("gdpr_consent_string", IabGdprFacade.getConsentString(context));
        params.put("ccpa_privacy_string", IabCcpaFacade.getPrivacyString(context));

        //Not a device param but is similar
        params.put("app_identifier", DeviceInfo.getPackageName());
        params.put("app_version", DeviceInfo.getAppVersionCode());

        //get config values from server
        BackgroundTask<String> task = new HttpTask(Config.getConfigServerUrl(),
                HttpTask.RequestMethod.POST, null, params);
        // run starts the request, waitForResult blocks until it finishes, and destroy is called
        // only after the result has been read.
        task.run();
        TaskResult<String> configResult = task.waitForResult();
        task.destroy();

        if (configResult.isOk()) {
            try {
                JSONObject json = new JSONObject(configResult.getValue());
                Config.parse(json);
                Vlog.h(LOG_TAG, "Config request params=" + params);
                Vlog.h(LOG_TAG, "Config response=" + configResult.getValue());

                // When disabled, adaptersInitialized stays false, so a retry timer that is already
                // running keeps fetching on each period.
                if (Config.getSdkDisabled()) {
                    Vlog.i(LOG_TAG, "SDK disabled.  Will not continue to adapter adapter " +
                            "initialization");
                    return;
                }

                // The throttler is started on every outcome except the disabled one: here on
                // success, and again in both fallback branches below.
                AdRequestThrottler.init();

                // getAndSet returns the old value, so only the first caller that reaches this
                // point sees false and starts the OM SDK.
                if (!omInitialized.getAndSet(true)) {
                    OmFacade.initOmSdk(context);
                }
                initMediatedSdks(context, json);

                // Set only after initMediatedSdks returns, which includes its sleep, whether or
                // not the custom event threads succeeded.
                adaptersInitialized.set(true);
            } catch (Exception e) {
                Vlog.w(LOG_TAG, "Exception parsing config values from server: " + e.toString());
                // Still initialize the ad request throttler.
                AdRequestThrottler.init();
            }
        } else {
            Vlog.i(LOG_TAG, "Failed to get config from server.  Will retry in " +
                      initRetryInterval + " millis");
            // Still initialize the ad request throttler.
            AdRequestThrottler.init();
        }
    }

    /**
     * Builds a version list such as "valvonex:2.1.2;admob:X", with one ";name:version" entry for
     * each custom event class on the classpath.
     */
    public static String getSdkVersions() {
        StringBuilder sdkVersions = new StringBuilder();
        sdkVersions.append("valvonex:").append(VERSION);
        // for each mediated SDK, call the code in the corresponding custom event
        String[][] mediatedSdks = {
                {"MoPub", "mopub", "com.valvonex.sdk.customevent.MoPubCustomEvent"},
                {"AdMob", "admob", "com.valvonex.sdk.customevent.AdMobCustomEvent"},
                {"IronSource", "ironsource", "com.valvonex.sdk.customevent.IronSourceCustomEvent"},
                {"FyberFairBid", "fyberfairbid", "com.valvonex.sdk.customevent.FyberFairBidCustomEvent"},
                {"FyberMarketplace", "fybermarketplace", "com.valvonex.sdk.customevent.FyberMarketplaceCustomEvent"},
                {"AppLovin", "applovin", "com.valvonex.sdk.customevent.AppLovinCustomEvent"}
        };
        // For example, if only the AdMob custom event is present and its getVersion returns
        // "20.1", the result is "valvonex:2.1.2;admob:20.1".
        for (String[] mediatedSdk : mediatedSdks) {
            String sdkName = mediatedSdk[0];
            String requestSdkName = mediatedSdk[1];
            String customEventClassName = mediatedSdk[2];
            String sdkVersion = null;
            try {
                Class customEventClass = Class.forName(customEventClassName);
                Method getVersionMethod = customEventClass.getMethod("getVersion");
                // invoke with a null target works only if getVersion is static; for an instance
                // method it throws, and the generic catch below logs it.
                sdkVersion = (String) getVersionMethod.invoke(null);
            } catch (ClassNotFoundException e) {
                Vlog.v(LOG_TAG, sdkName + " custom event class not present.  Will not append " +
                        "version number in request.");
            } catch (NoSuchMethodException e) {
                Vlog.w(LOG_TAG, "getVersion() not implemented in " + sdkName + " custom event" +
                          ".  Will not append version number in request.");
            } catch (Exception e) {
                Vlog.w(LOG_TAG, "Unable to determine " + sdkName + " SDK version: " + e.toString());
            }
            // A null or empty version adds nothing, so the string always starts with the valvonex
            // entry.
            if (!TextUtils.isEmpty(sdkVersion)) {
                sdkVersions.append(";").append(requestSdkName).append(":").append(sdkVersion);
            }
        }
        return sdkVersions.toString();
    }

    /**
     * Initialize the Valvonex SDK and retrieve config values from the server.  All of this work is
     * performed in a background thread.  On successful initialization the sdkInitialized() method
     * of the valvonexSdkListener will be called and subsequent calls to requestAd() will be
     * successful.  If there's a failure, the request to ValvoNex's server is retried every minute and
     * the client app does not need to call init() again.  If for example, the mediated SDKs are not
     * initialialized yet, they are skipped.  Once the retry request to ValvoNex's server succeeds,
     * subsequent calls to requestAd() will be successful (assuming there are no other errors).
     *
     * @param context
     * @param appId
     * @param valvonexSdkListener
     */
    public static void init(final Context context, final int appId,
            final ValvonexSdkListener valvonexSdkListener) {
        // These are assigned before the task starts, so the config fetch inside the task sees
        // them.
        ValvonexSdk.context = context;
        ValvonexSdk.appId = appId;
        BackgroundTask<Void> task = new BackgroundTask<Void>("ValvonexSdk_init") {
            @Override
            protected void doWork() throws ValvonexException {
                AdLifeCycle.initializationAttempted();
                DeviceInfo.init(context);

                // This call is synchronous inside the task, so it counts toward the task timeout
                // set below.
                fetchConfigValuesAndInitAdapters();

                if (Config.getSdkDisabled()) {
                    Vlog.i(LOG_TAG, "SDK disabled.  Will not initialize.");
                    setResult(TaskResult.<Void>failed(Reason.SDK_DISABLED,
                            "SDK disabled.  Will not initialize"));
                    return;
                }

                final SharedPreferences defaultSharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(context.getApplicationContext());

                // An empty default marks a first run, when no id has been stored yet.
                String sessionId = defaultSharedPreferences.getString("VALVONEX_session_id", "");

                //new app load
                if (TextUtils.isEmpty(sessionId)) {
                    // The id is 20 random alphanumeric characters followed by the current epoch
                    // time in seconds. commit writes it synchronously, so later launches reuse the
                    // same id.
                    sessionId = Util.getRandomAlphanumericString(20) + System.currentTimeMillis() /
                            1000L;
                    defaultSharedPreferences.edit().putString("VALVONEX_session_id",
                            sessionId).commit();
                }

                Config.setSessionId(sessionId);

                // Wrapping the work in a FutureTask lets this background thread wait for a result
                // that is produced on the UI thread.
                FutureTask<Void> uaTask  = new FutureTask<>(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            //we need to load the default user agent for the request
                            String userAgent = DefaultWebView.create(context).getSettings().getUserAgentString();
                            Config.setUserAgent(userAgent);
                        } catch (Exception e) {
                            Vlog.i(LOG_TAG,  "Exception retrieving UA in init");
                        }
                        return null;
                    }
                });

                //fetching the UA needs to be run on the UI thread
                Handler handler = new Handler(context.getMainLooper());
                handler.post(uaTask);

                LocationManager.init(context);

                if (Config.getUserEngagementEnabled()) {
                    UserEngagementManager.getInstance().init(context);
                }

                try {
                    // The task waits at most 500 ms. A timeout or failure is printed and ignored,
                    // and init continues without a user agent; the posted task is not cancelled,
                    // so it may still set the user agent later.
                    uaTask.get(500L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result is ok even when the config fetch failed, so the listener hears
                // success while the adapters are still pending.
                setResult(TaskResult.<Void>ok(null));
                // Keep retrying until the adapters are initialized.
                if (!adaptersInitialized.get()) {
                    // Timer.schedule with a period uses fixed delay, and each run blocks the timer
                    // thread for the whole fetch.
                    initRetryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer is cancelled on the first tick after success, not at the
                            // moment of success.
                            if (adaptersInitialized.get()) {
                                if (initRetryTimer != null) {
                                    initRetryTimer.cancel();
                                    initRetryTimer = null;
                                }
                            } else {
                                Vlog.v(LOG_TAG, "Retrying fetching config values from " +
                                        "server and initializing adapters");
                                fetchConfigValuesAndInitAdapters();
                            }
                        }
                    }, initRetryInterval, initRetryInterval);
                }
            }
        };
        // The timeout is read before this task fetches config, so it comes from whatever Config
        // holds when init is called.
        task.withTimeout(Config.getInitSdkTimeout());
        // Even on an ok result, the listener gets INVALID_STATE instead of success if AdLifeCycle
        // rejects the transition to initialized.
        task.withListener(new TaskListener<Void>() {
            @Override
            public void onTaskResult(TaskResult<Void> result) {
                if (result.isOk()) {
                    try {
                        AdLifeCycle.initialized();
                    } catch (AdLifeCycleException e) {
                        SdkEventHandler.sdkFailedToInitialize(valvonexSdkListener,
                                Reason.INVALID_STATE);
                        return;
                    }
                    SdkEventHandler.sdkInitialized(valvonexSdkListener);
                } else {
                    SdkEventHandler.sdkFailedToInitialize(valvonexSdkListener, result.getReason());
                }
            }
        });
        task.run();
    }

    /**
     * If there are mediated ad sources in the config response, init them.
     *
     * @param context
     * @param json
     */
    private static void initMediatedSdks(final Context context, JSONObject json) {
        // optJSONArray returns null both when the key is missing and when its value is not an
        // array.
        final JSONArray mediatedAdSourceArray = json.optJSONArray("mediated_ad_sources");
        if (mediatedAdSourceArray == null) {
            Vlog.e(LOG_TAG, "No mediatedAdSources in config response.  Skipping init of " +
                       "custom events.");
            return;
        }
        Map<String, List<String>> customEventConfigMap = new HashMap<String, List<String>>();
        // The entries are grouped so that each class gets one initSdk call. For example, entries
        // (A,d1), (B,d2) and (A,d3) give {A:[d1,d3], B:[d2]}.
        for (int i=0; i<mediatedAdSourceArray.length(); i++) {
            JSONObject json2 = mediatedAdSourceArray.optJSONObject(i);
            // Group the custom event data by custom event class
            String customEventClassName = json2.optString("custom_event_class");
            String customEventData = json2.optString("custom_event_data");
            if (customEventConfigMap.get(customEventClassName) == null) {
                List<String> customEventConfigs = new ArrayList<String>();
                customEventConfigMap.put(customEventClassName, customEventConfigs);
            }
            customEventConfigMap.get(customEventClassName).add(customEventData);
        }

        // Call the initSdk() method of each custom event on its own thread.
        for (final String customEventClassName : customEventConfigMap.keySet()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class customEventClass = Class.forName(customEventClassName);
                        // The method is looked up by its exact signature (Context, List) and
                        // invoked with a null target, so it must be static.
                        Method initSdkMethod = customEventClass.getMethod("initSdk", Context.class,
                                List.class);
                        initSdkMethod.invoke(null, context, customEventConfigMap.get(
                                customEventClassName));
                    } catch (ClassNotFoundException e) {
                        Vlog.w(LOG_TAG, "Cannot init custom event because custom event class " +
                                customEventClassName + " cannot be found.  Continuing to next " +
                                "mediated SDK.");
                    } catch (NoSuchMethodException e) {
                        Vlog.w(LOG_TAG, "Cannot init custom event because initSdk method " +
                                "cannot be found in custom event.  Continuing to next mediated " +
                                "SDK.");
                    } catch (Exception e) {
                        Vlog.w(LOG_TAG, "Exception calling initSdk() on custom event: " +
                                e.toString() + ".  Continuing to next mediated SDK.");
                    }
                }
            }).start();
        }

        // The sleep is skipped when there are no entries, so an empty array returns at once.
        if (customEventConfigMap.size() > 0) {
            try {
                // Give the mediated SDKs time to initialize.
                Thread.sleep(Config.getMediationSdkInitTimeAllowance());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets other code check whether a config fetch has completed and the mediated SDK startup has
     * run.
     */
    public static boolean getAdaptersInitialized() {
        return adaptersInitialized.get();
    }
}
