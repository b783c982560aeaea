/*
 * Adds web pages to a Readability account as bookmarks, signing each request with OAuth. addUrl is
 * the entry point: when no token is stored it calls verifyCredentials, which sends the stored
 * login and password and writes the returned token and secret to the preferences. addUrl then
 * reads them back and posts the bookmark. Both requests go through signedPost, which builds the
 * Authorization header from the consumer keys and the optional token and returns the HTTP status.
 * Every preference key comes from the pref* getters, which share one static prefix, so prefPrefix
 * must be set before any of them is used.
 */
package com.bridavik.net.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solronex.net.HttpParameter;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.net.oauth.OAuthKeys;
import com.solronex.net.oauth.OauthClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * Readability credentials and OAuth token are read from SharedPreferences under keys that can be
 * prefixed via prefPrefix(String). The login and password are traded once for an OAuth token
 * (xAuth); bookmarks are then added with the token.
 */
public class ReadabilityAPI {

    /**
     * Within this class these names are only reached through the pref* getters, which put the
     * current prefix in front of them on every call.
     */
    private static String PREF_READABILITY_LOGIN = "readability_login";

    private static String PREF_READABILITY_PASSWORD = "readability_password";

    private static String PREF_OAUTH_TOKEN = "readability_oauth_token";

    private static String PREF_OAUTH_TOKEN_SECRET = "readability_oauth_token_secret";

    private static final String CONSUMER_KEY = "YOUR_READABILITY_CONSUMER_KEY";

    private static final String CONSUMER_SECRET = "YOUR_READABILITY_CONSUMER_SECRET";

    /**
     * Consumer key pair that every request is signed with; verifyCredentials signs with it alone,
     * while addUrl adds the user's token.
     */
    private static final OAuthKeys KEYS = new OAuthKeys() {
        @Override
        public String getConsumerKey() {
            return CONSUMER_KEY;
        }

        @Override
        public String getConsumerSecret() {
            return CONSUMER_SECRET;
        }
    };

    /**
     * Static, so one prefix holds for every caller in the process; it is null until prefPrefix is
     * called.
     */
    private static String mPrefix;

    /**
     * Gets a token first when none is stored. A URL already bookmarked counts as added. A refused
     * token is dropped, so the next call signs in again.
     */
    public static void addUrl(SharedPreferences prefs, String url) throws Exception {
        // verifyCredentials throws when the server refuses, so a failed sign-in ends addUrl before
        // any bookmark request is sent.
        if (!hasAccessToken(prefs)) {
            verifyCredentials(prefs);
        }

        final String bookmarksUrl = apiUrl() + "/bookmarks";
        // verifyCredentials commits before it returns, so a token it has just received is read
        // here.
        final Token token = new Token(prefs.getString(prefOAUTHToken(), null), prefs.getString(prefOAUTHTokenSecret(), null));
        // Sends url as the only form field, and the same pair goes into the signature.
        final int rc = signedPost(bookmarksUrl, token, "url", url);
        // 202: bookmark created, 409: the bookmark exists already
        if (rc == 200 || rc == 201 || rc == 202 || rc == 409) {
            return;
        }
        // Clearing both values makes hasAccessToken false, which sends the next addUrl through
        // verifyCredentials; the exception still marks this call as failed.
        if (rc == 401) {
            prefs.edit().putString(prefOAUTHToken(), null).putString(prefOAUTHTokenSecret(), null).commit();
            throw new Exception("Invalid Username or Password.");
        }
        throw new Exception("Readability refused the bookmark (" + rc + ").");
    }

    /**
     * True only when both login and password are non-empty. addUrl does not check it, because
     * verifyCredentials sends empty strings for missing values and leaves the server to refuse
     * them.
     */
    public static boolean hasCredentials(SharedPreferences prefs) {
        String username = prefs.getString(prefReadabilityLogin(), null);
        String password = prefs.getString(prefReadabilityPassword(), null);
        return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(password));
    }

    /**
     * Both values must be non-empty, so a stored token without its secret counts as no token.
     */
    public static boolean hasAccessToken(SharedPreferences prefs) {
        String token = prefs.getString(prefOAUTHToken(), null);
        String secret = prefs.getString(prefOAUTHTokenSecret(), null);
        return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(secret));
    }

    /**
     * Changes the keys for every later read. Set it before storing or reading credentials, or the
     * values will be looked up under other keys.
     */
    public static void prefPrefix(String prefix) {
        mPrefix = prefix;
    }

    /**
     * Trades the stored login and password for an OAuth token and stores it. Never returns false:
     * a refusal throws.
     */
    public static boolean verifyCredentials(SharedPreferences prefs) throws Exception {
        final String tokenUrl = apiUrl() + "/oauth/access_token/";
        HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
        // A null token gives a header carrying only the consumer key. The x_auth_* fields go both
        // into the form body and into the signature, and missing credentials are sent as empty
        // strings.
        final int status = signedPost(tokenUrl, null, rc, "x_auth_username", prefs.getString(prefReadabilityLogin(), ""),
                "x_auth_password", prefs.getString(prefReadabilityPassword(), ""), "x_auth_mode", "client_auth");
        // A success without a body is treated as a refusal, because there is no token to read.
        if (status != 200 || rc.getResponse() == null) {
            throw new Exception("Invalid Username or Password");
        }

        List<HttpParameter> params = new ArrayList<HttpParameter>();
        // The body is trimmed of surrounding whitespace before it is split into name/value pairs.
        OAuthKeys.decodeTokenParameters(rc.getResponse().trim(), params);
        String token = null;
        String secret = null;
        for (HttpParameter param : params) {
            if ("oauth_token".equals(param.getName())) {
                token = param.getValue();
            } else if ("oauth_token_secret".equals(param.getName())) {
                secret = param.getValue();
            }
        }
        // Later requests need both parts to sign, so a body missing either one is rejected like a
        // wrong password and nothing is stored.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            throw new Exception("Invalid Username or Password");
        }
        prefs.edit().putString(prefOAUTHToken(), token).putString(prefOAUTHTokenSecret(), secret).commit();
        return true;
    }

    /**
     * Shorthand for callers that need only the status and not the response body.
     */
    private static int signedPost(String url, Token token, String... nameValues) {
        return signedPost(url, token, new HttpTransport.HttpReturnCode(), nameValues);
    }

    /**
     * POSTs the name/value pairs form-encoded with an OAuth header over them, and returns the
     * HTTP status; the body of a success lands in rc. Only a connection failure throws.
     */
    private static int signedPost(String url, Token token, HttpTransport.HttpReturnCode rc, String... nameValues) {
        // nameValues alternates names and values; for example, six strings give three parameters.
        // An odd trailing string has no partner and is left out of the signature.
        HttpParameter[] signed = new HttpParameter[nameValues.length / 2];
        for (int i = 0; i < signed.length; i++) {
            signed[i] = new HttpParameter(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        final Map<String, String> params = HttpTransport.asMap((Object[]) nameValues);
        final Map<String, String> headers = HttpTransport.asMap("Authorization",
                KEYS.generateAuthorizationHeader("POST", url, signed, System.currentTimeMillis() / 1000, token));
        try {
            HttpTransport.httpPost(url, params, headers, rc);
        } catch (TwitterException e) {
            // httpPost throws for an error status too, after recording it
            if (rc.getReturncode() == 0) {
                throw e;
            }
        }
        return rc.getReturncode();
    }

    /**
     * The setting bridavik.readability.url points the calls at another server (a stand-in).
     */
    private static String apiUrl() {
        // Callers append paths such as /bookmarks to the result.
        return System.getProperty("bridavik.readability.url", "https://www.readability.com") + "/api/rest/v1";
    }

    /**
     * A null prefix means no prefix, so the keys are then just the bare names.
     */
    private static String prefPrefix() {
        return mPrefix == null ? "" : mPrefix;
    }

    /**
     * For example, the prefix "work_" gives "work_readability_login", and no prefix gives
     * "readability_login".
     */
    public static String prefReadabilityLogin() {
        return prefPrefix() + PREF_READABILITY_LOGIN;
    }

    public static String prefReadabilityPassword() {
        return prefPrefix() + PREF_READABILITY_PASSWORD;
    }

    public static String prefOAUTHToken() {
        return prefPrefix() + PREF_OAUTH_TOKEN;
    }

    public static String prefOAUTHTokenSecret() {
        return prefPrefix() + PREF_OAUTH_TOKEN_SECRET;
    }

    /**
     * The stored token, in the form the OAuth signer takes.
     */
    private static final class Token implements OauthClient {
        private final String mToken;
        private final String mSecret;
        /**
         * Starts null and holds whatever setSecretKeySpec stores; the class never derives it from
         * mSecret itself.
         */
        private SecretKeySpec mKeySpec;

        Token(String token, String secret) {
            mToken = token;
            mSecret = secret;
        }

        @Override
        public SecretKeySpec getSecretKeySpec() {
            return mKeySpec;
        }

        @Override
        public void setSecretKeySpec(SecretKeySpec key) {
            mKeySpec = key;
        }

        @Override
        public String getOAUTHToken() {
            return mToken;
        }

        @Override
        public String getOAUTHSecret() {
            return mSecret;
        }
    }
}
