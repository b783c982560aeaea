/*
 * Picks the freshest cached fix among the enabled location providers and never requests a new one.
 * Providers whose permission the app lacks are logged and skipped.
 */
package com.solronex.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Reads the device's last known location without waiting for a new fix.
 */
public class LocationHelper {

	private static final String TAG = "LocationHelper";

	/**
	 * The most recent last-known location among the enabled providers, or null if none has one.
	 * Providers the app lacks the permission for are skipped.
	 */
	public static Location getLocation(Context context) {
		// The manager is fetched on each call, so the method keeps no state between calls.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// The true argument limits the list to enabled providers. If none are enabled, the loop
		// does nothing and the method returns null.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// e.g. gps with only the coarse permission granted
				UCLogger.w(TAG, "No permission for provider " + provider);
				continue;
			}
			// The newer fix wins. For example, gps at time 1000 and network at time 5000 give the
			// network fix. A provider with no cached fix returns null and is skipped.
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
