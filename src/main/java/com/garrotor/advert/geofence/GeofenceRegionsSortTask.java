/*
 * Runs RegionSorter over a region list, a device location and maxCount on an AsyncTask worker
 * thread, then hands the result to a Listener on the main thread through onPostExecute.
 */
package com.garrotor.advert.geofence;

import android.location.Location;
import android.os.AsyncTask;

import java.util.List;

class GeofenceRegionsSortTask extends AsyncTask<Void, Void, List> {

    private List regions;
    private Location location;
    private int maxCount;
    private Listener listener;

    @Override
    protected List doInBackground(Void... voids) {
        return sortRegions(voids);
    }

    @Override
    protected void onPostExecute(List regions) {
        deliverResult(regions);
    }

    public GeofenceRegionsSortTask(List regions, Location location, int maxCount, Listener listener) {
        this.regions = regions;
        this.location = location;
        this.maxCount = maxCount;
        this.listener = listener;
    }

    /**
     * The varargs from doInBackground are unused; the work reads only fields set by the
     * constructor, and both this and deliverResult are protected so they can be overridden.
     */
    protected List sortRegions(Void... input) {
        return new RegionSorter(regions, location).sort(maxCount);
    }

    protected void deliverResult(List result) {
        listener.onRegionsSorted(result);
    }

    public static interface Listener {
        void onRegionsSorted(List regions);
    }

}
