/*
 * Renders an MRAID rich-media ad in a WebView inside a RelativeLayout (adView), and carries out
 * the expand, resize, collapse, open and dismiss requests that reach it. load() runs on the main
 * thread: it builds the WebView, fills the HTML template with the creative, attaches an
 * MraidFacade as the JavaScript bridge and registers for MraidEventManager events. start() then
 * adds the WebView and loads the page. The WebViewClient serves mraid.js from assets, reports
 * rendering after the first page finish and a configurable delay, and starts timers that report
 * host position and visibility. Expand and resize move adView out of its ValvonexBanner into a
 * PopupWindow, collapse moves it back, and destroyRenderer() tears everything down, releasing
 * views one second later; most shared state is read and written under the single lock object.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.valvonex.sdk.R;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ad.AbstractAdRenderer;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.DefaultWebView;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance serves one ad request, identified by requestId, which keys its MraidEventManager
 * listener, its OmFacade session and every event it fires.
 */
public class MraidAdRenderer extends AbstractAdRenderer implements AdRenderer
{
    private static final String                                 LOG_TAG = "MraidAdRenderer";

    /**
     * The scheme is chosen once, when the class loads, from whether cleartext traffic is
     * permitted. The value is both the page base URL passed to loadDataWithBaseURL and the prefix
     * of MRAID_JS_URL.
     */
    private static final String        						    BASE_URL = (Util.isCleartextTrafficPermitted() ? "http" : "https") + "://ads.example";
    /**
     * Compared with equals() in shouldInterceptRequest, so only a request for exactly this string
     * is answered from assets; a different scheme or an added query string goes to the network.
     */
    static final String                                         MRAID_JS_URL = BASE_URL + "/mraid.js";

    final String                                                requestId;
    final AdType                                                adType;
    final String                                                creative;
    /**
     * The OM fields are set once in the constructor and are only read afterwards; when isOmEnabled
     * is false no OmFacade call is made anywhere in this class.
     */
    boolean                                                             isOmEnabled;
    String                                                              omPartnerName;
    String                                                              omSdkUrl;
    /**
     * Mutable: replaced by the pushed activity on an activity-stack push, restored to
     * originalContext on a pop, and set to null by the delayed step of destroyRenderer(). Every
     * reader under lock checks it for null first.
     */
    Context                                                     context;
    /**
     * Kept so onActivityStackPop can restore the creation context after a pushed activity goes
     * away.
     */
    private final Context                                       originalContext;
    final long                                                  customJsPassbackTimeout;
    /**
     * Pixel size: for interstitials the screen size, otherwise the requested dp size converted to
     * pixels. Both collapse paths restore adView to this size inside the banner, and it is the
     * size reported to onHostReady.
     */
    final int                                                   defaultWidth;
    final int                                                   defaultHeight;

    RelativeLayout adView;
    WebView                                                     webView;
    /**
     * Exists only between an expand that fetched separate content and the following collapse,
     * which cleans it up and sets it back to null.
     */
    WebView                                                     expandedWebView;
    /**
     * Set by the first onPageFinished that finds a facade, so later page finishes (for example
     * from in-page navigation) do not rerun the render sequence.
     */
    final AtomicBoolean hasLoaded = new AtomicBoolean(false);
    /**
     * Guards RENDERED so it fires at most once, whether from the delayed step after page finish or
     * from a successfully intercepted image. Once set, image interception stops too.
     */
    final AtomicBoolean hasRenderedEventFired = new AtomicBoolean(false);
    /**
     * Set by failAd(); after it, start() reports FAILED_TO_RENDER instead of loading, and
     * onPageFinished skips all processing.
     */
    final AtomicBoolean hasLoadFailed = new AtomicBoolean(false);
    /**
     * Set on a missing content view or a custom-JS no-fill; the delayed render step checks it and
     * quits, so RENDERED never follows a render failure.
     */
    final AtomicBoolean hasRenderFailed = new AtomicBoolean(false);
    /**
     * Separate from isDestroyed: this one only makes destroyAd() one-shot, while isDestroyed
     * guards destroyRenderer() and the page and timer callbacks.
     */
    private final AtomicBoolean                                 isAdDestroyed = new AtomicBoolean(false);

    MraidEventListener                                          mraidEventListener;
    MraidFacade                                                           mraidFacade = null;

    /**
     * Set only when expand or resize detaches adView from a ValvonexBanner; the collapse paths use
     * it to put adView back.
     */
    private ValvonexBanner                                        banner = null;
    /**
     * Polls until adView is shown, then cancels itself after one onHostReady call.
     */
    Timer                                                     	hostAvailabilityTimer = null;
    /**
     * Reports adView's visible rectangle every 200 ms until destroyRenderer() cancels it.
     */
    Timer                                                     	exposureUpdateTimer = null;
    final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    MraidExposureTracker                                        mraidExposureTracker = null;
    /**
     * Holds the template with the creative inserted after load(); start() may replace it with the
     * OM-injected version before loading it.
     */
    String                                               mraidHtml = "";
    private PopupWindow                                         popupWindow = null;
    /**
     * Starts as portrait whatever the device is doing, so the first size change seen while the
     * screen is wider than tall is reported as a rotation.
     */
    int                                                        lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Position of the popup relative to the activity content view; null when no popup is shown.
     * getAdPosition() reports these while a popup exists.
     */
    private Integer                                             popupWindowLeft = null;
    private Integer                                             popupWindowTop = null;
    /**
     * Zero until the first touch, so hasRecentUserInteraction() is false before the user has
     * touched the WebView.
     */
    final AtomicLong                                            lastTapActionDownTime = new AtomicLong(0);

    /**
     * Makes image interception one-shot: only the first URL that looks like an image is fetched by
     * hand, whatever the outcome.
     */
    final AtomicBoolean imageRequestIntercepted = new AtomicBoolean(false);

    /**
     * Guards context, the views, the popup, mraidFacade and the timers, which are touched from the
     * main thread, the WebView's request thread, Timer threads and the content observer.
     */
    final Object lock = new Object();

    private AudioManager audioManager = null;
    private ContentObserver                                     contentObserver = null;

    /**
     * The transparent 50 dp region added by resizeAd(); tapping it calls collapseResizedAd().
     */
    private Button                                              closeEventRegion = null;
    /**
     * Inflated by expandAd(); tapping it calls collapseExpandedAd().
     */
    private Button                                              closeButton = null;

    /**
     * Sets up everything that does not need the main thread: a system-settings observer that
     * pushes the music-stream volume to the facade, the pixel sizes, adView with its rotation
     * check, and the activity-stack and dismissal listener. The observer is registered here and
     * unregistered only in destroyRenderer(), so an instance that is never destroyed stays
     * registered.
     */
    public MraidAdRenderer(Context context, String requestId, float adWidthDp, float adHeightDp,
                           AdType adType, String creative,
                           boolean isOmEnabled, String omPartnerName, String omSdkUrl,
                           AdRendererListener listener,
                           long customJsPassbackTimeout)
    {
        super(listener);

        this.requestId = requestId;
        this.adType = adType;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;
        this.context = context;
        this.originalContext = context;
        this.customJsPassbackTimeout = customJsPassbackTimeout;

        audioManager = (AudioManager)context.getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Each callback takes the lock because destroyRenderer() can set mraidFacade to null at
        // any time; a facade that does not exist yet (before load()) is simply skipped.
        contentObserver = new ContentObserver(null)
        {
            @Override public void onChange(boolean selfChange)
            {
                try
                {
                    synchronized (lock)
                    {
                        if (audioManager != null)
                        {
                            // Volume as a percentage of the stream maximum: a volume of 6 out of a
                            // maximum of 15 gives 6 / 15 * 100 = 40.0.
                            float volumePercentage = ((float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100.0f;

                            if (mraidFacade != null)
                                mraidFacade.onVolumeChanged(volumePercentage);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // When reading the volume throws, the facade is told the volume is unknown by
                    // passing null.
                    synchronized (lock)
                    {
                        if (mraidFacade != null)
                            mraidFacade.onVolumeChanged(null);
                    }
                }
            }
        };
        // With notifyForDescendants true, a change to any system setting, not only volume,
        // triggers a recomputation of the volume.
        context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);

        // Interstitials take the whole screen, so the requested dp size is ignored for them.
        if (adType == AdType.INTERSTITIAL)
            defaultWidth = Util.getScreenWidthPx(context);
        else
            defaultWidth = Util.dipToPx(context, adWidthDp);

        if (adType == AdType.INTERSTITIAL)
            defaultHeight = Util.getScreenHeightPx(context);
        else
            defaultHeight = Util.dipToPx(context, adHeightDp);

        // Overrides onSizeChanged so that rotations reach the facade and OM, since a rotation
        // resizes adView.
        adView = new RelativeLayout(context)
        {
            @Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
            {
                super.onSizeChanged(w, h, oldw, oldh);

                // onSizeChanged runs on the UI thread, so this Handler posts back to it; the check
                // runs 50 ms later and reads the screen dimensions then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {
                        synchronized (lock)
                        {
                            Context currentContext = MraidAdRenderer.this.context;
                            if ((currentContext == null) || (mraidFacade == null))
                                return;

                            // A square screen counts as portrait. Example: 1080 x 2340 gives
                            // portrait and 2340 x 1080 gives landscape.
                            int newOrientation = (Util.getScreenWidthPx(currentContext) > Util.getScreenHeightPx(currentContext)) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                            // Only a change of orientation is reported; size changes from expand
                            // or resize that keep the orientation do not call
                            // onAdSizeChangedDueToDeviceRotation().
                            if (newOrientation != lastOrientation)
                            {
                                // Was the ad view removed from the activity?
                                if (Util.getActivityContent(currentContext) == null)
                                    return;

                                // OM is told about the WebView now on screen: the expanded one
                                // while an expanded ad is shown, else the original.
                                if (MraidAdRenderer.this.isOmEnabled == true)
                                    OmFacade.onAdSizeChanged(requestId, (expandedWebView != null) ? expandedWebView : webView);

                                mraidFacade.onAdSizeChangedDueToDeviceRotation();
                                lastOrientation = newOrientation;
                            }
                        }
                    }
                }, 50);
            }
        };

        // Interstitials fill the parent; other ads get their fixed pixel size. Both are centered,
        // a rule that expand and resize clear and the collapse paths add again.
        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams((adType == AdType.INTERSTITIAL) ? android.view.ViewGroup.LayoutParams.MATCH_PARENT : defaultWidth,
                                                                                         (adType == AdType.INTERSTITIAL) ? android.view.ViewGroup.LayoutParams.MATCH_PARENT : defaultHeight);
        adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(adViewLayoutParams);

        adView.setBackgroundColor(Color.TRANSPARENT);

        // Registered with MraidEventManager under requestId by load() and removed by
        // destroyRenderer(), so it only receives events between those two calls.
        mraidEventListener = new MraidEventListener()
        {
            @Override
            public void onActivityStackPush(Activity activity)
            {
                synchronized (lock)
                {
                    // Later calls such as startActivity, setOrientationRules and
                    // getActivityContent then act on the pushed activity.
                    MraidAdRenderer.this.context = activity;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity)
            {
                synchronized (lock)
                {
                    // Restore the context the ad was created with
                    MraidAdRenderer.this.context = MraidAdRenderer.this.originalContext;
                }
            }

            // The facade hears of the dismissal under lock; listeners are notified and destroy()
            // is called outside it.
            @Override
            public void onAdDismissedByApp()
            {
                synchronized (lock)
                {
                    if (mraidFacade != null)
                        mraidFacade.onAdDismissed();
                }

                notifyListeners(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
                destroy();
            }
        };
    }

    /**
     * Called from shouldInterceptRequest when the page requests MRAID_JS_URL. It first runs the
     * limited script in webView through Util.runJs with 500L, then wraps the full asset script as
     * a JavaScript response. If reading or encoding the asset throws, for example because
     * readAsset returned null, it returns null and the caller lets the WebView fetch the URL
     * normally.
     */
    final WebResourceResponse loadMraidJs()
    {
        // A limited mraid.js is run in the WebView first; the full mraid.js is then served as the
        // response to the intercepted mraid.js request.

        String mraidLimitedUrl = "valvonex/mraid/limited_mraid.js";
        String mraidLimitedJs = Util.readAsset(context, mraidLimitedUrl);
        Util.runJs(webView, mraidLimitedJs, 500L);

        String mraidUrl = "valvonex/mraid/mraid.js";
        String mraidJs = Util.readAsset(context, mraidUrl);

        WebResourceResponse mraidResourceResponse = null;

        try
        {
            // The charset here and the "utf-8" declared in the response must match, or non-ASCII
            // characters in the script would be misread.
            InputStream data = new ByteArrayInputStream(mraidJs.getBytes(Charset.forName("UTF-8")));
            if (data != null)
                mraidResourceResponse = new WebResourceResponse("application/javascript", "utf-8", data);
        }
        catch (Exception ex)
        {
            // Ignored
        }
        return mraidResourceResponse;
    }

    /**
     * Undoes expandAd(): listeners hear COLLAPSED at once, the facade is pointed back at the
     * original WebView, other parties are told the ad collapsed, and orientation is unlocked. The
     * view work is posted to the main thread and ends by telling the facade and resuming banner
     * refresh.
     */
    public void collapseExpandedAd()
    {
        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));

        synchronized (MraidAdRenderer.this.lock)
        {
            if (mraidFacade != null)
                mraidFacade.setWebView(webView);
        }

        MraidEventManager.fireExpandedAdCollapsedByAdEvent(requestId);

        // allowOrientationChange is true, so setOrientationRules ends in
        // SCREEN_ORIENTATION_UNSPECIFIED for a non-interstitial Activity context; "portrait" only
        // travels in the orientation-rules event.
        setOrientationRules(true, "portrait");

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (MraidAdRenderer.this.lock)
                {
                    // If adView is gone or detached, the run returns here: the popup, expanded
                    // WebView and banner are left as they are and the refresh-resume event at the
                    // end is not fired.
                    if ((adView == null) || (adView.getLayoutParams() == null) ||
                        (adView.getParent() == null) || (webView == null))
                    {
                        return;
                    }

                    // Removes the expanded WebView and the close button in one step before the
                    // original WebView is put back as the only child.
                    adView.removeAllViews();

                    if (isOmEnabled == true)
                        OmFacade.onCloseButtonRemoved(requestId, closeButton);

                    adView.addView(webView);

                    // Cleaned up only after being removed from adView above, so it is no longer
                    // part of the visible hierarchy.
                    if (expandedWebView != null)
                    {
                        Util.cleanupWebView(expandedWebView);
                        expandedWebView = null;
                    }

                    // adView is the popup's content, so the popup is dismissed before adView is
                    // handed back to the banner below.
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }

                    popupWindowLeft = null;
                    popupWindowTop = null;

                    // banner is set only when expansion or resizing detached adView from a
                    // ValvonexBanner. adView is reattached there at its default size, centered.
                    if (banner != null)
                    {
                        // banner is not cleared here, so it keeps pointing at this banner until a
                        // later expand or resize sets it again or destroyRenderer() clears it.
                        banner.addView(adView);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.width = defaultWidth;
                        layoutParams.height = defaultHeight;
                        adView.setLayoutParams(layoutParams);
                    }

                    if (isOmEnabled == true)
                        OmFacade.onAdViewReplaced(requestId, webView);

                    if (mraidFacade != null)
                        mraidFacade.onAdCollapsed();
                }

                // Fired outside the lock, after the view hierarchy has been restored.
                MraidEventManager.fireShouldResumeBannerRefreshEvent(requestId);
            }
        });
    }

    /**
     * One-shot through isAdDestroyed: only the first call tells the facade the ad was dismissed;
     * it does not release anything.
     */
    @Override
    public void destroyAd()
    {
        if (isAdDestroyed.getAndSet(true) == true)
            return;

        synchronized (lock)
        {
            if (mraidFacade != null)
                mraidFacade.onAdDismissed();
        }
    }

    /**
     * Runs once, guarded by isDestroyed under lock. Setting that flag first makes the page, render
     * and timer callbacks stop. Non-view objects (OM session, tracker, facade, listener, timers,
     * volume observer) are released at once; views and context are released on the main thread one
     * second later.
     */
    @Override
    public void destroyRenderer()
    {
        synchronized (lock)
        {
            if (isDestroyed.getAndSet(true) == true)
                return;

            super.destroy();

            if (isOmEnabled == true)
                OmFacade.destroy(requestId);

            if (mraidExposureTracker != null)
            {
                mraidExposureTracker.destroy();
                mraidExposureTracker = null;
            }

            if (mraidFacade != null)
            {
                mraidFacade.destroy();
                mraidFacade = null;
            }

            // Removing the listener before the views go away means activity-stack and app-dismiss
            // events no longer reach this instance.
            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;

            if (hostAvailabilityTimer != null)
            {
                hostAvailabilityTimer.cancel();
                hostAvailabilityTimer = null;
            }

            if (exposureUpdateTimer != null)
            {
                exposureUpdateTimer.cancel();
                exposureUpdateTimer = null;
            }

            // The observer was registered through the application context, so it is unregistered
            // through it too.
            if (context != null)
                context.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
            audioManager = null;
        }

        // Give the ad some time to close
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }

                    popupWindowLeft = null;
                    popupWindowTop = null;

                    if (adView != null)
                    {
                        adView.removeAllViews();
                        adView = null;
                    }

                    closeButton = null;
                    closeEventRegion = null;
                    banner = null;

                    // Remove the WebView from its parent
                    if (webView != null)
                    {
                        // The WebView may still sit in adView or in another parent; it is detached
                        // before cleanup.
                        if ((webView.getParent() != null) && (webView.getParent() instanceof ViewGroup))
                            ((ViewGroup)webView.getParent()).removeView(webView);

                        Util.cleanupWebView(webView);
                        webView = null;
                    }

                    // After this every lock-guarded method that checks context returns early, so
                    // late expand, resize or open requests do nothing.
                    context = null;
                }
            }
        }, 1000);
    }

    /**
     * Ad-initiated dismissal: the facade hears first (one-shot through destroyAd), then other
     * parties through MraidEventManager, then listeners, then destroy(). The event and listener
     * notifications are sent on every call.
     */
    public void dismissAd()
    {
        destroyAd();

        MraidEventManager.fireAdDismissedByAdEvent(requestId);
        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));

        destroy();
    }

    /**
     * Listeners hear COLLAPSED first, then the calling thread sleeps 100 ms before the full
     * dismissal; an interrupt during the sleep is printed and the dismissal still happens.
     */
    public void dismissExpandedAd()
    {
        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        dismissAd();
    }

    /**
     * Expands the ad to full screen in a popup. With a non-empty url, the content is fetched
     * synchronously first, blocking the calling thread until the HTTP task returns; an empty url
     * expands the existing WebView in place. allowOrientationChange and forceOrientation are
     * passed to setOrientationRules.
     */
    public void expandAd(final String url, final int width, final int height, final boolean transparentCloseButton, final boolean allowOrientationChange, final String forceOrientation)
    {
        final StringBuilder content = new StringBuilder();

        // First load the content of the expanded ad synchronously before beginning ad expansion on the
        // UI thread.
        if (!TextUtils.isEmpty(url))
        {
            // The task is run, waited for and destroyed on the calling thread, so the content is
            // complete before the main-thread step reads it.
            BackgroundTask<String> contentTask = new HttpTask(url, HttpTask.RequestMethod.GET, null, null);
            contentTask.run();
            TaskResult<String> contentTaskResult = contentTask.waitForResult();
            contentTask.destroy();

            if (contentTaskResult.isOk())
                content.append(contentTaskResult.getValue());

            // A failed request and an empty body both end up here; the facade hears of the failure
            // and nothing is posted to the main thread.
            if (content.length() == 0)
            {
                synchronized (lock)
                {
                    if (mraidFacade != null)
                        mraidFacade.onAdFailedToExpand("Content of expand URL is empty");
                }

                return;
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (lock)
                    {
                        // The expansion needs a live context, an attached adView and a facade;
                        // without them the run returns before anything changes and no EXPANDED
                        // event is sent.
                        if ((context == null) || (adView == null) || (adView.getLayoutParams() == null) || (adView.getParent() == null) || !(adView.getParent() instanceof ViewParent) || (mraidFacade == null))
                            return;

                        // Banner refresh stays paused until collapseExpandedAd() fires the resume
                        // event.
                        MraidEventManager.fireShouldPauseBannerRefreshEvent(requestId);

                        if (content.length() > 0)
                        {
                            // The new WebView gets the same facade under the same bridge name, so
                            // script in the expanded content talks to the same facade object.
                            expandedWebView = DefaultWebView.create(context);
                            expandedWebView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");
                            expandedWebView.setWebViewClient(new WebViewClient()
                            {
                                @Override
                                public void onPageFinished(WebView view, String url)
                                {
                                    super.onPageFinished(view, url);

                                    Vlog.d(LOG_TAG, "Expanded WebView onPageFinished() called");

                                    synchronized (lock)
                                    {
                                        if (mraidFacade == null)
                                            return;

                                        // Order matters: the original WebView is told of the
                                        // expansion before the facade switches to the expanded
                                        // WebView, which is then initialised and told of the
                                        // expansion itself.
                                        if (webView != null)
                                            mraidFacade.onAdExpanded(webView);

                                        mraidFacade.setWebView(expandedWebView);
                                        mraidFacade.init(adType);

                                        if (expandedWebView != null)
                                            mraidFacade.onAdExpanded(expandedWebView);

                                        // 200 ms after the expanded page finishes, the facade gets
                                        // host readiness at origin 0,0 with the default ad size,
                                        // not the full-screen popup size.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                synchronized (lock)
                                                {
                                                    if ((expandedWebView != null) && (mraidFacade != null))
                                                        mraidFacade.onHostReady(expandedWebView, 0, 0, defaultWidth, defaultHeight);
                                                }
                                            }
                                        }, 200);
                                    }
                                }
                            });

                            // Relative references in the expanded content resolve against the
                            // SDK's MRAID asset folder.
                            expandedWebView.loadDataWithBaseURL("file:///android_asset/valvonex/mraid/", content.toString(), "text/html", "utf-8", "");

                            // Only with separate content is the original WebView swapped out;
                            // without it the original WebView stays in adView and simply grows
                            // with it.
                            adView.removeAllViews();
                            adView.addView(expandedWebView);
                        }

                        setOrientationRules(allowOrientationChange, forceOrientation);

                        // Force ad to be full screen
                        ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();
                        // MATCH_PARENT fills the full-screen popup; the centering rule is cleared
                        // with addRule(verb, 0), and collapseExpandedAd() adds it back.
                        adViewLayoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        adViewLayoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                        if (adViewLayoutParams instanceof RelativeLayout.LayoutParams)
                        {
                            RelativeLayout.LayoutParams rootViewLp = ((RelativeLayout.LayoutParams) adViewLayoutParams);
                            rootViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        }
                        adView.setLayoutParams(adViewLayoutParams);

                        // Create and add the close button
                        LayoutInflater layoutInflater = LayoutInflater.from(context);
                        // Inflating with adView as root but not attaching gives the button
                        // RelativeLayout.LayoutParams, which is what makes the casts below, used
                        // to pin it to the top right, work.
                        closeButton = (Button)layoutInflater.inflate(R.layout.close_button, adView, false);
                        if (transparentCloseButton)
                        {
                            // The transparent variant keeps its size and click handler, so the
                            // top-right corner still closes the ad although nothing is drawn.
                            closeButton.setBackgroundDrawable(new ColorDrawable(0));
                            closeButton.setText("");
                        }
                        closeButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                collapseExpandedAd();
                            }
                        });
                        adView.addView(closeButton);

                        if (isOmEnabled == true)
                            OmFacade.onCloseButtonAdded(requestId, closeButton);

                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        // adView is detached from the banner so it can be the popup's content; the
                        // banner is remembered so collapse can reattach it.
                        if (adView.getParent() instanceof ValvonexBanner)
                        {
                            banner = (ValvonexBanner)adView.getParent();
                            banner.removeView(adView);
                        }

                        // We will utilize the content view of the activity
                        ViewGroup contentView = Util.getActivityContent(context);

                        // Show the ad view in a popup window over the activity content
                        if (popupWindow != null)
                        {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }

                        // A full-screen popup anchored at the content view's top left, so the
                        // stored position is 0,0.
                        popupWindow = new PopupWindow(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                        popupWindow.setContentView(adView);
                        popupWindow.showAtLocation(contentView, Gravity.TOP | Gravity.LEFT, 0, 0);

                        // Left and top are relative to the activity content view
                        popupWindowLeft = 0;
                        popupWindowTop = 0;

                        if (isOmEnabled == true)
                            OmFacade.onAdViewReplaced(requestId, expandedWebView);

                        // Without separate expand content no expanded page load reports the
                        // expansion, so it is reported here instead.
                        if (content.length() == 0)
                        {
                            // Without separate expand content no expanded page load reports the
                            // expansion, so report it here.
                            if (mraidFacade != null)
                                mraidFacade.onAdExpanded();
                        }
                    }

                    // Reached only when the locked block ran to its end; an early return skips it,
                    // and an exception is logged instead of reported.
                    notifyListeners(new AdRendererEvent(AdRendererEvent.Type.EXPANDED));
                }
                catch (Exception ex)
                {
                    Vlog.w(LOG_TAG, "Exception expanding ad: " + ex.toString());
                }
            }
        });
    }

    /**
     * Only the first call reports FAILED_TO_LOAD with INVALID_AD_CONTENT; the flag it sets also
     * makes start() report FAILED_TO_RENDER and makes onPageFinished do nothing.
     */
    public void failAd()
    {
        if (hasLoadFailed.get() == false)
        {
            hasLoadFailed.set(true);
            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
        }
    }

    /**
     * Reports adView's position and size for MRAID. It returns all zeros when the context is gone
     * or adView is detached. While a popup is shown, the stored popup offsets are used: after
     * resizeAd(20, 40, 300, 250, ...) the result is 20, 40 with adView's current width and height.
     * Otherwise the offsets come from Util.getOffsets relative to the activity content view.
     */
    public MraidPosition getAdPosition()
    {
        synchronized (lock)
        {
            MraidPosition mraidPosition = new MraidPosition(0, 0, 0, 0);

            if ((context == null) || (adView == null) || (adView.getParent() == null))
                return mraidPosition;

            if (popupWindow != null)
                return new MraidPosition((popupWindowLeft == null) ? 0 : popupWindowLeft, (popupWindowTop == null) ? 0 : popupWindowTop, adView.getWidth(), adView.getHeight());

            ViewGroup contentView = Util.getActivityContent(context);
            if (contentView == null)
                return mraidPosition;

            try
            {
                Rect adViewRect = Util.getOffsets(contentView, adView);
                // If getOffsets throws, the zero position made above is returned unchanged.
                mraidPosition = new MraidPosition(adViewRect.left, adViewRect.top, adView.getWidth(), adView.getHeight());
            }
            catch (Exception ex)
            {
                // Nothing to do but return a zero-size position
            }

            return mraidPosition;
        }
    }

    /**
     * Handles mraid.open(): CLICKED is sent before the browser is launched, so it is sent even
     * when no activity can handle the URL or the context is already gone.
     */
    public void openUrl(final String url)
    {
        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.CLICKED));

        try
        {
            synchronized (lock)
            {
                if (context != null)
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
        catch (ActivityNotFoundException anfe)
        {
            Vlog.w(LOG_TAG, "Cannot handle mraid.open() because no web browser is installed");
        }
        catch (Exception ex)
        {
            Vlog.w(LOG_TAG, "Exception handling mraid.open(): " + ex.toString());
        }
    }

    /**
     * The orientation-rules event is always fired, including for interstitials; only for other ad
     * types, with an Activity as the current context, is the activity's requested orientation
     * changed.
     */
    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation)
    {
        MraidEventManager.fireOrientationRulesChangedEvent(requestId, allowOrientationChange, forceOrientation);

        // The requested activity orientation is only changed for non-interstitial ads
        if (adType == AdType.INTERSTITIAL)
            return;

        Activity activity;

        synchronized (lock)
        {
            if ((context == null) || !(context instanceof Activity))
                return;

            activity = (Activity) context;
        }

        if (allowOrientationChange == false)
        {
            switch (forceOrientation)
            {
                case "portrait":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case "landscape":
                    // If the activity already requested reverse landscape it keeps that; otherwise
                    // it gets normal landscape, so a device held the other way round is not
                    // flipped.
                    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case "none":
                // "none" and any unknown value release the lock to SCREEN_ORIENTATION_UNSPECIFIED,
                // as does allowOrientationChange being true.
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
        else
        {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * After a failed load it reports FAILED_TO_RENDER at once on the calling thread. Otherwise it
     * posts to the main thread; because load() also posts there, calling start() after load() runs
     * this step after the WebView and its client exist. If load() failed, webView is null and
     * nothing is loaded.
     */
    @Override
    public void start()
    {
        // Did we fail loading?
        if (hasLoadFailed.get() == true)
        {
            hasRenderFailed.set(true);
            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if ((adView != null) && (webView != null))
                    {
                        adView.addView(webView);

                        // Inject the OM SDK directly into the ad HTML
                        if (isOmEnabled == true)
                        {
                            // The template is rewritten with the OM SDK injected before it is
                            // loaded, so the OM script is part of the page from the start.
                            mraidHtml = OmFacade.injectOmSdk(requestId, mraidHtml);
                        }

                        // With BASE_URL as the base, a relative reference to mraid.js in the page
                        // resolves to exactly MRAID_JS_URL, which shouldInterceptRequest serves
                        // from assets.
                        webView.loadDataWithBaseURL(BASE_URL, mraidHtml, "text/html", "utf-8", null);
                    }
                }
            }
        });
    }

    /**
     * Undoes resizeAd() on the main thread: the close region is removed, the popup is dismissed
     * and adView goes back into the banner at its default, centered size. Unlike
     * collapseExpandedAd() it sends no COLLAPSED event, no orientation rules and no refresh
     * resume.
     */
    public void collapseResizedAd()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if ((adView == null) || (adView.getLayoutParams() == null) || (adView.getParent() == null) || (webView == null))
                        return;

                    // Removes the close region together with the WebView, which is added back as
                    // the only child.
                    adView.removeAllViews();

                    if (isOmEnabled == true)
                        OmFacade.onCloseButtonRemoved(requestId, closeEventRegion);

                    adView.addView(webView);

                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }

                    popupWindowLeft = null;
                    popupWindowTop = null;

                    if (banner != null)
                    {
                        banner.addView(adView);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.width = defaultWidth;
                        layoutParams.height = defaultHeight;
                        adView.setLayoutParams(layoutParams);

                        // OM hears of the size change only when adView actually went back into a
                        // banner.
                        if (isOmEnabled == true)
                            OmFacade.onAdSizeChanged(requestId, webView);
                    }

                    if (mraidFacade != null)
                        mraidFacade.onAdCollapsed();
                }
            }
        });
    }

    /**
     * The host dismissing the ad follows the same path as the ad dismissing itself.
     */
    @Override public void dismiss()
    {
        dismissAd();
    }

    /**
     * Returns null once the delayed step of destroyRenderer() has run.
     */
    @Override public View getView()
    {
        return adView;
    }

    /**
     * A touch-down within the last 1000 ms counts as interaction: a tap at time t allows a URL
     * load at t + 800 ms but not at t + 1200 ms.
     */
    public boolean hasRecentUserInteraction()
    {
        return ((System.currentTimeMillis() - lastTapActionDownTime.get()) < 1000);
    }

    /**
     * Builds the WebView, page and facade on the main thread and sends LOADED, or FAILED_TO_LOAD
     * with INTERNAL_SDK when the context or the template is missing and UNKNOWN for any exception.
     * It then sets the touch listener and WebViewClient; start() must be called afterwards to
     * actually load the page.
     */
    @Override
    public void load()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    synchronized (lock)
                    {
                        if (context == null)
                        {
                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return;
                        }

                        // The OM session is created before the WebView so later OmFacade calls for
                        // this requestId find it.
                        if (isOmEnabled == true)
                            OmFacade.create(requestId, MraidAdRenderer.this, omPartnerName, omSdkUrl);

                        webView = DefaultWebView.create(context);

                        // Read the MRAID page template and insert the creative into it
                        String mraidHtmlUrl = "valvonex/mraid/mraid.html";
                        String tempMraidHtml = Util.readAsset(context, mraidHtmlUrl);
                        if (TextUtils.isEmpty(tempMraidHtml))
                        {
                            Vlog.i(LOG_TAG, "Cannot load MRAID ad because mraid resources could not be read from assets folder");
                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return;
                        }

                        mraidHtml = tempMraidHtml;
                        // String.replace substitutes every occurrence of the macro; a null
                        // creative makes it throw, and the outer catch turns that into
                        // FAILED_TO_LOAD with UNKNOWN.
                        mraidHtml = mraidHtml.replace("MACRO_VALVONEX_MRAID_AD", creative);

                        // The facade is created with the original WebView; expandAd() and
                        // collapseExpandedAd() later switch it between WebViews with setWebView.
                        mraidFacade = new MraidFacade(context, requestId, webView, adType, MraidAdRenderer.this);
                        mraidExposureTracker = new MraidExposureTracker(requestId, mraidFacade);

                        webView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");

                        // The listener is null after destroyRenderer(), so a load that runs after
                        // destruction does not register it again.
                        if (mraidEventListener != null)
                            MraidEventManager.addListener(requestId, mraidEventListener);

                        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.LOADED));
                    }

                    webView.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent event)
                        {
                            // Only ACTION_DOWN is recorded, and false is returned so the WebView
                            // still handles the touch normally.
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                lastTapActionDownTime.set(System.currentTimeMillis());

                            return false;
                        }
                    });

                    webView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url)
                        {
                            super.onPageFinished(view, url);

                            Vlog.d(LOG_TAG, "WebView onPagefinished() called");

                            // A page finish after destroyRenderer() is ignored, so no timers or
                            // events start for a destroyed renderer.
                            if (isDestroyed.get() == true)
                            {
                                Vlog.v(LOG_TAG, "Will not process onPageFinished() because renderer has already been destroyed");
                                return;
                            }

                            if (hasLoadFailed.get() == false)
                            {
                                // Only the first onPageFinished() call is processed
                                if ((mraidFacade == null) || hasLoaded.getAndSet(true))
                                    return;

                                // A missing content view is a render failure because position
                                // reporting and the popups need it.
                                final ViewGroup contentView = Util.getActivityContent(context);
                                if (contentView == null)
                                {
                                    Vlog.w(LOG_TAG, "Could not find activity content view");
                                    hasRenderFailed.set(true);
                                    notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
                                    return;
                                }

                                // This Handler posts to the thread running onPageFinished, the UI
                                // thread. Example: with customJsPassbackTimeout 2000 ms, RENDERED
                                // is sent 2 s after the first page finish unless a no-fill URL
                                // arrives first.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (hasRenderFailed.get())
                                            return;
                                        else if (isDestroyed.get())
                                            return;

                                        // RENDERED may already have been sent by image
                                        // interception; the getAndSet keeps it to one event while
                                        // the facade init below still runs.
                                        if (hasRenderedEventFired.getAndSet(true) == false)
                                        {
                                            if (isOmEnabled)
                                            {
                                                OmFacade.onAdViewReady(requestId, webView);
                                                OmFacade.onAdLoaded(requestId, null);
                                                OmFacade.onAdShown(requestId);
                                            }

                                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                        }

                                        synchronized (lock)
                                        {
                                            if (mraidFacade != null)
                                                mraidFacade.init(adType);
                                        }

                                        // Start polling for host availability and ad view exposure
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        // 100 ms after init, the host and exposure timers start,
                                        // unless the renderer was destroyed in the meantime.
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                synchronized (lock)
                                                {
                                                    if (isDestroyed.get())
                                                        return;

                                                    // First run 200 ms after scheduling, then every 100
                                                    // ms. Each tick returns while adView is hidden; the
                                                    // first tick that sees it shown cancels the timer
                                                    // and reports onHostReady once.
                                                    hostAvailabilityTimer = new Timer();
                                                    hostAvailabilityTimer.schedule(new TimerTask()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (isDestroyed.get())
                                                                return;

                                                            Rect adViewRect = new Rect();
                                                            synchronized (lock)
                                                            {
                                                                if ((adView == null) || !adView.isShown() || (adView.getVisibility() != View.VISIBLE))
                                                                    return;

                                                                if (hostAvailabilityTimer != null)
                                                                    hostAvailabilityTimer.cancel();

                                                                try
                                                                {
                                                                    // Offsets are relative to the activity content view;
                                                                    // if they cannot be computed the rectangle stays at
                                                                    // 0,0.
                                                                    adViewRect = Util.getOffsets(contentView, adView);
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                    ex.printStackTrace();
                                                                }

                                                                if (mraidFacade != null)
                                                                    mraidFacade.onHostReady(adViewRect.left, adViewRect.top, defaultWidth, defaultHeight);
                                                            }
                                                        }
                                                    }, 200, 100);

                                                    // First run after 500 ms, then every 200 ms until
                                                    // destroyRenderer() cancels it. A hidden adView
                                                    // leaves visibleRect empty, and that empty rectangle
                                                    // is still sent as the visibility update.
                                                    exposureUpdateTimer = new Timer();
                                                    exposureUpdateTimer.schedule(new TimerTask()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            Rect visibleRect = new Rect();
                                                            synchronized (adView)
                                                            {
                                                                if ((adView != null) && adView.isShown() && (adView.getVisibility() == View.VISIBLE))
                                                                    adView.getGlobalVisibleRect(visibleRect);
                                                            }

                                                            MraidEventManager.fireAdViewVisibilityUpdatedEvent(requestId, visibleRect);
                                                        }
                                                    }, 500, 200);
                                                }
                                            }
                                        }, 100);
                                    }
                                }, customJsPassbackTimeout);
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                        {
                            super.onReceivedError(view, request, error);

                            // The request and error details are only logged on API 23 and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called with URL " + request.getUrl() + " and description \"" + error.getDescription() + "\"");
                            }
                            else
                            {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called");
                            }
                        }

                        // The WebView calls this on a background thread. A request for
                        // MRAID_JS_URL is answered from assets. Until RENDERED has fired, the
                        // first URL containing an image extension anywhere, for example
                        // "a.png?x=1", is fetched by hand so a successful image download can count
                        // as rendered. Everything else, and any failed fetch, falls through to the
                        // default behaviour.
                        @Nullable @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url)
                        {
                            if (MRAID_JS_URL.equals(url))
                            {
                                WebResourceResponse mraidResourceResponse = loadMraidJs();
                                if (mraidResourceResponse == null)
                                    return super.shouldInterceptRequest(view, url);
                                else
                                    return mraidResourceResponse;
                            }
                            else if (hasRenderedEventFired.get() == false)
                            {
                                if ((url.contains(".jpg") || url.contains(".jpeg") || url.contains(".JPG") || url.contains(".JPEG") ||
                                        url.contains(".gif") || url.contains(".GIF") ||
                                        url.contains(".png") || url.contains(".PNG")) &&
                                        (imageRequestIntercepted.getAndSet(true) == false))
                                {
                                    Vlog.v(LOG_TAG, "Intercepted possible image with URL " + url);

                                    HttpURLConnection conn = null;

                                    try
                                    {
                                        conn = (HttpURLConnection)new URL(url).openConnection();
                                        // Connect and read timeouts both use the configured
                                        // show-ad timeout, cast to int milliseconds.
                                        conn.setConnectTimeout((int)Config.getShowAdTimeout());
                                        conn.setReadTimeout((int)Config.getShowAdTimeout());
                                        conn.setUseCaches(false);
                                        conn.setDefaultUseCaches(false);

                                        // Reading a header opens the connection and fetches the
                                        // response headers, so the response code check below uses
                                        // the same response.
                                        String contentType = conn.getHeaderField("Content-Type");
                                        String encoding = conn.getContentEncoding();

                                        if (conn.getResponseCode() == 200)
                                        {
                                            WebResourceResponse wrr = new WebResourceResponse(contentType, encoding, conn.getInputStream());
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            {
                                                Map<String, String> headerMap = new HashMap<>();
                                                // Adds a CORS header so script in the page can read
                                                // the image data served from this response.
                                                headerMap.put("Access-Control-Allow-Origin", "*");
                                                wrr.setResponseHeaders(headerMap);
                                            }

                                            // Only an image content type counts as rendered; a 200
                                            // response with any other type is still handed to the
                                            // WebView without sending RENDERED.
                                            if (contentType.startsWith("image/") && (hasRenderedEventFired.getAndSet(true) == false))
                                            {
                                                Vlog.v(LOG_TAG, "Possible ad image downloaded successfully");

                                                if (isOmEnabled)
                                                {
                                                    OmFacade.onAdViewReady(requestId, webView);
                                                    OmFacade.onAdLoaded(requestId, null);
                                                    OmFacade.onAdShown(requestId);
                                                }

                                                notifyListeners(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                            }

                                            return wrr;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Vlog.w(LOG_TAG, "Exception intercepting and fetching image for URL " + url);
                                        ex.printStackTrace();
                                        // Disconnected only on failure; on success the input
                                        // stream belongs to the returned response, which the
                                        // WebView reads.
                                        if (conn != null)
                                            conn.disconnect();
                                    }
                                }
                            }

                            return super.shouldInterceptRequest(view, url);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            // A valvonex:// URL signals that the custom JS had no fill
                            if (url.contains("valvonex://"))
                            {
                                Vlog.i(LOG_TAG, "Custom JS no fill.  Failing ad.");
                                hasRenderFailed.set(true);
                                notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER, Reason.CUSTOM_JS_NO_FILL));
                                return true;
                            }
                            else if (hasRecentUserInteraction())
                            {
                                try
                                {
                                    synchronized (lock)
                                    {
                                        if (context != null)
                                        {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                                        }
                                    }
                                }
                                catch (ActivityNotFoundException anfe)
                                {
                                    Vlog.w(LOG_TAG, "Cannot handle ad click because no web browser is installed");
                                }
                                catch (Exception ex)
                                {
                                    Vlog.w(LOG_TAG, "Exception handling ad click: " + ex.toString());
                                }

                                return true;
                            }
                            else
                            {
                                Vlog.v(LOG_TAG, "URL requested with no recent user interaction.  Will not open URL in web browser.");
                                return false;
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Any exception in the setup above lands here and is reported as
                    // FAILED_TO_LOAD with UNKNOWN.
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + ex.getMessage());
                    notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                }
            }
        });
    }

    @Override
    public void pause()
    {

    }

    /**
     * width and height are pixels, and left and top are offsets in the activity content view.
     * horizontalAlignment and verticalAlignment are RelativeLayout rule verbs placing the close
     * region; for example ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT put it in the top right corner.
     * The ad keeps its WebView and moves into a popup of the given size.
     */
    public void resizeAd(final int left, final int top, final int width, final int height, final int horizontalAlignment, final int verticalAlignment)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    if ((context == null) || (adView == null) || (adView.getLayoutParams() == null) || (adView.getParent() == null) || !(adView.getParent() instanceof ViewParent))
                        return;

                    // Force the ad size

                    ViewGroup.LayoutParams adViewLayoutParams = adView.getLayoutParams();
                    adViewLayoutParams.width = width;
                    adViewLayoutParams.height = height;
                    if (adViewLayoutParams instanceof RelativeLayout.LayoutParams)
                    {
                        RelativeLayout.LayoutParams rootViewLp = ((RelativeLayout.LayoutParams) adViewLayoutParams);
                        // Clears the centering rule so the new size starts from adView's top left
                        // inside the popup; collapseResizedAd() adds the rule back.
                        rootViewLp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    }
                    adView.setLayoutParams(adViewLayoutParams);

                    closeEventRegion = new Button(context);
                    // A 50 dp square with a transparent background, so the close area is clickable
                    // but draws nothing over the creative.
                    RelativeLayout.LayoutParams closeEventRegionLayoutParams = new RelativeLayout.LayoutParams(Util.dipToPx(context, 50), Util.dipToPx(context, 50));
                    closeEventRegionLayoutParams.addRule(horizontalAlignment);
                    closeEventRegionLayoutParams.addRule(verticalAlignment);
                    closeEventRegion.setLayoutParams(closeEventRegionLayoutParams);
                    closeEventRegion.setBackgroundDrawable(new ColorDrawable(0));
                    closeEventRegion.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            collapseResizedAd();
                        }
                    });
                    adView.addView(closeEventRegion);

                    if (isOmEnabled == true)
                        OmFacade.onCloseButtonAdded(requestId, closeEventRegion);

                    if (adView.getParent() instanceof ValvonexBanner)
                    {
                        banner = (ValvonexBanner)adView.getParent();
                        banner.removeView(adView);
                    }

                    // We will utilize the content view of the activity
                    ViewGroup contentView = Util.getActivityContent(context);

                    // Show the ad view in a popup window over the activity content
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }

                    popupWindow = new PopupWindow(width, height);
                    // With clipping disabled the popup may be placed partly outside the screen at
                    // the requested offsets.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setContentView(adView);
                    popupWindow.showAtLocation(contentView, Gravity.TOP | Gravity.LEFT, left, top);

                    // Left and top are relative to the activity content view
                    popupWindowLeft = left;
                    popupWindowTop = top;

                    // The facade hears of the resize only after the popup is shown at its new
                    // position.
                    if (mraidFacade != null)
                        mraidFacade.onAdResized();

                    if (isOmEnabled)
                        OmFacade.onAdSizeChanged(requestId, webView);
                }
            }
        });
    }

    @Override
    public void resume()
    {

    }
}
