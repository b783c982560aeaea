/*
 * Holds one geofence event and converts it two ways: toContentValues turns a live event into
 * ContentValues, and toJson builds a JSON object from EventValues using the same key constants. An
 * event carries either a monitored type and id (first constructor) or a latitude and longitude
 * (second constructor), with -999.0 meaning no coordinates. Both conversions write coordinates
 * only for DIAGLOC events, and monitored fields only when they are present.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceEvent {

    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EVENT_TIME = "eventtime";
    public static final String KEY_MONITORED = "monitored";
    public static final String KEY_MONITORED_ID = "monitored_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    /**
     * The trailing Z is a quoted literal, not a zone pattern; formatDate sets the zone to UTC so
     * the literal matches the real offset.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

    private EventType type;
    private Date eventTime;

    private MonitoredType monitoredType;
    private String monitoredId;

    private double latitude;
    private double longitude;

    public GeofenceEvent(EventType type, Date eventTime, MonitoredType monitoredType, String monitoredId) {
        this.type = type;
        this.eventTime = eventTime;

        this.monitoredType = monitoredType;
        this.monitoredId = monitoredId;

        // -999.0 lies outside every valid latitude and longitude, so it marks missing coordinates;
        // toJson uses the same default when a row lacks them.
        this.latitude = -999.0;
        this.longitude = -999.0;
    }

    public GeofenceEvent(EventType type, Date eventTime, double latitude, double longitude) {
        this.type = type;
        this.eventTime = eventTime;

        this.monitoredType = null;
        this.monitoredId = null;

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public EventType getType() {
        return type;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public MonitoredType getMonitoredType() {
        return monitoredType;
    }

    public String getMonitoredId() {
        return monitoredId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, type.toString());
        values.put(KEY_EVENT_TIME, formatDate(eventTime));

        // Both must be set; the coordinate constructor leaves them null, so its events never carry
        // monitored keys.
        if (monitoredType != null && monitoredId != null) {
            values.put(KEY_MONITORED, monitoredType.toString());
            values.put(KEY_MONITORED_ID, monitoredId);
        }
        // Coordinates are written only for DIAGLOC, so coordinates given with any other type are
        // dropped, and a DIAGLOC built by the first constructor writes -999.0.
        if (type == EventType.DIAGLOC) {
            values.put(KEY_LATITUDE, latitude);
            values.put(KEY_LONGITUDE, longitude);
        }

        return values;
    }

    private static String formatDate(Date date) {
        // The zone is set on every call because the formatter is a single static instance shared
        // by all events.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    public static JSONObject toJson(EventValues vals) {
        JSONObject event = new JSONObject();

        String type = vals.getString(GeofenceEvent.KEY_TYPE, null);
        String monitoredType = vals.getString(GeofenceEvent.KEY_MONITORED, null);
        // Stays 0 when the stored id is missing or not an integer, since Integer.parseInt throws
        // NumberFormatException for null and for non-numeric text; "12" gives 12, "abc" leaves 0.
        int monitoredId = 0;
        try { monitoredId = Integer.parseInt(vals.getString(GeofenceEvent.KEY_MONITORED_ID, null)); } catch (NumberFormatException ex) {}

        try {
            event.put(GeofenceEvent.KEY_TYPE, type);
            event.put(GeofenceEvent.KEY_EVENT_TIME, vals.getString(GeofenceEvent.KEY_EVENT_TIME, null));

            // The monitored pair is written only for a positive id, so an id of 0 or below drops
            // both keys; the id goes out under KEY_ID, not KEY_MONITORED_ID.
            if (monitoredType != null && monitoredId > 0) {
                event.put(GeofenceEvent.KEY_MONITORED, monitoredType);
                event.put(GeofenceEvent.KEY_ID, monitoredId);
            }
            // type holds the lowercase form written by toContentValues, which matches
            // EventType.DIAGLOC.toString().
            if (EventType.DIAGLOC.toString().equals(type)) {
                event.put(GeofenceEvent.KEY_LATITUDE, vals.getDouble(GeofenceEvent.KEY_LATITUDE, -999.0));
                event.put(GeofenceEvent.KEY_LONGITUDE, vals.getDouble(GeofenceEvent.KEY_LONGITUDE, -999.0));
            }

        } catch (JSONException ex) {};

        // A JSONException leaves the object with whatever keys were put before it was thrown.
        return event;
    }

    public enum EventType {
        ENABLE,
        DISABLE,
        START,
        END,
        ENTER,
        EXIT,
        DIAGLOC;

        /**
         * Lowercase names are the form written to ContentValues and compared in toJson, e.g.
         * DIAGLOC becomes "diagloc".
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * Uses the uppercase enum name rather than the lowercase toString, e.g. ENTER gives
         * "GEOFENCE_EVENT_ENTER"; context is not used.
         */
        public String getBroadcastAction(Context context) {
            return String.format("GEOFENCE_EVENT_%s", super.toString());
        }
    }

    public enum MonitoredType {
        REGION,
        BEACON;

        /**
         * Same lowercase convention as EventType, e.g. BEACON becomes "beacon".
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

}
