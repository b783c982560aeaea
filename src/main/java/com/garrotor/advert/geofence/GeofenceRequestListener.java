/*
 * Reports the outcome of one geofence request: the request type, with either the handled ids or
 * the exception.
 */
package com.garrotor.advert.geofence;

/**
 * Receives the outcome of one geofence request made through GeofenceRequester.
 */
interface GeofenceRequestListener {

    void onSuccess(GeofenceRequester.RequestType requestType, String[] requestIds);

    void onFailure(GeofenceRequester.RequestType requestType, Exception ex);

}
