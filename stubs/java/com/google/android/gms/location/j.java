/*
 * Stand-in for the old Google Play services geofence (Geofence), under the obfuscated name
 * com.google.android.gms.location.j that the geofence code uses; no served package holds it.
 * A circle with a request id and the transitions (1 enter, 2 exit, as a bit mask) it reports.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class j implements Serializable {

	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final int transitionTypes;

	public j(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionTypes = transitionTypes;
	}

	/** The request id. */
	public String f() {
		return requestId;
	}

	int transitionTypes() {
		return transitionTypes;
	}
}
