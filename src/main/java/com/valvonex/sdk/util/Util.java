/*
 * Static helpers for an SDK's Android side: tearing down and driving WebViews, finding an
 * Activity's content view and a child's position in it, sizing ad containers to the screen,
 * converting between dip and pixels, running work on the main thread with a time limit, and
 * reading assets or command output line by line. Several methods catch exceptions, log through
 * Vlog and return an empty string, null or a caller default instead of throwing. runOnUiThread and
 * runJs both compare the current Looper with the main Looper to choose between running inline and
 * posting to a main-thread Handler.
 */
package com.valvonex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.valvonex.sdk.model.Platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Util {
    private static final String LOG_TAG = "Util";

    /**
     * History and cache are cleared and the view paused and emptied first, with destroy last,
     * because the WebView must not be used once destroyed.
     */
    public static void cleanupWebView(WebView webview) {
        webview.clearHistory();
        webview.clearCache(true);
        webview.onPause();
        webview.removeAllViews();
        webview.destroyDrawingCache();
        webview.destroy();
    }

    /**
     * Each argument is passed separately with no shell. Only standard output is read, each line
     * ending in "\n"; a null or empty command, or any exception, yields "".
     */
    public static String executeSystemCommand(String... command) {
        if (command == null || command.length == 0) {
            return "";
        }

        StringBuilder output = new StringBuilder();
        BufferedReader reader = null;
        try {
            Process process = new ProcessBuilder(command).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception executing system command: '" + TextUtils.join(" ", command) + "': " + e);
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output.toString();
    }

    public static ViewGroup getActivityContent(Context context) {
        if (context != null && context instanceof Activity) {
            Window    mainWindow = ((Activity)context).getWindow();
            View      mainView   = mainWindow.getDecorView();
            View      content    = mainView.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) return null;
            ViewGroup activityContent = (ViewGroup)content;
            return activityContent;
        }
        return null;
    }

    /**
     * getDrawingRect gives the child's bounds in its own coordinates, then the root shifts them
     * into its coordinates; any exception, such as childView not being a descendant of rootView,
     * propagates to the caller.
     */
    public static Rect getOffsets(ViewGroup rootView, View childView) throws Exception {
        Rect offset = new Rect();
        childView.getDrawingRect(offset);

        rootView.offsetDescendantRectToMyCoords(childView,offset);
        return offset;
    }

    /**
     * Reflection looks up a static getPlatform on the bridge class; if the class is absent the
     * result is NATIVE, and any other failure is logged at info level and also yields NATIVE.
     */
    public static Platform getPlatform() {
        try {
            Class<?> klass = Class.forName("com.valvonex.sdk.platformplugin.ValvonexSdkBridge");
            Method m = klass.getMethod("getPlatform");
            return (Platform) m.invoke(null);
        } catch (ClassNotFoundException e) {
            return Platform.NATIVE;
        } catch (Exception e) {
            Vlog.i("Util", "Exception getting platform info: " + e.toString());
            return Platform.NATIVE;
        }
    }

    // DO NOT use for security purposes
    public static String getRandomAlphanumericString(int size) {
        // 62 characters, so nextInt returns an index from 0 to 61; a size of zero or less gives an
        // empty string.
        final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder str = new StringBuilder();
        Random r = new Random(System.nanoTime());
        for (int i = 0; i < size; i++) {
            int randPos = r.nextInt(chars.length());
            str.append(chars.charAt(randPos));
        }

        return str.toString();
    }

    public static boolean isCleartextTrafficPermitted() {
        // NetworkSecurityPolicy.isCleartextTrafficPermitted exists from API 23; on older versions
        // cleartext is reported as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        return true;
    }

    // Set the maximum (screen-sized) dimensions for an adView based on a view that holds an ad
    public static void maximizeAdViewDimensions(Context context, View adContainerView) {
        ViewGroup.LayoutParams params = adContainerView.getLayoutParams();

        // reality check
        if (params == null) {
            return;
        }


        int screenWidth = Util.getScreenWidthPx(context);
        int screenHeight = Util.getScreenHeightPx(context);
        // Expects params to hold pixel sizes. Example: params 320x50 give adRatio 6.4, a 1080x1920
        // screen gives 0.5625, so width becomes 1080 and height round(1080 / 6.4) = round(168.75)
        // = 169.
        float adRatio = (float)params.width / params.height;
        float screenRatio = (float)screenWidth / screenHeight;

        // blow the ad up until it fits within the screen bounds
        if (adRatio > screenRatio) {
            params.width = screenWidth;
            params.height = Math.round(params.width / adRatio);
        } else {
            params.height = screenHeight;
            params.width = Math.round(params.height * adRatio);
        }
    }

    public static String obfuscateUserEngagementData(String inString) {
        try {
            // Flag 0 is Base64.DEFAULT, which breaks long output into lines and adds a trailing
            // newline; a null input throws inside the try and the method returns null.
            byte[]bytes = inString.getBytes("UTF-8");
            return Base64.encodeToString(bytes, 0);
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Error encrypting string: " + e.toString());
        }
        return null;
    }

    public static String readAsset(Context context, String path) {
        try {
            StringBuilder builder = new StringBuilder();
            AssetManager assets = context.getAssets();
            // Returns the asset text with "\n" after each line, or null on any failure such as a
            // missing path.
            BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(path)));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            return builder.toString();
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception reading asset: " + e.toString());
        }

        return null;
    }

    public static void runJs(WebView webView, String js) {
        runJs(webView, js, null);
    }

    public static <T> T runOnUiThread(FutureTask<T> task, long waitMillis, T defaultReturn) {
        // On the main thread the task runs inline, so get returns at once; elsewhere it is posted
        // and the caller blocks up to waitMillis. On timeout or failure defaultReturn is returned
        // while the posted task may still run later.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            task.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(task);
        }

        try {
            return task.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            Vlog.w(LOG_TAG, "Timed out running task on UI thread");
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception running task on UI thread: " + e.toString());
        }
        return defaultReturn;
    }

    public static void setViewDimensions(View view, int widthPx, int heightPx) {
        // The view must already have layout params; setLayoutParams is called again so the new
        // size takes effect on relayout.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width  = widthPx;
        params.height = heightPx;
        view.setLayoutParams(params);
    }

    public static int dipToPx(Context context, float dipValue)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: at density 2.625, 16 dip gives round(42.0) = 42 px.
        return Math.round(dipValue * metrics.density);
    }

    public static int getScreenHeightPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean objectEquals(Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static float pxToDip(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inverse of dipToPx without rounding: 42 px at density 2.625 gives 16.0.
        return px / metrics.density;
    }

    public static void runJs(final WebView view, final String js, Long timeout) {
        if (view == null) return;

        // runInFuture is true when timeout is null or not positive; then evaluateJavascript is
        // used and nobody waits. A positive timeout selects loadUrl and makes an off-main-thread
        // caller wait for it.
        final boolean runInFuture = !(timeout != null && timeout > 0);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!runInFuture) {
                view.loadUrl("javascript:" + js);
            } else {
                view.evaluateJavascript("javascript:" + js, null);
            }
        } else {
            final FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (!runInFuture) {
                        view.loadUrl("javascript:" + js);
                    } else {
                        view.evaluateJavascript("javascript:" + js, null);
                    }
                    return null;
                }
            });

            (new Handler(Looper.getMainLooper())).post(task);
            // Only a positive timeout blocks; a timeout or other exception is printed and not
            // rethrown.
            if (!runInFuture) {
                try {
                    task.get(timeout, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
