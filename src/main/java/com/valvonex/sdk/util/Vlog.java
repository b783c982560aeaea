package com.valvonex.sdk.util;

import android.util.Log;

/**
 * Each method logs only when Config.getLogLevel() reaches its level: e 1, w 2, i 3, d 4, v 5, h
 * 10. A higher setting is more verbose.
 */
public class Vlog {
    public static void h(String tag, String message) {
        if (Config.getLogLevel() >= 10) {
            // h writes through Log.v like v does, but it needs level 10, so it is kept for the
            // most detailed tracing.
            Log.v("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                // The listener gets the same numeric level used in the gate, along with the tag
                // without the "ValvonexSdk " prefix.
                logListener.onMessageLogged(10, tag, message);
            }
        }
    }

    public static void d(String tag, String message) {
        if (Config.getLogLevel() >= 4) {
            Log.d("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                logListener.onMessageLogged(4, tag, message);
            }
        }
    }

    public static void v(String tag, String message) {
        if (Config.getLogLevel() >= 5) {
            Log.v("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                logListener.onMessageLogged(5, tag, message);
            }
        }
    }

    public static void i(String tag, String message) {
        if (Config.getLogLevel() >= 3) {
            Log.i("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                logListener.onMessageLogged(3, tag, message);
            }
        }
    }

    public static void w(String tag, String message) {
        if (Config.getLogLevel() >= 2) {
            Log.w("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                logListener.onMessageLogged(2, tag, message);
            }
        }
    }

    public static void e(String tag, String message) {
        if (Config.getLogLevel() >= 1) {
            Log.e("ValvonexSdk " + tag, message);

            // log to listener if there is one
            if (logListener != null) {
                logListener.onMessageLogged(1, tag, message);
            }
        }
    }

    public interface LogListener {
        void onMessageLogged(final int logLevel, String tag, String message);
    }

    public static void setLogListener(LogListener listener) {
        // Only one listener is kept; a new call replaces the old one and null turns forwarding
        // off.
        logListener = listener;
    }

    /**
     * The field is not volatile and each logger reads it twice, so setting it to null from another
     * thread between the check and the call could throw.
     */
    private static LogListener logListener;
}
