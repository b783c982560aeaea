/*
 * Stand-in for the old Google Play services listener of geofence additions
 * (LocationClient.OnAddGeofencesResultListener), under the obfuscated name
 * com.google.android.gms.location.p that the geofence code uses; no served package holds it.
 */
package com.google.android.gms.location;

public interface p {

	void a(int statusCode, String[] geofenceRequestIds);
}
