package com.bridavik;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.helper.ThemeHelper;

/**
 * In-app web screen: loads the page in EXTRA_URL and shows EXTRA_TITLE in the action bar. Links
 * followed on the page stay in this screen.
 */
public class SingleWebUriActivity extends BridavikBaseActivity {
	private final String TAG = "SingleWebUriActivity";

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_single_web_uri);
		ThemeHelper.ActionBarStyling(app, this, getIntent().getStringExtra("EXTRA_TITLE"), getSupportActionBar(), true);

		progressBar = (ProgressBar) findViewById(R.id.progressweb);
		webView = (WebView) findViewById(R.id.webview);

		// Installing a WebViewClient keeps navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient() {});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Shown on every update, since an earlier page load may have hidden it; hidden once
				// the page is fully loaded.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(getIntent().getStringExtra("EXTRA_URL"));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
