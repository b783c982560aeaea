/*
 * Thin static wrappers over android.util.Log that all share TAG: log writes at debug level,
 * optionally with a throwable's stack trace, while info and warn use their own levels.
 */
package com.garrotor.advert.internal;

import android.util.Log;

/**
 * Log output of the advert library, all under one tag.
 */
public class Logger {

    private static final String TAG = "GarrotorAdvert";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

}
