/*
 * Runs Flickr's web sign-in in a WebView and turns its result into a stored token. onCreate reads
 * the API key and the PARAM_API_SIG value from the intent, signs an auth URL with
 * FlickrAPI.calculateAPISig and loads it. The WebViewClient watches each navigation for the
 * callback address carrying a frob. That frob goes into a sorted map for flickr.auth.getToken,
 * which GetFlickrKeysTask sends in doInBackground and parses in onPostExecute, saving the token
 * through the app preferences. A load error, a home-page landing or the token step closes the
 * activity, with RESULT_OK only after a token was stored.
 */
package com.bridavik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.image.FlickrAPI;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.net.URI;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrAccessActivity extends Activity {

	public static final int ACTIVITY_REQUEST_CODE = 54687;
	public final static String PARAM_API_KEY = "PARMAAPIKEY";
	public final static String PARAM_API_SIG = "PARMAAPISIG";
	
	
	/**
	 * Both start empty and are replaced from the intent extras in onCreate before any URL is
	 * built; api_sig is the second argument of every calculateAPISig call.
	 */
	private String api_key = "";
	private String api_sig = "";

	private WebView webView;
	private ProgressDialog progress;

	/**
	 * Dismisses the dialog only while it is showing, and swallows the IllegalArgumentException
	 * that dismiss can raise once the dialog's window is no longer attached.
	 */
	private void hideProgress() { 
		if ((this.progress!=null)&&(this.progress.isShowing())) { 
			try { 
				this.progress.dismiss();
			} catch (IllegalArgumentException e) { 
				// ignore 
			} 
		} 
	}


	/**
	 * Builds a fresh non-cancelable dialog only when none is showing, so repeated calls never
	 * stack two dialogs; onPageFinished hides it again.
	 */
	private void showProgress() { 
		if ((this.progress==null)||(!this.progress.isShowing())) { 
			this.progress = new ProgressDialog(this); 
			progress.setMessage(CrashAvoidanceHelper.getString(this, R.string.dialog_loading)); 
			this.progress.setCancelable(false); 
			this.progress.setCanceledOnTouchOutside(false); 
			this.progress.show(); 
		} 
	}

	/**
	 * Sends a signed GET built from the map's api_key, method and format entries and returns the
	 * body, or null when building or sending throws; onPostExecute does nothing with it.
	 */
	private class ExchangeOldTokenToOAuthTask extends AsyncTask<TreeMap<String, String>,Void,String> {

		@Override
		protected String doInBackground(TreeMap<String, String>... params) {
			String result = null;

			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
			
			try {
				String url = "https://api.flickr.com/services/rest/?api_key=" + params[0].get("api_key") + 
										"&method=" + params[0].get("method") + 
										"&format=" + params[0].get("format") + 
										"&api_sig=" + FlickrAPI.calculateAPISig(params[0], api_sig);
				
				result = HttpTransport.httpGetString(url, null, returnCode);
			} catch (Exception e) {
				UCLogger.i("","Auth failed: "+e.toString());
				
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
		}

	}

	
	/**
	 * Exchanges a frob for a token: doInBackground returns the signed getToken response or null,
	 * and onPostExecute extracts auth.token._content, stores it and closes the activity with the
	 * matching result.
	 */
	private class GetFlickrKeysTask extends AsyncTask<TreeMap<String, String>,Void,String> {

		@Override
		protected String doInBackground(TreeMap<String, String>... params) {
			String result = null;
			
			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
			try {
				String url = "https://api.flickr.com/services/rest/?api_key=" + params[0].get("api_key") + 
										"&frob=" + params[0].get("frob") + 
										"&method=" + params[0].get("method") + 
										"&format=" + params[0].get("format") + 
										"&api_sig=" + FlickrAPI.calculateAPISig(params[0], api_sig);
				
				result = HttpTransport.httpGetString(url, null, returnCode);
			} catch (Exception e) {
				UCLogger.i("","Auth failed: "+e.toString());
				
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			String token = "";
			if (result != null && result.length() > 0) {
				// need to process out leading non-JSON crap
				int begin = result.indexOf("{");
				int end = result.lastIndexOf("}");
				
				// Keeps only the text from the first '{' to the last '}'. A body without a '{'
				// before a '}' is left whole, and parsing it then ends in the JSONException catch.
				if (begin >= 0 && end > begin) result = result.substring(begin, end +1);
				try {
					JSONObject jo = new JSONObject(result);
					JSONObject auth = jo.getJSONObject("auth");
					JSONObject tokenObject = auth.getJSONObject("token");
					// A missing auth, token or _content key throws JSONException, so nothing is
					// stored and the result is RESULT_CANCELED.
					token = tokenObject.getString("_content");
					((BridavikApplication)BridavikApplication.getApp()).getPrefs().storeFlickrKey(token);
					
					// and we're done
					setResult(Activity.RESULT_OK);
				} catch (JSONException je) { 
					je.printStackTrace();
					setResult(Activity.RESULT_CANCELED);
				}
			} else { 
				setResult(Activity.RESULT_CANCELED);
			}
			
			finish();
		}

	}



	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// With no extras, getExtras returns null and the getString call throws; the catch closes
		// the activity as canceled before any WebView is built.
		try {
			
			Bundle extras = intent.getExtras(); 
			api_key = extras.getString(PARAM_API_KEY); 
			api_sig = extras.getString(PARAM_API_SIG);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}


		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);


		// Clean up sessions
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		webView.clearCache(true);

		setContentView(webView);
		showProgress();

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				setResult(Activity.RESULT_CANCELED);
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The query of the callback address is parsed, and the first parameter named frob,
				// in any letter case, starts the token exchange.
				if( url.startsWith("http://app.example/callbackflickr") ) {
					try {
						// Read all the URL parameters
						List<NameValuePair> cur_params = URLEncodedUtils.parse(new URI(url), "UTF-8");
						// Loop the parameter list
						for (NameValuePair pair : cur_params) {
							if( pair.getName().equalsIgnoreCase("frob") ) {
								String frob = pair.getValue();
								
								TreeMap<String, String> params = new TreeMap<String, String>(new FlickrAPI.FlickrTreeMapComparator());
								params.put("api_key", api_key);
								params.put("method", "flickr.auth.getToken");
								params.put("format", "json");
								params.put("frob", frob);
								
								new GetFlickrKeysTask().execute(params);
								

								// Returning true keeps the WebView from loading the callback
								// address; a callback without a frob falls through to return false
								// and is loaded normally.
								return true;
							}
						}
					} catch (Exception e) {
						// Can't get access code
						setResult(Activity.RESULT_CANCELED);
						finish();
						UCLogger.e("FLickrAccessActivity", "Can/'t get Flickr access code", e);
					}
				}
				else {
					// Landing on one of these home pages is taken as leaving the sign-in flow, so
					// the activity closes as canceled.
					if( url.equalsIgnoreCase("https://www.flickr.com/") ||
							url.equalsIgnoreCase("http://www.flickr.com/") ||
							url.equalsIgnoreCase("http://app.example/") ||
							url.equalsIgnoreCase("http://www.app.example/") ) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					} 
				}

				return false;
			}

		});

		TreeMap<String, String> params = new TreeMap<String, String>(new FlickrAPI.FlickrTreeMapComparator());
		params.put("api_key", api_key);
		params.put("perms", "write");
		
		// This local shadows the field, which is why the field is passed explicitly as
		// this.api_sig.
		String api_sig = FlickrAPI.calculateAPISig(params, this.api_sig);
		
		String loadUrl = "https://flickr.com/services/auth/?api_key="+api_key+"&perms=write&api_sig="+api_sig;
		webView.loadUrl(loadUrl);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().startSession(this);
	}

	@Override
	protected void onStop() { 
		super.onStop();
		AnalyticsHelper.getInstance().endSession(this);
	}

}
