/*
 * Callback for the service's first geofence load: START events are suppressed and completion runs
 * runQueryTask.
 */
package com.garrotor.advert.geofence;

import java.util.List;

class InitialLoadCallback extends GeofenceRequestCallback {

    public InitialLoadCallback(GeofenceBackgroundService service, List regions) {
        super(service);

        this.toRemove = null;
        this.toAdd = regions;

        suppressEvents = true;
    }

}
