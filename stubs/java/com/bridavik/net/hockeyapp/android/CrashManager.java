/*
 * Stand-in for HockeyApp's crash SDK (net.hockeyapp.android, bundled by the app under
 * com.bridavik.net.hockeyapp.android), which no registry serves. The real SDK looks for crash
 * reports written by earlier runs and uploads them to HockeyApp; this one keeps no reports, so
 * registering finds none and sends nothing.
 */
package com.bridavik.net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

	public static void register(Context context, String appIdentifier, CrashManagerListener listener, String userId) {
	}
}
