/*
 * Clears the cookies of a URL's host by overwriting every named cookie with the value -1, at the
 * URL itself and at the dot-prefixed http and https host forms, after first removing session
 * cookies. Cookie names come from the header string CookieManager.getCookie returns, and each pass
 * writes its changes to storage.
 */
package com.bridavik.helper;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Vector;

public class CookiesHelper {

	public static void clearCookieByUrl(String url, CookieManager cookieManager, CookieSyncManager cookieSyncManager) {
		Uri uri = Uri.parse(url);
		String baseDomain = uri.getHost();

		// removeSessionCookie drops session cookies for all hosts, not only this one.
		cookieManager.removeSessionCookie();

		clearCookieByUrlInternal(url, cookieManager, cookieSyncManager);
		clearCookieByUrlInternal("http://." + baseDomain, cookieManager, cookieSyncManager);  // subdomains
		clearCookieByUrlInternal("https://." + baseDomain, cookieManager, cookieSyncManager);  // subdomains
	}


	private static void clearCookieByUrlInternal(String url, CookieManager cookieManager, CookieSyncManager cookieSyncManager) {

		if (TextUtils.isEmpty(url)) {
			return;
		}

		String cookiesString = cookieManager.getCookie(url);
		Vector<String> cookieNames = getCookieNamesByUrl(cookiesString);

		if (cookieNames == null || cookieNames.isEmpty()) {
			return;
		}

		int size = cookieNames.size();
		String cookieName;
		for (int i = 0; i < size; i++) {
			cookieName = (String) cookieNames.get(i);
			// Cookies are overwritten, not deleted, and only for the names getCookie reported at
			// this URL.
			cookieManager.setCookie(url, cookieName + "=-1");
		}

		// flush
        if (Build.VERSION.SDK_INT >= 21) {
            // Writes the overwritten values to storage; older versions sync them.
            cookieManager.flush();
        } else {
            cookieSyncManager.sync();
        }
	}


	/**
	 * Example: "a=1; b=x=y; junk" yields [a, b]; parts without '=' are dropped, and null comes
	 * back when nothing remains.
	 */
	private static Vector<String> getCookieNamesByUrl(String cookiesString) {

		if (TextUtils.isEmpty(cookiesString)) {
			return null;
		}
		String[] cookiesStringTrimed = cookiesString.split(";");
		int cookieListSize = cookiesStringTrimed.length;

		for (int i = 0; i < cookieListSize; i++) {
			cookiesStringTrimed[i] = cookiesStringTrimed[i].trim();
		}

		Vector<String> cookies = new Vector<String>();
		for (int j = 0; j < cookieListSize; j++) {
			if (!TextUtils.isEmpty(cookiesStringTrimed[j])
					&& cookiesStringTrimed[j].contains("=")) {
				cookies.add(cookiesStringTrimed[j].split("=")[0]);
			}
		}
		if (cookies.isEmpty()) {
			return null;
		}

		return cookies;
	}
}
