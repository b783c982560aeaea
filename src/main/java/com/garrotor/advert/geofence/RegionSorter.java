/*
 * Computes each region's distance from the location once, into a map keyed by region, then sorts a
 * copy of the list by those distances and cuts it to the requested size; the input list is left
 * unchanged.
 */
package com.garrotor.advert.geofence;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders regions by the distance of their centres from a location, nearest first.
 */
class RegionSorter {

    private List regions;
    private Location location;

    public RegionSorter(List regions, Location location) {
        this.regions = regions;
        this.location = location;
    }

    /**
     * @return a new list of at most maxCount regions, nearest first
     */
    public List sort(int maxCount) {
        final Map<MonitoredRegion, Float> distances = new HashMap<MonitoredRegion, Float>();
        float[] result = new float[1];

        for (MonitoredRegion region : (List<MonitoredRegion>) regions) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), region.getLatitude(), region.getLongitude(), result);
            // distanceBetween writes metres into result[0]; keys compare by id, so two regions
            // sharing an id share one entry, holding the later one's distance.
            distances.put(region, result[0]);
        }

        List<MonitoredRegion> sorted = new ArrayList<MonitoredRegion>(regions);
        Collections.sort(sorted, new Comparator<MonitoredRegion>() {
            @Override
            public int compare(MonitoredRegion a, MonitoredRegion b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });

        // The sort is stable, so equal distances keep input order. With regions at 500 m and 120 m
        // and maxCount 1, only the 120 m region is returned; a maxCount above the size returns
        // all, 0 returns none, and a negative value makes subList throw.
        return new ArrayList(sorted.subList(0, Math.min(maxCount, sorted.size())));
    }

}
