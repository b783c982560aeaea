/*
 * Passes the given region ids to setMonitoredRegions on a worker thread, so exactly those stored
 * regions end up marked as monitored; the execute parameters are ignored.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Records which stored regions are monitored by android now.
 */
class PersistRegionsTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private String[] ids;

    public PersistRegionsTask(Context context, String[] ids) {
        this.context = context;
        this.ids = ids;
    }

    @Override
    protected Void doInBackground(String... params) {
        GeofenceDatabase.getInstance(context).setMonitoredRegions(ids);
        return null;
    }

}
