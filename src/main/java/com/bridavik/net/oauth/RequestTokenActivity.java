/*
 * Runs the OAuth 1.0a sign-in inside a WebView and turns the result into a stored TwitterAccount.
 * onCreate starts an AsyncFinishTask that fetches a request token and loads the authorize page.
 * The access token is then obtained in one of two ways: the WebViewClient catches the callback URL
 * and reads its oauth_verifier, or page scripts report a PIN through console messages or the JS
 * bridge, which goes to messageHandler and then continueAuthorization. Both paths save the account
 * and finish with RESULT_OK, and a background TransparentGetCredentialsTaskViaWeb fills in the
 * profile. The field task holds whichever AsyncFinishTask is running, and it is handed across
 * configuration changes through onRetainNonConfigurationInstance.
 */
package com.bridavik.net.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.activity.BridavikAccounts;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.CookiesHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.oauth.AsyncFinishTask;
import com.solronex.net.oauth.OAuthKeys;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpParameters;

public class RequestTokenActivity extends Activity {

    protected BridavikApplication bridavikApplication;

    private static final String TAG = "RewuestTokenActivity";
    /**
     * Marker that page scripts put in front of console messages meant for messageHandler; any
     * message without it is left to normal console handling.
     */
    private static final String BRIDAVIK_JS_PREFIX = "echofonprefix:";
    /**
     * Offset in milliseconds between the server clock and the device clock. It is static, so every
     * instance shares it. It holds -1 until syncServerTimestamp measures a real value, which means
     * timestamps are shifted by 1 ms until then.
     */
    private static long timeDifference = -1;
    /**
     * Uses the HTTP Date header layout. Locale.ENGLISH is needed so day and month names parse the
     * same on every device locale.
     */
    private static final SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Private preferences file that holds the "OAUTHFailed" flag. onLoginFailed sets the flag,
     * onLoginSuccess clears it, and isForcedInputField reads it.
     */
    private static final String OAUTH_PREFERENCES = "OAUTHPreferences";

    /**
     * Dialog ids passed to CrashAvoidanceHelper.showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_INCOMPLETE = 0;
    private static final int DIALOG_NETWORK_ERROR = 1;

    /**
     * The provider and consumer are created in every onCreate. The consumer keeps the request
     * token between the request-token step and the access-token step.
     */
    private OAuthProvider provider;
    private OAuthConsumer consumer;
    private WebView browser;
    /**
     * Last PIN extracted from a page message. It is kept in a field so the UI-thread Runnable can
     * put it into the pin_code field.
     */
    private String detectedPINcode;

    /**
     * Current async step (request token, callback exchange or PIN exchange). It is returned from
     * onRetainNonConfigurationInstance so a rotation does not restart the step.
     */
    private AsyncFinishTask<RequestTokenActivity> task = null;

    private boolean isAnHTCDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            return manufacturer.toLowerCase().contains("htc");
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_oauth);

        bridavikApplication = (BridavikApplication) getApplication();

        provider = getOAuthProvider();
        // The consumer starts with whatever token and secret are stored in preferences.
        // retrieveRequestToken replaces them later.
        consumer = getOAuthConsumer(this);

        browser = (WebView) findViewById(R.id.browser);
        WebSettings settings = browser.getSettings();
        // JavaScript must be on, because the PIN and the "showInputs" signal reach this activity
        // only through page scripts.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Passwords and form data are not persisted by the WebView, so credentials typed on the
        // sign-in page do not stay on the device.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // Manual path: the user types or edits the PIN and presses the button, which runs the same
        // exchange as an automatic PIN detection.
        findViewById(R.id.button_go).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                continueAuthorization();
            }
        });

        // Both console callbacks are overridden because WebView calls either the older
        // three-argument form or the ConsoleMessage form. Returning true from the newer one marks
        // a prefixed message as handled.
        browser.setWebChromeClient(new WebChromeClient() {

           public void onConsoleMessage(String message, int lineNumber, String sourceID) {
               super.onConsoleMessage(message, lineNumber, sourceID);
               messageHandler(message);
           }

           
           public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
               return messageHandler(consoleMessage.message());
           }

        });
        
        // Second channel for page scripts. They can call onConsoleMessageAlternate on the bridge
        // object instead of writing to the console, and both routes end in messageHandler.
        browser.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void onConsoleMessageAlternate(String message){
               messageHandler(message); 
            }
        }, "echofonbridge");

        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // The provider was given this URL as the callback in retrieveRequestToken, so a
                // navigation to it means the user approved access. It is intercepted and never
                // loaded.
                if (url.startsWith("http://oauth-callback.example")) {
                    // The WebView is hidden and its load stopped so the callback page is never
                    // shown while the token exchange runs.
                    browser.setVisibility(View.INVISIBLE);
                    browser.stopLoading();
                    task = new AsyncFinishTask<RequestTokenActivity>(RequestTokenActivity.this) {
                        @Override
                        protected ProgressDialog makeProgressDialog(RequestTokenActivity activity) {
                            ProgressDialog dialog = new ProgressDialog(activity);
                            dialog.setMessage(activity.getString(R.string.oauth_logging_in_twitter));
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface dialog) {
                                    CrashAvoidanceHelper.showDialog(activity, DIALOG_INCOMPLETE);
                                }
                            });

                            return dialog;
                        }

                        @Override
                        protected void run() {
                            Uri uri = Uri.parse(url);
                            // The oauth_verifier query parameter proves the user's approval to
                            // retrieveAccessToken. If the parameter is absent, null is passed on.
                            String verifier = uri.getQueryParameter("oauth_verifier");

                            try {
                                // this will populate token and token_secret in consumer
                                provider.retrieveAccessToken(consumer, verifier);
                            } catch (OAuthMessageSignerException e) {
                                // Signing, authorization and expectation failures close the
                                // activity at once, with no dialog and no result set. Only a
                                // communication failure shows the network-error dialog.
                                RequestTokenActivity.this.finish();
                                return;
                            } catch (OAuthNotAuthorizedException e) {
                                RequestTokenActivity.this.finish();
                                return;
                            } catch (OAuthExpectationFailedException e) {
                                RequestTokenActivity.this.finish();
                                return;
                            } catch (OAuthCommunicationException e) {
                                // The dialog is shown through a Finisher so it targets the
                                // activity the task is attached to at completion time, which may
                                // be a newer instance after rotation.
                                finish(new Finisher<RequestTokenActivity>() {

                                    public void finish(RequestTokenActivity activity) {
                                        CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
                                    }
                                });
                                return;
                            }

                            // save the user-specific OAuth keys somewhere safe
                            // this is a user token, not an application token

                            HttpParameters responseParams = provider.getResponseParameters();

                            BridavikApplication appState = (BridavikApplication) getApplication();
                            String stringUserId = responseParams.getFirst("user_id");

                            // user_id must be present and numeric in the access-token response,
                            // because Long.parseLong throws otherwise.
                            long userId = Long.parseLong(stringUserId);

                            // An existing account with the same user id is reused. Signing in
                            // again therefore refreshes its username and credentials instead of
                            // creating a duplicate.
                            TwitterAccount account = AccountManager.getInstance().getAccountByUserId(userId);

                            if (account == null) {
                                account = new TwitterAccount();
                                account.setUserId(userId);
                                account.setUserIdStr(stringUserId);
                            }
                            account.setUsername(responseParams.getFirst("screen_name"));
                            account.setOAUTHCredentials(consumer.getToken(), consumer.getTokenSecret());
                            // The account is stored with addAccount on this path (the PIN path
                            // uses updateAccount). reloadAccounts then refreshes the manager's
                            // in-memory list.
                            AccountManager.getInstance().addAccount(account);
                            AccountManager.getInstance().reloadAccounts();

                            final TwitterAccount savedAccount = account;
                            // The profile lookup runs after the activity closes. The caller
                            // receives RESULT_OK as soon as the tokens are stored, not after the
                            // profile arrives.
                            finish(new Finisher<RequestTokenActivity>() {
                                
                                public void finish(RequestTokenActivity resource) {
                                    // check full-login here:
                                    new TransparentGetCredentialsTaskViaWeb().execute(new TwitterAccount[] { savedAccount });

                                    resource.setResult(RESULT_OK);
                                    resource.finish();
                                }
                            });
                        }
                    };
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page starts are also routed through shouldOverrideUrlLoading, so a callback URL
                // reached without that callback, for example by a redirect, is still intercepted.
                shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        // A non-null value is the task that was running before a configuration change. It is
        // re-attached instead of starting a new request-token fetch.
        task = (AsyncFinishTask<RequestTokenActivity>) getLastNonConfigurationInstance();

        if (task != null) {
            task.newActivity(this);
        } else {
            if (savedInstanceState != null) {
                // When no task survived but state was saved, the authorize page is restored from
                // the Bundle written in onSaveInstanceState, so the user keeps their place.
                browser.restoreState(savedInstanceState);
                browser.setVisibility(View.VISIBLE);
            } else {
                // First launch only: fetch a request token and load the authorize page. The task
                // clears itself in its Finisher, so a later rotation takes the restore branch
                // above.
                task = new AsyncFinishTask<RequestTokenActivity>(this) {
                    @Override
                    protected ProgressDialog makeProgressDialog(RequestTokenActivity activity) {
                        ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setMessage(activity.getString(R.string.oauth_redirect_to_twitter));
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                try {
                                    CrashAvoidanceHelper.showDialog(activity, DIALOG_INCOMPLETE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        return dialog;
                    }

                    @Override
                    protected void run() {

                        String authUrl = null;
                        try {
                            try {
                                // Returns the authorize URL with the request token attached and
                                // stores the token inside the consumer. The callback string set
                                // here is the prefix that shouldOverrideUrlLoading matches.
                                authUrl = provider.retrieveRequestToken(consumer, "http://oauth-callback.example");
                            } catch (OAuthNotAuthorizedException exception) {
                                // the device clock may be off; sync with the server and retry once
                                syncServerTimestamp();
                                authUrl = provider.retrieveRequestToken(consumer, "http://oauth-callback.example");
                            }
                            // A non-null intent action is used as a screen name. It makes the
                            // authorize page ask for that account's login instead of reusing a
                            // session.
                            if (getIntent().getAction() != null) {
                                authUrl += "&force_login=true&screen_name=" + getIntent().getAction();
                            }
                        } catch (OAuthMessageSignerException e) {
                            e.printStackTrace();
                            finish(new Finisher<RequestTokenActivity>() {

                                public void finish(RequestTokenActivity resource) {
                                    CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                }
                            });
                        } catch (OAuthNotAuthorizedException e) {
                            e.printStackTrace();
                            finish(new Finisher<RequestTokenActivity>() {

                                public void finish(RequestTokenActivity resource) {
                                    CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                }
                            });
                        } catch (OAuthExpectationFailedException e) {
                            e.printStackTrace();
                            finish(new Finisher<RequestTokenActivity>() {
                                public void finish(RequestTokenActivity resource) {
                                    CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                }
                            });
                        } catch (OAuthCommunicationException e) {
                            finish(new Finisher<RequestTokenActivity>() {
                                public void finish(RequestTokenActivity resource) {
                                    CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                }
                            });
                        } catch (NoSuchMethodError e) {
                            finish(new Finisher<RequestTokenActivity>() {
                                public void finish(RequestTokenActivity resource) {
                                    CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                }
                            });
                        }

                        // authUrl stays null whenever a catch above ran. The Finisher below then
                        // shows the network-error dialog instead of loading a page.
                        final String callbackUrl = authUrl;

                        finish(new Finisher<RequestTokenActivity>() {
                            public void finish(RequestTokenActivity resource) {
                                if (callbackUrl != null) {
                                    WebView browser = (WebView) resource.findViewById(R.id.browser);
                                    // Cookies for the authorize host are cleared before loading,
                                    // so an earlier web session does not sign the user in
                                    // automatically.
                                    clearCookies(Uri.parse(callbackUrl).getHost());
                                    browser.loadUrl(callbackUrl);
                                    browser.setVisibility(View.VISIBLE);
                                } else {
                                    try {
                                        CrashAvoidanceHelper.showDialog(resource, DIALOG_NETWORK_ERROR);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Clearing task ends retention: once the page is loaded, later
                                // rotations rely on the WebView's saved state.
                                resource.task = null;
                            }
                        });
                    }
                };
            }
        }
    }

    public void clearCookies(String host) {
        // A CookieSyncManager instance is created first and passed along with the CookieManager,
        // so CookiesHelper gets both cookie objects.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        CookiesHelper.clearCookieByUrl(host, cookieManager, cookieSyncManager);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs requested through CrashAvoidanceHelper.showDialog. An unknown id
        // returns null.
        switch (id) {
            case DIALOG_INCOMPLETE:
                // The dialog is not cancelable, so the user must choose. Cancel ends the activity
                // with RESULT_CANCELED, and the negative button only dismisses it and leaves the
                // sign-in running.
                return new AlertDialog.Builder(this).setMessage(R.string.auth_not_completed)
                        .setPositiveButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }).setNegativeButton(R.string.dont_cancel_auth, null).setCancelable(false).create();

            case DIALOG_NETWORK_ERROR:
                return new AlertDialog.Builder(this).setMessage(R.string.auth_network_error)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            // Dismissing the network-error dialog with Back finishes the activity
                            // without setting a result, whereas the OK button sets RESULT_CANCELED
                            // first.
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();

            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the running task that this instance is gone. A task retained across a
        // configuration change is re-attached in the next onCreate through newActivity.
        if (task != null) {
            task.activityDestroyed();
        }
    }

    /**
     * Picks the consumer key set from the build flag and wraps it in a ReqestSigner, so every
     * signed request uses the corrected clock.
     */
    public ReqestSigner getOAuthConsumer(Context context) {
        OAuthKeys keys = null;
        if (BridavikCustomization.IS_BRIDAVIK_PRO) {
            keys = new ProKeys();
        } else {
            keys = new BasicKeys();
        }
        ReqestSigner signer = new ReqestSigner(keys.getConsumerKey(), keys.getConsumerSecret());

        // Any token and secret stored under these keys are preloaded. If they are absent, both are
        // null and the consumer starts without a token.
        SharedPreferences preferences = context.getSharedPreferences("BridavikPrefs", Context.MODE_PRIVATE);

        String token = preferences.getString("oauth_token", null);
        String secret = preferences.getString("oauth_token_secret", null);

        signer.setTokenWithSecret(token, secret);
        return signer;
    }

    // current time in seconds, shifted by the measured server clock offset
    private long getCorrectedCurrentTimestamp() {
        // Example: if the server clock is 90,000 ms ahead and the device reads 1,000,000,000,000
        // ms, the result is 1,000,000,090,000 / 1000 = 1,000,000,090 seconds.
        return (System.currentTimeMillis() + timeDifference) / 1000;
    }

    /**
     * Measures the server-device clock offset from the Date header of one unauthenticated request.
     * The response status and body are not used. On any I/O or parse error the previous offset is
     * kept.
     */
    protected void syncServerTimestamp() {
        try {
            URL url = new URL(TwitterAccount.server("api.twitter.com") + "/1.1/application/rate_limit_status.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            connection.getHeaderFields();
            String dateStr = connection.getHeaderField("Date");
            if (!TextUtils.isEmpty(dateStr)) {
                try {
                    // The header ends in a zone name such as GMT, and the Z pattern needs a
                    // numeric offset. Both names are rewritten to +0000 before parsing.
                    dateStr = dateStr.replace("GMT", "+0000");
                    dateStr = dateStr.replace("UTC", "+0000");
                    long scrver_timestamp = serverTimestampFormat.parse(dateStr).getTime();
                    // A positive value means the server is ahead of the device. The value is
                    // measured at the moment of parsing, so network delay is included in it.
                    timeDifference = scrver_timestamp - System.currentTimeMillis();
                    UCLogger.d(TAG, "Corrected timestamp successfuly");
                    // The same offset is copied to TwitterApiWrapper, so API calls made after
                    // sign-in use the same clock correction as this activity.
                    TwitterApiWrapper.server_timestamp_difference = timeDifference;
                } catch (ParseException ignored) {
                    ignored.printStackTrace();
                }
            }
            connection.disconnect();
        } catch (MalformedURLException ignored) {
            ignored.printStackTrace();
        } catch (IOException ignored) {
            ignored.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView browser = (WebView) findViewById(R.id.browser);
        // Saves the WebView history and page state that onCreate restores when no task survived.
        browser.saveState(outState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the live task to the next instance after a configuration change. A null here makes
        // the next onCreate restore or restart.
        return task;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly. It opens the confirmation dialog, whose Cancel button sets
        // RESULT_CANCELED and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashAvoidanceHelper.showDialog(this, DIALOG_INCOMPLETE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Signpost consumer whose oauth_timestamp comes from the corrected clock. Request signatures
     * therefore still pass when the device clock is off, once syncServerTimestamp has run.
     */
    protected class ReqestSigner extends DefaultOAuthConsumer {

        private static final long serialVersionUID = -7874485419605525319L;

        public ReqestSigner(String consumerKey, String consumerSecret) {
            super(consumerKey, consumerSecret);
        }

        @Override
        protected String generateTimestamp() {
            // Called by the signpost library for each signed request. The result is in whole
            // seconds, as OAuth 1.0a requires.
            return String.valueOf(getCorrectedCurrentTimestamp());
        }
    }

    /**
     * All three endpoints are built from the host given by TwitterAccount.server, so changing that
     * mapping moves the whole flow.
     */
    public static CommonsHttpOAuthProvider getOAuthProvider() {
        return new CommonsHttpOAuthProvider(TwitterAccount.server("api.twitter.com") + "/oauth/request_token",
                TwitterAccount.server("api.twitter.com") + "/oauth/access_token", TwitterAccount.server("api.twitter.com") + "/oauth/authorize");
    }

    /**
     * True after an earlier PIN exchange failed. In that case a detected PIN is shown for the user
     * to check instead of being submitted automatically.
     */
    private boolean isForcedInputField() {
        SharedPreferences preferences = getSharedPreferences(OAUTH_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean("OAUTHFailed", false);
    }

    /**
     * Handles messages from page scripts. A message without the prefix returns false and is left
     * alone. After the prefix, "showInputs" reveals the PIN controls, and any other text is
     * treated as the PIN.
     */
    private boolean messageHandler(String message) {
        if (message != null && message.startsWith(BRIDAVIK_JS_PREFIX)) {
            String result = message.substring(BRIDAVIK_JS_PREFIX.length());
            if (result.equals("showInputs")) {
                showPinControlls(true);
            } else {
                // The PIN is written into the field in both the automatic and the forced case,
                // because continueAuthorization reads it from there.
                detectedPINcode = result;
                runOnUiThread(new Runnable() {

                    public void run() {
                        ((EditText) findViewById(R.id.pin_code)).setText(detectedPINcode);
                    }
                });

                // If the last exchange failed, the PIN is shown for manual confirmation. Otherwise
                // the exchange starts on the UI thread, since continueAuthorization touches views.
                if (isForcedInputField()) {
                    showPinControlls(true);
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            continueAuthorization();
                        }
                    });
                }
            }
            // True tells the chrome client the message was consumed, so prefixed messages are not
            // logged as ordinary console output.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates the PIN field, hides the controls and keyboard, and starts the access-token
     * exchange that uses the PIN as the verifier. An empty or whitespace-only PIN shows a toast
     * and starts nothing.
     */
    private void continueAuthorization() {
        EditText findViewById = ((EditText) findViewById(R.id.pin_code));
        String pinCode = null;
        if (findViewById != null) {
            if (findViewById.getText() != null) {
                pinCode = findViewById.getText().toString().trim();
            }
        }
        if (pinCode == null || pinCode.equals("")) {
            Toast.makeText(RequestTokenActivity.this, R.string.invalid_pin_code, Toast.LENGTH_SHORT).show();
            return;
        }

        // The controls are hidden before the exchange so the same PIN cannot be submitted twice
        // while it runs.
        showPinControlls(false);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById.getWindowToken(), 0);

        // LOGIN WITH PIN handling
        task = new AsyncFinishTask<RequestTokenActivity>(this) {
            @Override
            protected ProgressDialog makeProgressDialog(RequestTokenActivity activity) {
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.oauth_logging_in_twitter));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        try {
                            CrashAvoidanceHelper.showDialog(activity, DIALOG_INCOMPLETE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return dialog;
            }

            @Override
            protected void run() {

                try {
                    // The PIN is read from the field again here, trimmed in the same way as in the
                    // check above.
                    provider.retrieveAccessToken(consumer, ((EditText) findViewById(R.id.pin_code)).getText().toString()
                            .trim());
                    // A successful exchange clears the failure flag, so the next detected PIN is
                    // submitted automatically again.
                    onLoginSuccess();
                } catch (OAuthMessageSignerException e) {
                    // Every failure sets the flag. The next attempt then shows a detected PIN for
                    // confirmation instead of auto-submitting a possibly wrong value.
                    onLoginFailed();
                    RequestTokenActivity.this.finish();
                    return;
                } catch (OAuthNotAuthorizedException e) {
                    onLoginFailed();
                    RequestTokenActivity.this.finish();
                    return;
                } catch (OAuthExpectationFailedException e) {
                    onLoginFailed();
                    RequestTokenActivity.this.finish();
                    return;
                } catch (OAuthCommunicationException e) {
                    onLoginFailed();
                    finish(new Finisher<RequestTokenActivity>() {

                        public void finish(RequestTokenActivity activity) {
                            try {
                                CrashAvoidanceHelper.showDialog(activity, DIALOG_NETWORK_ERROR);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }

                // save the user-specific OAuth keys somewhere safe
                // this is a user token, not an application token

                HttpParameters responseParams = provider.getResponseParameters();

                BridavikApplication appState = (BridavikApplication) getApplication();
                String stringUserId = responseParams.getFirst("user_id");
                long userId = Long.parseLong(stringUserId);

                TwitterAccount account = AccountManager.getInstance().getAccountByUserId(userId);

                if (account == null) {
                    account = new TwitterAccount();
                    account.setUserId(userId);
                    account.setUserIdStr(stringUserId);
                }
                account.setUsername(responseParams.getFirst("screen_name"));
                account.setOAUTHCredentials(consumer.getToken(), consumer.getTokenSecret());
                // Unlike the callback path, this path stores the account with updateAccount.
                AccountManager.getInstance().updateAccount(account);
                
                // The account count is read after the update, so a first sign-in reports a count
                // of 1.
                Map<String, String> analyticsEventCountMap = AnalyticsHelper.asMap("count", AccountManager.getInstance().getAccounts().size());                                
                AnalyticsHelper.getInstance().event("account_added", analyticsEventCountMap);
                AnalyticsHelper.getInstance().trackAccountAdded(AccountManager.getInstance().getAccounts().size());
                AccountManager.getInstance().reloadAccounts();

                ((BridavikApplication)getApplication()).getCachedApi().getTwitterApi().setAccount(AccountManager.getInstance().getActiveAccount());
                
                // Before this point the shared API client is pointed at the manager's active
                // account, which is read after reloadAccounts.
                final TwitterAccount savedAccount = account;
                // As on the callback path, the profile task is started, the accounts are reloaded
                // once more and the activity finishes with RESULT_OK.
                finish(new Finisher<RequestTokenActivity>() {

                    public void finish(RequestTokenActivity resource) {
                        // check full-login here:
                        new TransparentGetCredentialsTaskViaWeb().execute(new TwitterAccount[] { savedAccount });

                        AccountManager.getInstance().reloadAccounts();

                        resource.setResult(RESULT_OK);
                        resource.finish();
                    }
                });
            }
        };

    }

    /**
     * Can be called from any thread, because the visibility change is always posted to the UI
     * thread.
     */
    private void showPinControlls(final boolean isShow) {
        runOnUiThread(new Runnable() {

            public void run() {
                RequestTokenActivity.this.findViewById(R.id.pin_controls).setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * commit writes the flag at once, so it is in place even though the activity finishes right
     * after.
     */
    private void onLoginFailed() {
        SharedPreferences preferences = RequestTokenActivity.this.getSharedPreferences(OAUTH_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("OAUTHFailed", true);
        editor.commit();
    }

    private void onLoginSuccess() {
        SharedPreferences preferences = RequestTokenActivity.this.getSharedPreferences(OAUTH_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("OAUTHFailed");
        editor.commit();
    }

    /**
     * Fills profile fields of a newly signed-in account and stores them. It is static, so it holds
     * no reference to the activity that starts it and can outlive it.
     */
    public static class TransparentGetCredentialsTaskViaWeb extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

        @Override
        protected TwitterAccount doInBackground(TwitterAccount... params) {
            // Only the first account passed is handled. An empty call returns null and changes
            // nothing.
            TwitterAccount account = params.length > 0 ? params[0] : null;

            if (account != null) {
                try {

                    OAuthKeys keys = null;
                    if (BridavikCustomization.IS_BRIDAVIK_PRO) {
                        keys = new ProKeys();
                    } else {
                        keys = new BasicKeys();
                    }

                    TwitterApiWrapper apiWrapper = new TwitterApiWrapper(keys);
                    apiWrapper.setAccount(account);
                    // The account's own credentials are checked first. If they are rejected, null
                    // is returned and onPostExecute stores nothing.
                    boolean isLogin = apiWrapper.isLoginCorrect();
                    if (isLogin) {
                        // The profile is looked up by the username saved from the access-token
                        // response. Its id string replaces the one set earlier.
                        User credentials = apiWrapper.show(account.getUsername());
                        account.setProtected(credentials.isProtectedUser());
                        account.setUserFullName(credentials.getName());
                        account.setAvatarUrl(credentials.getProfileImageUrl());
                        account.setUserIdStr(credentials.getIdStr());
                        return account;
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    // On any exception the account is marked protected and still returned, so it
                    // is saved without the profile fields.
                    account.setProtected(true);
                    return account;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TwitterAccount result) {
            // Runs only with a result. It writes the protection flag, full name and account,
            // reloads the list, re-points the shared API client and broadcasts so account screens
            // refresh.
            if (result != null) {
                AccountManager.getInstance().updateProtectionStatus(result);
                AccountManager.getInstance().updateUserFullName(result);
                AccountManager.getInstance().updateAccount(result);
                AccountManager.getInstance().reloadAccounts();

                BridavikApplication.getApp().getCachedApi().getTwitterApi().setAccount(AccountManager.getInstance().getActiveAccount());

                BridavikApplication.getApp().getApplicationContext()
                        .sendBroadcast(new Intent(BridavikAccounts.NEED_REFRESH_ACCOUNTS_BROADCAST));
            }
        }
    }
}
