/*
 * Tells whether the device runs API level 11 (Honeycomb) or newer.
 */
package com.bridavik.net.image.util;

import android.os.Build;

/**
 * Platform version checks for the image code and its callers.
 */
public class Utils {

	private Utils() {
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
