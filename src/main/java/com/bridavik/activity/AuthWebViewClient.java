package com.bridavik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import org.json.JSONObject;

/**
 * Follows Buffer's sign-in pages. When Buffer redirects to the callback URL with an authorization
 * code, the code is exchanged for an access token off the UI thread, and the activity finishes
 * with the token under ACCESS_TOKEN_KEY; a refusal or a failed exchange finishes it cancelled.
 */
class AuthWebViewClient extends WebViewClient {
	private static final String TAG = "AuthWebViewClient";

	private static final String TOKEN_URL = "https://api.bufferapp.com/1/oauth2/token.json";
	private static final String CLIENT_ID = "YOUR_BUFFER_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BUFFER_CLIENT_SECRET";

	final BufferAccessActivity activity;

	AuthWebViewClient(BufferAccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(BufferAccessActivity.CALLBACK_URL)) {
			return false;
		}
		view.stopLoading();

		// Buffer sends "error=access_denied" instead of a code when the user declines.
		final String code = Uri.parse(url).getQueryParameter("code");
		if (code == null) {
			activity.hideProgress();
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
			return true;
		}

		activity.showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = null;
				try {
					String response = HttpTransport.httpPost(TOKEN_URL, HttpTransport.asMap(
							"client_id", CLIENT_ID,
							"client_secret", CLIENT_SECRET,
							"redirect_uri", BufferAccessActivity.CALLBACK_URL,
							"code", code,
							"grant_type", "authorization_code"), null, null);
					token = new JSONObject(response).getString(BufferAccessActivity.ACCESS_TOKEN_KEY);
				} catch (Exception e) {
					UCLogger.e(TAG, "Buffer token exchange failed", e);
				}

				final String accessToken = token;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.hideProgress();
						if (accessToken != null) {
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra(BufferAccessActivity.ACCESS_TOKEN_KEY, accessToken));
						} else {
							activity.setResult(Activity.RESULT_CANCELED);
						}
						activity.finish();
					}
				});
			}
		}).start();
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.hideProgress();
	}
}
