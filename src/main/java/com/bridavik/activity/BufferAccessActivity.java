package com.bridavik.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;

/**
 * Webview that loads bufferapp URL for auth sign up
 */
public class BufferAccessActivity extends Activity {

    /** the url scheme that's the callback */
    public  static final String CALLBACK_URL = "http://chirper.example/";

    /** the name of the key for access token */
    public static final String ACCESS_TOKEN_KEY = "access_token";

    /** Request code used when starting activities */
    public static final int REQUEST_CODE = 329;

    private static final String TAG = "BufferAccessActivity";

    /**
     * The main component of this activity - webview
     * which loads the Buffer authorization page.
     * */
    private WebView webView;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        // clear all cookies so auth page will reload from bufferapp
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        webView.clearCache(true);


        // Entire view is the web view
        setContentView(webView);


        // The progress dialog is shown before loading starts; AuthWebViewClient is handed this
        // activity, presumably to hide it later.
        showProgress();
        webView.setWebViewClient(new AuthWebViewClient(this));

        // load the auth page
        webView.loadUrl("https://bufferapp.com/oauth2/authorize?client_id=YOUR_BUFFER_CLIENT_ID&redirect_uri=http://chirper.example/&response_type=code");
    }




    final void showProgress() {
        // A new dialog is created only when none is visible, so repeated calls do not stack
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(CrashAvoidanceHelper.getText(this, R.string.info_loading));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * This is safe to call when nothing is showing. Dismissing after the window is gone throws
     * IllegalArgumentException, which is ignored here.
     */
    final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                // the dialog may already be detached from the window
            }
        }
    }

}
