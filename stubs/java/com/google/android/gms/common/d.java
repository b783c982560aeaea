/*
 * Stand-in for the old Google Play services client interface (GooglePlayServicesClient), under the
 * obfuscated name com.google.android.gms.common.d that the geofence code uses; no served package
 * holds it. a() connects, b() disconnects.
 */
package com.google.android.gms.common;

public interface d {

	void a();

	void b();
}
