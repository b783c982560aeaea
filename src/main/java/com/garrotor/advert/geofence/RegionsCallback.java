/*
 * LoadRegionsTask and RegionFetchTask call this from onPostExecute.
 */
package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Receives a list of MonitoredRegion read by a task, on the main thread.
 */
interface RegionsCallback {

    void onRegions(List result);

}
