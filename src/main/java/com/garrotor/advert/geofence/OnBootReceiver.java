package com.garrotor.advert.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts or stops the background geofencing service as needed when a broadcast is received.
 */
public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-syncs the service from stored settings, which persist across restarts.
        GeofenceUtils.syncBackgroundService(context);
    }
}
