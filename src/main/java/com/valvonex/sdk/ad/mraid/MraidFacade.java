package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.valvonex.sdk.MraidHelperActivity;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.DeviceInfo;
import com.valvonex.sdk.util.LocationManager;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native implementation of the MRAID interface. This defines all the methods that will be
 * available to the web page; most of them are delegated to the {@link MraidAdRenderer}.
 * Meanwhile the remaining public methods call the matching functions of the valvonex.sdk object on
 * the web page.
 */
public class MraidFacade {

    private static final String LOG_TAG = "MraidFacade";

    private WebView webView;

    // Container fields
    private Context context;
    private Context originalContext;
    private MraidAdRenderer adRenderer;
    private final String requestId;

    private float displayDensity = 1;

    private final Object lock = new Object();

    /**
     * Constructor. Populates the relevant fields to allow the web page to communicate with the Java
     * code.
     * @param context The current context
     * @param requestId The ad's request ID
     * @param webView The web view used to display the ad
     * @param adType The type of ad being shown
     * @param adRenderer The object used to render the ad
     */
    public MraidFacade(Context context, String requestId, WebView webView, AdType adType, MraidAdRenderer adRenderer) {
        this.context = context;
        this.originalContext = context;
        this.webView = webView;
        this.adRenderer = adRenderer;
        this.requestId = requestId;

        this.displayDensity = context.getResources().getDisplayMetrics().density;

        MraidEventManager.addListener(requestId, mraidEventListener);
    }

    /**
     * Listener listening on MRAID activity events
     */
    private MraidEventListener mraidEventListener = new MraidEventListener() {
        @Override
        public void onActivityStackPop(Activity activity) {
            synchronized (lock) {
                MraidFacade.this.context = originalContext;
            }
        }

        @Override
        public void onActivityStackPush(Activity activity) {
            synchronized (lock) {
                MraidFacade.this.context = activity;
            }
        }

    };

    /**
     * Converts pixels to device-independent pixels.
     * @param px The value in pixels
     * @return The value in device-independent pixels
     */
    private int pxToDip(int px) {
        return Math.round(((float) px) / displayDensity);
    }

    /**
     * Converts device-independent pixels to pixels.
     * @param dip The value in device-independent pixels
     * @return The value in pixels
     */
    private int dipToPx(int dip) {
        return Math.round(((float) dip) * displayDensity);
    }

    /**
     * Formats the information about a position so it can be used in a JavaScript call.
     * @param x Position in the x axis
     * @param y Position in the y axis
     * @param width Width
     * @param height Height
     * @return A string in the form "{\"x\": ... }" that can be parsed as a JavaScript object
     */
    private String formatPosition(int x, int y, int width, int height) {
        return String.format(Locale.US, "{\"x\": %d, \"y\": %d, \"width\": %d, \"height\": %d}",
                pxToDip(x), pxToDip(y), pxToDip(width), pxToDip(height));
    }

    /**
     * Formats the information about a size in the form acceptable for a request to execute a method
     * on the web page.
     * @param width Width
     * @param height Height
     * @return A string in the form "{\"width\": ..., \"height\": ...}" suitable for a request to
     * execute a method on the web page
     */
    private String formatSize(int width, int height) {
        return String.format(Locale.US, "{\"width\": %d, \"height\": %d}", pxToDip(width), pxToDip(height));
    }

    /**
     * Runs a call on the web page of the main web view.
     * @param call The method call to be executed on the web page
     */
    private void run(final String call) {
        run(webView, call);
    }

    /**
     * Set the web view used to display the ad
     * @param webView The web view used to display the ad
     */
    public void setWebView(WebView webView) {
        synchronized (lock) {
            this.webView = webView;
        }
    }

    /**
     * Initializes the MRAID interface on the web page
     * @param adType The type of ad to be displayed
     */
    public void init(AdType adType) {

        String anchors = String.format(Locale.US, "{CENTER_IN_PARENT: %d, " +
                        "CENTER_HORIZONTAL: %d, " +
                        "CENTER_VERTICAL: %d, " +
                        "ALIGN_PARENT_LEFT: %d, " +
                        "ALIGN_PARENT_TOP: %d, " +
                        "ALIGN_PARENT_RIGHT: %d, " +
                        "ALIGN_PARENT_BOTTOM: %d}",
                RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.CENTER_HORIZONTAL,
                RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_BOTTOM);

        run(String.format("init(\"%s\", %s)", adType.name(), anchors));
    }

    public void onExposureUpdated(int visibleX, int visibleY, int visibleWidth, int visibleHeight) {
        run(String.format(Locale.US, "onExposureUpdated(%d, %d, %d, %d)",
                pxToDip(visibleX), pxToDip(visibleY),
                pxToDip(visibleWidth), pxToDip(visibleHeight)));
    }

    public void onVolumeChanged(Float volume) {
        String call = "onVolumeChanged(" + volume + ")";
        run(call);
    }

    // JavaScript interface methods

    @JavascriptInterface
    public String getAdid() {
        return DeviceInfo.getAdid();
    }

    @JavascriptInterface
    public String getAppId() {
        synchronized (lock) {
            if (context == null) {
                return "";
            }
            return context.getPackageName();
        }
    }

    @JavascriptInterface
    public String getCoppa() {
        return Config.getCoppaApplies() ? "true" : "false";
    }

    @JavascriptInterface
    public boolean getLimitAdTracking() {
        return DeviceInfo.getIsLimitAdTrackingEnabled();
    }

    @JavascriptInterface
    public String getSdkVersion() {
        return "2.1.2";
    }

    @JavascriptInterface
    public void dismissAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissAd();
            }
        }
    }

    @JavascriptInterface
    public void collapseExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseExpandedAd();
            }
        }
    }

    @JavascriptInterface
    public void collapseResizedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.collapseResizedAd();
            }
        }
    }

    @JavascriptInterface
    public void dismissExpandedAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.dismissExpandedAd();
            }
        }
    }

    @JavascriptInterface
    public void expandAd(String url, int width, int height, boolean useCustomClose, boolean showCountdown, String openAsUrl) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.expandAd(url, dipToPx(width), dipToPx(height), useCustomClose, showCountdown, openAsUrl);
            }
        }
    }

    @JavascriptInterface
    public void failAd() {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.failAd();
            }
        }
    }

    @JavascriptInterface
    public String getCurrentPosition() {
        MraidPosition position = new MraidPosition(0, 0, 0, 0);

        synchronized (lock) {
            if (context != null && adRenderer != null) {
                position = adRenderer.getAdPosition();
            }
        }

        return formatPosition(position.getX(), position.getY(), position.getWidth(), position.getHeight());
    }

    @JavascriptInterface
    public String getLocation() {
        Location location = null;

        synchronized (lock) {
            if (context != null) {
                location = LocationManager.getLastLocation(context);
            }
        }

        if (location != null) {
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            final float accuracy = location.getAccuracy();
            final long timestamp = location.getTime();

            // Fixed locale so the decimal separator stays a point in the JSON
            return String.format(Locale.US, "{\"lat\":%f,\"lon\":%f,\"accuracy\":%f,\"time\":%d}",
                    latitude, longitude, accuracy, timestamp);

        } else {
            Vlog.v(LOG_TAG, "Cannot get location because it has not been retrieved");
        }

        return null;
    }

    @JavascriptInterface
    public String getMaxSize() {
        synchronized (lock) {
            if (context == null) {
                return formatSize(0, 0);
            }

            ViewGroup viewGroup = Util.getActivityContent(context);

            if (viewGroup == null) {
                return formatSize(0, 0);
            }

            return formatSize(viewGroup.getWidth(), viewGroup.getHeight());
        }
    }

    @JavascriptInterface
    public String getScreenSize() {
        synchronized (lock) {
            if (context == null) {
                return formatSize(0, 0);
            }

            return formatSize(
                    Util.getScreenWidthPx(context),
                    Util.getScreenHeightPx(context));
        }
    }

    @JavascriptInterface
    public boolean hasRecentUserInteraction() {
        synchronized (lock) {
            if (adRenderer != null) {
                return this.adRenderer.hasRecentUserInteraction();
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean isAutoRotateEnabled() {
        synchronized (lock) {
            if (context == null) {
                return false;
            }
            // Is autorotation enabled? (yes or no on app rotation, default is no)
            return Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        }

    }

    @JavascriptInterface
    public void openUrl(String url) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.openUrl(url);
            }
        }
    }

    @JavascriptInterface
    public boolean requestUserPermission(final String permissionType, final String permissionMessage) {
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean result = new AtomicBoolean(false);

        final Context activityContext = this.context;
        if (activityContext == null) {
            return false;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activityContext)
                        .setTitle(permissionType)
                        .setMessage(permissionMessage)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (done) {
                                    done.set(true);
                                    result.set(true);
                                    done.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (done) {
                                    done.set(true);
                                    result.set(false);
                                    done.notifyAll();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                synchronized (done) {
                                    done.set(true);
                                    result.set(false);
                                    done.notifyAll();
                                }
                            }
                        })
                        .show();
            }
        });

        synchronized (done) {
            while (!done.get()) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result.get();
        }
    }

    @JavascriptInterface
    public void resizeAd(int x, int y, int width, int height, int allowOffscreen, int customClosePosition) {

        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.resizeAd(dipToPx(x), dipToPx(y), dipToPx(width), dipToPx(height), allowOffscreen, customClosePosition);
            }
        }
    }

    @JavascriptInterface
    public void setOrientationRules(boolean isLocked, String requestedOrientation) {
        synchronized (lock) {
            if (adRenderer != null) {
                adRenderer.setOrientationRules(isLocked, requestedOrientation);
            }
        }
    }

    @JavascriptInterface
    public String startActivity(final String actionName, final String resourceLocation, final String extraInfo) {
        Vlog.v(LOG_TAG, "Staring activity with action="
                + actionName + ", data="
                + resourceLocation + ", extras="
                + extraInfo);

        final Context activityContext = context;

        if (activityContext == null) {
            Vlog.i(LOG_TAG, "Cannot start activity because context is null");
            return null;
        }

        try {
            // determine initial state and record it
            Cursor cursor = activityContext.getContentResolver().query(Uri.parse(resourceLocation), null, null, null, null);
            Long lastIdInitial = null;

            if (cursor != null && cursor.moveToLast()) {
                lastIdInitial = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            Intent intent = new Intent(activityContext, MraidHelperActivity.class);

            intent.putExtra("requestId", requestId);
            intent.putExtra("action", actionName);
            intent.putExtra("data", resourceLocation);
            intent.putExtra("extras", extraInfo);

            activityContext.startActivity(intent);

            final AtomicBoolean finished = new AtomicBoolean(false);

            MraidEventManager.addListener(requestId, new MraidEventListener() {
                @Override
                public void onHelperActivityFinished() {
                    synchronized (finished) {
                        finished.set(true);
                        finished.notifyAll();
                    }
                }
            });

            // wait for helper activity to finish before calling back to the creative
            synchronized (finished) {
                while (!finished.get()) {
                    try {
                        finished.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // determine final state and indicate callback value
            Long lastIdFinal = null;

            cursor = activityContext.getContentResolver().query(Uri.parse(resourceLocation), null, null, null, null);

            if (cursor != null && cursor.moveToLast()) {
                lastIdFinal = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            // a null return signifies that no new last ID was found, or that last ID values were the same
            return lastIdFinal != null && !lastIdFinal.equals(lastIdInitial)
                    ? lastIdFinal.toString() : null;

        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception starting activity: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    // Return whether this feature is supported on the device
    @JavascriptInterface
    public boolean supports(String feature) {
        final Context context = this.context;
        switch (feature) {
            case "sms":
                return context != null && DeviceInfo.supportsSendSms(context);
            case "storePicture":
                return context != null && DeviceInfo.supportsWriteExternalStorage(context);
            case "calendar":
                return context != null && DeviceInfo.supportsReadAndWriteCalendar(context);
            case "inlineVideo":
                return true;
            case "tel":
                return context != null && DeviceInfo.supportsCallPhone(context);
            default:
                return false;
        }
    }

    // Updates a content resolver with typed values given as JSON
    @JavascriptInterface
    public boolean updateContentResolver(String resourceLocation, String caseCondition, String contentValuesString) {
        Vlog.v(LOG_TAG,
                "Updating content resolver with uri="
                        + resourceLocation + ", where=" + caseCondition + ", contentValues="
                        + contentValuesString);

        // Ad content may write only to the calendar, the provider of its calendar feature
        if (!CalendarContract.AUTHORITY.equals(Uri.parse(resourceLocation).getAuthority())) {
            return false;
        }

        try {
            ContentValues contentValues = new ContentValues();
            JSONObject contentValuesJsonObject = new JSONObject(contentValuesString);
            Iterator<String> keys = contentValuesJsonObject.keys();

            while( keys.hasNext() ) {
                String currentKey = keys.next();
                JSONObject currentJsonObject = contentValuesJsonObject.optJSONObject(currentKey);

                if ( currentJsonObject == null)
                    continue;

                if ("Boolean".equals(currentJsonObject.opt("type"))) {
                    Boolean objectValue = currentJsonObject.optBoolean("value");
                    contentValues.put(currentKey, objectValue);
                }
                else if ("Integer".equals(currentJsonObject.opt("type"))) {
                    Integer objectValue = currentJsonObject.optInt("value");
                    contentValues.put(currentKey, objectValue);
                }
                else if ("Long".equals(currentJsonObject.opt("type"))) {
                    Long objectValue = currentJsonObject.optLong("value");
                    contentValues.put(currentKey, objectValue);
                }
                else if ("Float".equals(currentJsonObject.opt("type")) || "Double".equals(currentJsonObject.opt("type"))) {
                    Double objectValue = currentJsonObject.optDouble("value");
                    contentValues.put(currentKey, objectValue);
                }
                else if ("String".equals(currentJsonObject.opt("type"))) {
                    String objectValue = currentJsonObject.optString("value");
                    contentValues.put(currentKey, objectValue);
                }
                else {
                    // No known type given: store the value as a string
                    String objectValue = currentJsonObject.opt("value") != null ? currentJsonObject.opt("value").toString() : null;
                    contentValues.put(currentKey, objectValue);
                }
            }

            final Context activityContex = this.context;
            if (activityContex != null) {
                activityContex.getApplicationContext().getContentResolver().update(Uri.parse(resourceLocation), contentValues, caseCondition, null);
                return true;
            }
            else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    @JavascriptInterface
    public boolean storePicture(final String imageFileName) {
        final Context activityContext = context;
        if (activityContext == null){
            return false;
        }
        try {
            Bitmap image = null;

            if (imageFileName.contains("http://") || imageFileName.contains("https://")) {
                URL url = new URL(imageFileName);
                image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } else if (imageFileName.contains("file://")) {
                File imageFile = new File(imageFileName.replace("file://", ""));
                Uri imageFileUri = Uri.fromFile(imageFile);
                image = MediaStore.Images.Media.getBitmap(activityContext.getContentResolver(), imageFileUri);
            } else {
                File imageFile = new File(imageFileName);
                Uri imageFileUri = Uri.fromFile(imageFile);
                image = MediaStore.Images.Media.getBitmap(activityContext.getContentResolver(), imageFileUri);
            }

            MediaStore.Images.Media.insertImage(activityContext.getContentResolver(), image, "", "");

            return true;

        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Unable to save image to gallery: " + e.toString());
        }

        return false;
    }

    /**
     * Invoke the JavaScript method onAdExpanded()
     */
    public void onAdExpanded() {
        onAdExpanded(webView);
    }

    public void onAdExpanded(WebView webView) {
        run(webView, "onAdExpanded()");
    }

    /**
     * Invoke the JavaScript method onAdCollapsed()
     */
    public void onAdCollapsed() {
        run("onAdCollapsed()");
    }

    /**
     * Invoke the JavaScript method onAdDismissed()
     */
    public void onAdDismissed() {
        run("onAdDismissed()");
    }

    /**
     * Invoke the JavaScript method onAdFailedToExpand()
     */
    public void onAdFailedToExpand(String errorMessage) {
        run("onAdFailedToExpand(\"" + errorMessage + "\")");
    }

    /**
     * Invoke the JavaScript method onAdResized()
     */
    public void onAdResized() {
        run("onAdResized()");
    }

    /**
     * Invoke the JavaScript method onAdSizeChangedDueToDeviceRotation().
     */
    public void onAdSizeChangedDueToDeviceRotation() {
        run("onAdSizeChangedDueToDeviceRotation()");
    }

    /**
     * Invoke the JavaScript method onHostReady(). Use the main WebView.
     * @param left Left position
     * @param top Top position
     * @param width Width
     * @param height Height
     */
    public void onHostReady(int left, int top, int width, int height) {
        onHostReady(webView, left, top, width, height);
    }

    /**
     * Invoke the JavaScript method onHostReady() on the given web view.
     * @param webView The web view presenting the ad
     * @param left Left position
     * @param top Top position
     * @param width Width
     * @param height Height
     */
    public void onHostReady(WebView webView, int left, int top, int width, int height) {
        run(webView, String.format("onHostReady(%s)", formatPosition(left, top, width, height)));
    }

    /**
     * Posts the call to the main thread and runs it on the web page if the valvonex.sdk object is
     * defined there.
     * @param webView The web view presenting the ad
     * @param call The method call to be executed on the web page
     */
    private void run(final WebView webView, final String call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }

                String statement = String.format("if (typeof valvonex.sdk !== 'undefined') { valvonex.sdk.%s; }", call);
                Util.runJs(webView, statement);
            }
        });
    }

    public void destroy() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    MraidEventManager.removeListener(requestId, mraidEventListener);
                    mraidEventListener = null;
                    context = null;
                    originalContext = null;
                    webView = null;
                    adRenderer = null;
                }
            }
        });
    }
}
