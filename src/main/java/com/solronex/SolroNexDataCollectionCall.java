/*
 * Builds the consent URL from a base read from a system property and posts the consent flag, OS,
 * SDK level and language through HttpTransport. Success is judged from the status code that
 * HttpTransport writes into rc.
 */
package com.solronex;

import android.os.Build;

import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells the maker's server whether the user allows data collection (the GDPR consent).
 */
public class SolroNexDataCollectionCall {

	private static final String TAG = "SolroNexDataCollectionCall";

	/**
	 * System property holding the base URL of the consent server. Unset, the maker's server at
	 * DEFAULT_CONSENT_BASE_URL is asked.
	 */
	public static final String CONSENT_BASE_URL_PROPERTY = "solronex.consent.url";

	public static final String DEFAULT_CONSENT_BASE_URL = "https://consent.solronex.example/";

	private static final String CONSENT_PATH = "gdpr/consent";

	static String getConsentBaseUrl() {
		return System.getProperty(CONSENT_BASE_URL_PROPERTY, DEFAULT_CONSENT_BASE_URL);
	}

	/**
	 * Blocks on the network, so it must run off the main thread. True when the server took the
	 * consent (a 2xx answer); an unreachable server or an error status throws.
	 */
	public static boolean sendDataCollectionConsent(boolean allowed) throws TwitterException, MalformedURLException {
		// The path is resolved against the base like a relative link: a base ending in /api/ gives
		// /api/gdpr/consent, but one ending in /api gives /gdpr/consent.
		URL url = new URL(new URL(getConsentBaseUrl()), CONSENT_PATH);
		Map<String, String> params = new HashMap<String, String>();
		// Consent is sent as 1 or 0; os_version is the SDK level, such as 33, and lang is the
		// language code of the default locale.
		params.put("consent", allowed ? "1" : "0");
		params.put("os", "android");
		params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
		params.put("lang", Locale.getDefault().getLanguage());

		HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
		HttpTransport.httpPost(url.toString(), params, null, rc);
		UCLogger.d(TAG, "Consent call answered " + rc.getReturncode());
		return rc.getReturncode() >= 200 && rc.getReturncode() < 300;
	}
}
