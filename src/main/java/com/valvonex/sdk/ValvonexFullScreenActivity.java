/*
 * Hosts an already prepared ad renderer in a black, title-less, full-screen activity and ties the
 * close button, the back key, MRAID dismissal and MRAID orientation requests to that renderer.
 * onCreate takes the renderer out of LocalCache exactly once, stores this activity in LocalCache,
 * registers with MraidEventManager, builds the view tree and starts the renderer last. onDestroy
 * undoes each registration. closeAd dismisses the ad before finishing, while cancelActivity only
 * finishes, so each caller decides whether the renderer's dismiss() runs.
 */
package com.valvonex.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.mraid.MraidEventListener;
import com.valvonex.sdk.ad.mraid.MraidEventManager;
import com.valvonex.sdk.util.LocalCache;
import com.valvonex.sdk.util.Vlog;

/**
 * Shows an interstitial ad full screen.  The renderer is handed over through LocalCache under the
 * "rendererCacheKey" extra, and the activity puts itself in LocalCache under the
 * "fullScreenActivityCacheKey" extra so the custom event can cancel it.
 */
public class ValvonexFullScreenActivity extends Activity {

    private static final String LOG_TAG = "ValvonexFullScreenActivity";

    /**
     * Key for the MRAID listener and the activity-stack push and pop events. It is null if the
     * intent lacks the extra.
     */
    private String requestId = null;
    private String fullScreenActivityCacheKey = null;
    private AdRenderer adRenderer = null;
    /**
     * Read once from the intent. When true, neither the close button nor the back key can close
     * the ad.
     */
    private boolean suppressCloseButton = false;

    // follows the MRAID events of the ad shown here
    private MraidEventListener mraidEventListener = new MraidEventListener() {
        @Override
        public void onAdDismissedByAd() {
            // Goes through cancelActivity rather than closeAd, so the renderer's dismiss() is not
            // called from here.
            cancelActivity();
        }

        @Override
        public void onOrientationRulesChanged(final boolean allowOrientationChange, final String forcedOrientation) {
            // The listener may be called off the main thread, so the orientation change is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyOrientationRules(allowOrientationChange, forcedOrientation);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestId = getIntent().getStringExtra("requestId");
        fullScreenActivityCacheKey = getIntent().getStringExtra("fullScreenActivityCacheKey");
        suppressCloseButton = getIntent().getBooleanExtra("suppressCloseButton", false);

        String rendererCacheKey = getIntent().getStringExtra("rendererCacheKey");
        // A null key skips the lookup, and cached stays null, which the instanceof check below
        // rejects.
        Object cached = (rendererCacheKey == null) ? null : LocalCache.get(rendererCacheKey);
        // The entry is removed whether or not it is usable, so the cache does not keep the
        // renderer. A later onCreate with the same intent, such as after recreation, finds nothing
        // and finishes.
        if (rendererCacheKey != null) {
            LocalCache.remove(rendererCacheKey);
        }

        // instanceof is false for null too, so a missing key, a missing entry and a wrong type all
        // end here.
        if (!(cached instanceof AdRenderer)) {
            Vlog.w(LOG_TAG, "Cannot show ad because its renderer is not available");
            // adRenderer stays null on this path, so onDestroy skips unregistering what was never
            // registered.
            finish();
            return;
        }

        adRenderer = (AdRenderer) cached;

        if (fullScreenActivityCacheKey != null) {
            // Lets holders of the key reach this instance, for example to call cancelActivity.
            // onDestroy removes the entry only while it still maps to this instance.
            LocalCache.put(fullScreenActivityCacheKey, this);
        }

        RelativeLayout rootView = new RelativeLayout(this);
        rootView.setBackgroundColor(Color.BLACK);

        View adView = adRenderer.getView();
        if (adView != null) {
            // A view can have only one parent, so it is detached from any previous one; otherwise
            // addView throws IllegalStateException.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            rootView.addView(adView);
        }

        if (!suppressCloseButton) {
            // Inflated against rootView with attachToRoot false, so the layout params are
            // RelativeLayout.LayoutParams, which the cast on the next line relies on.
            Button closeButton = (Button) LayoutInflater.from(this).inflate(R.layout.close_button, rootView, false);
            RelativeLayout.LayoutParams closeButtonLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            // Pins the button to the top-right corner. It is added after the ad view, so it is
            // drawn above it.
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
            rootView.addView(closeButton);
        }

        setContentView(rootView);

        // The listener is registered before start() so events fired as soon as the renderer starts
        // are not missed.
        MraidEventManager.addListener(requestId, mraidEventListener);
        // Ads that use the context of the current activity now use this one
        MraidEventManager.fireActivityStackPushEvent(requestId, this);

        // Started last, once the view is attached and both MRAID registrations are in place.
        adRenderer.start();
    }

    @Override
    public void onBackPressed() {
        // Without a close button the ad itself decides when it is closed
        if (!suppressCloseButton) {
            closeAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adRenderer is non-null only if onCreate got past the renderer check, so this
        // unregistration always pairs with the registration there.
        if (adRenderer != null) {
            MraidEventManager.removeListener(requestId, mraidEventListener);
            MraidEventManager.fireActivityStackPopEvent(requestId, this);
            adRenderer = null;
        }

        // An identity check, so a newer activity stored under the same key is not removed.
        if (fullScreenActivityCacheKey != null && LocalCache.get(fullScreenActivityCacheKey) == this) {
            LocalCache.remove(fullScreenActivityCacheKey);
        }
    }

    /**
     * Dismisses the ad, which reports the dismissal to its listeners, and closes the activity.
     */
    private void closeAd() {
        // adRenderer is null after onDestroy, so a late call only finishes.
        if (adRenderer != null) {
            adRenderer.dismiss();
        }
        finish();
    }

    /**
     * Closes the activity without dismissing the ad; safe to call from any thread.
     */
    public void cancelActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Avoids a second finish() when, for example, a dismissal from the ad and a cancel
                // arrive together.
                if (!isFinishing()) {
                    finish();
                }
            }
        });
    }

    private void applyOrientationRules(boolean allowOrientationChange, String forcedOrientation) {
        // Example: (true, "portrait") gives UNSPECIFIED, (false, "landscape") gives LANDSCAPE, and
        // (false, "none") falls to the default and also gives UNSPECIFIED.
        if (allowOrientationChange || forcedOrientation == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }

        // A switch on a null String throws NullPointerException, which the null check above
        // prevents.
        switch (forcedOrientation) {
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

}
