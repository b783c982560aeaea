package com.garrotor.advert.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains static utility methods used with geofences.
 */
public class GeofenceUtils {

    /**
     * Checks if Google Play Services is currently available.
     *
     * @param context the context.
     * @return true if available, false if not.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // a result code of 0 means success
        return (com.google.android.gms.common.i.a(context) == 0);
    }

    /**
     * Starts, stops, or restarts the Active Geofencing service as needed.
     *
     * @param context the context.
     */
    public static void syncBackgroundService(Context context) {
        Context appContext = context.getApplicationContext();
        Intent service;

        // Starts only when not running, enabled (flag true and LAT false) and Play Services is
        // available; Play Services is not checked for stopping.
        if (!GeofenceBackgroundService.isRunning() && GeofenceSettings.isActiveGeofencingEnabled(context) && isPlayServicesAvailable(context)) {
            // start the service
            service = new Intent(appContext, GeofenceBackgroundService.class);
            service.setAction("start");

            appContext.startService(service);
        }

        // isRunning is read again rather than reused, so a start requested just above normally
        // leaves it false until the service is actually running.
        if (GeofenceBackgroundService.isRunning() && !GeofenceSettings.isActiveGeofencingEnabled(context)) {
            // stop the service
            service = new Intent(appContext, GeofenceBackgroundService.class);
            service.setAction("stop");

            appContext.startService(service);
        }
    }

    /**
     * Creates a PendingIntent for geofence transitions.
     *
     * @param context the context.
     * @return the pending intent.
     */
    static PendingIntent createTransitionPendingIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeofenceTransitionService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call return the same PendingIntent,
        // so removal requests can match the one used for registration.
        return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Register input geofences with Location Services.
     *
     * @param context  the context.
     * @param geofences the geofences to register.
     */
    static void addGeofences(Context context, List geofences, GeofenceRequestListener listener) {
        // The listener is called synchronously with an error and must not be null on this path.
        if (!GeofenceUtils.isPlayServicesAvailable(context)) {
            // return with error if Google Play Services is not available

            listener.onFailure(GeofenceRequester.RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();

        GeofenceRequester requester = new GeofenceRequester(appContext);
        requester.addGeofences(geofences, listener);
    }

    /**
     * Removes input geofences from the list maintained by Location Services.
     *
     * @param context    the context.
     * @param geofenceIds the IDs of geofences to remove.
     */
    static void removeGeofences(Context context, List geofenceIds, GeofenceRequestListener listener) {
        if (!GeofenceUtils.isPlayServicesAvailable(context)) {
            // return with error if Google Play Services is not available

            listener.onFailure(GeofenceRequester.RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();

        GeofenceRequester requester = new GeofenceRequester(appContext);
        requester.removeGeofences(geofenceIds, listener);
    }

    /**
     * Removes all geofences from the list maintained by Location Services.
     *
     * @param context the context.
     */
    static void removeAllGeofences(Context context, GeofenceRequestListener listener) {
        if (!GeofenceUtils.isPlayServicesAvailable(context)) {
            // return with error if Google Play Services is not available

            listener.onFailure(GeofenceRequester.RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();

        GeofenceRequester requester = new GeofenceRequester(appContext);
        requester.removeAllGeofences(listener);
    }

    /**
     * Creates a list of IDs for the input list of geofences.
     *
     * @param geofences the geofences.
     * @return the list of IDs for the geofences.
     */
    static List extractRequestIds(List geofences) {
        // Null in gives null out rather than an empty list.
        if (geofences == null) {
            return null;
        }

        List tempList = new ArrayList(geofences.size());

        // The raw list is assumed to hold only MonitoredRegion; any other element type throws
        // ClassCastException here.
        for (MonitoredRegion geofence : (List<MonitoredRegion>)geofences) {
            tempList.add(geofence.getRequestId());
        }

        return tempList;
    }

    /**
     * Triggers processing of geofence events (i.e. ENTER and EXIT notifications).
     *
     * @param context        the context.
     * @param type           the event type.
     * @param monitoredType  the type of the monitored object.
     * @param requestIds     the list of geofence IDs.
     */
    static void dispatchEvent(
        final Context context,
        final GeofenceEvent.EventType type,
        final GeofenceEvent.MonitoredType monitoredType,
        final String[] requestIds,
        final Location location
    ) {
        Context appContext = context.getApplicationContext();
        List events;

        // With IDs, one event per ID is created; otherwise exactly one event is created, using the
        // location when present or null coordinates when absent.
        if (requestIds != null && requestIds.length > 0) {
            events = new ArrayList(requestIds.length);
            for (String requestId : requestIds) {
                events.add(new GeofenceEvent(type, new Date(), monitoredType, requestId));
            }
        }
        else {
            events = new ArrayList(1);
            if (location != null) {
                events.add(new GeofenceEvent(type, new Date(), location.getLatitude(), location.getLongitude()));
            }
            else {
                events.add(new GeofenceEvent(type, new Date(), null, null));
            }
        }

        // save events
        EventStoreTask eventStoreTask = new EventStoreTask(appContext, events);
        // Events are stored asynchronously, so the broadcast and notification below may come
        // before the store finishes.
        eventStoreTask.execute();

        // send local broadcast with the current event type
        sendLocalBroadcast(appContext, type.getBroadcastAction(appContext));

        // show notification
        String message = buildEventMessage(type, monitoredType, requestIds);
        showNotification(appContext, message);
    }

    static void sendLocalBroadcast(Context context, String action) {
        // Broadcasts are sent only in diagnostic mode and skipped for a null or empty action.
        if (GeofenceSettings.isDiagnosticModeEnabled(context) && action != null && action.length() > 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    /**
     * Shows a notification using the given message.
     *
     * @param context the context.
     * @param message the notification message.
     */
    static void showNotification(Context context, String message) {
        // The app must have a label resource and an icon, otherwise the notification is skipped
        // since the builder needs both.
        if (GeofenceSettings.isDiagnosticModeEnabled(context) &&
            message != null && context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {
            // build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
            builder.setContentText(message);
            builder.setSmallIcon(context.getApplicationInfo().icon);

            // show notification
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            long timeInMillis = (new Date()).getTime();
            // Folds the 64-bit time to an int ID, so each notification gets its own ID and does
            // not replace the previous one unless two share the same millisecond.
            long id = (timeInMillis ^ (timeInMillis >>> 32));

            manager.notify((int)id, builder.build());
        }
    }

    private static String buildEventMessage(GeofenceEvent.EventType eventType,
                                            GeofenceEvent.MonitoredType monitoredType,
                                            String[] ids) {
        // Null is returned for events without IDs, which suppresses the notification.
        if (monitoredType == null || ids == null) {
            return null;
        }

        switch (eventType) {
            case START:
                return String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case END:
                return String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case ENTER:
                return String.format("Entered %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));

            case EXIT:
                return String.format("Exited %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", ids));
        }

        return null;
    }
}
