/*
 * Runs a banner slot that requests ads from an AdMob AdView or an AppLovin MaxAdView, the latter
 * after an Amazon DTB bid whose response or error is handed to the MaxAdView as a local extra. A
 * request task picks a provider from the mediation type and positions and posts the load to the UI
 * handler. The task is run directly or scheduled on one shared single-thread executor. The SDK
 * listeners report back to onSuccess or onFail, which show or hide the container, record the
 * outcome in a StateHolder and schedule the next request after the preference's linger time.
 * adjustAdvertismentParams must have run first, because the task does nothing while
 * targetingParams is null, and initialAdvertismentSetup creates the views, where creating the
 * MaxAdView starts the timer. The isVisible and adUpdateEnabled flags stop new requests without
 * cancelling one already scheduled.
 */
package com.bridavik.helper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.net.legacytasks.BridavikCheckInService;
import com.bridavik.net.legacytasks.GPSUpdateTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.solronex.helper.DeviceHelper;
import com.solronex.helper.LocationHelper;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.Geocoder;
import com.valvonex.sdk.util.DeviceInfo;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdvertismentUnit {

    /**
     * Keys into targetingParams; doDefaultBehaviour reads the same keys by their literal text to
     * build its keyword string.
     */
    public static final String TARGET_PARAM_KEY_USER_NAME = "USER_NAME";
    public static final String TARGET_PARAM_KEY_APP_VERSION = "APP_VERSION";

    public static final int ADVERTISMENT_UNIT_HEIGHT_IN_DP = 50;

    /**
     * 15 * 60 * 1000 = 900000 ms; getLocationForAdvertismentTargeting looks the location up again
     * once this much time has passed since the last refresh or GPS fix.
     */
    public static final int LOCATION_UPDATE_PERIOD_IN_MILLISECONDS = 15 * 60 * 1000; // every 15 minutes
    private static final String TAG = "AdvertismentUnit";

    /**
     * Compared with prefs.getAdMediationType() in onFail and in the request task; any value other
     * than MEDIATION_TYPE_WATERFALL takes the round-robin branch in both places.
     */
    private static final int MEDIATION_TYPE_WATERFALL = 0;
    private static final int MEDIATION_TYPE_ROUNDROBIN = 1;

    /**
     * Receives the outcome of doDTBABehaviour: keywords and response on success, the error
     * otherwise.
     */
    private interface AmazonSDKCallback {
        void onRequestCompleted(String targetKeywords, DTBAdResponse adResponse);

        void onRequestError(AdError exception);
    }


    /**
     * Provider views, created lazily by initAdmobView and initApplovinView, added to adView and
     * kept GONE until onSuccess reveals the one that loaded.
     */
    private AdView adMobView;
    private MaxAdView maxAdView;

    /**
     * Container looked up by id in initAdViews; the show and hide methods other than
     * showAdWithAnimation assume it has been found.
     */
    private FrameLayout adView;
    private TextView label;
    private BridavikMain mainActivity;
    private BridavikApplication application;
    BridavikPreferences prefs;
    private String mVersionName;
    /**
     * Location cache for targeting, filled by getLocationForAdvertismentTargeting and overwritten
     * in place by GPS fixes; the timestamp starts at 0, so the first lookup always refreshes.
     */
    private Location cached_location;
    private long last_location_update_timestamp;
    /**
     * Touch listener given through setAdClickInterceptor and the plain view that carries it above
     * the MaxAdView; that view is created only when initApplovinView creates the MaxAdView.
     */
    private View.OnTouchListener mAdClickInterceptor = null;
    private View adClickInterceptor;
    private View closeButtonView;
    /**
     * Set each time adCloseButton adds a close button.
     */
    private long last_x_close_pressed_timestamp = 0;

    /**
     * Set through setVisible and advertismentOnPause; when false, the request task only sets
     * timeOutDuringInvisibility instead of requesting.
     */
    private boolean isVisible = true;
    private boolean timeOutDuringInvisibility = true;
    /**
     * Outcome of the last load; in waterfall mode the task restarts at position 0 after a success
     * and steps to the next position after a failure.
     */
    boolean lastRequestFailed = false;
    /**
     * Position chosen by the last request; the MaxAdView is used when it equals
     * prefs.getMoPubPos(), AdMob otherwise.
     */
    int mediationPosition = 0;


    /**
     * Advertisment related
     */
    HashMap<String, Object> targetingParams;
    /**
     * Moves hiding, showing and request starts onto the UI thread.
     */
    Handler uiHandler;
    /**
     * Replaced by each startOrRestartAdvertismentTimer call; onFail also calls its runTask
     * directly to try the next provider at once.
     */
    TimerTaskEx adRequestTask;

    /**
     * Consecutive failures in round-robin mode, incremented by onFail and reset by onSuccess or
     * when a whole cycle has failed.
     */
    AtomicInteger failureCount = new AtomicInteger(0);
    /**
     * Serializes the UI work of onSuccess with the check in isAdLoaded.
     */
    private Object lock = new Object();
    private boolean isAdShown = false;
    /**
     * Last provider view and outcome; cleared after a whole cycle fails so the next outcome starts
     * fresh.
     */
    StateHolder adState = new StateHolder();

    private AdvertismentUnitListener advertismentUnitListener;
    /**
     * Handle of the last request scheduled on worker; isTimerRunning and
     * startOrRestartAdvertismentTimer read it to tell whether a request is pending.
     */
    private ScheduledFuture<?> feature;
    /**
     * Static, so all instances share one thread and their scheduled requests run one after
     * another.
     */
    private final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cleared while the unit is hidden with animation; runTask returns at once while it is false,
     * so no request is made or scheduled.
     */
    private boolean adUpdateEnabled = true;
    private static final String TAG_FAIL_CYCLE = "Ad_FAIL_CYCLE";


    public interface AdvertismentUnitListener {

        /**
         * Is called when the visibility state of the advertisment unit changes.
         * This can be either by layout constraints or by setting the advertisment unit visible
         * to invisible vice versa
         *
         * @param isVisible true if the advertisment unit is visible now
         */
        void onAdVisibilityStateChanged(boolean isVisible);

        /**
         * @return true if the advertisment unit can currently be shown. This will be the case
         * if we are currently on a tab where the ad is visible, and never if not.
         */
        boolean canShowAdvertismentUnit();

    }

    /**
     * Captures the activity, handler and listener and reads the app's version name, falling back
     * to an empty string when the package lookup fails. No views are created here;
     * initialAdvertismentSetup does that.
     */
    public AdvertismentUnit(BridavikMain mainActivity, Handler uiHandler, AdvertismentUnitListener advertismentUnitListener) {
        this.mainActivity = mainActivity;
        this.application = BridavikApplication.getApp(mainActivity);
        this.uiHandler = uiHandler;
        this.advertismentUnitListener = advertismentUnitListener;
        this.prefs = BridavikApplication.getApp(mainActivity).getPrefs();
        PackageManager pm = BridavikApplication.getApp().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(BridavikApplication.getApp().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (packageInfo == null) {
            mVersionName = "";
        } else {
            mVersionName = packageInfo.versionName;
        }

        // The advertising id comes from the ad SDK's DeviceInfo, which knows it only after init.
        // As the SDK does, init runs off the main thread, since it blocks until the lookup ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.init(BridavikApplication.getApp());
            }
        }, "AdvertismentUnit_DeviceInfo").start();
    }

    /**
     * Logs the start; called by initialAdvertismentSetup after the views are created.
     */
    private void advertismentOnStart() {
        UCLogger.d(TAG, "Advertisment start");
        this.application.getPrefs().isEnablePremium();
    }


    /**
     * Records when the button was added and removes the previous close button from adView, which
     * is what onSuccess passes in. It then adds a 37 dp square button. A click only hides the
     * unit; adUpdateEnabled stays on, so a later success can show the unit again.
     */
    public void adCloseButton(FrameLayout frameLayout) {
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        last_x_close_pressed_timestamp = System.currentTimeMillis();
        if (closeButtonView != null) {
            adView.removeView(closeButtonView);
        }
        closeButtonView = inflater.inflate(R.layout.adunit_close, null);
        int height = DisplayUnitConversionHelper.dpToPx(37);
        int width = DisplayUnitConversionHelper.dpToPx(37);

        frameLayout.addView(closeButtonView, new ViewGroup.LayoutParams(width, height));

        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdvertismentUnit();
            }
        });
    }


    /**
     * Synchronized on the instance, like onSuccess and adViewLoadMopub. Without data collection
     * consent the call counts as a failure of the AdMob view, which is null if it was never
     * created, so the fail cycle moves on.
     */
    public synchronized void adViewLoadAdMob() {
        AdsLogger.getInstance().logAdMob();

        if (!prefs.userHasAllowedDataCollection()) {
            UCLogger.i(TAG, "GDPR user consent not granted, not loading AdMob");
            onFail(adMobView);
            return;
        }

        // Creates the view on first use and starts a default request; the result arrives through
        // the listener set in initAdmobView. Exceptions here are only logged, so no onFail follows
        // them.
        try {
            initAdmobView();
            AdRequest.Builder builder = new AdRequest.Builder();

            Location location = (Location) targetingParams.get("LOCATION_OBJECT");

            AdRequest adRequest = builder.build();
            adMobView.loadAd(adRequest);
        } catch (Exception e) {
            UCLogger.e(TAG, "ads error", e);
        }

    }

    /**
     * Handles a failed load from either provider. It records the failure and decides whether the
     * whole mediation cycle has failed, then hides the container on the UI thread. Without an
     * overall failure it asks the request task for the next provider at once; after one it waits
     * the linger time before starting over.
     */
    private void onFail(View view) {

        // Checking for when to consider an overall failure
        boolean overallFail = false;

        // A null view comes from a consent check made before any view exists; it skips the
        // recording and counting, so it never counts as an overall failure.
        if (view != null) {

            // let the state holder record the failed call
            adState.updateState(view, StateHolder.AD_STATE.FAIL);

            boolean isAdMob = view instanceof AdView;
            if (isAdMob) {
                AdsLogger.getInstance().logAdMobFail();
            } else if (view instanceof MaxAdView) {
                AdsLogger.getInstance().logAdmarvelFail();
            }

            // In waterfall mode the cycle has failed when the provider that failed sits at the
            // last position. For example, with maxPosition 1, MoPub at 0 and AdMob at 1, an AdMob
            // failure ends the cycle, while a MaxAdView failure lets the next provider be tried.
            if (prefs.getAdMediationType() == MEDIATION_TYPE_WATERFALL) {
                if (isAdMob) {
                    if (prefs.getAdMobPos() == prefs.getMaxPosition()) {
                        overallFail = true;
                    }
                } else if (view instanceof MaxAdView) {
                    if (prefs.getMoPubPos() == prefs.getMaxPosition())
                        overallFail = true;
                }
            } else {
                // In round-robin mode, failureCount counts consecutive failures across all
                // providers and is reset to 0 by onSuccess or an overall failure. The cycle counts as an overall
                // failure once every position has failed once. For example, with maxPosition 1
                // there are two positions, so the second consecutive failure gives a count of 2,
                // which equals 1 + 1.
                int currentFailureCount = failureCount.incrementAndGet();
                if (currentFailureCount == prefs.getMaxPosition() + 1) {
                    overallFail = true;
                    failureCount.set(0);
                }
            }

        }

        // Posted to the UI handler so the view change runs on the UI thread whichever thread
        // called onFail.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                hideAdvertismentUnit();
            }
        });

        // Read by the next waterfall request to step to the following position.
        lastRequestFailed = true;

        // Not yet an overall failure: runTask is called right away, skipping the request logging
        // done in run(), so the next provider is tried without waiting.
        if (!overallFail) {


            if (adUpdateEnabled) {
                if (adRequestTask != null)
                    adRequestTask.runTask();
            }
            return;
        }


        // A whole cycle failed, so the failure is logged, the state is cleared and the task waits
        // the linger time before starting from the first position.
        AdsLogger.getInstance().logFail();

        //Reset state holder so next entry is accepted
        adState.clear();

        // A RejectedExecutionException from worker is caught and ignored.
        try {
            /**
             * Add refresh timer to reset cycle in the future
             */
            feature = worker.schedule(adRequestTask,
                    application.getPrefs().getAdLingerTimeInMilliseconds(), TimeUnit.MILLISECONDS);

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (RejectedExecutionException e) {

        }

    }

    /**
     * Called by both provider listeners after a load. It resets the failure state, then on the UI
     * thread shows the container if the active fragment allows ads. It also adds the debug label
     * and close button, hides the other provider's view, reveals the one that loaded and schedules
     * the next request after the linger time.
     */
    private synchronized void onSuccess(final View view) {
        lastRequestFailed = false;
        if (view != null) {
            // let the state holder record the successful call
            adState.isUpdateAllowed(view, StateHolder.AD_STATE.SUCCESS);
        }

        // A success ends any run of round-robin failures.
        failureCount.set(0);
        uiHandler.post(() -> {
            synchronized (lock) {
                if (mainActivity.canShowAdsWithTheCurrentActiveFragment()) {
                    showAdvertismentUnit();
                }

                advertismentUnitListener.onAdVisibilityStateChanged(true);

                if (view instanceof AdView) {
                    showLabel("Admob");
                } else if (view instanceof MaxAdView) {
                    showLabel("Mopub");
                }


                // A fresh close button is added on each success, replacing the one from the
                // previous ad.
                adCloseButton(adView);

                // hide others
                View views[] = new View[]{maxAdView, adMobView};
                // Hides every provider view other than the one that loaded, so only one banner
                // shows in the shared container.
                for (View v : views) {
                    if (v != null && !v.equals(view)) {
                        v.setVisibility(View.GONE);
                        v.invalidate();
                    }
                }

                // Provider views are created GONE, so the first success from a view makes it
                // visible.
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }

            }

            // The next request is scheduled from here, so successive successes refresh the banner
            // once per linger period.
            try {
                feature = worker.schedule(adRequestTask,
                        application.getPrefs().getAdLingerTimeInMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            } catch (RejectedExecutionException e) {

            }

        });
    }

    /**
     * Debug label naming the provider, shown only when AdsLogger.ENABLE is set; the old label is
     * removed first so only one stays in the container.
     */
    private void showLabel(String text) {
        if (AdsLogger.ENABLE) {
            if (label != null)
                adView.removeView(label);
            label = new TextView(adView.getContext());
            label.setText("      " + text);
            label.setBackgroundColor(ResourcesCompat.getColor(BridavikApplication.getApp().getResources(), android.R.color.black, null));
            adView.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * Reverse-geocodes on an AsyncTask background thread and passes any address found to
     * prefs.setLocationCountry; a null location or no address changes nothing.
     */
    private void tryToDetectCountry(final Location location) {
        if (location != null) {
            AsyncTask<Void, Void, Address> asyncTask = new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... params) {
                    Address address = Geocoder.reverseGeocode(location);
                    if (address != null) {
                        prefs.setLocationCountry(address);
                    }
                    return address;
                }
            };

            asyncTask.execute();
        }
    }


    /**
     * Creates the AdMob banner once, hidden and filling the container, and wires its listener to
     * onSuccess and onFail. Without consent it reports a failure and creates nothing, so a later
     * call tries again.
     */
    private void initAdmobView() {

        if (!prefs.userHasAllowedDataCollection()) {
            UCLogger.i(TAG, "GDPR user consent not granted, not initializing AdMob");
            onFail(adMobView);
            return;
        }

        if (adMobView == null) {
            adMobView = new AdView(mainActivity);
            adMobView.setVisibility(View.GONE);
            adMobView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
            adMobView.setAdSize(AdSize.BANNER);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            adView.addView(adMobView, lp);
            // Define the ad listener.
            adMobView.setAdListener(new AdListener() {


                // Every error code ends in onFail, so the cycle moves on whatever the reason.
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    super.onAdFailedToLoad(error);
                    int errorCode = error.getCode();
                    UCLogger.i(TAG, "Failed to receive ad[admob]: " + errorCode);
                    Log.i(TAG_FAIL_CYCLE, "Failed to receive ad: ADMOB");
                    if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                        UCLogger.i(TAG, "AD_REQUEST_ERROR -- admob fail");
                    } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                        UCLogger.i(TAG, "AD_REQUEST_ERROR -- admob fail");
                    } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        UCLogger.i(TAG, "AD_REQUEST_ERROR -- admob fail");
                    }

                    onFail(adMobView);

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    UCLogger.i(TAG, "Ad received[admob]");
                    onSuccess(adMobView);
                }


                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                }


                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                }
            });

        }


    }

    /**
     * Creates the MaxAdView once and, only on that first creation, starts the request timer.
     * Unlike AdMob, it needs either consent or a consent dialog that was already shown.
     */
    private void initApplovinView() {

        if (!prefs.userHasAllowedDataCollection() && !prefs.getGdprDialogWasShown()) {
            UCLogger.i(TAG, "GDPR user consent not granted and gdpr dialog was not show, dont init AppLovin view");
            onFail(maxAdView);
            return;
        }

        UCLogger.i(TAG, "GDPR user consent granted, init AppLovin view");

        if (maxAdView == null) {

            // The interceptor is removed and added again after maxAdView, so it stays above the
            // banner; a FrameLayout draws later children on top and gives them touches first.
            if (adClickInterceptor != null) {
                adView.removeView(adClickInterceptor);
            }

            maxAdView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", mainActivity);
            maxAdView.setVisibility(View.GONE);

            adView.addView(maxAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            if (mAdClickInterceptor != null) {
                adClickInterceptor = new View(mainActivity);
                adView.addView(adClickInterceptor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                adClickInterceptor.setOnTouchListener(mAdClickInterceptor);
            }
            maxAdView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdClicked(MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(MaxAd ad) {

                }

                @Override
                public void onAdExpanded(MaxAd ad) {

                }

                // Only load failures go to onFail; display failures and the other events are
                // ignored.
                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    UCLogger.i(TAG, "Failed to receive ad[mopub]: " + error.getMessage());
                    onFail(maxAdView);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {

                }

                @Override
                public void onAdDisplayed(MaxAd ad) {

                }

                @Override
                public void onAdHidden(MaxAd ad) {

                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    UCLogger.i(TAG, "Ad received[mopub]");
                    onSuccess(maxAdView);
                }
            });

            // Runs only when the view is new, so the timer is started once per created MaxAdView.
            startOrRestartAdvertismentTimer();
        }

    }


    /**
     * Rebuilds targetingParams from demographics, app version, location, theme, postal code,
     * network type, language, battery and device id. The map is first replaced with an empty one.
     * The early returns (no application, cached API or active account, or premium) therefore leave
     * a non-null map, which lets the request task proceed.
     */
    public void adjustAdvertismentParams() {

        targetingParams = new HashMap<>();

        if (application == null || application.getCachedApi() == null || AccountManager.getInstance().getActiveAccount() == null) {
            return;
        }

        if (application.getPrefs().isEnablePremium()) {
            return;
        }

        String description = "";
        try {

            // getDemograpicsData supplies the new map; a VerifyError while filling it falls back
            // to an empty map, and the keys below are still added.
            targetingParams = BridavikCheckInService.getDemograpicsData(mainActivity, description);
            targetingParams.put(TARGET_PARAM_KEY_APP_VERSION, mVersionName);
            getLocationForAdvertismentTargeting(true);
        } catch (VerifyError e) {
            UCLogger.i("LOCATION_OBJECT", "crash");
            targetingParams = new HashMap<>();
        }
        AccountManager.getInstance().getActiveAccount();


        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

        targetingParams.put("THEME", theme.moduleName);


        targetingParams.put("POSTAL_CODE", application.getPrefs().getPostalCode());

        targetingParams.put("UBERAPI", "false");


        // NT is "2" on Wi-Fi and "1" on any other active network, with no active network, or
        // without a connectivity service.
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeWifi = connectivityManager.getActiveNetworkInfo();
            if (activeWifi != null) {
                boolean isWiFi = activeWifi.getType() == ConnectivityManager.TYPE_WIFI;
                String nw = "1";
                if (isWiFi) {
                    nw = "2";
                }
                targetingParams.put("NT", nw);
            } else {
                targetingParams.put("NT", "1");
            }
        } else {
            targetingParams.put("NT", "1");
        }


        //Language target
        int langCode = 1;
        // Maps the default locale's language to a code: en 1, fr 2, it 3, de 4, es 5, pt 6, zh 7,
        // ja 8, ar 9; any other language keeps 1.
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("en")) {
            langCode = 1;
        } else if (language.equalsIgnoreCase("fr")) {
            langCode = 2;
        } else if (language.equalsIgnoreCase("it")) {
            langCode = 3;
        } else if (language.equalsIgnoreCase("de")) {
            langCode = 4;
        } else if (language.equalsIgnoreCase("es")) {
            langCode = 5;
        } else if (language.equalsIgnoreCase("pt")) {
            langCode = 6;
        } else if (language.equalsIgnoreCase("zh")) {
            langCode = 7;
        } else if (language.equalsIgnoreCase("ja")) {
            langCode = 8;
        } else if (language.equalsIgnoreCase("ar")) {
            langCode = 9;
        }
        targetingParams.put("DPARAM26", langCode);


        //Battery Target
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing to later ones.
        Intent batteryStatus = application.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Percentage from level and scale, truncated to an int: level 3 with scale 4 gives 0.75 *
        // 100 = 75.
        int batpct = (int) ((float) level / scale * 100f);
        targetingParams.put("bat", String.valueOf(batpct));


        // Pro builds send the id from DeviceHelper; other builds send the advertising id and
        // limit-tracking flag from DeviceInfo, which the constructor initializes on its own
        // thread.
        if (BridavikCustomization.IS_BRIDAVIK_PRO) {
            targetingParams.put("UNIQUE_ID", DeviceHelper.getUniqueDeviceId(application));
        } else {
            targetingParams.put("UNIQUE_ID", DeviceInfo.getAdid());
            targetingParams.put("AD_TRACKING_ENABLED", DeviceInfo.getIsLimitAdTrackingEnabled());
        }

    }


    /**
     * Adds GEOLOCATION as "lat,lng" and LOCATION_OBJECT. Without fine or coarse permission it
     * returns and leaves both keys unset; 0 is PackageManager.PERMISSION_GRANTED. With the last
     * refresh at t, a call at t + 900001 ms looks the location up again, and one at t + 900000
     * uses the cache.
     */
    private void getLocationForAdvertismentTargeting(boolean canuseCachedLocation) {

        Location location = null;

        if (ContextCompat.checkSelfPermission(BridavikApplication.getApp(), Manifest.permission.ACCESS_FINE_LOCATION) != 0 &&
                ContextCompat.checkSelfPermission(BridavikApplication.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            return;
        }

        if (last_location_update_timestamp + LOCATION_UPDATE_PERIOD_IN_MILLISECONDS < System.currentTimeMillis()) {
            UCLogger.i(TAG, "Requesting new location location..");
            location = LocationHelper.getLocation(mainActivity);
            // Also starts a network-provider GPSUpdateTask, whose fix later overwrites
            // cached_location and restarts the 15-minute period.
            startGPSListener();

            cached_location = location;
            tryToDetectCountry(cached_location);

            last_location_update_timestamp = System.currentTimeMillis();

        } else {
            UCLogger.i(TAG, "Continuing with cached location..");
            location = cached_location;
        }

        // When no location is known, the last location stored in the preferences is used.
        if (location != null) {
            targetingParams.put("GEOLOCATION", location.getLatitude() + "," + location.getLongitude());
            targetingParams.put("LOCATION_OBJECT", location);
        } else {
            Location loc = application.getPrefs().getLastLocation();
            targetingParams.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
            targetingParams.put("LOCATION_OBJECT", loc);
        }


    }


    /**
     * Asks GPSUpdateTask for one network-provider fix. The task is stopped on failure and on the
     * first full fix; approximate fixes are ignored.
     */
    public void startGPSListener() {
        new GPSUpdateTask(mainActivity, uiHandler, LocationManager.NETWORK_PROVIDER, new GPSUpdateTask.OnLocationFixListener() {
            @Override
            public void onLocationFailed(GPSUpdateTask task, CharSequence errorHead) {
                task.stopService();
            }

            @Override
            public void onApproxLocationFix(GPSUpdateTask task, Address address) {

            }

            @Override
            public void onLocationFix(GPSUpdateTask task, Address address) {
                UCLogger.i(TAG, "Advertising new location");
                task.stopService();

                // The cached Location is updated in place, or created with provider "network" if
                // none exists, so targeting within the next 15 minutes uses this fix.
                if (cached_location == null) {
                    cached_location = new Location("network");
                }
                cached_location.setLatitude(address.getLatitude());
                cached_location.setLongitude(address.getLongitude());

                application.getPrefs().setLastLocation(address);
                tryToDetectCountry(cached_location);
                last_location_update_timestamp = System.currentTimeMillis();
            }

        });
    }


    //=== Amazon SDK Implementation
    private void doDTBABehaviour(final AmazonSDKCallback sdkCallback) {

        // Requests a 320x50 bid; the outcome goes to sdkCallback, which loads the MaxAdView after
        // either success or failure. A success with a null response invokes neither callback.
        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(new DTBAdSize(320, 50, "YOUR_AMAZON_SLOT_UUID"));
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e("APP", "Failed to load the ad" + adError.getMessage());
                if (sdkCallback != null) {
                    sdkCallback.onRequestError(adError);
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // No error
                if (sdkCallback != null && dtbAdResponse != null) {
                    sdkCallback.onRequestCompleted(dtbAdResponse.getMoPubKeywords(), dtbAdResponse);
                }
            }
        });
    }

    /**
     * Final step of a MaxAdView request, reached from the DTB callback with either a response or
     * an error. It copies targetingParams into a map without null values, attaches the DTB result
     * to the MaxAdView and starts the load. The load's result comes back through the listener set
     * in initApplovinView.
     */
    private void doDefaultBehaviour(String targetKeyword, DTBAdResponse dtbAdResponse, AdError adError) {

        if (targetingParams == null) {
            targetingParams = new HashMap<>();
        }
        targetingParams.put("MOPUB", 1);
        Map<String, Object> targetFullParams = new ConcurrentHashMap<>();
        if (targetingParams != null) {
            targetingParams.put("MOPUB", true);
            // A ConcurrentHashMap takes no null values: unknown values (the advertising id before
            // DeviceInfo has it, a missing version name) are left out.
            for (Map.Entry<String, Object> param : targetingParams.entrySet()) {
                if (param.getValue() != null) {
                    targetFullParams.put(param.getKey(), param.getValue());
                }
            }
        }

        Map<String, Object> paramsDefault = new HashMap<>();
        paramsDefault.put("OMW_TargetParams", targetFullParams);
        paramsDefault.putAll(targetingParams);

        // If the MaxAdView no longer exists, for example after removeAdview, nothing is loaded.
        if (maxAdView == null)
            return;

        String appName = (String) targetingParams.get("APP_VERSION");
        String userName = (String) targetingParams.get("USER_NAME");
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(appName)) {
            sb.append("APP_VERSION".toLowerCase());
            sb.append(":");
            sb.append(appName);
            sb.append(",");
        }
        if (!TextUtils.isEmpty(userName)) {
            sb.append("USER_NAME".toLowerCase());
            sb.append(":");
            sb.append(userName);
            sb.append(",");
        }

        String s = sb.toString();
        if (!s.isEmpty()) {
            int endIndex = sb.lastIndexOf(",");
            if (endIndex != -1) {
                s.substring(0, endIndex);
            }

        }

        // The DTB response, or else its error, is attached under the one key "amazon_ad_response".
        if (dtbAdResponse != null) {
            maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
        } else if (adError != null) {
            maxAdView.setLocalExtraParameter("amazon_ad_response", adError);
        }

        maxAdView.loadAd();
    }


    /**
     * Starts a MaxAdView request: consent check, view creation if needed, then a DTB bid whose
     * callback performs the load. Without consent or a shown dialog it reports a failure of the
     * MaxAdView.
     */
    public synchronized void adViewLoadMopub() {
        if (!prefs.userHasAllowedDataCollection() && !prefs.getGdprDialogWasShown()) {
            UCLogger.i(TAG, "GDPR user consent not granted and gdpr dialog was not show, dont load MoPub view");
            onFail(maxAdView);
            return;
        }

        AdsLogger.getInstance().logAdmarvel();

        try {
            initApplovinView();

            doDTBABehaviour(new AmazonSDKCallback() {
                @Override
                public void onRequestCompleted(String targetKeywords, DTBAdResponse adResponse) {
                    doDefaultBehaviour(targetKeywords, adResponse, null);
                }

                @Override
                public void onRequestError(AdError exception) {
                    doDefaultBehaviour("", null, exception);
                }
            });


        } catch (Exception e) {
            UCLogger.e(TAG, "ads error", e);
        }

    }


    /**
     * Only logs the stop; unlike advertismentOnPause it changes no timer or visibility state.
     */
    public void advertismentOnStop() {
        UCLogger.d(TAG, "Advertisment stop");
        this.application.getPrefs().isEnablePremium();
    }


    /**
     * Hides the showing advertisment unit
     */
    public void hideAdWithAnimation() {
        // Slides the container down by its own height over 250 ms; the unit is hidden and updates
        // are disabled as the animation starts, not when it ends.
        TranslateAnimation translateAnimation;
        try {
            translateAnimation = new TranslateAnimation(0, 0, 0, adView.getHeight());
        } catch (NoSuchMethodError e) {
            translateAnimation = new TranslateAnimation(0, 0, 0, adView.getHeight());
        }
        translateAnimation.setDuration(250);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideAdvertismentUnit();
                // With updates disabled, the next runTask returns at once, so requests stop until
                // showAdWithAnimation enables them and the task runs again.
                setAdUpateEnable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        adView.startAnimation(translateAnimation);
    }

    /**
     * Hides the showing advertisment unit
     */
    public void hideAdvertismentUnit() {
        // Sets the container GONE and notifies the listener; isAdShown follows the container, not
        // whether an ad is loaded.
        isAdShown = false;
        adView.setVisibility(View.GONE);
        advertismentUnitListener.onAdVisibilityStateChanged(false);
    }

    /**
     * Initialize all needed components so that the advertisment unit can be used inside the
     * surrounding activity.
     */
    public void initialAdvertismentSetup() {

        // Views are created only with consent or after the consent dialog was shown; otherwise the
        // call does nothing and can be repeated later.
        if (!prefs.userHasAllowedDataCollection() && !prefs.getGdprDialogWasShown()) {
            UCLogger.i(TAG, "GDPR dialog was not shown yet, and user is EU citizen, not going to init Ads for now");
        } else {
            UCLogger.i(TAG, "GDPR dialog was shown, or user is not EU citizen, starting to init Ads");
            initAdViews();
            advertismentOnStart();
        }
    }


    /**
     * @return true if an ad is loaded inside the ad view. This is not linked any controlling of the timer,
     * it just tells if an ad is currently loaded.
     */
    public boolean isAdLoaded() {
        synchronized (lock) {
            // True only when the last recorded outcome is SUCCESS and at least one provider view
            // exists; a state cleared after an overall failure reads as not loaded.
            return (adState.state != null && adState.state.getValue().equals(StateHolder.AD_STATE.SUCCESS)
                    && (adMobView != null || maxAdView != null));
        }
    }

    /**
     * @return true, when a time out occured while the view was invisible.
     * if the timer is currently not active return true.
     */
    public boolean isTimeOutDuringInvisibility() {
        if (!isTimerRunning()) {
            return true;
        }

        // The flag starts true and the request task only ever sets it true; only
        // setTimeOutDuringInvisibility can clear it.
        return timeOutDuringInvisibility;
    }


    /**
     * Destroyes the mopub view.
     * Should be called by the activity's onDestroy() when the activity gets destroyed.
     */
    public void onDestroy() {
        // Only the MaxAdView is destroyed here; removeAdview is where the AdMob view is destroyed.
        if (maxAdView != null)
            maxAdView.destroy();
    }

    /**
     * Finds the container once, then creates the MaxAdView before the AdMob view. Creating the
     * MaxAdView starts the timer, and the task accepts either view being present. Premium users,
     * or a missing container, get no provider views.
     */
    protected void initAdViews() {
        if (adView == null) {
            adView = (FrameLayout) mainActivity.findViewById(R.id.adholder);
        }
        if (application.getPrefs() == null) {
            hideAdvertismentUnit();
            return;
        }
        if (application.getPrefs().isEnablePremium() || adView == null) {
            hideAdvertismentUnit();
            return;
        }


        initApplovinView();
        initAdmobView();

    }

    /**
     * Clears every child of the container, including close button, label and interceptor, and
     * drops both provider references. With both references null, the request task does nothing
     * until initAdViews creates views again.
     */
    public void removeAdview() {
        if (adView != null) {
            adView.removeAllViews();
        }

        maxAdView = null;
        if (adMobView != null) {
            adMobView.destroy();
            adMobView = null;
        }
    }


    /**
     * Shows the advertisment unit and animates it
     */
    public void showAdWithAnimation() {
        if (adView == null) {
            return;
        }
        // Setting the flag schedules nothing by itself; requests resume when the task next runs,
        // through startOrRestartAdvertismentTimer or a request already scheduled on worker.
        setAdUpateEnable(true);
        TranslateAnimation translateAnimation;

        // Slides up from one container height below to its place over 250 ms, showing the
        // container as the animation starts.
        translateAnimation = new TranslateAnimation(0, 0, adView.getHeight(), 0);

        translateAnimation.setDuration(250);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showAdvertismentUnit();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        adView.startAnimation(translateAnimation);


    }

    /**
     * Shows the advertisment unit without animating it
     */
    public void showAdvertismentUnit() {
        // Sets the flag and notifies the listener even when the container was already visible.
        isAdShown = true;
        adView.setVisibility(View.VISIBLE);
        advertismentUnitListener.onAdVisibilityStateChanged(true);
    }


    /**
     * Does nothing for premium users, and animates only when the container is not already in the
     * requested state. Hiding runs unless it is GONE and showing unless it is VISIBLE, so an
     * INVISIBLE container is handled by either.
     */
    public void showOrHideAdWithAnimation(boolean isHiding) {
        if (application.getPrefs().isEnablePremium()) {
            return;
        }

        if (isHiding) {
            if (adView.getVisibility() != View.GONE) {
                hideAdWithAnimation();
            }
        } else {
            if (adView.getVisibility() != View.VISIBLE) {
                showAdWithAnimation();
            }
        }
    }


    /**
     * @return true if the container of the advertisment unit is visible, false otherwise
     */
    public boolean isAdvertismentUnitVisible() {
        return adView != null && adView.getVisibility() == View.VISIBLE;
    }

    /**
     * Only a future from worker.schedule counts; direct runs of the task from
     * startOrRestartAdvertismentTimer or onFail leave it unchanged.
     */
    public boolean isTimerRunning() {
        return feature != null && !feature.isCancelled() && !feature.isDone();
    }


    /**
     * Takes effect only when initApplovinView next creates the MaxAdView.
     */
    public void setAdClickInterceptor(View.OnTouchListener mAdClickInterceptor) {
        this.mAdClickInterceptor = mAdClickInterceptor;
    }

    public void setAdUpateEnable(boolean adUpateEnable) {
        this.adUpdateEnabled = adUpateEnable;
    }

    public void setTimeOutDuringInvisibility(boolean timeOutDuringInvisibility) {
        this.timeOutDuringInvisibility = timeOutDuringInvisibility;
    }


    /**
     * This timer task will stop again if the banner is not visible when
     * the slot comes.
     */
    public void startOrRestartAdvertismentTimer() {

        // With no provider view there is nothing to request with, so no task is created.
        if (maxAdView == null && adMobView == null) {
            UCLogger.i(TAG, "Advertisment Unit Not loaded");
            return;
        }

        // timer task
        this.adRequestTask = new TimerTaskEx() {

            // worker executes run, and a fresh start calls it directly; it flushes and logs before
            // runTask, while onFail calls runTask directly and skips that logging.
            @Override
            public void run() {
                AdsLogger.getInstance().flush();
                AdsLogger.getInstance().logRequest();
                runTask();
            }

            // Chooses and starts one request. It returns early when updates are disabled, when no
            // provider view exists, or while targetingParams is null. Otherwise it posts the
            // choice to the UI thread, where premium, visibility and the listener decide whether a
            // request is made.
            @Override
            public void runTask() {
                Log.i(TAG_FAIL_CYCLE, "-------REQUEST_AD---------");

                if (!adUpdateEnabled) {
                    UCLogger.i(TAG, "Advertisment adUpdateEnabled not enabled - not continuing with timer");
                    return;
                }

                try {

                    if (maxAdView != null || adMobView != null) {
                        if (targetingParams == null) {
                            return;
                        }

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (!application.getPrefs().isEnablePremium()) {
                                            // While the page is not visible the slot is only
                                            // marked as timed out; nothing is requested and
                                            // nothing is rescheduled.
                                            if (!isVisible) {
                                                timeOutDuringInvisibility = true;
                                            } else {

                                                // A request is made if the container is already
                                                // visible or the listener says the current tab may
                                                // show the unit.
                                                if (isAdvertismentUnitVisible() ||
                                                        advertismentUnitListener.canShowAdvertismentUnit()) {

                                                    // Refreshes the location keys, using the cache
                                                    // within the 15-minute period.
                                                    getLocationForAdvertismentTargeting(false);
                                                    if (targetingParams == null) {
                                                        targetingParams = new HashMap<>();
                                                    }

                                                    // Waterfall starts again at position 0 after a
                                                    // success and steps to the next position after a
                                                    // failure, wrapping past maxPosition to 0.
                                                    // Round-robin steps on every request: with
                                                    // maxPosition 1 it goes 1, 0, 1, 0 from the initial
                                                    // 0.
                                                    if (prefs.getAdMediationType() == MEDIATION_TYPE_WATERFALL) {
                                                        if (!lastRequestFailed) {
                                                            mediationPosition = 0;
                                                        } else {
                                                            ++mediationPosition;

                                                            if (mediationPosition > prefs.getMaxPosition()) {
                                                                mediationPosition = 0;
                                                            }
                                                        }

                                                    } else {
                                                        ++mediationPosition;
                                                        if (mediationPosition > prefs.getMaxPosition()) {
                                                            mediationPosition = 0;
                                                        }
                                                    }

                                                    // The MaxAdView is loaded when its configured
                                                    // position matches; every other position, including
                                                    // one assigned to neither provider, loads AdMob.
                                                    if (prefs.getMoPubPos() == mediationPosition) {
                                                        adViewLoadMopub();
                                                    } else {
                                                        adViewLoadAdMob();
                                                    }

                                                } else {
                                                    UCLogger.i(TAG, "Advertisment unit is not visible - not requesting new ad");

                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Exceptions inside the posted request are logged and not
                                        // rethrown.
                                        UCLogger.i("AdMarvelException", e.toString());
                                    }

                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    Log.e("admarvel", Log.getStackTraceString(e));
                }

            }
        };

        // The new task runs at once only when visible and no scheduled request is pending; a
        // future already scheduled still runs the task object it was created with, not this new
        // one.
        if (isVisible) {
            if (feature == null || feature.isCancelled() || feature.isDone()) {
                this.adRequestTask.run();
            }
        }
    }


    /**
     * Marks the slot invisible, so the next run of the task records a timeout instead of
     * requesting; nothing is cancelled.
     */
    public void advertismentOnPause() {
        setVisible(false);
    }

    /**
     * Reflects the last showAdvertismentUnit or hideAdvertismentUnit call, not whether an ad is
     * loaded.
     */
    public boolean isAdShown() {
        return isAdShown;
    }

    /**
     * Holds the last provider view and its outcome as one entry; onFail and onSuccess write it,
     * isAdLoaded reads it.
     */
    private static class StateHolder {

        /**
         * Static, so every StateHolder, across all units, shares this one lock.
         */
        static Object stateLock = new Object();

        public enum AD_STATE {SUCCESS, FAIL}

        /**
         * Small mutable Map.Entry pairing a view with its state; the holder replaces whole entries
         * instead of calling setValue.
         */
        final class StateEntry<K, V> implements Map.Entry<K, V> {
            private final K key;
            private V value;

            public StateEntry(K key, V value) {
                this.key = key;
                this.value = value;
            }

            @Override
            public K getKey() {
                return key;
            }

            @Override
            public V getValue() {
                return value;
            }

            @Override
            public V setValue(V value) {
                V old = this.value;
                this.value = value;
                return old;
            }
        }

        private StateEntry<View, AD_STATE> state;

        public void clear() {
            synchronized (stateLock) {
                state = null;
            }
        }

        /**
         * Stores the new entry in every case and returns false only when the same view goes from
         * FAIL to SUCCESS; a different view, a first entry or any other change returns true.
         */
        public boolean isUpdateAllowed(View newView, AD_STATE newState) {
            boolean isAllowed = true;
            synchronized (stateLock) {
                if (state != null) {
                    View lastView = state.getKey();
                    if (lastView.equals(newView)) {
                        AD_STATE lastState = state.getValue();
                        if (lastState.equals(AD_STATE.FAIL) && newState == AD_STATE.SUCCESS) {
                            //can't go from fail to success
                            isAllowed = false;
                            state = new StateEntry(newView, newState);
                        } else {
                            state = new StateEntry(newView, newState);
                            isAllowed = true;
                        }
                    } else {
                        //allow different views in
                        isAllowed = true;
                        state = new StateEntry(newView, newState);
                    }
                } else {
                    //initial state
                    state = new StateEntry(newView, newState);
                    isAllowed = true;
                }
            }
            Log.i(AdsLogger.TAG, "isAllowed = " + isAllowed);
            return isAllowed;
        }

        /**
         * Replaces the entry unconditionally; onFail uses this, so a failure always overwrites a
         * previous success.
         */
        public void updateState(View newView, AD_STATE newState) {
            synchronized (stateLock) {
                state = new StateEntry(newView, newState);
            }
        }
    }

    /**
     * @param visible true if the view that contains the advert unit is visible
     */
    public void setVisible(boolean visible) {
        // Only the flag changes; a request skipped while invisible is not run again by this call.
        isVisible = visible;
    }

}
