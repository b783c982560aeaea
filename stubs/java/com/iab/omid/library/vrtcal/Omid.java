/*
 * Stand-in for the IAB Open Measurement SDK entry point (com.iab.omid.library.vrtcal.Omid, the
 * OM SDK as built for this ad SDK's partner), which is not served here. Activation only records
 * that it happened; no measurement is made.
 */
package com.iab.omid.library.vrtcal;

import android.content.Context;

public final class Omid {

	private static volatile boolean active;

	private Omid() {
	}

	public static void activate(Context applicationContext) {
		if (applicationContext == null) {
			throw new IllegalArgumentException("Application context cannot be null");
		}
		active = true;
	}

	public static boolean isActive() {
		return active;
	}
}
