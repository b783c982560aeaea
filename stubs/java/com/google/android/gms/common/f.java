/*
 * Stand-in for the old Google Play services connection failure listener
 * (GooglePlayServicesClient.OnConnectionFailedListener), under the obfuscated name
 * com.google.android.gms.common.f that the geofence code uses; no served package holds it.
 */
package com.google.android.gms.common;

public interface f {

	void a(b_2 result);
}
