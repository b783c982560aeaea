/*
 * Connects the read-later feature to Pocket. Sign-in has three steps: request a code, show the
 * WebView dialog, then trade the code for a token. After that, token-authenticated POSTs add a URL
 * or check the token. authorize starts on the UI thread, moves to a worker for the code request,
 * and returns to the UI thread for showAuthorizeDialog. requestAccessToken then runs on another
 * worker, and the listener ends on the UI thread. Every preference key is built from the static
 * prefix, which all callers and threads share, so addUrl reapplies the prefix it saw before each
 * hop. Every request goes through post, which turns HTTP errors into status codes.
 */
package com.bridavik.net.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridavik.helper.ReadLaterHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Pocket credentials and OAuth token are read from SharedPreferences under keys that can be
 * prefixed via prefPrefix(String). Pocket only hands out tokens through its own sign-in page:
 * authorize shows that page in a dialog and stores the token and the Pocket user name (as the
 * login) once the user agrees. URLs are then added with the token.
 */
public class PocketAPI {

    private static final String TAG = "PocketAPI";

    private static String PREF_POCKET_LOGIN = "pocket_login";

    private static String PREF_POCKET_PASSWORD = "pocket_password";

    private static String PREF_POCKET_OAUTH_TOKEN = "pocket_oauth_token";

    private static final String CONSUMER_KEY = "YOUR_POCKET_CONSUMER_KEY";

    /**
     * Where Pocket sends the browser after the user's answer; the dialog catches it, nothing
     * else opens it.
     */
    private static final String REDIRECT_URI = "bridavik-app://pocket";

    /**
     * Every thread and caller shares this value. Each key getter reads it at the moment it is
     * called, so a change between building a key and using it sends the read elsewhere.
     */
    private static String mPrefix;

    /**
     * Adds the URL, giving Pocket the tweet it came from when statusId is set. Without a token
     * the sign-in dialog (with the stored login) is shown first if context is an Activity, and
     * the URL is added once it succeeds; otherwise the listener gets a failure. A refused token
     * is dropped. May be called off the UI thread; the result goes only to the listener.
     */
    public static void addUrl(final Context context, final SharedPreferences prefs, final String url, final long statusId,
                              final ReadLaterHelper.OnServiceResultListener listener) {
        // The key is built once, up front, so a 401 below clears the same entry that was read,
        // even if the prefix changes during the request.
        final String tokenKey = prefPocketOAUTHToken();
        final String accessToken = prefs.getString(tokenKey, null);
        if (TextUtils.isEmpty(accessToken)) {
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                // The prefix is captured here and set again on the UI thread and on the retry
                // thread. That way the login lookup and the retried add use the caller's keys, not
                // whatever the static holds by then.
                final String prefix = mPrefix;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prefPrefix(prefix);
                        final String login = prefs.getString(prefPocketLogin(), null);
                        final String password = prefs.getString(prefPocketPassword(), null);
                        authorize(activity, prefs, new ReadLaterHelper.OnServiceResultListener() {
                            @Override
                            public void onSuccess() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        prefPrefix(prefix);
                                        // A null context means that if no token is stored yet, the
                                        // retry fails with "not authorized" instead of opening the
                                        // dialog again, so sign-in is tried only once per call.
                                        addUrl(null, prefs, url, statusId, listener);
                                    }
                                }).start();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                listener.onFailed(e);
                            }
                        }, "login", login, "password", password);
                    }
                });
            } else {
                listener.onFailed(new Exception("Pocket is not authorized."));
            }
            return;
        }

        // A statusId of zero or below sends null as tweet_id.
        final Map<String, String> params = HttpTransport.asMap("consumer_key", CONSUMER_KEY, "access_token", accessToken,
                "url", url, "tweet_id", statusId > 0 ? statusId : null);
        try {
            final int rc = post(baseUrl() + "/v3/add", params, new HttpTransport.HttpReturnCode());
            if (rc == 200) {
                listener.onSuccess();
            } else if (rc == 401) {
                // Putting null removes the stored token, so hasAccessToken becomes false and the
                // next addUrl from an Activity starts sign-in again.
                prefs.edit().putString(tokenKey, null).commit();
                listener.onFailed(new Exception("Pocket authorization is no longer valid."));
            } else {
                listener.onFailed(new Exception("Pocket refused the URL (" + rc + ")."));
            }
        } catch (Exception e) {
            listener.onFailed(e);
        }
    }

    /**
     * Shows Pocket's sign-in page in a dialog. loginFields are name/value pairs ("login", ...,
     * "password", ...) filled into Pocket's sign-in form for the user to send. On success the
     * token and the Pocket user name are stored. Call on the UI thread; the listener is called
     * there too, with a failure also when the dialog is cancelled.
     */
    public static void authorize(final Activity activity, final SharedPreferences prefs,
                                 final ReadLaterHelper.OnServiceResultListener listener, String... loginFields) {
        // The keys are fixed here, before the threads start, so the token and login are stored
        // under the prefix in force when authorize was called.
        final String tokenKey = prefPocketOAUTHToken();
        final String loginKey = prefPocketLogin();
        String login = null;
        String password = null;
        // Walks the name/value pairs and ignores unknown names and a trailing name without a
        // value. Example: ("login","x","password") gives login x and password null, because at i=2
        // the test 3 < 3 fails.
        for (int i = 0; i + 1 < loginFields.length; i += 2) {
            if ("login".equals(loginFields[i])) {
                login = loginFields[i + 1];
            } else if ("password".equals(loginFields[i])) {
                password = loginFields[i + 1];
            }
        }
        final String formLogin = login;
        final String formPassword = password;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
                    int status = post(baseUrl() + "/v3/oauth/request",
                            HttpTransport.asMap("consumer_key", CONSUMER_KEY, "redirect_uri", REDIRECT_URI), rc);
                    if (status != 200) {
                        throw new Exception("Pocket sign-in could not start (" + status + ").");
                    }
                    // This code is the request token that both the sign-in page and the later
                    // exchange in requestAccessToken need.
                    final String code = new JSONObject(rc.getResponse()).getString("code");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAuthorizeDialog(activity, prefs, code, tokenKey, loginKey, formLogin, formPassword, listener);
                        }
                    });
                } catch (final Exception e) {
                    UCLogger.e(TAG, "Request token failed", e);
                    // Failures are reported on the UI thread, so the listener runs on the same
                    // thread as on success.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * WebView keeps Pocket's sign-in cookie only once the cookie store is set up, which old
     * platforms need done from an Activity before a WebView is used. Call on the UI thread.
     */
    @SuppressWarnings("deprecation")
    public static void enableHackWebViewIfNeeded(Activity activity) {
        // CookieSyncManager is created only below Lollipop, because newer platforms sync cookies
        // without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity);
        }
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Stored credentials are the login name; authorize stores it too.
     */
    public static boolean hasCredentials(SharedPreferences prefs) {
        return !TextUtils.isEmpty(prefs.getString(prefPocketLogin(), null));
    }

    public static boolean hasAccessToken(SharedPreferences prefs) {
        return !TextUtils.isEmpty(prefs.getString(prefPocketOAUTHToken(), null));
    }

    /**
     * Checks the stored token with a one-item read. Without a token there is nothing Pocket can
     * check, so the listener gets a failure; a refused token is dropped. Blocks on the network.
     */
    public static void verifyCredentials(SharedPreferences prefs, ReadLaterHelper.OnServiceResultListener listener) {
        final String tokenKey = prefPocketOAUTHToken();
        final String accessToken = prefs.getString(tokenKey, null);
        if (TextUtils.isEmpty(accessToken)) {
            listener.onFailed(new Exception("Pocket is not authorized."));
            return;
        }
        try {
            // Asking for a single item keeps the check cheap, since only the status matters.
            final int rc = post(baseUrl() + "/v3/get",
                    HttpTransport.asMap("consumer_key", CONSUMER_KEY, "access_token", accessToken, "count", 1),
                    new HttpTransport.HttpReturnCode());
            if (rc == 200) {
                listener.onSuccess();
            } else {
                // Only a 401 drops the token; other errors, such as server failures, keep it for a
                // later try.
                if (rc == 401) {
                    prefs.edit().putString(tokenKey, null).commit();
                }
                listener.onFailed(new Exception("Pocket refused the authorization (" + rc + ")."));
            }
        } catch (Exception e) {
            listener.onFailed(e);
        }
    }

    /**
     * Changes the keys for every later read. Set it before storing or reading credentials, or the
     * values will be looked up under other keys.
     */
    public static void prefPrefix(String prefix) {
        mPrefix = prefix;
    }

    private static void showAuthorizeDialog(final Activity activity, final SharedPreferences prefs, final String code,
                                            final String tokenKey, final String loginKey, final String login,
                                            final String password, final ReadLaterHelper.OnServiceResultListener listener) {
        // The dialog opens only after a network round trip, and by then the Activity may be
        // closing, so in that case the listener is failed instead of a dialog being shown.
        if (activity.isFinishing()) {
            listener.onFailed(new Exception("Pocket sign-in was closed."));
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is by prefix, so any path or query after the redirect address still
                // counts.
                if (url.startsWith(REDIRECT_URI)) {
                    // Reached whether the user agreed or not; the token request tells which.
                    dialog.setOnCancelListener(null);
                    dialog.dismiss();
                    requestAccessToken(activity, prefs, code, tokenKey, loginKey, listener);
                    return true;
                }
                // Returning false lets every other address load inside the WebView, so the whole
                // sign-in flow stays in the dialog.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Credentials go only into pages from the configured server. The check runs on
                // every finished load, so a form reached after a redirect is filled too.
                if ((login != null || password != null) && isPocketPage(url)) {
                    view.evaluateJavascript(fillFormScript(login, password), null);
                }
            }
        });
        dialog.setContentView(webView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onFailed(new Exception("Pocket sign-in was cancelled."));
            }
        });
        dialog.show();
        // This is set after show() so that the dialog window fills the screen instead of wrapping
        // the WebView.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // The code and the redirect are URL-encoded, and the checked encoding exception lands
            // in the catch, which closes the dialog and reports the failure.
            webView.loadUrl(baseUrl() + "/auth/authorize?request_token=" + URLEncoder.encode(code, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8"));
        } catch (Exception e) {
            dialog.dismiss();
            listener.onFailed(e);
        }
    }

    private static boolean isPocketPage(String url) {
        final Uri page = Uri.parse(url);
        final Uri base = Uri.parse(baseUrl());
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    /**
     * Fills the form holding the password field, leaving fields the page already filled.
     */
    private static String fillFormScript(String login, String password) {
        // JSONObject.quote turns each value into a double-quoted, escaped string literal, so
        // quotes or backslashes in a login or password cannot end the string and change the
        // script. A null becomes "", which the checks below treat as nothing to fill.
        return "(function(){var p=document.querySelector('input[type=password]');"
                + "if(!p||!p.form)return;"
                + "var u=p.form.querySelector('input[type=email],input[type=text]');"
                + "var l=" + JSONObject.quote(login == null ? "" : login) + ";"
                + "var w=" + JSONObject.quote(password == null ? "" : password) + ";"
                + "if(u&&!u.value&&l)u.value=l;"
                + "if(!p.value&&w)p.value=w;})();";
    }

    private static void requestAccessToken(final Activity activity, final SharedPreferences prefs, final String code,
                                           final String tokenKey, final String loginKey,
                                           final ReadLaterHelper.OnServiceResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();
                    // Success is status 200 with a JSON body holding access_token. If access_token
                    // is missing, getString throws and the error is reported as the failure.
                    int status = post(baseUrl() + "/v3/oauth/authorize",
                            HttpTransport.asMap("consumer_key", CONSUMER_KEY, "code", code), rc);
                    if (status == 200) {
                        JSONObject json = new JSONObject(rc.getResponse());
                        // The token and the login are written in one commit, under the keys
                        // captured by authorize. A reply without a username removes the login, so
                        // hasCredentials then returns false.
                        prefs.edit().putString(tokenKey, json.getString("access_token"))
                                .putString(loginKey, json.optString("username", null)).commit();
                    } else {
                        failure = new Exception("Pocket did not grant access (" + status + ").");
                    }
                } catch (Exception e) {
                    failure = e;
                }

                // This is copied into a final local because the UI-thread Runnable can only
                // capture effectively final values.
                final Exception result = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onSuccess();
                        } else {
                            listener.onFailed(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * POSTs the form and returns the HTTP status; the body of a success lands in rc. Only a
     * connection failure throws.
     */
    private static int post(String url, Map<String, String> params, HttpTransport.HttpReturnCode rc) {
        try {
            // The X-Accept header asks Pocket for JSON replies, which the OAuth steps parse from
            // rc.
            HttpTransport.httpPost(url, params, HttpTransport.asMap("X-Accept", "application/json"), rc);
        } catch (TwitterException e) {
            // httpPost throws for an error status too, after recording it
            if (rc.getReturncode() == 0) {
                throw e;
            }
        }
        return rc.getReturncode();
    }

    /**
     * The setting bridavik.pocket.url points the calls and the sign-in page at another server (a
     * stand-in).
     */
    private static String baseUrl() {
        return System.getProperty("bridavik.pocket.url", "https://getpocket.com");
    }

    /**
     * A null prefix means no prefix, so the keys are then just the bare names.
     */
    private static String prefPrefix() {
        // Example: the prefix "acct1_" gives "acct1_pocket_login".
        return mPrefix == null ? "" : mPrefix;
    }

    public static String prefPocketLogin() {
        return prefPrefix() + PREF_POCKET_LOGIN;
    }

    public static String prefPocketPassword() {
        return prefPrefix() + PREF_POCKET_PASSWORD;
    }

    public static String prefPocketOAUTHToken() {
        return prefPrefix() + PREF_POCKET_OAUTH_TOKEN;
    }
}
