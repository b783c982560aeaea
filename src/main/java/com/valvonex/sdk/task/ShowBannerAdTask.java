/*
 * Shows an already loaded banner through its custom event on a background task and turns the
 * custom event's show callbacks into one task result. The constructor captures the banner, custom
 * event and app listener and sets the show timeout. doWork hands the custom event a listener:
 * onAdShown and onAdFailedToShow settle the result, while the click, expand, collapse and video
 * callbacks are passed to the app listener through SdkEventHandler. doDestroy clears all three
 * references, and doWork run after that fails with INVALID_STATE.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.SdkEventHandler;
import com.valvonex.sdk.util.Vlog;

public class ShowBannerAdTask extends BackgroundTask<Void> {
    private static final String LOG_TAG = "ShowBannerAdTask";

    private ValvonexBanner banner;
    private CustomEventBanner customEvent;
    private ValvonexBannerListener adListener;

    public ShowBannerAdTask(CustomEventBanner customEvent, ValvonexBanner banner, ValvonexBannerListener adListener) {
        super(LOG_TAG);

        this.customEvent = customEvent;
        this.banner = banner;
        this.adListener = adListener;

        // The timeout is read once, here, so a later Config.parse only changes the timeout of
        // tasks built after it.
        withTimeout(Config.getShowAdTimeout());
    }

    @Override
    protected void doDestroy() {
        super.doDestroy();

        // Callbacks that arrive from the custom event after this point pass null for both the
        // listener and the banner to SdkEventHandler.
        banner = null;
        customEvent = null;
        adListener = null;
    }

    @Override
    protected void doWork() throws ValvonexException {
        // Precondition: doWork needs both references, which are null once doDestroy has run.
        if (banner == null || customEvent == null) {
            throw new TaskFailureException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
        }

        CustomEventShowListener customEventShowListener = new CustomEventShowListener()
        {
            @Override
            public void onAdShown() {
                // The task's value type is Void, so a successful show is recorded as ok(null).
                setResult(TaskResult.ok(null));
            }

            @Override
            public void onAdClicked() {
                Vlog.v(LOG_TAG, "Custom event onAdClicked() called");
                // Each field is read once into a local, so the handler receives the listener and
                // banner as they were at this moment.
                ValvonexBannerListener currentListener = adListener;
                ValvonexBanner currentBanner = banner;
                SdkEventHandler.adClicked(currentListener, currentBanner);
            }

            @Override
            public void onAdExpanded() {
                Vlog.v(LOG_TAG, "Custom event onAdExpanded() called");
                SdkEventHandler.adExpanded(adListener, banner);
            }

            @Override
            public void onAdCollapsed() {
                Vlog.v(LOG_TAG, "Custom event onAdCollapsed() called");
                SdkEventHandler.adCollapsed(adListener, banner);
            }

            @Override
            public void onAdVideoStarted() {
                Vlog.v(LOG_TAG, "Custom event onAdVideoStarted() called");
                SdkEventHandler.adVideoStarted(adListener, banner);
            }

            @Override
            public void onAdVideoCompleted() {
                Vlog.v(LOG_TAG, "Custom event onAdVideoCompleted() called");
                SdkEventHandler.adVideoCompleted(adListener, banner);
            }

            @Override
            public void onAdDismissed() {
                Vlog.v(LOG_TAG, "Custom event onAdDismissed() called"); // No corresponding callback for banners
            }

            @Override
            public void onAdFailedToShow(Reason reason) {
                // The custom event's reason is passed through, and the message is fixed.
                setResult(TaskResult.failed(reason, "Custom event failed to show ad"));
            }
        };

        try {
            // The task result is set by the listener callbacks above, not by this call returning,
            // so doWork sets no result of its own if neither onAdShown nor onAdFailedToShow is
            // called.
            customEvent.showBannerAd(banner, customEventShowListener);
        } catch (Exception e) {
            // Any exception thrown by the custom event becomes a task failure, so it cannot escape
            // doWork as something other than a ValvonexException.
            throw new TaskFailureException(Reason.CUSTOM_EVENT_ERROR, "Exception calling showAd() on custom event: " + e.toString());
        }
    }
}
