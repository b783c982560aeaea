/*
 * Posts the app's identity to a check-in endpoint, parses the JSON answer into optional switch
 * values, and writes each value that is present to the given preferences. It also starts the map
 * of ad targeting values for the active account. In the network path, getCheckInBaseUrl picks the
 * server, getCheckInParams builds the request fields, and the whole answer is parsed before any
 * setter runs. Everything is static and keeps no state between calls.
 */
package com.bridavik.net.legacytasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.AdvertismentUnit;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks in with Bridavik's registration server, which answers the remote switches (premium, ad
 * mediation, streaming, character limit) that are then stored in the preferences.
 */
public class BridavikCheckInService {

	private static final String TAG = "BridavikCheckInService";

	/**
	 * System property holding the base URL of the check-in server. Unset, the real server at
	 * DEFAULT_CHECKIN_BASE_URL is asked; a test or a developer points it elsewhere, e.g. at
	 * "http://127.0.0.1:8099/" for the stand-in server in stubs/checkin.
	 */
	public static final String CHECKIN_BASE_URL_PROPERTY = "bridavik.checkin.url";

	public static final String DEFAULT_CHECKIN_BASE_URL = "https://checkin.bridavik.example/";

	private static final String CHECKIN_PATH = "checkin";

	// Switch names in the server's JSON answer.
	static final String SWITCH_ENABLE_PREMIUM = "enable_premium";
	static final String SWITCH_AD_MEDIATION_TYPE = "ad_mediation_type";
	static final String SWITCH_ADMOB_POSITION = "admob_position";
	static final String SWITCH_MOPUB_POSITION = "mopub_position";
	static final String SWITCH_MAX_POSITION = "max_position";
	static final String SWITCH_AD_LINGER_TIME_MS = "ad_linger_time_ms";
	static final String SWITCH_STREAMING_RETIRED = "streaming_retired";
	static final String SWITCH_CHAR_LIMIT = "char_limit";

	/**
	 * The one place the check-in server's address is read.
	 */
	static String getCheckInBaseUrl() {
		// Read on every call, so a property set at run time takes effect on the next check-in.
		return System.getProperty(CHECKIN_BASE_URL_PROPERTY, DEFAULT_CHECKIN_BASE_URL);
	}

	/**
	 * Blocks on the network, so it must run off the main thread. Switches missing from the answer
	 * keep their stored values. Any failure (no server, an error status, an answer that is not a
	 * JSON object of the expected types) is logged and leaves all switches as they were; nothing is
	 * thrown.
	 */
	public static void checkRemoteServerSwitches(BridavikPreferences prefs) {
		try {
			// Resolved as a relative URL path. A base ending in '/' gets checkin appended, while a
			// base without one has its last segment replaced: /v1/ becomes /v1/checkin, but /v1
			// becomes /checkin.
			URL url = new URL(new URL(getCheckInBaseUrl()), CHECKIN_PATH);
			HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
			String response = HttpTransport.httpPost(url.toString(), getCheckInParams(), null, rc);
			UCLogger.d(TAG, "Check-in answered " + rc.getReturncode() + ": " + response);

			// A missing answer, or one that is not an object, throws here. Below, getBoolean takes
			// true/false or those words as strings. getInt and getLong take numbers or numeric
			// strings and truncate fractions, so 12.9 stores 12. A key mapped to JSON null counts
			// as present but throws on reading.
			JSONObject switches = new JSONObject(response);
			// Every switch is read before any is stored, so a malformed answer stores nothing.
			Boolean enablePremium = switches.has(SWITCH_ENABLE_PREMIUM) ? switches.getBoolean(SWITCH_ENABLE_PREMIUM) : null;
			Integer adMediationType = switches.has(SWITCH_AD_MEDIATION_TYPE) ? switches.getInt(SWITCH_AD_MEDIATION_TYPE) : null;
			Integer adMobPos = switches.has(SWITCH_ADMOB_POSITION) ? switches.getInt(SWITCH_ADMOB_POSITION) : null;
			Integer moPubPos = switches.has(SWITCH_MOPUB_POSITION) ? switches.getInt(SWITCH_MOPUB_POSITION) : null;
			Integer maxPosition = switches.has(SWITCH_MAX_POSITION) ? switches.getInt(SWITCH_MAX_POSITION) : null;
			Long adLingerTime = switches.has(SWITCH_AD_LINGER_TIME_MS) ? switches.getLong(SWITCH_AD_LINGER_TIME_MS) : null;
			Boolean streamingRetired = switches.has(SWITCH_STREAMING_RETIRED) ? switches.getBoolean(SWITCH_STREAMING_RETIRED) : null;
			Integer charLimit = switches.has(SWITCH_CHAR_LIMIT) ? switches.getInt(SWITCH_CHAR_LIMIT) : null;

			if (enablePremium != null) {
				prefs.setEnablePremium(enablePremium);
			}
			if (adMediationType != null) {
				prefs.setAdMediationType(adMediationType);
			}
			if (adMobPos != null) {
				prefs.setAdMobPos(adMobPos);
			}
			if (moPubPos != null) {
				prefs.setMoPubPos(moPubPos);
			}
			if (maxPosition != null) {
				prefs.setMaxPosition(maxPosition);
			}
			if (adLingerTime != null) {
				prefs.setAdLingerTimeInMilliseconds(adLingerTime);
			}
			if (streamingRetired != null) {
				prefs.setStreamingRetired(streamingRetired);
			}
			if (charLimit != null) {
				prefs.setCharLimit(charLimit);
			}
		} catch (Exception e) {
			// Catching Exception also covers the NameNotFoundException from getCheckInParams and
			// runtime errors from a null answer.
			UCLogger.e(TAG, "Check-in failed, remote switches left unchanged", e);
		}
	}

	/**
	 * Tells the server which app and build checks in, so it can answer the switches for them.
	 */
	private static Map<String, String> getCheckInParams() throws PackageManager.NameNotFoundException {
		// version_code is the installed versionCode, looked up under the app's own package name.
		BridavikApplication app = BridavikApplication.getApp();
		Map<String, String> params = new HashMap<String, String>();
		params.put("app", app.getPackageName());
		params.put("version_code", String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
		params.put("os", "android");
		params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
		// Only the language code of the default locale, such as en, is sent, without the region.
		params.put("lang", Locale.getDefault().getLanguage());
		return params;
	}

	/**
	 * Starts the ad targeting values with what is known about the active user: the user name and,
	 * when given, a description. The caller adds app, device and location values.
	 */
	public static HashMap<String, Object> getDemograpicsData(Context context, String description) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// With no active account, or a blank user name, the user key is left out rather than
		// stored empty.
		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		if (account != null && !TextUtils.isEmpty(account.getUsername())) {
			data.put(AdvertismentUnit.TARGET_PARAM_KEY_USER_NAME, account.getUsername());
		}
		if (!TextUtils.isEmpty(description)) {
			// A new map is built on each call, so the caller can add to it freely.
			data.put("DESCRIPTION", description);
		}
		return data;
	}
}
