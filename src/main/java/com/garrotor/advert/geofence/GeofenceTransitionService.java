/*
 * Receives geofence transition intents on the IntentService worker thread and turns each
 * triggering geofence into an ENTER or EXIT event for GeofenceUtils.dispatchEvent. dispatchEvent
 * stores the events and, in diagnostic mode, sends a local broadcast and shows a notification.
 * Intents that fail the first check, carry no geofences, or give a transition type other than 1 or
 * 2 are only logged. onCreate and onDestroy only log the service lifecycle.
 */
package com.garrotor.advert.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous geofence transition requests
 * sent by Location Services.
 */
public class GeofenceTransitionService extends IntentService {

    public GeofenceTransitionService() {
        // The name passed to super names the IntentService worker thread.
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info("GeofenceTransitionService - created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info("GeofenceTransitionService - destroyed");
    }

    /**
     * Handles Location Services incoming Intent.
     *
     * @param geofenceIntent the intent.
     */
    @Override
    protected void onHandleIntent(Intent geofenceIntent) {
        // First check for errors
        if (com.google.android.gms.location.o.a(geofenceIntent)) {
            int errorCode = com.google.android.gms.location.o.b(geofenceIntent);
            Logger.warn("GeofenceTransitionService - transition error, code: " + errorCode);
            // Returning here skips reading the geofence list, so an intent that fails this check
            // never stores an event.
            return;
        }

        List triggeringGeofences = com.google.android.gms.location.o.d(geofenceIntent);

        // If the list of triggering geofences is empty, log and return.
        if ((triggeringGeofences == null) || triggeringGeofences.isEmpty()) {
            Logger.warn("GeofenceTransitionService - transition error, list of geofences is empty");
            return;
        }

        // IDs are copied into an array because dispatchEvent takes String[]; for example, two
        // triggering geofences give two IDs and, in dispatchEvent, two stored events.
        String[] triggeringIds = new String[triggeringGeofences.size()];

        for (int i = 0; i < triggeringGeofences.size(); ++i) {
            triggeringIds[i] = ((com.google.android.gms.location.j)triggeringGeofences.get(i)).f();
        }

        int transitionType = com.google.android.gms.location.o.c(geofenceIntent);

        switch (transitionType) {
            case 1: // enter transition
                // Passing a non-empty ID array makes dispatchEvent build one REGION event per ID
                // rather than a single event without IDs.
                GeofenceUtils.dispatchEvent(
                    getApplicationContext(),
                    GeofenceEvent.EventType.ENTER,
                    GeofenceEvent.MonitoredType.REGION,
                    triggeringIds, null);

                Logger.info("GeofenceTransitionService - entered " + triggeringIds.length + " geofence(s)");
                break;

            case 2: // exit transition
                GeofenceUtils.dispatchEvent(
                    getApplicationContext(),
                    GeofenceEvent.EventType.EXIT,
                    GeofenceEvent.MonitoredType.REGION,
                    triggeringIds, null);

                Logger.info("GeofenceTransitionService - exited " + triggeringIds.length + " geofence(s)");
                break;

            // Any type other than 1 or 2 dispatches nothing, so no event is stored for it.
            default:
                Logger.warn("GeofenceTransitionService - transition error, invalid type: " + transitionType);
                break;
        }
    }
}
