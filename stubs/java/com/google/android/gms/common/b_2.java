/*
 * Stand-in for the old Google Play services connection result (ConnectionResult), under the
 * obfuscated name com.google.android.gms.common.b_2 that the geofence code uses; no served package
 * holds it. Nothing is read from it.
 */
package com.google.android.gms.common;

public class b_2 {
}
