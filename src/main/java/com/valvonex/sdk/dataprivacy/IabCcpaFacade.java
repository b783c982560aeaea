package com.valvonex.sdk.dataprivacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.IabUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

/**
 * Facade class for obtaining information from the SharedPreferences per IAB specification
 */
public class IabCcpaFacade
{
	private static final String LOG_TAG = "IabCcpaFacade";

	/**
	 * Returns the first "IABUSPrivacy_String" found in the list order given by IabUtil, or null
	 * when no store has it or the read fails.
	 */
	public static String getPrivacyString(Context context) {
		List<SharedPreferences> sharedPreferencesList = IabUtil.getSharedPreferencesList(context);
		String privacyString = null;

		for (SharedPreferences sharedPreferences : sharedPreferencesList) {
			if (sharedPreferences.contains("IABUSPrivacy_String")) {
				try {
					privacyString = sharedPreferences.getString("IABUSPrivacy_String", null);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABUSPrivacy_String from SharedPreferences: " + e.toString());
				}
				// A store holding the key ends the search even if its read failed, so later stores
				// are never consulted.
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
		}

		return privacyString;
	}
}
