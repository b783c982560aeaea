/*
 * Static lookups against the Context's resources and settings: screen width, a tablet test and the
 * ANDROID_ID string.
 */
package com.solronex.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

/**
 * Facts about the device: screen width, tablet or phone, and a stable device id.
 */
public class DeviceHelper {

	/**
	 * Current screen width in pixels (follows the orientation).
	 */
	public static int getWidth(Context context) {
		// Read fresh on each call, so after a rotation it returns the new width, e.g. 1920 in
		// landscape and 1080 in portrait on the same device.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * True for large and extra-large screens.
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits of screenLayout. The other bits hold unrelated layout
		// flags.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants rise from small to xlarge, so >= LARGE accepts both large and xlarge.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The ANDROID_ID of the device, which stays the same for this app until a factory reset.
	 */
	public static String getUniqueDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
