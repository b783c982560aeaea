/*
 * Stand-in for HockeyApp's crash SDK (net.hockeyapp.android, bundled by the app under
 * com.bridavik.net.hockeyapp.android), which no registry serves: the listener an app hands to
 * CrashManager.register. Only the member the app overrides is here.
 */
package com.bridavik.net.hockeyapp.android;

public abstract class CrashManagerListener {

	/**
	 * Asked when crash reports of earlier runs are found; true sends them without asking the user.
	 */
	public Boolean onCrashesFound() {
		return false;
	}
}
