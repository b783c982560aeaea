package com.valvonex.sdk.om;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.AdSessionConfiguration;
import com.iab.omid.library.vrtcal.adsession.AdSessionContext;
import com.iab.omid.library.vrtcal.adsession.CreativeType;
import com.iab.omid.library.vrtcal.adsession.ImpressionType;
import com.iab.omid.library.vrtcal.adsession.Owner;
import com.iab.omid.library.vrtcal.adsession.Partner;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Provides an OM facade for html display
 */
@SuppressWarnings("unused")
public class DisplayOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "DisplayOmFacade";

    /**
     * Signals OM that the ad has loaded
     */
    @Override
    public void onAdLoaded(Float startVolume) {
        Vlog.v(LOG_TAG, "onAdLoaded() called");

        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdLoaded() because OM is not active");
        } else {
            // The loaded event is sent only once adEvents exists, which means onAdViewReady must
            // have run first; startVolume is not used for display ads.
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        synchronized (lock) {
                            // adEvents is null before the session is created or after it is
                            // released, so an early or late call is only logged.
                            if (adEvents == null) {
                                Vlog.d(LOG_TAG, "Cannot add OM loaded event because adEvents is null");
                            } else {
                                adEvents.loaded();
                                Vlog.v(LOG_TAG, "OM loaded event added");
                            }
                        }
                    } catch (Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception adding OM loaded event: " + e.toString());
                    }

                    return null;
                }
            });

            // Execute the task on the UI thread
            Util.runOnUiThread(task, 500, null);
        }
    }

    /**
     * Signals OM that an ad impression has occurred
     */
    @Override
    public void onAdShown() {
        Vlog.v(LOG_TAG, "onAdShown() called");

        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdShown() because OM is not active");
        } else {
            // The impression is reported from native code because this session names Owner.NATIVE
            // as impression owner.
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        synchronized (lock) {
                            if (adEvents == null) {
                                Vlog.d(LOG_TAG, "Cannot add OM impression event because adEvents is null");
                            } else {
                                adEvents.impressionOccurred();
                                Vlog.v(LOG_TAG, "OM impression event added");
                            }
                        }
                    } catch (Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception adding OM impression event: " + e.toString());
                    }

                    return null;
                }
            });

            // Execute the task on the UI thread
            Util.runOnUiThread(task, 500, null);
        }
    }

    /**
     * Creates the OM html display ad session and registers the ad view with it
     * @param adView is the ad view
     */
    @Override
    protected void onAdViewReady(View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");

        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM is not active");
        } else if (!(adView instanceof WebView)) {
            // Can't make a WebView-based ad session with an ad view that isn't a WebView
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
        } else {
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        // Partner version string passed to OM along with the partner name.
                        Partner partner = Partner.createPartner(partnerName, "2.1.2");

                        // This is an HTML display ad type
                        CreativeType creativeType = CreativeType.HTML_DISPLAY;

                        // Impression begins upon rendering the ad
                        ImpressionType impressionType = ImpressionType.BEGIN_TO_RENDER;

                        // The native SDK owns the impression, and there is no video events owner
                        Owner impressionOwner = Owner.NATIVE;
                        Owner videoEventsOwner = Owner.NONE;
                        boolean isolateVerificationScripts = false;

                        // Create the ad session configuration
                        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, impressionOwner, videoEventsOwner, isolateVerificationScripts);

                        // Empty custom reference data and content URL are passed to OM for every
                        // display session.
                        String customReferenceData = "";
                        String contentUrl = "";
                        AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, (WebView)adView, customReferenceData, contentUrl);
                        // The session, view registration, start and AdEvents creation happen under
                        // one lock so other tasks never see a session without its AdEvents.
                        synchronized (lock) {
                            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                            adSession.registerAdView(adView);

                            // Start the ad session
                            adSession.start();
                            // AdEvents is created only after start(); if any step throws, fields
                            // set before the throw stay set and the exception is just logged.
                            adEvents = AdEvents.createAdEvents(adSession);
                        }

                        Vlog.v(LOG_TAG, "OM display HTML ad session created");
                    } catch (Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception creating OM display HTML ad session: " + e.toString());
                    }

                    return null;
                }
            });

            // Execute the task on the UI thread
            Util.runOnUiThread(task, 500, null);
        }
    }

    /**
     * Instances are created by OmFacade.create for MRAID renderers.
     */
    protected DisplayOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }
}
