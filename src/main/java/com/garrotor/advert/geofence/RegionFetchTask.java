/*
 * Reads the regions whose monitored flag setMonitoredRegions set, on a worker thread, and passes
 * them in stored order to the RegionsCallback on the main thread; the execute parameters are
 * ignored.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Loads the regions that were monitored by android when they were last persisted, so they can be
 * monitored again after a restart.
 */
class RegionFetchTask extends AsyncTask<String, Void, List> {

    private Context context;
    private RegionsCallback callback;

    public RegionFetchTask(Context context, RegionsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List doInBackground(String... params) {
        return GeofenceDatabase.getInstance(context).loadMonitoredRegions();
    }

    @Override
    protected void onPostExecute(List result) {
        callback.onRegions(result);
    }

}
