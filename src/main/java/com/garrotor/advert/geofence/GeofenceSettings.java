package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.Logger;

/**
 * Provides accessor methods for geofence settings.
 */
public class GeofenceSettings {

    /**
     * All geofence settings share this private preferences file; the key strings below must stay
     * stable or stored values reset to their defaults.
     */
    private static final String PREFS_NAME = "verveapi_geofence";

    /**
     * Default value for receiving geofences, in milliseconds.
     */
    private static final long QUERY_PERIOD_DEFAULT = 43200000;      // 12 * 60 * 60 * 1000

    /**
     * Default period for sorting saved geofences, in milliseconds.
     */
    private static final long SORT_PERIOD_DEFAULT = 14400000;       // 4 * 60 * 60 * 1000

    /**
     * Default value for dispatching geofence events, in milliseconds.
     */
    private static final long DISPATCH_PERIOD_DEFAULT = 900000;     // 15 * 60 * 1000

    /**
     * Starts, stops, or restarts the background active geofencing service as needed.
     *
     * @param context the context.
     */
    public static void refreshState(Context context) {
        boolean enabled = isActiveGeofencingEnabled(context);
        Logger.info("GeofenceSettings - active geofencing state: " + (enabled ? "ENABLED" : "DISABLED"));

        // The event is dispatched with no IDs and no location, so one event is stored with null
        // coordinates and no notification message is built.
        GeofenceUtils.dispatchEvent(
            context, (enabled ? GeofenceEvent.EventType.ENABLE : GeofenceEvent.EventType.DISABLE), null, null, null);
        // Runs after the event so the service is started or stopped to match the state just
        // logged.
        GeofenceUtils.syncBackgroundService(context);
    }

    /**
     * Sets if active geofencing is enabled.
     *
     * @param context the context.
     * @param enabled true to enable, false to disable.
     */
    public static void setActiveGeofencingEnabled(Context context, boolean enabled) {
        // Captured before the write so the effective state (flag and LAT together) can be compared
        // afterwards.
        boolean enabledState = isActiveGeofencingEnabled(context);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writing an unchanged value is skipped, which also avoids a redundant ENABLE or DISABLE
        // event.
        if (prefs.getBoolean("activeGeofencingEnabled", false) != enabled) {
            prefs.edit().putBoolean("activeGeofencingEnabled", enabled).commit();

            // The effective state is re-read after the write because the stored LAT flag can keep
            // it disabled; refreshState runs only when the effective state actually flips, so
            // enabling while LAT opt-out is set stores the flag but dispatches nothing.
            if (enabledState != isActiveGeofencingEnabled(context)) {
                refreshState(context);
            }
        }
    }

    /**
     * Checks if active geofencing is enabled.
     *
     * @param context the context.
     * @return true if enabled, false if disabled.
     */
    public static boolean isActiveGeofencingEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        boolean enabled = prefs.getBoolean("activeGeofencingEnabled", false);

        // LAT opt-out overrides the stored flag: active geofencing is enabled only when the flag
        // is true and LAT is false. Both default to false, so a fresh install reports disabled.
        return (enabled && !prefs.getBoolean("activeGeofencingLAT", false));
    }

    /**
     * Sets Limit Ad Tracking (LAT) state.
     *
     * @param context the context.
     * @param enabled true to enable, false to disable.
     */
    public static final void setLatOptOut(Context context, boolean enabled) {
        // This writes only the LAT flag and does not call refreshState, so the background service
        // and ENABLE or DISABLE events are not updated until some other call syncs them.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("activeGeofencingLAT", enabled).commit();
    }

    /**
     * Checks Limit Ad Tracking (LAT) state.
     *
     * @param context the context.
     * @return true if enabled, false if disabled.
     */
    public static final boolean isLatOptOut(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("activeGeofencingLAT", false);
    }

    /**
     * Sets geofencing diagnostic mode.
     * <p/>
     * Diagnostic mode (when enabled) broadcasts operation results/messages to an internal receiver
     * and shows those messages as notifications.
     *
     * @param context the context.
     * @param enabled true to enable, false to disable.
     */
    public static void setDiagnosticModeEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // LocationTracker is refreshed only when the stored value actually changes.
        if (prefs.getBoolean("geofenceDiagnosticModeEnabled", false) != enabled) {
            prefs.edit().putBoolean("geofenceDiagnosticModeEnabled", enabled).commit();

            LocationTracker.refresh();
        }
    }

    /**
     * Checks if geofencing diagnostic mode enabled.
     *
     * @param context the context.
     * @return true if enabled, false if disabled.
     */
    public static boolean isDiagnosticModeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs.getBoolean("geofenceDiagnosticModeEnabled", false);
    }

    /**
     * Sets the period used for "receive new geofences" task.
     *
     * @param context the context.
     * @param period  the time value in milliseconds.
     */
    public static void setQueryPeriod(Context context, long period) {
        // Zero and negative periods are rejected before anything is stored; there is no upper
        // bound.
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong("geofencePeriodForQueryTask", period)
            .commit();
    }

    /**
     * Gets the period for "receive new geofences" task.
     * <p/>
     * On first use, this method returns the default value of 43 200 000 milliseconds (12 hours).
     *
     * @param context the context.
     * @return the time value in milliseconds.
     */
    public static long getQueryPeriod(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("geofencePeriodForQueryTask", QUERY_PERIOD_DEFAULT);
    }

    /**
     * Sets the period used for "prioritize geofences" task.
     *
     * @param context the context.
     * @param period  the time value in milliseconds.
     */
    public static void setSortPeriod(Context context, long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong("geofencePeriodForSortTask", period)
            .commit();
    }

    /**
     * Gets the period for "prioritize geofences" task.
     * <p/>
     * On first use, this method returns the default value of 14 400 000 milliseconds (4 hours).
     *
     * @param context the context.
     * @return the time value in milliseconds.
     */
    public static long getSortPeriod(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("geofencePeriodForSortTask", SORT_PERIOD_DEFAULT);
    }

    /**
     * Sets the period used for dispatching geofence events.
     *
     * @param context the context.
     * @param period  the time value in milliseconds.
     */
    public static void setDispatchEventsPeriod(Context context, long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("invalid period");
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong("geofencePeriodForDispatchEventsTask", period)
            .commit();
    }

    /**
     * Gets the period for dispatching geofence events.
     * <p/>
     * On first use, this method returns the default value of 900 000 milliseconds (15 minutes).
     *
     * @param context the context.
     * @return the time value in milliseconds.
     */
    public static long getDispatchEventsPeriod(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("geofencePeriodForDispatchEventsTask", DISPATCH_PERIOD_DEFAULT);
    }

    /**
     * Sets if this is the first launch with active geofencing.
     *
     * @param context the context.
     * @param first   true if this is the first launch, false if not.
     */
    static void setFirstLaunch(Context context, boolean first) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("activeGeofencingFirstLaunch", first)
            .commit();
    }

    /**
     * Checks if this is the first launch with active geofencing.
     *
     * @param context the context.
     * @return true if this is the first launch, false if not.
     */
    static boolean isFirstLaunch(Context context) {
        // Defaults to true, so a device that never stored the flag counts as a first launch.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("activeGeofencingFirstLaunch", true);
    }
}
