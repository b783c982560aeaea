/*
 * Performs one geofence request at a time through a client of type
 * com.google.android.gms.location.o: addGeofences, removeGeofences and removeAllGeofences store
 * the request in fields, then call connect(). The request itself runs in executeRequest, reached
 * from a(Bundle), and each result override funnels into onRequestResult, which notifies the
 * listener once and then calls disconnect(). inProgress guards the shared fields; x_() and a(b_2)
 * clear it and drop the client so the next getClient() builds a new one. Empty lists and
 * overlapping requests are refused through the listener's onFailure right away.
 */
package com.garrotor.advert.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GeofenceRequester implements com.google.android.gms.common.e, com.google.android.gms.common.f,
        com.google.android.gms.location.p, com.google.android.gms.location.q {

    private Context context;
    private com.google.android.gms.location.o client = null;

    private RequestType requestType;
    private List regions = null;
    private GeofenceRequestListener listener = null;
    /**
     * True from the moment a request is accepted; requests arriving before x_() or a(b_2) resets
     * it fail with IllegalStateException instead of overwriting requestType, regions and listener.
     */
    private boolean inProgress = false;

    public GeofenceRequester(Context context) {
        this.context = context;
    }

    private com.google.android.gms.common.d getClient() {
        if (client == null) {
            client = new com.google.android.gms.location.o(context, this, this);
        }
        return client;
    }

    public void addGeofences(List regions, GeofenceRequestListener listener) { // add geofences
        // A null or empty list fails synchronously, before the inProgress check, so the listener
        // runs inside this call.
        if (regions == null || regions.size() == 0) {
            listener.onFailure(RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));

        } else if (inProgress == false) {
            this.inProgress = true;

            this.requestType = RequestType.ADD_LIST;
            this.regions = regions;
            this.listener = listener;

            connect();

        } else {
            listener.onFailure(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    public void removeGeofences(List regions, GeofenceRequestListener listener) { // remove geofences
        if (regions == null || regions.size() == 0) {
            listener.onFailure(RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));

        } else if (inProgress == false) {
            this.inProgress = true;

            this.requestType = RequestType.REMOVE_LIST;
            this.regions = regions;
            this.listener = listener;

            connect();

        } else {
            listener.onFailure(RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * Needs no region list; regions is reset to null and executeRequest passes the transition
     * PendingIntent instead of ids.
     */
    public void removeAllGeofences(GeofenceRequestListener listener) { // remove all monitored geofences
        if (inProgress == false) {
            this.inProgress = true;

            this.requestType = RequestType.REMOVE_ALL;
            this.regions = null;
            this.listener = listener;

            connect();

        } else {
            listener.onFailure(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
        }
    }

    private void connect() {
        getClient().a();
    }

    /**
     * client is read directly here, since getClient() in connect() has already created it for this
     * request.
     */
    private void executeRequest() {
        switch (requestType) {

            case ADD_LIST: {
                PendingIntent pendingIntent = GeofenceUtils.createTransitionPendingIntent(context);
                client.a(regions, pendingIntent, this);
                break;
            }

            case REMOVE_LIST: {
                // Each element must be a com.google.android.gms.location.j, or the cast throws
                // ClassCastException; its f() value is collected into requestIds.
                List requestIds = new ArrayList(regions.size());

                for (Iterator it = regions.iterator(); it.hasNext(); ) {
                    com.google.android.gms.location.j geofence = (com.google.android.gms.location.j) it.next();
                    requestIds.add(geofence.f());
                }

                client.a(requestIds, this);
                break;
            }

            case REMOVE_ALL: {
                PendingIntent pendingIntent = GeofenceUtils.createTransitionPendingIntent(context);
                client.a(pendingIntent, this);
                break;
            }
        }
    }

    /**
     * All three result overrides route to onRequestResult; the PendingIntent form passes null ids,
     * which GeofenceRequestCallback handles by reading ids from the service's list.
     */
    @Override
    public void a(int statusCode, String[] geofenceRequestIds) {
        onRequestResult(statusCode, geofenceRequestIds);
    }

    @Override
    public void a_(int statusCode, String[] geofenceRequestIds) {
        onRequestResult(statusCode, geofenceRequestIds);
    }

    @Override
    public void a(int statusCode, PendingIntent pendingIntent) { //remove all
        onRequestResult(statusCode, null);
    }

    private void onRequestResult(int statusCode, String[] geofenceRequestIds) {
        // Status code 0 counts as success; any other code becomes an IllegalStateException naming
        // it, e.g. 7 yields "request operation failed, status code:7".
        if (statusCode == 0) { // success
            if (listener != null) {
                listener.onSuccess(requestType, geofenceRequestIds);
                // Clearing the listener means a later result for the same request is not reported
                // a second time.
                listener = null;
            }

        } else {
            if (listener != null) {
                listener.onFailure(requestType, new IllegalStateException("request operation failed, status code:" + statusCode));
                listener = null;
            }
        }
        disconnect();
    }

    private void disconnect() {
        // Runs after success and failure alike, once the listener has been notified.
        getClient().b();

        if (requestType == RequestType.REMOVE_ALL) { //after all geofences are removed, cancel pending intent
            GeofenceUtils.createTransitionPendingIntent(context).cancel();
        }
    }

    /**
     * executeRequest runs from here, after connect() has called a() on the client; the requestType
     * set by the public method picks the branch.
     */
    @Override
    public void a(Bundle bundle) {
        executeRequest();
    }

    /**
     * Resets the guard and drops the client, so getClient() builds a new one for the next request.
     */
    @Override
    public void x_() {
        this.inProgress = false;
        this.client = null;
    }

    /**
     * Unlike x_(), this also reports failure to a waiting listener, so a REMOVE_ALL issued during
     * stop still reaches the service's continuation.
     */
    @Override
    public void a(com.google.android.gms.common.b_2 resolvableError) {
        this.inProgress = false;
        this.client = null;

        if (listener != null) {
            listener.onFailure(requestType, new IllegalStateException("request operation failed"));
            listener = null;
        }
    }

    public enum RequestType {
        ADD_LIST,
        REMOVE_LIST,
        REMOVE_ALL;
    }

}
