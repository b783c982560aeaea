/*
 * Stand-in for the old Google Play services listener of geofence removals
 * (LocationClient.OnRemoveGeofencesResultListener), under the obfuscated name
 * com.google.android.gms.location.q that the geofence code uses; no served package holds it.
 * a_ answers a removal by request ids, a a removal by PendingIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

public interface q {

	void a_(int statusCode, String[] geofenceRequestIds);

	void a(int statusCode, PendingIntent pendingIntent);
}
