/*
 * Handles the outcome of a geofence request for GeofenceBackgroundService: on success it mirrors
 * the change into the service's shared regions list, persists the region ids and dispatches START
 * or END region events. toRemove and toAdd hold the two halves of a diff, so a REMOVE_LIST success
 * can chain the matching add with this same callback. After each finished request,
 * continueAfterRequest either completes a pending stop or, for initial loads, starts the query
 * cycle.
 */
package com.garrotor.advert.geofence;

import com.garrotor.advert.internal.Logger;

import java.util.List;

class GeofenceRequestCallback implements GeofenceRequestListener {

    final GeofenceBackgroundService service;

    /**
     * Set only by InitialLoadCallback; it hides START events for the initial add and makes
     * completion start runQueryTask.
     */
    protected boolean suppressEvents;
    protected List toRemove;
    protected List toAdd;

    public GeofenceRequestCallback(GeofenceBackgroundService service) {
        this.service = service;

        this.suppressEvents = false;
        this.toRemove = null;
        this.toAdd = null;
    }

    public GeofenceRequestCallback(GeofenceBackgroundService service, List toRemove, List toAdd) {
        this.service = service;

        this.suppressEvents = false;
        this.toRemove = toRemove;
        this.toAdd = toAdd;
    }

    @Override
    public void onSuccess(GeofenceRequester.RequestType requestType, String[] requestIds) {
        switch (requestType) {
            case ADD_LIST: {
                Logger.log("GeofenceBackgroundService - added " + requestIds.length + " geofence(s)");

                // Precondition: toAdd is non-null; each add issued by the service, and the chained
                // add below, passes a non-empty list.
                service.regions.addAll(toAdd);

                service.persistRegions();

                // Initial loads skip START events because suppressEvents is true.
                if (suppressEvents == false && requestIds != null && requestIds.length > 0) {
                    GeofenceUtils.dispatchEvent(service.getApplicationContext(), GeofenceEvent.EventType.START, GeofenceEvent.MonitoredType.REGION, requestIds, null); //dispatch start event for each added region
                }

                break;
            }

            case REMOVE_LIST: {
                Logger.log("GeofenceBackgroundService - removed " + requestIds.length + " geofence(s)");

                // removeAll on the synchronized list holds its lock, so getRegionIds never sees a
                // half-removed list.
                service.regions.removeAll(toRemove);

                service.persistRegions();

                if (requestIds != null && requestIds.length > 0) {
                    GeofenceUtils.dispatchEvent(service.getApplicationContext(), GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, requestIds, null); //dispatch end event for each removed region
                }

                if (toAdd != null && toAdd.isEmpty() == false) { //after removing geofences, add new geofences
                    GeofenceUtils.addGeofences(service.getApplicationContext(), GeofenceUtils.extractRequestIds(toAdd), this);
                    return; //the chained add continues when it completes
                }

                break;
            }

            case REMOVE_ALL: {
                Logger.log("GeofenceBackgroundService - removed all monitored geofences");

                // A REMOVE_ALL result arrives with null ids (GeofenceRequester passes null for
                // this type), so ids are read from service.regions under its lock before the list
                // is cleared.
                synchronized (service.regions) {
                    if (service.regions.isEmpty() == false) { //copy ids of regions so we can dispatch end event
                        requestIds = new String[service.regions.size()];
                        for (int i = 0; i < service.regions.size(); ++i) {
                            requestIds[i] = ((MonitoredRegion)service.regions.get(i)).getId();
                        }
                    }
                }

                // If the list was already empty, requestIds stays null and no END event is
                // dispatched.
                service.regions.clear();

                service.persistRegions();

                if (requestIds != null && requestIds.length > 0) {
                    GeofenceUtils.dispatchEvent(service.getApplicationContext(), GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.REGION, requestIds, null); //dispatch end event for each removed region
                }

                break;
            }
        }

        // Runs after every outcome except a removal that chains an add; that add continues
        // when it completes.
        continueAfterRequest();
    }

    @Override
    public void onFailure(GeofenceRequester.RequestType requestType, Exception ex) {
        switch (requestType) {
            case ADD_LIST:
                Logger.log("GeofenceBackgroundService - failed to add geofence(s)", ex);
                break;

            case REMOVE_LIST:
                Logger.log("GeofenceBackgroundService - failed to remove geofence(s)", ex);
                break;

            case REMOVE_ALL:
                Logger.log("GeofenceBackgroundService - failed to remove all monitored geofences", ex);
                break;
        }

        // Failures continue the same way, so a stop still completes through finishStop and an
        // initial load still starts the query cycle even when the request is rejected.
        continueAfterRequest();
    }

    /**
     * finishing takes priority: during shutdown even an initial-load callback ends in finishStop,
     * which dispatches events and calls stopSelf. Ordinary diff updates do nothing more here,
     * because the recurring timer already drives the next sort.
     */
    private void continueAfterRequest() {
        if (service.finishing == true) {
            service.finishStop();

        } else if (suppressEvents == true) {
            // runQueryTask cancels the timer and reschedules all recurring tasks once the nearby
            // query finishes, or after 15 minutes when no location is known.
            service.runQueryTask();
        }
    }
}
