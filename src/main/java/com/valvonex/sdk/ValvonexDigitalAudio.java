/*
 * Wraps a DigitalAudioAdController in a view for a two-step audio ad: loadAd fetches the ad for a
 * zone and startAd plays it. setAdListener wraps the caller's listener so each event is passed on
 * through SdkEventHandler, and any load failure, start failure or dismissal then destroys the
 * view. destroy marks the instance dead at once and posts the controller and view teardown to the
 * main thread, with lock guarding the controller and listener between that teardown and the load
 * and start calls.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valvonex.sdk.ad.DigitalAudioAdController;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads and plays digital audio ads
 */
public class ValvonexDigitalAudio extends RelativeLayout {

    private static final String LOG_TAG = "ValvonexDigitalAudio";

    private DigitalAudioAdController adController;
    private ValvonexDigitalAudioListener adListener = null;
    /**
     * Guards adController and adListener, which the posted destroy step clears.
     */
    private final Object lock = new Object();
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private Map<String, Object> localExtras = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so the id is already set when init hands
     * it to the controller; it stays the same for the life of the view.
     */
    private String requestId = UUID.randomUUID().toString();

    public ValvonexDigitalAudio(@NonNull Context context) {
        super(context);

        init();
    }

    public ValvonexDigitalAudio(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ValvonexDigitalAudio setAdListener(ValvonexDigitalAudioListener aAdListener) {
        // The wrapper, not the caller's listener, is stored and handed to the controller, so the
        // teardown on failure or dismissal happens even if the caller ignores those events.
        adListener = new ValvonexDigitalAudioListener() {

            @Override
            public void onAdLoaded(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adLoaded(aAdListener, digitalAudio);
            }

            @Override
            public void onAdAudioStarted(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adAudioStarted(aAdListener, digitalAudio);
            }

            @Override
            public void onAdAudioCompleted(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adAudioCompleted(aAdListener, digitalAudio);
            }

            @Override
            public void onAdStarted(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adStarted(aAdListener, digitalAudio);
            }

            @Override
            public void onAdFailedToLoad(ValvonexDigitalAudio digitalAudio, Reason reason) {
                SdkEventHandler.adFailedToLoad(aAdListener, digitalAudio, reason);
                // After a failure the instance is single use: destroy here makes any later loadAd
                // fail with INVALID_STATE.
                destroy();
            }

            @Override
            public void onAdFailedToStart(ValvonexDigitalAudio digitalAudio, Reason reason) {
                SdkEventHandler.adFailedToStart(aAdListener, digitalAudio, reason);
                destroy();
            }

            @Override
            public void onAdClicked(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adClicked(aAdListener, digitalAudio);
            }

            @Override
            public void onAdDismissed(ValvonexDigitalAudio digitalAudio) {
                SdkEventHandler.adDismissed(aAdListener, digitalAudio);
                destroy();
            }

        };

        // The controller exists from construction on, so it normally receives the wrapper at once;
        // once the posted destroy has run it is null and only the field is set.
        if (adController != null) {
            adController.setAdListener(adListener);
        }

        return this;
    }

    // initializes required objects
    private void init() {

        adController = new DigitalAudioAdController(this, requestId);
        setVerticalScrollBarEnabled(false);

    }

    // forces destruction of assets
    public void destroy() {

        // Set before the teardown is posted, so loadAd is refused immediately even though the
        // controller is cleared later on the main thread.
        isDestroyed.set(true);

        Vlog.v(LOG_TAG, "Destroying ad");

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                removeAllViews();

                synchronized (lock) {
                    adListener = null;

                    if (adController != null) {
                        adController.destroy();
                        adController = null;
                    }
                }

                if (getParent() != null && getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(ValvonexDigitalAudio.this);
                }

            }
        });

    }

    // loads the ad content, without starting it
    public void loadAd(int zoneId) {

        Vlog.v(LOG_TAG, "Loading digital audio with zone ID " + zoneId);

        // Checked before taking the lock, so a destroyed view fails with INVALID_STATE without
        // touching the controller.
        if (isDestroyed.get()) {
            Vlog.w(LOG_TAG, "Cannot load because it has already been destroyed");
            SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            return;
        }

        synchronized (lock) {
            if (adController != null) {
                adController.loadAd(zoneId, localExtras);
            }
            else {
                Vlog.w(LOG_TAG, "Cannot load ad because it is already destroyed");
                SdkEventHandler.adFailedToLoad(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    // starts the ad content
    public void startAd() {
        // Unlike loadAd, this relies only on the controller being present, which stops being true
        // once the posted destroy step has run.
        synchronized (lock) {
            if (adController != null) {
                adController.startAd();
            }
            else {
                Vlog.w(LOG_TAG, "Cannot show ad because it has already been destroyed");
                SdkEventHandler.adFailedToStart(adListener, this, Reason.INVALID_STATE);
            }
        }
    }

    // sets local extras that are passed along with the ad request
    public ValvonexDigitalAudio setLocalExtras(Map<String, Object> localExtras) {
        // Null is ignored; a non-null map is kept by reference and sent with the next loadAd.
        if(localExtras != null) {
            this.localExtras = localExtras;
        }
        return this;
    }

}
