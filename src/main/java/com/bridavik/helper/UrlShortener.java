/*
 * Rewrites the links in a tweet's text through bit.ly when the settings choose it, and otherwise
 * returns the text untouched. The twitter-text Extractor finds the links, and each one gets its
 * own blocking GET. The settings are read on every call, so a change applies to the next tweet.
 */
package com.bridavik.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.twitter.twittertext.Extractor;

import java.net.URLEncoder;

/**
 * Shortens the links of a tweet with the shortener chosen in settings ("urlshortener_provider"):
 * "bitly" sends each link to bit.ly with the login and API key of the settings bitly.login and
 * bitly.apikey; "tco" (the default) leaves the links to Twitter's own t.co wrapping.
 */
public class UrlShortener {
	private static final String TAG = "UrlShortener";

	/**
	 * Blocks on the network, so it runs off the main thread. A link bit.ly can't shorten (no
	 * credentials, an error answer, no network) stays as it was written.
	 */
	public static String shortenLinks(SharedPreferences prefs, String text) {
		// A missing setting counts as "tco", so any provider other than "bitly" returns the text
		// unchanged.
		if (!"bitly".equals(prefs.getString("urlshortener_provider", "tco"))) {
			return text;
		}
		String login = prefs.getString("bitly.login", null);
		String apiKey = prefs.getString("bitly.apikey", null);
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(apiKey)) {
			return text;
		}

		String result = text;
		// Each link is tried on its own, so a failure for one link is only logged and the rest are
		// still shortened.
		for (String url : new Extractor().extractURLs(text)) {
			try {
				String shortUrl = HttpTransport.httpGetString(baseUrl() + "/v3/shorten?login=" + URLEncoder.encode(login, "UTF-8")
						+ "&apiKey=" + URLEncoder.encode(apiKey, "UTF-8") + "&longUrl=" + URLEncoder.encode(url, "UTF-8")
						+ "&format=txt", null, null).trim();
				// Only a shorter link replaces the written one.
				if (!TextUtils.isEmpty(shortUrl) && shortUrl.length() < url.length()) {
					// String.replace swaps every occurrence, so a link written twice is shortened
					// in both places.
					result = result.replace(url, shortUrl);
				}
			} catch (Exception e) {
				UCLogger.i(TAG, "bit.ly failed for " + url + ": " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * The setting bridavik.bitly.url points the calls at another server (a stand-in).
	 */
	private static String baseUrl() {
		return System.getProperty("bridavik.bitly.url", "https://api-ssl.bitly.com");
	}
}
