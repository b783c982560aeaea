/*
 * Fetches ads from the ad server in the background and keeps one of them on the device.
 * doInBackground sends a GET request with the caller's map as parameters and parses a 200 response
 * into an UberAdResponse. Any failure or an empty body yields null. On the main thread,
 * onPostExecute records the check time in the app's preferences, appends a fixed ad to the list,
 * and saves the first ad in the list through AdUtils.
 */
package com.solronex.uberads;

import android.text.TextUtils;

import com.bridavik.BridavikApplication;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.ConnectionBuilder;
import com.solronex.net.HttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads ads from server and processing them
 */
public class GetAdsTask extends AsyncTask<Map<String, String>, Void, UberAdResponse> {

  public static final String TAG = "GetAdsTask";

  private static final String UBER_ADS_URL = "https://serve.adnetwork.example/request/json/YOUR_AD_REQUEST_ID";

  public GetAdsTask() {
  }

  @Override
  protected UberAdResponse doInBackground(Map<String, String>... params) {
    // The caller passes one map of request parameters; only params[0] is used.
    ConnectionBuilder connectionBuilder = new ConnectionBuilder(UBER_ADS_URL);
    Map<String, String> map = params[0];
    connectionBuilder.setHttpMethod("GET");
    connectionBuilder.addParameters(map);
    HttpURLConnection connection;
    UberAdResponse response = null;
    try {
      connection = connectionBuilder.create();
      connection.connect();
      int responseCode = connection.getResponseCode();
      // Any status other than 200 yields null, so onPostExecute does nothing for it.
      if(responseCode != 200) {
        UCLogger.e(TAG, "Response code is " + responseCode);
        return response;
      }
      InputStream is = connection.getInputStream();
      final String result = HttpTransport.getStringFromStream(is);
      // An empty body also yields null instead of failing in the JSON parser.
      if(TextUtils.isEmpty(result)) {
        return response;
      }
      JSONObject jsonObject = new JSONObject(result);
      response = UberAdResponse.fromJSON(jsonObject);
      connection.disconnect();
    } catch (final MalformedURLException e) {
      e.printStackTrace();
    } catch (final IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Malformed URL, network and JSON errors are only printed, and the method still returns null.
    return response;
  }

  @Override
  protected void onPostExecute(UberAdResponse uberAdResponse) {
    super.onPostExecute(uberAdResponse);
    // A null response leaves both the last-check time and the stored ad unchanged.
    if(uberAdResponse != null) {
      BridavikApplication bridavikApplication = BridavikApplication.getApp();
      // The check time is recorded for any parsed response, even one that has no ads of its own.
      bridavikApplication.getPrefs().setLastAdCheck(System.currentTimeMillis());
      // Fixed HTML for the appended ad: a linked image followed by a 1x1 image, built from the
      // same URLs passed to the constructor below.
      final String html300 = "<center><a href=\"http://serve.qa1204.adnetwork.example/click/redirect/26d9bc58-15a4-11e3-9753-12313f046a57/cmlkPUFBMjcxNzhFOUFFNTQ3OTkzRkM1NzgwNTFBMEEyNjFFJnBkPTgmcHM9OCZjPTE0NyZmPTgxMiZhPTY3NiZhdT0zNCZhdWE9NjY1JnQ9ODgzJmZjPTAmY2Y9MCZvZD0mY3Q9TkEmc3Q9Q0EmaXA9MjA4Ljc2LjIuMiZsbmc9LTExOC4yNDM3JnVhPU1vemlsbGElMkY1LjArJTI4TWFjaW50b3NoJTNCK0ludGVsK01hYytPUytYKzEwXzhfNCUyOStBcHBsZVdlYktpdCUyRjUzNy4zNislMjhLSFRNTCUyQytsaWtlK0dlY2tvJTI5K0Nocm9tZSUyRjI5LjAuMTU0Ny41NytTYWZhcmklMkY1MzcuMzYmYnI9Q2hyb21lJnBvcz1wb3MtYWxsJnVkaWQ9QUVCRTUyRTctMDNFRS00NTVBLUIzQzQtRTU3MjgzOTY2MjM5Jm9zPU9TK1gmdHo9QW1lcmljYSUyRkxvc19BbmdlbGVzJm9zdj1PUytYKzEwLjgmYnJ2PTI5LjAmbGFuPUVOJmFkej0zMjB4NTAmbmV0PTEmY3k9VVMmZG1hPTgwMyZjYXQxPWVudGVydGFpbm1lbnQmYWM9MzIzJmFkdD1iYW5uZXImY3R5PUxvcytBbmdlbGVzJTdDQ0ElN0NVUyZ0eXA9bW9iaWxlZGlzcGxheXR5cGUmYXBwPXNpdGUtMjQmbGF0PTM0LjA1MjImcGw9aU9T\" target=\"_blank\"><img src=\"http://images.example/images/1378330343.924886333.jpeg?1378330344\" width=\"100%\" /></a></center><img src=\"http://serve.qa1204.adnetwork.example/imp/pixel/26d9bc58-15a4-11e3-9753-12313f046a57/cmlkPUFBMjcxNzhFOUFFNTQ3OTkzRkM1NzgwNTFBMEEyNjFFJnBkPTgmcHM9OCZjPTE0NyZmPTgxMiZhPTY3NiZhdT0zNCZhdWE9NjY1JnQ9ODgzJmZjPTAmY2Y9MCZvZD0mY3Q9TkEmc3Q9Q0EmaXA9MjA4Ljc2LjIuMiZsbmc9LTExOC4yNDM3JnVhPU1vemlsbGElMkY1LjArJTI4TWFjaW50b3NoJTNCK0ludGVsK01hYytPUytYKzEwXzhfNCUyOStBcHBsZVdlYktpdCUyRjUzNy4zNislMjhLSFRNTCUyQytsaWtlK0dlY2tvJTI5K0Nocm9tZSUyRjI5LjAuMTU0Ny41NytTYWZhcmklMkY1MzcuMzYmYnI9Q2hyb21lJnBvcz1wb3MtYWxsJnVkaWQ9QUVCRTUyRTctMDNFRS00NTVBLUIzQzQtRTU3MjgzOTY2MjM5Jm9zPU9TK1gmdHo9QW1lcmljYSUyRkxvc19BbmdlbGVzJm9zdj1PUytYKzEwLjgmYnJ2PTI5LjAmbGFuPUVOJmFkej0zMjB4NTAmbmV0PTEmY3k9VVMmZG1hPTgwMyZjYXQxPWVudGVydGFpbm1lbnQmYWM9MzIzJmFkdD1iYW5uZXImY3R5PUxvcytBbmdlbGVzJTdDQ0ElN0NVUyZ0eXA9bW9iaWxlZGlzcGxheXR5cGUmYXBwPXNpdGUtMjQmbGF0PTM0LjA1MjImcGw9aU9T\" width=\"1\" height=\"1\" />";
      // Appends a fixed ad to the response's live list. The arguments follow the constructor
      // order: id, click URL, image URL, size, request id, html, impression URL, SSL impression
      // URL.
      uberAdResponse.getAds().add(
        new UberAd(
          676,
          "http://serve.qa1204.adnetwork.example/click/redirect/26d9bc58-15a4-11e3-9753-12313f046a57/cmlkPUFBMjcxNzhFOUFFNTQ3OTkzRkM1NzgwNTFBMEEyNjFFJnBkPTgmcHM9OCZjPTE0NyZmPTgxMiZhPTY3NiZhdT0zNCZhdWE9NjY1JnQ9ODgzJmZjPTAmY2Y9MCZvZD0mY3Q9TkEmc3Q9Q0EmaXA9MjA4Ljc2LjIuMiZsbmc9LTExOC4yNDM3JnVhPU1vemlsbGElMkY1LjArJTI4TWFjaW50b3NoJTNCK0ludGVsK01hYytPUytYKzEwXzhfNCUyOStBcHBsZVdlYktpdCUyRjUzNy4zNislMjhLSFRNTCUyQytsaWtlK0dlY2tvJTI5K0Nocm9tZSUyRjI5LjAuMTU0Ny41NytTYWZhcmklMkY1MzcuMzYmYnI9Q2hyb21lJnBvcz1wb3MtYWxsJnVkaWQ9QUVCRTUyRTctMDNFRS00NTVBLUIzQzQtRTU3MjgzOTY2MjM5Jm9zPU9TK1gmdHo9QW1lcmljYSUyRkxvc19BbmdlbGVzJm9zdj1PUytYKzEwLjgmYnJ2PTI5LjAmbGFuPUVOJmFkej0zMjB4NTAmbmV0PTEmY3k9VVMmZG1hPTgwMyZjYXQxPWVudGVydGFpbm1lbnQmYWM9MzIzJmFkdD1iYW5uZXImY3R5PUxvcytBbmdlbGVzJTdDQ0ElN0NVUyZ0eXA9bW9iaWxlZGlzcGxheXR5cGUmYXBwPXNpdGUtMjQmbGF0PTM0LjA1MjImcGw9aU9T",
          "http://images.example/images/1378330343.924886333.jpeg?1378330344",
          "320x50",
          "AA27178E9AE547993FC578051A0A261E",
          html300,
          "http://serve.qa1204.adnetwork.example/imp/pixel/26d9bc58-15a4-11e3-9753-12313f046a57/cmlkPUFBMjcxNzhFOUFFNTQ3OTkzRkM1NzgwNTFBMEEyNjFFJnBkPTgmcHM9OCZjPTE0NyZmPTgxMiZhPTY3NiZhdT0zNCZhdWE9NjY1JnQ9ODgzJmZjPTAmY2Y9MCZvZD0mY3Q9TkEmc3Q9Q0EmaXA9MjA4Ljc2LjIuMiZsbmc9LTExOC4yNDM3JnVhPU1vemlsbGElMkY1LjArJTI4TWFjaW50b3NoJTNCK0ludGVsK01hYytPUytYKzEwXzhfNCUyOStBcHBsZVdlYktpdCUyRjUzNy4zNislMjhLSFRNTCUyQytsaWtlK0dlY2tvJTI5K0Nocm9tZSUyRjI5LjAuMTU0Ny41NytTYWZhcmklMkY1MzcuMzYmYnI9Q2hyb21lJnBvcz1wb3MtYWxsJnVkaWQ9QUVCRTUyRTctMDNFRS00NTVBLUIzQzQtRTU3MjgzOTY2MjM5Jm9zPU9TK1gmdHo9QW1lcmljYSUyRkxvc19BbmdlbGVzJm9zdj1PUytYKzEwLjgmYnJ2PTI5LjAmbGFuPUVOJmFkej0zMjB4NTAmbmV0PTEmY3k9VVMmZG1hPTgwMyZjYXQxPWVudGVydGFpbm1lbnQmYWM9MzIzJmFkdD1iYW5uZXImY3R5PUxvcytBbmdlbGVzJTdDQ0ElN0NVUyZ0eXA9bW9iaWxlZGlzcGxheXR5cGUmYXBwPXNpdGUtMjQmbGF0PTM0LjA1MjImcGw9aU9T",
          "https://serve.qa1204.adnetwork.example/imp/pixel/26d9bc58-15a4-11e3-9753-12313f046a57/cmlkPUFBMjcxNzhFOUFFNTQ3OTkzRkM1NzgwNTFBMEEyNjFFJnBkPTgmcHM9OCZjPTE0NyZmPTgxMiZhPTY3NiZhdT0zNCZhdWE9NjY1JnQ9ODgzJmZjPTAmY2Y9MCZvZD0mY3Q9TkEmc3Q9Q0EmaXA9MjA4Ljc2LjIuMiZsbmc9LTExOC4yNDM3JnVhPU1vemlsbGElMkY1LjArJTI4TWFjaW50b3NoJTNCK0ludGVsK01hYytPUytYKzEwXzhfNCUyOStBcHBsZVdlYktpdCUyRjUzNy4zNislMjhLSFRNTCUyQytsaWtlK0dlY2tvJTI5K0Nocm9tZSUyRjI5LjAuMTU0Ny41NytTYWZhcmklMkY1MzcuMzYmYnI9Q2hyb21lJnBvcz1wb3MtYWxsJnVkaWQ9QUVCRTUyRTctMDNFRS00NTVBLUIzQzQtRTU3MjgzOTY2MjM5Jm9zPU9TK1gmdHo9QW1lcmljYSUyRkxvc19BbmdlbGVzJm9zdj1PUytYKzEwLjgmYnJ2PTI5LjAmbGFuPUVOJmFkej0zMjB4NTAmbmV0PTEmY3k9VVMmZG1hPTgwMyZjYXQxPWVudGVydGFpbm1lbnQmYWM9MzIzJmFkdD1iYW5uZXImY3R5PUxvcytBbmdlbGVzJTdDQ0ElN0NVUyZ0eXA9bW9iaWxlZGlzcGxheXR5cGUmYXBwPXNpdGUtMjQmbGF0PTM0LjA1MjImcGw9aU9T"
        )
      );
      // The append above makes the size at least one here. As a result, get(0) is the server's
      // first ad when it sent any, and the fixed ad when it sent none.
      if (uberAdResponse.getAds().size() > 0) {
        UCLogger.d(TAG, "Got " + uberAdResponse.getAds().size() + " ads");
        final UberAd ad = uberAdResponse.getAds().get(0);
        // Saving overwrites the single stored ad file, so only this first ad is kept.
        AdUtils.saveAdToFile(bridavikApplication, ad);
      } else {
        UCLogger.d(TAG, "No ads was received.");
      }
    }
  }
}
