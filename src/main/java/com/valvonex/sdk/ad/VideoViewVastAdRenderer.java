package com.valvonex.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexFullScreenActivity;
import com.valvonex.sdk.model.Vast;
import com.valvonex.sdk.model.VastTrackerEvent;
import com.valvonex.sdk.util.DefaultActivityLifecycleCallbacks;
import com.valvonex.sdk.util.TrackingEventUtil;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that renders VAST ads with a native video player via the Android VideoView class
 */

public class VideoViewVastAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private static final String LOG_TAG = "VideoViewVastAdRenderer";

    // Use HTTP only when cleartext traffic is permitted, HTTPS otherwise
    private static final String BASE_URL =
            Util.isCleartextTrafficPermitted()
                    ? "http://ads.example"
                    : "https://ads.example";

    private Activity activity;
    private RelativeLayout adView;
    private Vast vast;

    private AdType adType;

    private float adWidthDip;
    private float adHeightDip;

    private int adWidth;
    private int adHeight;

    /**
     * Stays null until the posted load() task runs, and becomes null again after
     * destroyVideoView().
     */
    private VideoView videoView = null;

    private AtomicBoolean isAdDestroyed = new AtomicBoolean(false);     // ensures ad-related objects are destroyed only once
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);       // protects renderer from use after destruction
    private DefaultActivityLifecycleCallbacks activityLifecycleCallbacks;

    private PopupWindow popupWindow = null;
    private Timer progressTrackingTimer = null;

    private int currentPosition = 0;

    /**
     * Set by the completion listener and never reset.
     */
    private AtomicBoolean hasVideoEnded = new AtomicBoolean(false);

    /**
     * Constructor. An activity context is required; with any other context the renderer
     * stays uninitialized and loading fails.
     *
     * @param context
     * @param vast
     * @param adWidthDip
     * @param adHeightDip
     * @param adType
     * @param listener
     */
    public VideoViewVastAdRenderer(Context context, Vast vast, float adWidthDip, float adHeightDip, final AdType adType, AdRendererListener listener) {
        super(listener);
        // Without an Activity the fields stay null, so load() later reports FAILED_TO_LOAD with
        // INVALID_PARAM instead of building views.
        if (!(context instanceof Activity)) return;
        activity = (Activity) context;
        this.vast = vast;
        this.adType = adType;
        this.adWidthDip = adWidthDip;
        this.adHeightDip = adHeightDip;
        this.adWidth = Util.dipToPx(context, adWidthDip);
        this.adHeight = Util.dipToPx(context, adHeightDip);

        // Interstitials fill the parent; banners use the requested size in pixels, e.g. 320 dip at
        // density 2.0 gives 640 px.
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                (adType == AdType.INTERSTITIAL)?ViewGroup.LayoutParams.MATCH_PARENT : adWidth,
                (adType == AdType.INTERSTITIAL)?ViewGroup.LayoutParams.MATCH_PARENT : adHeight
        );
        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView = new RelativeLayout(context);
        adView.setLayoutParams(adViewParams);
        adView.setBackgroundColor(Color.BLACK);

        activityLifecycleCallbacks = new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // These callbacks are registered on the whole application, so every activity's
                // pause reaches here. Interstitials react to any ValvonexFullScreenActivity, banners
                // only to the activity that created this renderer.
                if ((adType == AdType.INTERSTITIAL && activity instanceof ValvonexFullScreenActivity) || (adType == AdType.BANNER && activity == VideoViewVastAdRenderer.this.activity)) {
                    pause();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if ((adType == AdType.INTERSTITIAL && activity instanceof ValvonexFullScreenActivity) || (adType == AdType.BANNER && activity == VideoViewVastAdRenderer.this.activity)) {
                    resume();
                }
            }
        };

        this.activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private void destroyVideoView() {
        if (progressTrackingTimer != null) {
            progressTrackingTimer.cancel();
            progressTrackingTimer = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();

            // Clearing the listeners keeps late player callbacks from reaching this renderer after
            // teardown.
            videoView.setOnPreparedListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnTouchListener(null);

            // Detaches from whichever parent holds the view, so it works for both banner and
            // interstitial layouts.
            if (videoView.getParent() != null && videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }

            videoView = null;
        }
    }

    private void displayEndCard() {
        try {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            WebView webView = DefaultWebView.create(activity);

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // only handle click on touch down event
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Only ACTION_DOWN gets this far, so one tap opens the clickthrough once.
                        if (vast.getEndCardClickthroughUrl() != null) {
                            // launch UI to handle url
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, vast.getEndCardClickthroughUrl()));

                            // notify listeners the end card was clicked
                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                        }
                    }
                    // the touch event is not consumed, so it is passed on for further handling
                    return false;
                }
            });

            // let the web view load URLs itself
            webView.setWebViewClient(
                    new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(
                                final WebView view,
                                final String url) {
                            // Returning false lets the web view load navigated URLs itself instead
                            // of handing them to another app.
                            return false;
                        }
                    });

            String endCard = "<html><body style='margin: 0; padding: 0;'><img src='%s' style='object-fit: contain; width: %dpx; height: %dpx;'/></body></html>";
            // The URL is HTML-escaped because it is inserted into an attribute. Sizes are the dip
            // values rounded, e.g. 320.6 dip becomes 321px in the CSS.
            String format = String.format(Locale.US, endCard, TextUtils.htmlEncode(String.valueOf(vast.getEndCardUrl())), Math.round(adWidthDip), Math.round(adHeightDip));

            webView.loadDataWithBaseURL(BASE_URL, format, "text/html", "utf-8", null);

            webView.setLayoutParams(layoutParams);

            adView.addView(webView);
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Cannot show VAST end card because an exception occurred when creating web view: " + e.toString());
        }
    }

    /**
     * Fires every remaining tracker whose offset is at or below offsetPct, then removes it so each
     * tracker fires at most once. With trackers at 0.25 and 0.5, a call with 0.3 fires only the
     * 0.25 one, and a call with 1.0 fires all that are left.
     */
    private void fireTrackerEvents(float offsetPct) {
        // create copy of tracker events list using the ArrayList copy constructor
        List<VastTrackerEvent> tempTrackerEventList = new ArrayList<>(vast.getTrackerEventList());
        // iterate through the copy of the tracker event list
        for (VastTrackerEvent event : tempTrackerEventList) {
            // if the current tracker event URL's offset is less than or equal to the current video position
            if (event.getOffsetPct() <= offsetPct) {
                // fire the tracking event URLs
                TrackingEventUtil.fireTrackingEvent(event.getUrlList());
                // remove the tracker event from the original array list
                vast.getTrackerEventList().remove(event);
            }
        }
    }

    @Override
    public void destroyAd() {

        // getAndSet makes every call after the first a no-op, so views and the timer are torn down
        // once.
        if (isAdDestroyed.getAndSet(true)) return;

        if (progressTrackingTimer!=null) {
            progressTrackingTimer.cancel();
            progressTrackingTimer = null;
        }

        if (popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        destroyVideoView();
    }

    @Override
    public void destroyRenderer() {
        // Set first so a start() arriving after this returns immediately.
        isDestroyed.set(true);

        super.destroy();

        // unregister from activity life cycle events
        if (activity!=null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        activityLifecycleCallbacks = null;

        // release reference to vast object
        vast = null;

        // run on main thread to ensure UI elements are destroyed properly
        Handler handler = new Handler(Looper.getMainLooper());
        // View teardown and destroyAd run on the main thread; activity is cleared only after they
        // finish, since they still use it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adView!=null) {
                    adView.removeAllViews();
                    adView = null;
                }

                // destroy ad
                destroyAd();

                // release reference to activity
                activity = null;
            }
        });

    }

    @Override
    public void dismiss() {
        // pause the video
        if (videoView != null) {
            videoView.pause();
        }

        // notify listeners that the renderer was dismissed
        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));

        // destroy the renderer
        destroy();
    }

    @Override
    public void pause() {
        // pause the video
        if (videoView != null) {
            // The position in milliseconds is saved so resume() can seek back to it.
            currentPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void resume() {
        // if the video has not ended, resume the video
        if (videoView != null && !hasVideoEnded.get()) {
            // resume() does nothing once hasVideoEnded is set, so a finished video is not replayed
            // on activity resume.
            videoView.seekTo(currentPosition);
            videoView.start();
        }
    }

    /**
     * Progress is sampled every 500 ms after a 500 ms delay, so trackers can fire up to about half
     * a second after their offset is reached.
     */
    @Override
    public void start() {
        // return if the renderer is destroyed
        if (isDestroyed.get()) return;

        // create a timer to track the current video position
        progressTrackingTimer = new Timer();

        // run every half second (500ms)
        progressTrackingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This task runs on the Timer thread, not the main thread, so any exception is
                // logged and swallowed to keep the timer alive. Progress is a fraction of the
                // duration: 15000 ms into a 30000 ms video gives 0.5.
                try {
                    // return if there is no video view reference or the video is not playing
                    if (videoView == null || !videoView.isPlaying()) {
                        return;
                    }

                    // calculate the video progress as a fraction of the duration
                    float currentPct = (float) videoView.getCurrentPosition() / videoView.getDuration();

                    // fire any tracking events in that offset pct range
                    fireTrackerEvents(currentPct);
                } catch (Exception e) {
                    Vlog.v(LOG_TAG, "Exception tracking video progress: " + e.toString());
                }
            }
        }, 500, 500);
        // Places the video surface above the window so it draws over other views.
        videoView.setZOrderOnTop(true);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void load() {
        // post to the UI thread to ensure UI elements are created properly
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // return if the activity reference is null
                if (activity == null) {
                    Vlog.i(LOG_TAG, "Cannot load VAST ad because context is not of type activity");
                    notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_PARAM));
                    return;
                }
                videoView = new VideoView(activity);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        Vlog.v(LOG_TAG, "MediaPlayer onPrepared() called");
                        // Volume and start are posted to the main thread; muting sets both
                        // channels to 0 when sound is off.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!vast.getIsSoundOn()) {
                                    mediaPlayer.setVolume(0, 0);
                                }
                                videoView.start();
                                // RENDERED is sent only once playback starts, after LOADED has
                                // already been sent at the end of load().
                                notifyListeners(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                            }
                        });
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        Vlog.v(LOG_TAG, "MediaPlayer onError() called called with what=" + what + ", extra=" + extra);
                        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.VAST_ERROR));
                        return true;
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Vlog.v(LOG_TAG, "MediaPlayer onCompletion() called");
                        hasVideoEnded.set(true);
                        notifyListeners(new AdRendererEvent(AdRendererEvent.Type.VIDEO_COMPLETED));
                        // Passing 1.0 flushes every tracker still pending, including ones the
                        // timer missed between samples.
                        fireTrackerEvents(1.0f);
                        // The video view is replaced by the end card only when an end card URL
                        // exists; otherwise the finished video stays in place.
                        if (vast.getEndCardUrl() != null) {
                            destroyVideoView();
                            displayEndCard();
                        }
                    }
                });
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Every touch action reaches this check, not just the first down event.
                        if (vast.getVideoClickthroughUrl() != null) {
                            // launch UI to handle url
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, vast.getVideoClickthroughUrl()));
                            // notify listeners the video was clicked
                            notifyListeners(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                        }
                        // the touch event is not consumed, so it is passed on for further handling
                        return false;
                    }
                });
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(layoutParams);
                videoView.setBackgroundColor(Color.TRANSPARENT);

                // maximize the video view dimensions
                Util.maximizeAdViewDimensions(activity, videoView);

                // The view is attached before setVideoURI so preparation happens on a view already
                // in the hierarchy.
                adView.addView(videoView);

                // start preparing the VideoView
                videoView.setVideoURI(vast.getVideoUrl());

                // notify load listeners that the ad has loaded
                notifyListeners(new AdRendererEvent(AdRendererEvent.Type.LOADED));
            }
        });
    }
}
