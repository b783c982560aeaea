/*
 * Lets AppLovin MAX mediation serve Valvonex ads. MAX calls initialize, then loadAdViewAd or
 * loadInterstitialAd with an app_id server parameter and a placement id, both parsed as integers;
 * the placement id serves as the Valvonex zone id. Each load first runs initSdkIfNeeded, which
 * starts the Valvonex SDK on the first call and blocks each caller until init has a result or the
 * configured timeout passes. It then builds a Valvonex ad object that carries the request token
 * from MAX's local extras and translates its callbacks into MAX listener calls. The static lock,
 * initAttempted and initResult coordinate init across all instances, while the banner and
 * interstitial fields belong to one instance and are released by onDestroy.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.util.Config;

/**
 * Valvonex custom event adapter for use by AppLovin
 */

public class AppLovinValvonexCustomEvent extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter {
    /**
     * AppLovin MAX adapter that serves Valvonex banners and interstitials through the Valvonex SDK.
     */
    private static final String LOG_TAG = "AppLovinVrtCustomEvent";

    /**
     * Replaced on each loadAdViewAd and destroyed by onDestroy.
     */
    ValvonexBanner banner = null;
    /**
     * Set by loadInterstitialAd; showInterstitialAd treats null as "not loaded".
     */
    private ValvonexInterstitial interstitial = null;

    /**
     * Init state is static and shared by every adapter instance, so the Valvonex SDK is initialized
     * once per process.
     */
    private static final Object lock = new Object();
    /**
     * Set before ValvonexSdk.init is called and never cleared, so only the first call in the
     * process starts init, even if that init fails.
     */
    private static boolean initAttempted = false;
    /**
     * Null while init is pending, then true or false from an SDK callback. Once set it is never
     * reset, so later callers skip the wait entirely.
     */
    private static Boolean initResult;

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters,
                           Activity activity,
                           MaxAdapter.OnCompletionListener onCompletionListener) {
        // Reports DOES_NOT_APPLY right away. The real Valvonex init is deferred to the first load,
        // because it needs the app_id from the server parameters.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, "");
    }

    public AppLovinValvonexCustomEvent(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public String getAdapterVersion() {
        return "2.1.2";
    }

    @Override
    public String getSdkVersion() {
        return "2.1.2";
    }

    /**
     * Initializes the Valvonex SDK once, then waits on the calling thread for the init result
     * until {Config.getInitSdkTimeout()} milliseconds have passed.
     */
    public void initSdkIfNeeded(Context context, final int appId) {
        Log.v(LOG_TAG, "initSdk() called with appId=" + appId);

        // The deadline is fixed before lock is taken, so time spent waiting for the monitor counts
        // against the timeout.
        long giveUpTime = System.currentTimeMillis() + Config.getInitSdkTimeout();

        synchronized (lock) {
            // Only the first caller reaches ValvonexSdk.init; it then leaves this block and waits
            // in the one below, while later callers wait in the else branch.
            if (!initAttempted) {
                Log.v(LOG_TAG, "Initialization has not been attempted.  Initializing VALVONEX SDK.");
                initAttempted = true;

                ValvonexSdk.init(context, appId, new ValvonexSdkListener() {
                    @Override
                    public void onSdkInitialized() {
                        Log.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                        synchronized(lock) {
                            // Setting the result and notifying under lock wakes every thread
                            // blocked in wait(). If the callback fires before anyone waits, the
                            // non-null result lets waiters skip the loop.
                            initResult = true;
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onSdkFailedToInitialize(Reason reason) {
                        Log.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                        synchronized(lock) {
                            initResult = false;
                            lock.notifyAll();
                        }
                    }
                });

            } else {
                //Check to see if we're in the process of initializing; wait until either initResult has
                //a non-null value or we time out
                while (initResult == null && System.currentTimeMillis() < giveUpTime) {
                    // lock.wait() is bounded by the time left until giveUpTime, so a waiter
                    // wakes on notifyAll from an init callback or when the deadline passes.
                    try { lock.wait(Math.max(1L, giveUpTime - System.currentTimeMillis())); } catch (InterruptedException e) { e.printStackTrace(); }
                }

                // A caller that times out returns with initResult still null, and its load
                // continues without a confirmed init.
                return;
            }
        }

        // Wait for the init result until the initSdkTimeout has passed. The wait holds lock's
        // monitor, as wait() requires; the init callbacks set initResult and notify under it.
        synchronized (lock) {
            while (initResult == null && System.currentTimeMillis() < giveUpTime) {
                // Math.max keeps the timeout at least 1 ms, because wait(0) would wait without
                // limit, and that value could occur if the clock reaches giveUpTime between the
                // loop check and this computation. An interrupt is printed, and the loop keeps
                // waiting until a result or the deadline.
                try { lock.wait(Math.max(1L, giveUpTime - System.currentTimeMillis())); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }

    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                             MaxAdFormat maxAdFormat,
                             Activity activity,
                             final MaxAdViewAdapterListener maxAdViewAdapterListener) {
        Log.v(LOG_TAG, "loadAdViewAd() called with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());
        int appId, zoneId;

        try {
            // A missing or non-numeric app_id or placement id makes parseInt throw, which is
            // reported as INVALID_CONFIGURATION before any SDK work.
            String appIdString = maxAdapterResponseParameters.getServerParameters().getString("app_id");
            appId = Integer.parseInt(appIdString);
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // Blocks this thread until init completes or times out; the load below goes ahead whatever
        // the outcome.
        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX banner");
        banner = new ValvonexBanner(activity);
        // AppLovinCustomEvent puts this token into the local extras. If the token is absent, the
        // cast yields null and null is passed on.
        String valvonexRequestToken = (String)maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        banner.setRequestToken(valvonexRequestToken);
        banner.setAdListener(new ValvonexBannerListener() {

            @Override
            public void onAdLoaded(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                // MAX is told the banner was loaded and displayed in one step, as soon as Valvonex
                // finishes loading it.
                maxAdViewAdapterListener.onAdViewAdLoaded(banner);
                maxAdViewAdapterListener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdFailed(ValvonexBanner banner, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailed() called: " + reason);
                // Every Valvonex load failure is mapped to NO_FILL, whatever the reason.
                maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdVideoStarted(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdVideoStarted() called");
            }

            @Override
            public void onAdVideoCompleted(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdVideoCompleted() called");
            }

            @Override
            public void onAdClicked(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxAdViewAdapterListener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpanded(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdExpanded() called");
                maxAdViewAdapterListener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdCollapsed() called");
                maxAdViewAdapterListener.onAdViewAdCollapsed();
            }
        });

        // The zone id parsed from the placement id selects what Valvonex loads, and results arrive
        // through the listener above.
        banner.loadAd(zoneId);
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   Activity activity,
                                   final MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());
        int appId, zoneId;

        try {
            String appIdString = maxAdapterResponseParameters.getServerParameters().getString("app_id");
            appId = Integer.parseInt(appIdString);
            String zoneIdString = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            zoneId = Integer.parseInt(zoneIdString);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX interstitial");
        interstitial = new ValvonexInterstitial(activity);
        String valvonexRequestToken = (String)maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        interstitial.setRequestToken(valvonexRequestToken);
        interstitial.setAdListener(new ValvonexInterstitialListener() {

            @Override
            public void onAdLoaded(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                maxInterstitialAdapterListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                // As with banners, every load failure reason becomes NO_FILL.
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                // A Valvonex show failure is also reported to AppLovin as NO_FILL.
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdShown(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdShown() called");
                maxInterstitialAdapterListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdClicked(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxInterstitialAdapterListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                maxInterstitialAdapterListener.onInterstitialAdHidden();
            }
        });

        interstitial.loadAd(zoneId);
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy() called");
        // Both ads are destroyed and nulled, so a later showInterstitialAd reports a display
        // failure instead of using a released object.
        if (banner != null) {
            banner.destroy();
            banner = null;
        }

        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        Log.v(LOG_TAG, "showInterstitialAd() called");
        // A null field means no load has run on this instance or onDestroy has cleared it, and
        // either case is reported as a display failure with NO_FILL.
        if (interstitial == null) {
            Log.w(LOG_TAG, "Unable to show VALVONEX interstitial because interstitial it has not been loaded");
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
        } else {
            interstitial.showAd();
        }
    }
}
