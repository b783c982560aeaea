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
 * Provides an OM facade for VAST video rendered in a WebView
 */
@SuppressWarnings("unused")
public class WebViewVideoOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "WebViewVideoOmFacade";

    /**
     * Creates an AdSession for OM support and starts the session
     * @param adView is the ad view
     */
    @Override
    public void onAdViewReady(View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");

        if (!isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM SDK is not active");
        } else if (!(adView instanceof WebView)) {
            // Can't make a WebView-based ad session with an ad view that isn't a WebView
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
        } else {
            // The session is created on the UI thread; the caller waits up to 500 ms.
            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        // Same partner version as the display facade.
                        Partner partner = Partner.createPartner(partnerName, "2.1.2");

                        // The creative type is defined by JavaScript
                        CreativeType creativeType = CreativeType.DEFINED_BY_JAVASCRIPT;

                        // The impression type is defined by JavaScript
                        ImpressionType impressionType = ImpressionType.DEFINED_BY_JAVASCRIPT;

                        // JavaScript owns both the impression and the video events
                        Owner impressionOwner = Owner.JAVASCRIPT;
                        // With JavaScript owning video events, the notifyVideo methods stay no-ops
                        // here.
                        Owner videoEventsOwner = Owner.JAVASCRIPT;
                        boolean isolateVerificationScripts = false;

                        // Create the ad session configuration
                        AdSessionConfiguration adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, impressionOwner, videoEventsOwner, isolateVerificationScripts);

                        String customReferenceData = "";
                        String contentUrl = "";
                        AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, (WebView)adView, customReferenceData, contentUrl);

                        // Unlike the display facade, AdEvents is created before start(); the lock
                        // keeps both fields set together for other tasks.
                        synchronized (lock) {
                            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                            adSession.registerAdView(adView);
                            adEvents = AdEvents.createAdEvents(adSession);

                            // Start the ad session
                            adSession.start();
                        }

                        Vlog.v(LOG_TAG, "OM WebView video ad session created and started");
                    } catch (Exception e) {
                        // OM API throws exceptions.  Log them.
                        Vlog.d(LOG_TAG, "Exception creating OM WebView video ad session: " + e.toString());
                    }

                    return null;
                }
            });

            // Execute the task on the UI thread
            Util.runOnUiThread(task, 500, null);
        }
    }


    /**
     * No native loaded event is sent, because the creative's JavaScript owns the events in this
     * session.
     */
    @Override
    public void onAdLoaded(Float startVolume) {

    }

    /**
     * No native impression is sent, because the impression owner is JavaScript.
     */
    @Override
    protected void onAdShown() {

    }

    /**
     * Created by OmFacade.create for WebViewVastAdRenderer renderers.
     */
    protected WebViewVideoOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }
}
