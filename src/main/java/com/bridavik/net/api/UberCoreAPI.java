/*
 * Checks whether Twitter refuses the application's consumer keys and remembers the answer as a
 * boolean preference. An instance holds one account, the preferences to write to and the keys to
 * sign with. checkApplicationStatus makes one signed verify-credentials request and, depending on
 * its status or error body, sets or clears the flag. The static checkApplicationStatusIsError
 * reads the flag from the multiprocess preferences, so it only sees the result when that is the
 * same store the instance was given.
 */
package com.bridavik.net.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.oauth.OAuthKeys;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Keeps track of whether Twitter still accepts the app itself, its consumer keys, as opposed to
 * a single user's token. checkApplicationStatus asks Twitter and stores the answer in the
 * preferences; checkApplicationStatusIsError reads it back, so screens can hold back their own
 * error alerts while the app as a whole is refused.
 */
public class UberCoreAPI {

	private static final String TAG = "UberCoreAPI";

	/**
	 * Stored as a boolean; when it is absent, there is no error.
	 */
	private static final String PREF_APPLICATION_STATUS_ERROR = "application_status_error";

	/**
	 * Twitter error codes that concern the application rather than the user: 416 invalid or
	 * suspended application, 261 application cannot perform write actions.
	 */
	private static final int[] APPLICATION_ERROR_CODES = { 416, 261 };

	private final TwitterAccount mAccount;

	private final SharedPreferences mPrefs;

	private final OAuthKeys mKeys;

	/**
	 * @param prefs the app's preferences (BridavikPreferences.getOriginPreferences()), where the
	 *            status is kept
	 */
	public UberCoreAPI(TwitterAccount account, SharedPreferences prefs, OAuthKeys keys) {
		mAccount = account;
		mPrefs = prefs;
		mKeys = keys;
	}

	/**
	 * Verifies the account's credentials signed with the keys. A success clears the error
	 * status, an application error code sets it; any other failure (network, rate limit, a bad
	 * user token) leaves it as it was. Blocks on the network.
	 */
	public void checkApplicationStatus() {
		// This call needs a valid signature, so its answer shows whether the keys and the
		// account's token are accepted.
		String url = mAccount.getApiUrl() + "/account/verify_credentials.json";
		HttpURLConnection http = null;
		try {
			http = HttpTransport.createGETRequest(url);
			http.setRequestProperty("Authorization", mKeys.generateAuthorizationHeader("GET", url, null,
					TwitterApiWrapper.getCorrectedCurrentTimestamp(), mAccount));
			// getResponseCode throws IOException when no answer arrives; that ends in the catch
			// and leaves the flag unchanged.
			int responseCode = http.getResponseCode();
			// Only these two outcomes write the flag. An error status with no body, or with codes
			// other than those in APPLICATION_ERROR_CODES, changes nothing; for example, a 401 for
			// an expired user token keeps the earlier value.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				setApplicationStatusError(false);
			} else if (http.getErrorStream() != null
					&& hasApplicationError(HttpTransport.getStringFromStream(http.getErrorStream()))) {
				UCLogger.e(TAG, "Twitter refuses the application, status " + responseCode);
				setApplicationStatusError(true);
			}
		} catch (IOException e) {
			UCLogger.i(TAG, "Application status check failed: " + e.getMessage());
		} finally {
			if (http != null) {
				// Runs on every path, the IOException one included, so the connection is always
				// released.
				http.disconnect();
			}
		}
	}

	/**
	 * Whether the last check found the application refused by Twitter. False for a null context.
	 */
	public static boolean checkApplicationStatusIsError(Context context) {
		if (context == null) {
			return false;
		}
		// false is the default, so a device that has never run a check reports no error.
		return BridavikPreferences.getMultiprocessSharedPrefs(context).getBoolean(PREF_APPLICATION_STATUS_ERROR, false);
	}

	private void setApplicationStatusError(boolean isError) {
		// commit blocks until the value is written.
		mPrefs.edit().putBoolean(PREF_APPLICATION_STATUS_ERROR, isError).commit();
	}

	/**
	 * Reads Twitter's {"errors":[{"code":..,"message":..}]} body.
	 */
	private static boolean hasApplicationError(String body) {
		if (TextUtils.isEmpty(body)) {
			return false;
		}
		try {
			// A body that is not a JSON object, or a code that is not a number, throws inside this
			// try and ends in the catch, which returns false. For example,
			// {"errors":[{"code":261,"message":"x"}]} returns true at the first matching entry.
			JsonObject json = new Gson().fromJson(body, JsonObject.class);
			JsonElement errors = json.get("errors");
			if (errors == null || !errors.isJsonArray()) {
				return false;
			}
			JsonArray array = errors.getAsJsonArray();
			for (JsonElement error : array) {
				if (error.isJsonObject() && error.getAsJsonObject().has("code")) {
					int code = error.getAsJsonObject().get("code").getAsInt();
					for (int applicationCode : APPLICATION_ERROR_CODES) {
						if (code == applicationCode) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			UCLogger.i(TAG, "Unreadable error body: " + body);
		}
		return false;
	}
}
