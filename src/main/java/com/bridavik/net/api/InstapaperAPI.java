/*
 * Sends Instapaper requests using a username and password kept in SharedPreferences under keys
 * that share an optional prefix. prefPrefix(String) sets that prefix for every later key lookup,
 * so it must run before credentials are read or written; otherwise the bare key names are used.
 * addUrl and verifyCredentials post the credentials as form parameters and report failure only by
 * throwing.
 */
package com.bridavik.net.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronex.net.HttpTransport;

import java.util.Map;

public class InstapaperAPI {

    private static String PREF_INSTAPAPER_LOGIN = "instapaper_login";

    private static String PREF_INSTAPAPER_PASSWORD = "instapaper_password";

    /**
     * Static and shared by all callers. Null means no prefix.
     */
    private static String mPrefix;

    public static void addUrl(SharedPreferences prefs, String url) throws Exception {
        final Map<String, String> params = HttpTransport.asMap("username", prefs.getString(prefInstapaperLogin(), null),
                "password", prefs.getString(prefInstapaperPassword(), null), "url", url);

        HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost(baseUrl() + "/api/add", params, null, rc);
        // Any status of 300 or above, redirects included, is reported as a credentials error,
        // whatever the real cause.
        if (rc.getReturncode() >= 300) {
            throw new Exception("Invalid Username or Password.");
        }
    }

    public static boolean hasCredentials(SharedPreferences prefs) {
        String username = prefs.getString(prefInstapaperLogin(), null);
        String password = prefs.getString(prefInstapaperPassword(), null);
        // Both values must be non-null and non-empty; an empty password counts as missing.
        return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password));
    }

    public static void prefPrefix(String prefix) {
        mPrefix = prefix;
    }

    public static boolean verifyCredentials(SharedPreferences prefs) throws Exception {
        final Map<String, String> params = HttpTransport.asMap("username", prefs.getString(prefInstapaperLogin(), null),
                "password", prefs.getString(prefInstapaperPassword(), null));

        HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
        HttpTransport.httpPost(baseUrl() + "/api/authenticate", params, null, rc);
        // Stricter than addUrl: only exactly 200 returns true, so e.g. 201 throws. The method
        // never returns false.
        if (rc.getReturncode() == 200) {
            return true;
        } else {
            throw new Exception("Invalid Username or Password");
        }
    }

    /**
     * The setting bridavik.instapaper.url points the calls at another server (a stand-in).
     */
    private static String baseUrl() {
        // The property is read on each call, so changing it affects the next request.
        return System.getProperty("bridavik.instapaper.url", "https://www.instapaper.com");
    }

    private static String prefPrefix() {
        return mPrefix == null ? "" : mPrefix;
    }

    public static String prefInstapaperLogin() {
        // With prefix "work_" this yields "work_instapaper_login"; with no prefix it is just
        // "instapaper_login".
        return prefPrefix() + PREF_INSTAPAPER_LOGIN;
    }

    public static String prefInstapaperPassword() {
        return prefPrefix() + PREF_INSTAPAPER_PASSWORD;
    }
}
