/*
 * Keeps a recent device location for the SDK, fed by the fused location provider, plus an override
 * that the platform can push in. init builds the provider client, a balanced-power request and a
 * callback; the callback stores each update in lastLocation, or stops updates once permission is
 * gone. init starts updates right away if permission exists. getLastLocation restarts updates
 * lazily when they are not running and returns the cached fix, or null whenever permission or
 * location services are off. All state is static, so init must run before any update can start.
 */
package com.valvonex.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location updates are delivered on the main looper.  A location set by the platform
 * via setLocation takes precedence over the fused location.
 */
public class LocationManager
{
    private static final String LOG_TAG = "LocationManager";
    /**
     * Latest fix, written by the callback on the main looper. It stays null until the first update
     * arrives and is not cleared when updates stop.
     */
    private static Location lastLocation;
    /**
     * Set only by setLocation and never reset to null here, so once set it wins over lastLocation
     * for as long as the class stays loaded.
     */
    private static Location platformLocation = null;
    private static FusedLocationProviderClient locationProvider;
    private static LocationRequest locationRequest;
    /**
     * Set true when updates are requested and false when they are removed, so getLastLocation
     * knows whether it has to start them.
     */
    private static AtomicBoolean locationUpdateStarted = new AtomicBoolean(false);
    /**
     * Created by init and cast back to LocationCallback wherever updates are requested or removed;
     * it stays null until init gets that far.
     */
    private static Object locationCallback = null;

    public static Location getLastLocation(Context context)
    {
        // The static field is read into a local once, so a concurrent setLocation cannot change
        // the value between the null check and the return.
        Location currentPlatformLocation = platformLocation;
        if (currentPlatformLocation != null) {
            return currentPlatformLocation;
        }
        Location location;
        if (hasPermission(context))
        {
            // This is a lazy restart, covering updates that never began or were stopped after
            // permission was revoked. The call still returns the cached value, which may be null
            // until the first update arrives.
            if (!locationUpdateStarted.get())
            {
                Vlog.v(LOG_TAG, "Location update not yet started.  Starting...");
                startLocationUpdate(context);
            }

            location = lastLocation;
        } else {
            // Don't expose old data if permission is lost
            location = null;
        }
        return location;
    }

    /**
     * Also returns false when both the network and GPS providers are disabled. A true result needs
     * at least one provider enabled and either fine or coarse permission granted. Any Throwable,
     * including one caused by a null system service, yields false.
     */
    public static boolean hasPermission(Context context)
    {
        boolean hasPermission;
        try
        {
            android.location.LocationManager androidLocationManager =
                    (android.location.LocationManager)context.getSystemService(
                            Context.LOCATION_SERVICE);

            // Example: with GPS and network both off the result is false and permissions are not
            // checked; with GPS on and only coarse granted the result is true.
            if (!androidLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                    && !androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
            {
                Vlog.v(LOG_TAG,
                        "No location permission because location service is disabled");
                hasPermission = false;
            } else {
                int permissionCheck1 = ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCheck2 = ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                hasPermission =
                        permissionCheck1 == PackageManager.PERMISSION_GRANTED ||
                        permissionCheck2 == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission)
                {
                    Vlog.v(LOG_TAG,
                            "No location permission because neither FINE nor COARSE is granted");
                }
            }
        }
        catch (Throwable e)
        {
            Vlog.i(LOG_TAG, "Exception determining if location service is enabled: " +
                    e.toString());
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Must be called before getLastLocation can return a fused fix. Each call builds new provider,
     * request and callback objects. NoClassDefFoundError is caught on its own, so an app without
     * the play-services location library only logs and carries on.
     */
    public static void init(final Context context)
    {
        try
        {
            locationProvider = LocationServices.getFusedLocationProviderClient(context);

            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Intervals are in milliseconds: 60 * 1000 = 60,000 for the fastest interval and 15 *
            // 60 * 1000 = 900,000 for the normal one.
            locationRequest.setFastestInterval(60 * 1000); // one min
            locationRequest.setInterval(15 * 60 * 1000); // 15 min

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Permission is rechecked on every update. When it has been revoked, updates
                    // are removed and lastLocation keeps its old value, but getLastLocation will
                    // not hand that value out while permission is missing.
                    if (hasPermission(context))
                    {
                        Vlog.v(LOG_TAG, "Received location update");
                        lastLocation = locationResult.getLastLocation();
                    }
                    else // Permission revoked
                    {
                        stopLocationUpdate(context);
                    }
                }
            };

            if (hasPermission(context))
            {
                startLocationUpdate(context);
            }
            else
            {
                Vlog.v(LOG_TAG,
                        "SDK does not have permission to start location update during init");
            }
        }
        catch (NoClassDefFoundError e)
        {
            Vlog.v(LOG_TAG, "Cannot init LocationManager because location libraries are missing");
        }
        catch (Exception e)
        {
            Vlog.v(LOG_TAG, "Cannot init LocationManager: " + e.toString());
        }
    }

    /**
     * Builds a Location with an empty provider name from the given values. The float latitude,
     * longitude and altitude are widened to double, and time is stored exactly as passed.
     */
    public static void setLocation(float latitude, float longitude, float horizontalAccuracy, float verticalAccuracy, float altitude, long time) {
        Location sdkLocation = new Location("");

        sdkLocation.setLatitude(latitude);
        sdkLocation.setLongitude(longitude);
        sdkLocation.setAccuracy(horizontalAccuracy);
        // setVerticalAccuracyMeters exists only from Android O, so on older devices the vertical
        // accuracy is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkLocation.setVerticalAccuracyMeters(verticalAccuracy);
        }
        sdkLocation.setAltitude(altitude);
        sdkLocation.setTime(time);
        platformLocation = sdkLocation;
    }

    /**
     * The suppressed permission lint matches the hasPermission check done inside. Exceptions are
     * caught and logged at info level, including the one raised when init has not run and
     * locationProvider is still null.
     */
    @SuppressLint("MissingPermission")
    private static void startLocationUpdate(final Context context)
    {
        try
        {
            if (hasPermission(context))
            {
                Vlog.v(LOG_TAG, "Starting location update");
                locationUpdateStarted.set(true);
                //noinspection ConstantConditions
                locationProvider.requestLocationUpdates(
                        locationRequest, (LocationCallback)locationCallback, Looper.getMainLooper());
            }
        }
        catch (NoClassDefFoundError e)
        {
            Vlog.i(LOG_TAG, "Unable to start location update because location libraries are missing");
        }
        catch (Exception e)
        {
            Vlog.i(LOG_TAG, "Unable to start location update: " + e.toString());
        }
    }

    /**
     * Clears the started flag so that a later getLastLocation call, made once permission is back,
     * starts updates again. The callback calls this when permission has been revoked.
     */
    private static void stopLocationUpdate(final Context context)
    {
        try
        {
            Vlog.v(LOG_TAG, "Stopping location update");
            locationUpdateStarted.set(false);
            //noinspection ConstantConditions
            locationProvider.removeLocationUpdates((LocationCallback)locationCallback);
        }
        catch (NoClassDefFoundError e)
        {
            Vlog.i(LOG_TAG, "Unable to stop location update because location libraries are missing");
        }
        catch (Exception e)
        {
            Vlog.i(LOG_TAG, "Unable to stop location update: " + e.toString());
        }
    }
}
