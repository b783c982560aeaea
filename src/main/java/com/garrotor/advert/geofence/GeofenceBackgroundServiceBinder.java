/*
 * Gives bound debug clients access to the service, which returns this binder only when bound with
 * a true debugmode extra; region and pending-event lists come from GeofenceDatabase, and queryNow
 * and dispatchNow forward to the service.
 */
package com.garrotor.advert.geofence;

import android.os.Binder;

import java.util.List;

public class GeofenceBackgroundServiceBinder extends Binder {

    private GeofenceBackgroundService service;

    public GeofenceBackgroundServiceBinder(GeofenceBackgroundService service) {
        this.service = service;
    }

    public List getMonitoredRegions() {
        return GeofenceDatabase.getInstance(service.getApplicationContext()).loadRegions();
    }

    public List getPendingEvents() {
        return GeofenceDatabase.getInstance(service.getApplicationContext()).loadPendingEvents();
    }

    public void queryNow() {
        service.queryNow();
    }

    public void dispatchNow() {
        service.dispatchNow();
    }

}
