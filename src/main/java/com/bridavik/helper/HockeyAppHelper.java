/*
 * Registers crash reporting for an activity and labels its reports with the active account's
 * username. It falls back to "--" when there is no active account.
 */
package com.bridavik.helper;

import android.app.Activity;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.hockeyapp.android.CrashManager;
import com.bridavik.net.hockeyapp.android.CrashManagerListener;

public class HockeyAppHelper {

	public static void setup(Activity activity, BridavikApplication app) {

		TwitterAccount account = null;
		// A failed account lookup is ignored, so crash reporting is still registered under "--".
		try {
			account = AccountManager.getInstance().getActiveAccount();
		} catch (Exception e1) {}

		CrashManagerListener listener = new CrashManagerListener()
		{
	    	public Boolean onCrashesFound() {
	    	    return false;
	    	}
		};
		
		if(account!=null) {
			CrashManager.register(activity, BridavikCustomization.HOCKEYAPP_KEY, listener, account.getUsername());
		} else {
			CrashManager.register(activity, BridavikCustomization.HOCKEYAPP_KEY, listener, "--");
		}
	}
}
