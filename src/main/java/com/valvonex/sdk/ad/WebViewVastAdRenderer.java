/*
 * Renders a VAST video creative in a WebView placed inside a black RelativeLayout container, and
 * turns page events into listener events. The constructor sizes the container and hooks activity
 * pause and resume. load() builds the WebView on the main thread and loads the creative, and
 * start() waits for the page to finish before calling the page's startAd(). The page reports
 * progress through the JavaScript-interface methods; the load, start and failure callbacks are
 * guarded by atomic flags so that repeats notify listeners once. destroyRenderer() begins
 * teardown, and after a delay destroyAd() removes and cleans up the WebView.
 */
package com.valvonex.sdk.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRendererEvent.Type;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class WebViewVastAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private static final String LOG_TAG = "WebViewVastAdRenderer";

    /**
     * The scheme follows whether cleartext traffic is allowed, so relative URLs in the creative
     * resolve under http or https to match.
     */
    private static final String BASE_URL =
            (Util.isCleartextTrafficPermitted() ? "http" : "https") + "://adplatform.example";

    private Activity activity = null;
    private WebView webView = null;

    /**
     * These are one-shot flags: getAndSet(true) lets only the first caller on each load, show or
     * failure path notify listeners.
     */
    private AtomicBoolean hasLoaded = new AtomicBoolean(false);
    private AtomicBoolean hasFailedToLoad = new AtomicBoolean(false);
    private AtomicBoolean hasShown = new AtomicBoolean(false);
    private AtomicBoolean hasFailedToShow = new AtomicBoolean(false);
    /**
     * isAdDestroyed makes destroyAd() run at most once; isDestroyed is set by destroyRenderer()
     * and silences later load, start and render callbacks.
     */
    private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * Holds the time in milliseconds of the last ACTION_DOWN on the WebView, read by
     * hasRecentUserInteraction(); 0 means there has been no tap yet.
     */
    private AtomicLong lastTapActionDownTime = new AtomicLong(0);
    private int adWidth = 0;
    private int adHeight = 0;
    private String requestId;
    private String creative;
    private AtomicBoolean hasVideoEnded = new AtomicBoolean(false);
    private boolean isOmEnabled = false;
    private String omPartnerName = null;
    private String omSdkUrl = null;
    /**
     * Released when the page finishes loading, whether or not OM is enabled; start() waits on it
     * for up to 3 seconds.
     */
    private CountDownLatch isOmAdSessionCreatedLatch = new CountDownLatch(1);
    private RelativeLayout adView;
    private MraidEventListener mraidEventListener;
    private DefaultActivityLifecycleCallbacks activityLifecycleCallbacks;

    public WebViewVastAdRenderer(Context context, String requestId, String creative, float width, float height,
                                 AdType adType,
                                 AdRendererListener listener,
                                 boolean isOmEnabled, String omPartnerName, String omSdkUrl) {
        super(listener);
        // With a non-Activity context nothing else is set, so activity stays null and load()
        // reports FAILED_TO_LOAD with INVALID_PARAM.
        if (!(context instanceof Activity)) {
            return;
        }

        this.activity = (Activity) context;
        this.requestId = requestId;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;

        adWidth = Util.dipToPx(context, width);
        adHeight = Util.dipToPx(context, height);
        // Interstitials fill the parent, while other types use the requested size converted from
        // dp to pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : adWidth,
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : adHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView = new RelativeLayout(context);
        adView.setLayoutParams(layoutParams);
        adView.setBackgroundColor(Color.BLACK);

        // Pausing applies to every ad type, but only banner and digital-audio ads resume
        // automatically when the activity comes back.
        activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(@NonNull Activity paused) {
                if (paused == WebViewVastAdRenderer.this.activity) {
                    pause();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity resumed) {
                if ((adType == AdType.BANNER || adType == AdType.DIGITAL_AUDIO) &&
                        resumed == WebViewVastAdRenderer.this.activity) {
                    resume();
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

    }

    @Override
    public void destroyAd() {
        if (isAdDestroyed.getAndSet(true)) {
            return;
        }
        if (isOmEnabled) {
            OmFacade.destroy(requestId);
        }
        if (webView != null) {
            // The WebView is detached from its parent first, so the ad leaves the screen at once
            // while cleanup is still pending.
            if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            Util.runJs(webView, "dismissAd();");
            // Cleanup waits 1000 ms after dismissAd() is sent, so the page can run it before the
            // WebView is cleaned up and the field cleared.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.cleanupWebView(WebViewVastAdRenderer.this.webView);
                    webView = null;
                }
            },1000);
        }
    }

    @Override
    public void destroyRenderer() {
        // This is set first so that JavaScript callbacks, and the runnable posted by start(), do
        // nothing once they arrive during teardown.
        isDestroyed.set(true);
        super.destroy();

        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        activityLifecycleCallbacks = null;
        MraidEventManager.removeListener(requestId,mraidEventListener);
        mraidEventListener = null;

        // After 500 ms the container is emptied and destroyAd() runs, and that schedules WebView
        // cleanup another 1000 ms later, about 1.5 s after this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.removeAllViews();
                    adView = null;
                }
                destroyAd();
                activity = null;
            }
        },500);
    }

    @JavascriptInterface
    public void didFinishVideo() {
        // Once this is recorded, resume() stops sending resumeAd(), so a returning activity does
        // not restart a finished video.
        hasVideoEnded.set(true);
        notifyListeners(new AdRendererEvent(Type.VIDEO_COMPLETED));
    }

    @Override
    public void dismiss() {
        Util.runJs(webView, "dismissAd();");
        notifyListeners(new AdRendererEvent(Type.DISMISSED));
        destroy();
    }

    @Override
    public void load() {
        if (activity == null) {
            Vlog.i(LOG_TAG, "Cannot load VAST ad because context is not of type activity");
            notifyListeners(new AdRendererEvent(Type.FAILED_TO_LOAD, Reason.INVALID_PARAM));
            return;
        }

        // WebView creation and loading must run on the UI thread, hence the post to the activity's
        // main looper.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The OM session is created before the WebView exists and is attached to it in
                    // onPageFinished through onAdViewReady.
                    if (isOmEnabled) {
                        OmFacade.create(requestId,WebViewVastAdRenderer.this,omPartnerName,omSdkUrl);
                    }

                    webView = DefaultWebView.create(activity);
                    // The JavaScript side calls the @JavascriptInterface methods of this class
                    // through the name ValvonexVASTJS.
                    webView.addJavascriptInterface(WebViewVastAdRenderer.this, "ValvonexVASTJS");
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (isOmEnabled) {
                                OmFacade.onAdViewReady(requestId,webView);
                            }
                            // Counting down here unblocks start(), which otherwise waits up to 3
                            // seconds.
                            isOmAdSessionCreatedLatch.countDown();
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Vlog.i(LOG_TAG, "WebView onReceivedError() called with error code " + errorCode + " and description " + description);
                            // This shares hasFailedToLoad with onVastAdFailedToLoad(), so a page
                            // error plus a VAST error produce a single FAILED_TO_LOAD.
                            if (!hasFailedToLoad.getAndSet(true)) {
                                notifyListeners(new AdRendererEvent(Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
                            }
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // only open URL in web browser if there was recent user interaction
                            if (hasRecentUserInteraction()) {
                                // Returning true stops the WebView from navigating, and the URL
                                // opens in an external app instead; CLICKED is sent only if
                                // startActivity succeeds.
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    notifyListeners(new AdRendererEvent(Type.CLICKED));
                                } catch (ActivityNotFoundException e) {
                                    Vlog.w(LOG_TAG, "Cannot handle ad click because no web browser is installed");
                                } catch (Exception e) {
                                    Vlog.w(LOG_TAG, "Exception handling ad click: " + e.toString());
                                }
                                return true;
                            } else {
                                Vlog.v(LOG_TAG, "URL requested with no recent user interaction.  Will not open URL in web browser.");
                                // Returning false lets the WebView load the URL itself.
                                return false;
                            }
                        }
                    });
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                lastTapActionDownTime.set(System.currentTimeMillis());
                            }
                            // Returning false records the tap without consuming it, so the WebView
                            // still receives the touch.
                            return false;
                        }
                    });
                    adView.addView(webView);

                    if (isOmEnabled) {
                        // Rewrites the creative HTML to include the OM SDK before loading, and the
                        // field keeps the injected version.
                        creative = OmFacade.injectOmSdk(requestId,creative);
                    }

                    webView.loadDataWithBaseURL(BASE_URL, creative,
                            "text/html", "utf-8", null);
                } catch (Exception e) {
                    // Any failure while building the WebView is reported as FAILED_TO_LOAD with
                    // reason UNKNOWN.
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e.getMessage());
                    notifyListeners(new AdRendererEvent(Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                }

            }
        });

    }

    @JavascriptInterface
    public void onVastAdDismissed() {
        notifyListeners(new AdRendererEvent(Type.DISMISSED));
        destroy();
    }

    @JavascriptInterface
    public void onVastAdFailedToLoad() {
        if (!hasFailedToLoad.getAndSet(true)) {
            notifyListeners(new AdRendererEvent(Type.FAILED_TO_LOAD, Reason.VAST_ERROR));
        }
    }

    @JavascriptInterface
    public void onVastAdFailedToStart() {
        if (!hasFailedToShow.getAndSet(true)) {
            notifyListeners(new AdRendererEvent(Type.FAILED_TO_RENDER, Reason.VAST_ERROR));
        }
    }

    @JavascriptInterface
    public void onVastAdLoaded() {
        if (hasLoaded.getAndSet(true)) {
            // ad has already loaded
            return;
        }
        if (isDestroyed.get()) {
            // we've since been destroyed, don't proceed with load
            return;
        }
        notifyListeners(new AdRendererEvent(Type.LOADED));
    }

    @JavascriptInterface
    public void onVastAdStarted() {
        if (hasShown.getAndSet(true)) {
            // ad has already started
            return;
        }
        if (isDestroyed.get()) {
            // we've since been destroyed, don't proceed with onAdStarted
            return;
        }
        // notify that we've rendered the ad here from API 24
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            // RENDERED is sent here on API 24 and later, and from start() on API 23 and earlier,
            // so each device reports it from only one place.
            notifyListeners(new AdRendererEvent(Type.RENDERED));
        }
        // VIDEO_STARTED follows about 100 ms after this callback, and after RENDERED where that
        // was sent above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyListeners(new AdRendererEvent(Type.VIDEO_STARTED));
            }
        }, 100);    // short delay before reporting video start
    }

    @Override
    public void resume() {
        if (!hasVideoEnded.get()) {
            Util.runJs(webView, "resumeAd();");
        }
    }

    @Override
    public void start() {
        try {
            // Waits until the page has finished loading or 3000 ms pass; either way, the ad is
            // then started.
            isOmAdSessionCreatedLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Vlog.v(LOG_TAG,"Timed out waiting for OM ad session to be created.  Will proceed to start ad without OM.");
        }

        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed.get()) {
                    return;
                }

                if (webView != null) {
                    // The WebView is centred at the requested pixel size, then
                    // Util.maximizeAdViewDimensions adjusts it before startAd() runs in the page.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            adWidth, adHeight);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    webView.setLayoutParams(layoutParams);

                    Util.maximizeAdViewDimensions(activity, webView);

                    Util.runJs(webView, "startAd();");

                    if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                        notifyListeners(new AdRendererEvent(Type.RENDERED));
                    }
                }
            }
        });
    }

    private boolean hasRecentUserInteraction() {
        // This is a one-second window after the last touch-down: a tap at 10000 ms and a URL at
        // 10800 ms gives 800 < 1000, so the URL opens, while a URL at 11200 ms gives 1200 and it
        // does not.
        return (System.currentTimeMillis() - this.lastTapActionDownTime.get()) < 1000;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void pause() {
        // pauseAd() is sent whatever the playback state, including after the video has ended.
        Util.runJs(webView,"pauseAd();");
    }
}
