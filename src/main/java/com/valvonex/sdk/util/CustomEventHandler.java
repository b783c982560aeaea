/*
 * Provides static helpers that forward each show event to a CustomEventShowListener. Each helper
 * skips the call when the listener is null, so a caller can report events without checking the
 * listener first.
 */
package com.valvonex.sdk.util;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventShowListener;

public class CustomEventHandler {

    public static void onAdClicked(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    public static void onAdCollapsed(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdCollapsed();
        }
    }

    /**
     * The listener that ShowBannerAdTask builds only logs this event.
     */
    public static void onAdDismissed(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdDismissed();
        }
    }

    public static void onAdExpanded(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdExpanded();
        }
    }

    /**
     * The reason is passed through unchanged; on ShowBannerAdTask's listener it becomes a FAILED
     * task result.
     */
    public static void onAdFailedToShow(CustomEventShowListener listener, Reason reason) {
        if (listener != null) {
            listener.onAdFailedToShow(reason);
        }
    }

    /**
     * On ShowBannerAdTask's listener this settles the task as OK.
     */
    public static void onAdShown(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdShown();
        }
    }

    public static void onAdVideoCompleted(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdVideoCompleted();
        }
    }

    public static void onAdVideoStarted(CustomEventShowListener listener) {
        if (listener != null) {
            listener.onAdVideoStarted();
        }
    }
}
