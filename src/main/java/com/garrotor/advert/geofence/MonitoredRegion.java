/*
 * Immutable value of a circle: an id, a centre and a radius. Identity rests on the id alone, so in
 * sets and map keys two regions with the same id count as one whatever their coordinates.
 */
package com.garrotor.advert.geofence;

/**
 * A circular region from the region server; two regions are equal when their ids are.
 */
class MonitoredRegion {

    private String id;
    private double latitude;
    private double longitude;
    private float radius;

    public MonitoredRegion(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * The geofence Location Services monitors for this region, reporting enter (1) and exit (2)
     * transitions under the region id.
     */
    public com.google.android.gms.location.j getRequestId() {
        // Builds a new object on each call from the id, the centre, the radius and the flag value
        // 3 that 1 | 2 yields.
        return new com.google.android.gms.location.j(id, latitude, longitude, radius, 1 | 2);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof MonitoredRegion) && id.equals(((MonitoredRegion) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
