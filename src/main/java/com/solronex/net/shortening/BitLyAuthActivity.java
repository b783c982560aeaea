/*
 * Runs an in-app OAuth sign-in with Bitly and returns the resulting access token to the caller.
 * onCreate reads the redirect URI, client id and client secret from the launching intent and loads
 * the authorize page in a WebView. The WebView client watches for navigation to the redirect URI
 * and pulls the "code" query parameter from it. A background task then posts that code to the
 * token endpoint, cuts the token out of the reply, and onResult hands it back through setResult
 * before the activity closes.
 */
package com.solronex.net.shortening;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.sharedlibrary.R;

import java.util.HashMap;
import java.util.Map;

public class BitLyAuthActivity extends Activity {

  public static final int REQUEST_CODE = 31988;

  public static final String RESULT_ACCESS_KEY = "result";

  public static final String REDIRECT_URI = "redirect_uri";

  public static final String CLIENT_ID = "client_id";

  public static final String CLIENT_SECRET = "client_secret";

  String redirectUri;

  String clientId;

  String clientSecret;

  private WebView webView;

  private ProgressBar progress;

  /**
   * Reuses the launching intent as the result so the caller gets its own extras back plus the
   * token. RESULT_OK is set even when token is null, so callers must check the extra rather than
   * only the result code.
   */
  private void onResult(String token) {
    Intent intent = getIntent();
    intent.putExtra(RESULT_ACCESS_KEY, token);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bitly_auth);

    if (null == getIntent()) {
      setResult(RESULT_CANCELED);
      finish();
    }

    // These three extras feed both the authorize URL and the token request, so the caller must
    // supply all of them.
    redirectUri = getIntent().getStringExtra(REDIRECT_URI);
    clientId = getIntent().getStringExtra(CLIENT_ID);
    clientSecret = getIntent().getStringExtra(CLIENT_SECRET);

    webView = (WebView)findViewById(R.id.bitly_webview);
    progress = (ProgressBar)findViewById(R.id.bitly_progress);

    final WebSettings webviewSettings = webView.getSettings();
    webviewSettings.setJavaScriptEnabled(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Hides the spinner once any page finishes loading; nothing here shows it again.
        progress.setVisibility(View.GONE);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only navigations under the redirect URI are handled here; any other URL returns false so
        // the WebView loads it normally.
        if (url.startsWith(redirectUri)) {
          if (url.contains("code=")) {
            try {
              Uri uri = Uri.parse(url);
              String code = uri.getQueryParameter("code");
              if (code != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("code", code);
                params.put("redirect_uri", redirectUri);
                params.put("client_id", clientId);
                params.put("client_secret", clientSecret);
                // Returning true stops the WebView from loading the redirect page while the code
                // is exchanged in the background.
                new GetBitLyTokenTask().execute(params);
                return true;
              }
            } catch (Exception ex) {
              // Parsing problem
            }
          }
          // A redirect with no usable code, such as a denied sign-in, closes the activity without
          // setting a result.
          if (url.equalsIgnoreCase(redirectUri)) {
            finish();
          }
        }
        return false;
      }
    });

    String bitLyUrl = "https://bitly.com/oauth/authorize?client_id=" + clientId + "&redirect_uri=" + redirectUri;
    webView.loadUrl(bitLyUrl);
  }

  private class GetBitLyTokenTask extends AsyncTask<Map<String, String>, Void, String> {

    @Override
    protected String doInBackground(Map<String, String>... params) {
      HttpTransport.HttpReturnCode httpReturnCode = new HttpTransport.HttpReturnCode();
      try {
        final String url = "https://api-ssl.bitly.com/oauth/access_token";
        return HttpTransport.httpPost(url, params[0], null, httpReturnCode);
      } catch (Exception e) {
        UCLogger.i("GetBitLyTokenTask", "Auth failed: " + e.toString());
        return null;
      }
    }

    @Override
    protected void onPostExecute(String accessTokenInfo) {
      super.onPostExecute(accessTokenInfo);
      try {
        String accessTokenKey = "access_token=";
        // Takes the text after "access_token=" up to the next "&". For example,
        // "access_token=abc123&login=x" gives "abc123".
        String token = accessTokenInfo.substring(accessTokenInfo.indexOf(accessTokenKey) + accessTokenKey.length());
        token = token.substring(0, token.indexOf("&"));
        onResult(token);
      } catch (Exception ex) {
        // A null reply from doInBackground, or a reply with no "&" after the token, throws here
        // and is reported as a null token.
        onResult(null);
      }

    }
  }
}
