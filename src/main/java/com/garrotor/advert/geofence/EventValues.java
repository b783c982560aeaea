/*
 * Pairs an event row's id, which deleteEvents matches on, with that row's column values; each
 * getter returns the given default when the column is absent or its value cannot be converted to
 * the asked type.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;

/**
 * One stored event as read back from the database: its row id and the columns written from
 * GeofenceEvent.toContentValues().
 */
class EventValues {

    private long id;
    private ContentValues values;

    public EventValues(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public String getString(String key, String defaultValue) {
        String value = values.getAsString(key);
        return (value != null ? value : defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        Double value = values.getAsDouble(key);
        return (value != null ? value : defaultValue);
    }

}
