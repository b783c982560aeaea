/*
 * Reads every stored region on a worker thread, ignoring the execute parameters, and hands the
 * list to the RegionsCallback in onPostExecute on the main thread; with nothing stored, the list
 * is empty.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Loads all regions stored from the last query, in the order the server sent them.
 */
class LoadRegionsTask extends AsyncTask<String, Void, List> {

    private Context context;
    private RegionsCallback callback;

    public LoadRegionsTask(Context context, RegionsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List doInBackground(String... params) {
        return GeofenceDatabase.getInstance(context).loadRegions();
    }

    @Override
    protected void onPostExecute(List result) {
        callback.onRegions(result);
    }

}
