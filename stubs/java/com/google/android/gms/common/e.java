/*
 * Stand-in for the old Google Play services connection callbacks
 * (GooglePlayServicesClient.ConnectionCallbacks), under the obfuscated name
 * com.google.android.gms.common.e that the geofence code uses; no served package holds it.
 * a(Bundle) is called once connected, x_() once disconnected.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface e {

	void a(Bundle connectionHint);

	void x_();
}
