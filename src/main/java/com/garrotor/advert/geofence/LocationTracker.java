/*
 * Holds one location, which start seeds with the newest last-known fix among the enabled providers
 * and passive updates then overwrite. The static current field links the started instance to
 * refresh, so a settings change reaches it without a reference; start and stop set and clear it
 * under the class lock. Until start has run, getLastLocation returns null, and stop must be called
 * to unregister the listener.
 */
package com.garrotor.advert.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.garrotor.advert.internal.Logger;

/**
 * Keeps the device's last known location without asking for fixes of its own: it starts from the
 * providers' last known locations and then listens passively to the fixes other apps request. In
 * diagnostic mode every new location is also dispatched as a DIAGLOC event.
 */
class LocationTracker implements LocationListener {

    /**
     * Passive updates are taken at most every 5 minutes (300000 ms) or 100 meters.
     */
    private static final long MIN_TIME = 300000;
    private static final float MIN_DISTANCE = 100;

    /**
     * The started tracker, so a change of diagnostic mode reaches it.
     */
    private static LocationTracker current;

    private Context context;
    private LocationManager locationManager;

    /**
     * Both are volatile: lastLocation is written by the main-looper callback and diagnosticMode by
     * refresh, while each may be read on another thread.
     */
    private volatile Location lastLocation;
    private volatile boolean diagnosticMode;

    public LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Re-reads diagnostic mode in the started tracker.
     */
    static synchronized void refresh() {
        if (current != null) {
            current.diagnosticMode = GeofenceSettings.isDiagnosticModeEnabled(current.context);
        }
    }

    void start() {
        // current is set even when the permission check below fails, so refresh still reaches this
        // tracker.
        synchronized (LocationTracker.class) {
            current = this;
            diagnosticMode = GeofenceSettings.isDiagnosticModeEnabled(context);
        }

        // Without a location permission nothing is known, and the service waits for a location.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("LocationTracker - no location permission");
            return;
        }

        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time: a gps fix timed 1000 loses to a network fix
            // timed 2000, and when times are equal the provider listed first stays.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }

        // Callbacks arrive on the main looper, so onLocationChanged runs on the main thread
        // whatever thread called start.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
    }

    void stop() {
        locationManager.removeUpdates(this);

        synchronized (LocationTracker.class) {
            // Clearing only while this tracker is still current keeps the stopping of an old
            // tracker from detaching a newer one that was started.
            if (current == this) {
                current = null;
            }
        }
    }

    /**
     * @return the last known location, or null when none is known yet
     */
    Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every passive fix replaces the stored one, without the time check that start applies.
        lastLocation = location;

        if (diagnosticMode) {
            GeofenceUtils.dispatchEvent(context, GeofenceEvent.EventType.DIAGLOC, null, null, location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
