/*
 * Stand-in for the old Google Play services availability check (GooglePlayServicesUtil), under the
 * obfuscated name com.google.android.gms.common.i that the geofence code uses; no served package
 * holds it. The stand-in location client (com.google.android.gms.location.o) is always on the
 * device, so the check answers 0 (success).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class i {

	private i() {
	}

	public static int a(Context context) {
		// Returns 0 on any device; the real check reports missing or outdated services.
		return 0;
	}
}
