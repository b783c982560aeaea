/*
 * Public entry point for one interstitial ad. It owns an InterstitialAdController built with a
 * random request ID, forwards load and show to it, and destroys it when the ad is dismissed or
 * fails. Access to the controller goes through lock because destroy nulls it. After that, load and
 * show report INVALID_STATE through the listener instead of throwing. The expected order is
 * setAdListener, then optionally setLocalExtras and setRequestToken, then loadAd, then showAd
 * after onAdLoaded.
 */
package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.ad.InterstitialAdController;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads interstitial ads and shows them full screen
 */
public class ValvonexInterstitial {

    private static final String LOG_TAG = "ValvonexInterstitial";

    private Context context;
    private InterstitialAdController adController;
    private ValvonexInterstitialListener adListener = null;
    private final Object lock = new Object();
    /**
     * Set by destroy and never cleared, so an instance is single-use.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Generated per instance, handed to the controller at construction, and never changed.
     */
    private String requestId = UUID.randomUUID().toString();
    private String requestToken = null;

    public ValvonexInterstitial(Context context) {
        this.context = context;
        adController = new InterstitialAdController(this, requestId);
    }

    public Context getContext() {
        return context;
    }

    public String getRequestId() {
        return requestId;
    }

    // sets the listener to receive events from the SDK in the form of a ValvonexInterstitialListener
    public ValvonexInterstitial setAdListener(final ValvonexInterstitialListener aAdListener) {
        // Wraps the app's listener so that the three terminal events (dismissed, failed to load,
        // failed to show) also destroy this interstitial after the app is notified.
        adListener = new ValvonexInterstitialListener() {

            @Override
            public void onAdLoaded(ValvonexInterstitial interstitial) {
                SdkEventHandler.adLoaded(aAdListener, interstitial);
            }

            @Override
            public void onAdShown(ValvonexInterstitial interstitial) {
                SdkEventHandler.adShown(aAdListener, interstitial);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial interstitial) {
                SdkEventHandler.adClicked(aAdListener, interstitial);
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial interstitial) {
                SdkEventHandler.adDismissed(aAdListener, interstitial);
                // After this, loadAd reports INVALID_STATE, so a dismissed interstitial needs a
                // new instance to show another ad.
                destroy();
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial interstitial, Reason reason) {
                SdkEventHandler.adFailedToLoad(aAdListener, interstitial, reason);
                destroy();
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial interstitial, Reason reason) {
                SdkEventHandler.adFailedToShow(aAdListener, interstitial, reason);
                destroy();
            }

        };

        synchronized (lock) {
            // After destroy the controller is null, so the wrapper is kept here but never reaches
            // a controller.
            if (adController != null) {
                adController.setAdListener(adListener);
            }
        }

        return this;
    }

    // forces destruction of assets
    public void destroy() {

        // Set before taking the lock, so loadAd sees it even while destroy is waiting for the
        // lock.
        isDestroyed.set(true);

        Vlog.v(LOG_TAG, "Destroying ad");

        synchronized (lock) {
            if (adController != null) {
                // The controller releases its custom event and show task. Nulling the field makes
                // later load and show calls take their else branches.
                adController.destroy();
                adController = null;
            }
        }
    }

    // loads the ad content, without showing it
    public void loadAd(int zoneId) {

        Vlog.v(LOG_TAG, "Loading interstitial with zone ID " + zoneId);

        // Quick check only. The null test under the lock below still covers a destroy that lands
        // in between.
        if (isDestroyed.get()) {
            Vlog.w(LOG_TAG, "Cannot load because it has already been destroyed");
            SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            return;
        }

        synchronized (lock) {
            if (adController != null) {
                adController.loadAd(zoneId, localExtras, requestToken);
            }
            else {
                Vlog.w(LOG_TAG, "Cannot load ad because it is already destroyed");
                SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    // shows the loaded ad full screen
    public void showAd() {
        synchronized (lock) {
            if (adController != null) {
                // showAd does not read isDestroyed and relies only on the controller being null
                // after destroy.
                adController.showAd();
            }
            else {
                Vlog.w(LOG_TAG, "Cannot show ad because it has already been destroyed");
                SdkEventHandler.adFailedToShow(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    // sets local extras that are passed along with the ad request
    public ValvonexInterstitial setLocalExtras(Map<String, Object> localExtras) {
        // A null argument is ignored and the previous map (initially empty) is kept.
        if (localExtras != null) {
            this.localExtras = localExtras;
        }
        return this;
    }

    public void setRequestToken(String requestToken) {
        // Null is allowed and means a direct load rather than one arriving through a mediated SDK.
        this.requestToken = requestToken;
    }

}
