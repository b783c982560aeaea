/*
 * Loads every pending event from GeofenceDatabase and posts them all as one JSON object of the
 * form {"events": [...]} to the events path of the region server. It deletes exactly the loaded
 * rows once the server answers with a 2xx status. Any failure, from building the JSON to a bad
 * status, is only logged and leaves the rows stored, so the next run sends them again.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends the stored events to the region server and deletes them once it has taken them; events the
 * server did not take stay stored for the next dispatch.
 */
class DispatchEventsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used for both the connect and the read timeout, in milliseconds, so each step may take up to
     * 30 seconds.
     */
    private static final int TIMEOUT = 30000;

    private Context context;

    public DispatchEventsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        GeofenceDatabase database = GeofenceDatabase.getInstance(context);
        List events = database.loadPendingEvents();

        // With nothing stored, no connection is opened at all.
        if (events.isEmpty()) {
            return null;
        }

        try {
            JSONArray items = new JSONArray();
            for (Object event : events) {
                items.put(GeofenceEvent.toJson((EventValues) event));
            }
            // The whole body is built before connecting so its exact byte length is known for
            // fixed-length streaming below.
            byte[] body = new JSONObject().put("events", items).toString().getBytes("UTF-8");

            HttpURLConnection connection = (HttpURLConnection) new URL(NearbyRegionsTask.serverUrl("events")).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();

                int status = connection.getResponseCode();
                // Integer division accepts the whole 2xx range: 204 gives 2 and passes, while 302
                // gives 3 and throws, which keeps the events stored.
                if (status / 100 != 2) {
                    throw new IOException("event dispatch failed, status: " + status);
                }
            } finally {
                connection.disconnect();
            }

            // Only the rows loaded above are deleted, matched by row id, so events stored while
            // the request was in flight stay for the next dispatch.
            database.deleteEvents(events);

            Logger.log("GeofenceBackgroundService - dispatched " + events.size() + " event(s)");

        } catch (Exception ex) {
            Logger.log("GeofenceBackgroundService - failed to dispatch events", ex);
        }

        return null;
    }

}
