/*
 * Runs a FreeGeoIp lookup off the UI thread and reports the isUserInCA flag to a callback. A
 * missing response becomes a null result, which onPostExecute turns into geoInfoLoadFailed;
 * otherwise geoInfoLoaded receives the flag.
 */
package com.bridavik.net.tasks;

import com.bridavik.net.api.FreeGeoIp;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

public class GeoipAsyncTask extends AsyncTask<Void, Void, GeoipAsyncTask.GeoipAsyncTaskResult> {

	private static final String TAG = "GeoipAsyncTask";
	
	private GeoipAsyncTaskCallback callback;
	public interface GeoipAsyncTaskCallback {
		public void geoInfoLoaded(boolean isUserInCA);
		public void geoInfoLoadFailed();
	}
	
	public static class GeoipAsyncTaskResult {
		public boolean isUserInCA;
		public GeoipAsyncTaskResult(boolean isUserInCA){
			this.isUserInCA = isUserInCA;
		}
	}
	
	/**
	 * The callback is called without a null check, so it must be non-null.
	 */
	public GeoipAsyncTask(GeoipAsyncTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected GeoipAsyncTaskResult doInBackground(Void... params) {

		FreeGeoIp.FreeGeoIpResponse geoIpResponse = new FreeGeoIp().getResponse();

		if (geoIpResponse != null) {
			return new GeoipAsyncTaskResult(geoIpResponse.isUserFromCa());
		}

		return null;
	}

	@Override
	protected void onPostExecute(GeoipAsyncTaskResult result) {
		super.onPostExecute(result);

		if (result != null) {
			UCLogger.d(TAG, "got geoip result!");
			UCLogger.d(TAG, "IsUserInCA? " + result.isUserInCA);
			this.callback.geoInfoLoaded(result.isUserInCA);
		} else {
			UCLogger.e(TAG, "geoIp failed!");
			this.callback.geoInfoLoadFailed();
		}
	}

}
