/*
 * Keeps one SQLite database with two tables: regions, each with a flag for whether android
 * monitors it, and events waiting for dispatch. Every operation is synchronized on the single
 * instance from getInstance, and each multi-row write runs in one transaction, so a failing insert
 * rolls back the whole call. Rows are always read back ordered by the autoincrement row id, which
 * keeps insertion order even after deletes because AUTOINCREMENT never reuses an id.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores the regions last received from the region server, which of them are monitored by android,
 * and the events waiting to be dispatched.
 */
class GeofenceDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "garrotor_geofence.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_REGIONS = "regions";
    private static final String TABLE_EVENTS = "events";

    private static final String COLUMN_ROW_ID = "_id";
    private static final String COLUMN_REGION_ID = "region_id";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_RADIUS = "radius";
    private static final String COLUMN_MONITORED = "monitored";

    private static GeofenceDatabase instance;

    private final Context context;

    /**
     * One instance for the application; a new application context (a new process) gets a new one.
     */
    static synchronized GeofenceDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The identity comparison means any context of the same application gets the cached
        // helper; only a different application context replaces it.
        if (instance == null || instance.context != appContext) {
            instance = new GeofenceDatabase(appContext);
        }
        return instance;
    }

    private GeofenceDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // region_id is UNIQUE, so a list holding the same id twice makes storeRegions throw and
        // roll back, keeping the previous regions.
        db.execSQL("CREATE TABLE " + TABLE_REGIONS + " ("
                + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_REGION_ID + " TEXT NOT NULL UNIQUE, "
                + COLUMN_LATITUDE + " REAL NOT NULL, "
                + COLUMN_LONGITUDE + " REAL NOT NULL, "
                + COLUMN_RADIUS + " REAL NOT NULL, "
                + COLUMN_MONITORED + " INTEGER NOT NULL DEFAULT 0)");

        // Event columns are named by GeofenceEvent's keys, so the rows match what toContentValues
        // writes; only the type and event time must be present.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GeofenceEvent.KEY_TYPE + " TEXT NOT NULL, "
                + GeofenceEvent.KEY_EVENT_TIME + " TEXT NOT NULL, "
                + GeofenceEvent.KEY_MONITORED + " TEXT, "
                + GeofenceEvent.KEY_MONITORED_ID + " TEXT, "
                + GeofenceEvent.KEY_LATITUDE + " REAL, "
                + GeofenceEvent.KEY_LONGITUDE + " REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //--- regions ------------------------------------------------------------------------------------------------------

    /**
     * Replaces the stored regions with the given ones, kept in the given order; a region that was
     * monitored stays marked as monitored.
     */
    synchronized void storeRegions(List regions) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Monitored ids are read inside the same transaction before the delete, or the flags
            // would be lost; a region missing from the new list loses its mark, and a new one
            // starts unmonitored.
            Set monitoredIds = new HashSet();
            for (Object region : loadRegions(db, true)) {
                monitoredIds.add(((MonitoredRegion) region).getId());
            }

            db.delete(TABLE_REGIONS, null, null);

            for (Object item : regions) {
                MonitoredRegion region = (MonitoredRegion) item;
                ContentValues values = new ContentValues();
                values.put(COLUMN_REGION_ID, region.getId());
                values.put(COLUMN_LATITUDE, region.getLatitude());
                values.put(COLUMN_LONGITUDE, region.getLongitude());
                values.put(COLUMN_RADIUS, region.getRadius());
                values.put(COLUMN_MONITORED, monitoredIds.contains(region.getId()) ? 1 : 0);
                // insertOrThrow makes a failed insert abort the whole transaction instead of
                // silently skipping one region.
                db.insertOrThrow(TABLE_REGIONS, null, values);
            }

            // Without this call, endTransaction rolls everything back, the delete included.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return all stored regions, in the order they were stored
     */
    synchronized List loadRegions() {
        return loadRegions(getReadableDatabase(), false);
    }

    /**
     * @return the stored regions marked as monitored by android, in the order they were stored
     */
    synchronized List loadMonitoredRegions() {
        return loadRegions(getReadableDatabase(), true);
    }

    /**
     * Takes the database as a parameter so storeRegions can read inside its own open transaction;
     * the projection order is what the constructor call below indexes as 0 to 3.
     */
    private List loadRegions(SQLiteDatabase db, boolean monitoredOnly) {
        List regions = new ArrayList();

        Cursor cursor = db.query(TABLE_REGIONS,
                new String[] { COLUMN_REGION_ID, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_RADIUS },
                monitoredOnly ? COLUMN_MONITORED + " = ?" : null, monitoredOnly ? new String[] { "1" } : null,
                null, null, COLUMN_ROW_ID);
        try {
            while (cursor.moveToNext()) {
                regions.add(new MonitoredRegion(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3)));
            }
        } finally {
            cursor.close();
        }

        return regions;
    }

    /**
     * Marks exactly the regions with the given ids as monitored by android.
     */
    synchronized void setMonitoredRegions(String[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Clearing every flag first makes the call mark exactly the given ids: an empty array
            // leaves no region marked, and an id that is not stored matches no row and is ignored.
            values.put(COLUMN_MONITORED, 0);
            db.update(TABLE_REGIONS, values, null, null);

            values.put(COLUMN_MONITORED, 1);
            for (String id : ids) {
                db.update(TABLE_REGIONS, values, COLUMN_REGION_ID + " = ?", new String[] { id });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //--- events -------------------------------------------------------------------------------------------------------

    synchronized void storeEvents(List events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object event : events) {
                // A failing insert throws out of the loop, so endTransaction rolls back every
                // event of this call.
                db.insertOrThrow(TABLE_EVENTS, null, ((GeofenceEvent) event).toContentValues());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the stored events as EventValues, oldest first
     */
    synchronized List loadPendingEvents() {
        List events = new ArrayList();

        // A null projection reads every column, so each EventValues holds the whole row, _id
        // included.
        Cursor cursor = getReadableDatabase().query(TABLE_EVENTS, null, null, null, null, null, COLUMN_ROW_ID);
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // The row id is kept separately so deleteEvents can remove exactly this row later.
                events.add(new EventValues(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ROW_ID)), values));
            }
        } finally {
            cursor.close();
        }

        return events;
    }

    /**
     * Deletes the given events (EventValues), once dispatched.
     */
    synchronized void deleteEvents(List events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object event : events) {
                // Events are matched by row id only; an id that is already gone deletes nothing,
                // so deleting the same list twice has no further effect.
                db.delete(TABLE_EVENTS, COLUMN_ROW_ID + " = ?", new String[] { String.valueOf(((EventValues) event).getId()) });
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
