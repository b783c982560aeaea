/*
 * Collects device and app details into static fields. The build values are read at class load, and
 * init fills in the package name and version code, then looks up the advertising id, the
 * limit-ad-tracking flag and the carrier on a BackgroundTask while the caller waits. After the
 * first lookup, a timer repeats the advertising lookup every minute. Each lookup is skipped if the
 * last attempt was under a minute ago, and the first failure cancels the timer for good.
 */
package com.valvonex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valvonex.sdk.exception.ValvonexException;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.TaskResult;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceInfo {
    private static final String LOG_TAG = "DeviceInfo";
    /**
     * 1000 * 60 = 60000 ms, used both as the timer period and as the minimum gap between lookups.
     */
    private static final long ADVERTISING_INFO_RETRIEVAL_INTERVAL = 1000 * 60; // 1 minute in milliseconds

    private static String manufacturer = Build.MANUFACTURER;
    private static String model = Build.MODEL;
    private static String os = "Android";
    private static String osVersion = Build.VERSION.RELEASE;
    private static String carrier = null;
    private static String adid = null;
    /**
     * Null means not yet retrieved, and the getter treats null as enabled.
     */
    private static Boolean isLimitAdTrackingEnabled = null;
    /**
     * Created at class load and set to null once canceled; it is never recreated, so the null
     * checks below guard every use.
     */
    private static Timer timer = new Timer();
    /**
     * Starts at 0, so the first lookup always passes the interval check.
     */
    private static AtomicLong lastAdvertisingInfoAttemptTime = new AtomicLong(0);
    private static AtomicBoolean hasInitialized = new AtomicBoolean(false);
    private static String packageName = null;
    private static Long appVersionCode = null;

    static void refreshAdvertisingIdInfo(Context context) {
        refreshAdvertisingInfo(context);
    }

    public static String getAdid() {
        return adid;
    }

    public static Long getAppVersionCode() { return appVersionCode; }

    public static String getCarrier() {
        return carrier;
    }

    public static boolean getIsLimitAdTrackingEnabled() {
        // Until a lookup succeeds or the setter is used, this reports tracking as limited.
        return (isLimitAdTrackingEnabled == null) ? true : isLimitAdTrackingEnabled.booleanValue();
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getModel() {
        return model;
    }

    public static String getOs() {
        return os;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void init(final Context context) {
        // getAndSet lets only the first caller proceed, even when calls overlap; later callers
        // return at once, possibly before the first init has finished.
        if (hasInitialized.getAndSet(true)) {
            Vlog.v(LOG_TAG, "DeviceInfo was previously initialized.  Skip re-initialization.");
            return;
        }

        try {
            packageName = context.getApplicationContext().getPackageName();
            // Any failure here is only logged, so packageName can be set while appVersionCode
            // stays null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            // API 28 added the long version code; older releases widen the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = (long)packageInfo.versionCode;
            }
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception getting package name or version: " + e.toString());
        }

        BackgroundTask<Void> task = new BackgroundTask<Void>("DeviceInfo_init") {
            @Override
            protected void doWork() throws ValvonexException {
                refreshAdvertisingIdInfo(context);
                carrier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();

                // If the lookup at the start of doWork failed, it has already canceled the timer
                // and set it to null, so no repeat is scheduled.
                if (timer != null) {
                    // The first repeat runs one interval after scheduling; the check against the
                    // interval minus 1 ms lets a run that fires slightly early still proceed.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            refreshAdvertisingIdInfo(context);
                        }
                    }, ADVERTISING_INFO_RETRIEVAL_INTERVAL, ADVERTISING_INFO_RETRIEVAL_INTERVAL);
                }

                setResult(TaskResult.ok(null));
            }
        };

        task.run();
        // init blocks the calling thread here until the task's result is available.
        task.waitForResult();
    }

    private static void refreshAdvertisingInfo(Context context) {
        // For example, a call 30000 ms after the last attempt is under 59999, so it is skipped.
        if (System.currentTimeMillis() - lastAdvertisingInfoAttemptTime.get() < (ADVERTISING_INFO_RETRIEVAL_INTERVAL - 1)) {
            Vlog.v(LOG_TAG, "Advertising info retrieved too frequently.  Skipping current attempt.");
            return;
        }

        // The time is stored before the lookup, so a failed attempt also starts a new interval.
        lastAdvertisingInfoAttemptTime.set(System.currentTimeMillis());

        try {
            // getAdvertisingIdInfo is static, so it is invoked with a null target.
            Method method = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = method.invoke(null, context);

            Method getId = AdvertisingIdClient.Info.class.getMethod("getId");
            Method isLimitAdTrackingEnabled = AdvertisingIdClient.Info.class.getMethod("isLimitAdTrackingEnabled");

            // If a later step throws, adid can already be updated while the tracking flag keeps
            // its old value.
            adid = (String)getId.invoke(adInfo);
            Vlog.h(LOG_TAG, "Retrieved adid is " + adid);

            DeviceInfo.isLimitAdTrackingEnabled = (Boolean)isLimitAdTrackingEnabled.invoke(adInfo);
            Vlog.h(LOG_TAG, "Retrieved isLimitAdTrackingEnabled is " + DeviceInfo.isLimitAdTrackingEnabled);
        } catch (Exception e) {
            // Any exception stops the timer, but a direct call after the interval still tries the
            // lookup again.
            Vlog.i(LOG_TAG, "Unable to get advertising info: " + e.toString() + ".  Stopping further attempts.");

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * A value set here stays only until the next successful lookup overwrites it.
     */
    public static void setAdid(String adid) {
        DeviceInfo.adid = adid;
    }

    public static void setIsLimitAdTrackingEnabled(Boolean isLimitAdTrackingEnabled) { DeviceInfo.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled; }

    public static boolean supportsCallPhone(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean supportsReadAndWriteCalendar(Context context) {
        int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
        int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
        // Both calendar permissions must be granted.
        return (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean supportsSendSms(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean supportsWriteExternalStorage(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }
}
