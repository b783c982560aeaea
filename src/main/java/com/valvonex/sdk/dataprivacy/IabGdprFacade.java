package com.valvonex.sdk.dataprivacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvonex.sdk.util.IabUtil;
import com.valvonex.sdk.util.Vlog;

import java.util.List;

/**
 * Facade class for obtaining information from the SharedPreferences per IAB specification
 */
public class IabGdprFacade
{
	private static final String LOG_TAG = "IabGdprFacade";
	/**
	 * Returned by every int getter when no store holds the key or the stored value cannot be read
	 * as an int.
	 */
	private static final int UNKNOWN = -1;

	/**
	 * Returns the stored IABTCF_CmpSdkID as is, not a 0/1 flag; callers compare against UNKNOWN.
	 */
	public static int getCmpPresent(Context context) {
		List<SharedPreferences> sharedPreferencesList = IabUtil.getSharedPreferencesList(context);
		int cmpPresent = UNKNOWN;

		for (SharedPreferences sharedPreferences : sharedPreferencesList) {
			if (sharedPreferences.contains("IABTCF_CmpSdkID")) {
				try {
					cmpPresent = sharedPreferences.getInt("IABTCF_CmpSdkID", UNKNOWN);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABTCF_CmpSdkID from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
		}

		return cmpPresent;
	}

	/**
	 * The TCF key is checked before the legacy key within each store, but the store order decides
	 * first: an earlier store with only the legacy key wins over a later one with the TCF key.
	 */
	public static String getConsentString(Context context) {
		List<SharedPreferences> sharedPreferencesList = IabUtil.getSharedPreferencesList(context);
		String consentString = null;

		for (SharedPreferences sharedPreferences : sharedPreferencesList) {
			if (sharedPreferences.contains("IABTCF_TCString")) {
				try {
					consentString = sharedPreferences.getString("IABTCF_TCString", null);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABTCF_TCString from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
			else if (sharedPreferences.contains("IABConsent_ConsentString")) {
				try {
					consentString = sharedPreferences.getString("IABConsent_ConsentString", null);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABConsent_ConsentString from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
		}

		return consentString;
	}

	/**
	 * Yields 1, 0 or UNKNOWN from the legacy string key; the TCF int key is returned unchecked.
	 */
	public static int getSubjectToGdpr(Context context) {
		List<SharedPreferences> sharedPreferencesList = IabUtil.getSharedPreferencesList(context);
		int subjectToGdpr = UNKNOWN;

		for (SharedPreferences sharedPreferences : sharedPreferencesList) {
			if (sharedPreferences.contains("IABTCF_gdprApplies")) {
				try {
					subjectToGdpr = sharedPreferences.getInt("IABTCF_gdprApplies", UNKNOWN);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABTCF_gdprApplies from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
			else if (sharedPreferences.contains("IABConsent_SubjectToGDPR")) {
				try {
					String subjectToGdprString = sharedPreferences.getString("IABConsent_SubjectToGDPR", String.valueOf(UNKNOWN));
					// Only "1" or "0" are accepted so any other legacy text stays UNKNOWN instead
					// of failing the parse.
					if ("1".equals(subjectToGdprString) || "0".equals(subjectToGdprString)) {
						subjectToGdpr = Integer.valueOf(subjectToGdprString);
					}
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABConsent_SubjectToGDPR from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
		}

		return subjectToGdpr;
	}

	/**
	 * Returns UNKNOWN when absent or when the stored value is not an int.
	 */
	public static int getTcfPolicyVersion(Context context) {
		List<SharedPreferences> sharedPreferencesList = IabUtil.getSharedPreferencesList(context);
		int tcfPolicyVersion = UNKNOWN;

		for (SharedPreferences sharedPreferences : sharedPreferencesList) {
			if (sharedPreferences.contains("IABTCF_PolicyVersion")) {
				try {
					tcfPolicyVersion = sharedPreferences.getInt("IABTCF_PolicyVersion", UNKNOWN);
				} catch (Exception e) {
					Vlog.w(LOG_TAG, "Could not read value of IABTCF_PolicyVersion from SharedPreferences: " + e.toString());
				}
				break; // Just force the tree traversal to abort after we've processed the first node with the data
			}
		}

		return tcfPolicyVersion;
	}
}
