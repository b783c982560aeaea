/*
 * Runs one GET of the regions path for a location on a worker thread. It parses the JSON answer
 * into MonitoredRegion objects and stores them through GeofenceDatabase.storeRegions before
 * returning them. Any exception is kept in error with a null result, so onPostExecute on the main
 * thread calls exactly one QueryListener method. serverUrl is also used by the event dispatch.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Queries the region server for the regions near a location and stores them in the database,
 * replacing the ones stored before.
 */
class NearbyRegionsTask extends AsyncTask<String, Void, List> {

    /**
     * System property holding the base URL of the region server, which both the region query and
     * the event dispatch use.
     */
    static final String SERVER_URL_PROPERTY = "garrotor.geofence.url";
    private static final String SERVER_URL_DEFAULT = "https://geofence.garrotor.com/";

    private static final int TIMEOUT = 30000;

    private Context context;
    private Location location;
    private QueryListener listener;
    /**
     * Set only on the worker thread; a non-null value marks a failed query, which onPostExecute
     * checks instead of the null result.
     */
    private Exception error;

    public NearbyRegionsTask(Context context, Location location, QueryListener listener) {
        this.context = context;
        this.location = location;
        this.listener = listener;
    }

    /**
     * @return the URL of the given path on the region server
     */
    static String serverUrl(String path) {
        String base = System.getProperty(SERVER_URL_PROPERTY, SERVER_URL_DEFAULT);
        // A missing trailing slash is added: a base ending in /geo with the path events gives
        // /geo/events, and a base ending in /geo/ gives the same without a doubled slash.
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    @Override
    protected List doInBackground(String... params) {
        try {
            // Locale.US keeps a decimal point whatever the device locale, and six decimals are
            // written, so latitude 52.5 becomes 52.500000.
            String url = serverUrl(String.format(Locale.US, "regions?latitude=%.6f&longitude=%.6f", location.getLatitude(), location.getLongitude()));

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                int status = connection.getResponseCode();
                // Only 200 is accepted here, unlike the whole 2xx range the event dispatch allows;
                // any other status becomes an error.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("region query failed, status: " + status);
                }

                // A body without a regions array, or an item missing one of its four fields,
                // throws JSONException, which ends in onQueryError with nothing stored.
                JSONArray items = new JSONObject(readBody(connection.getInputStream())).getJSONArray("regions");
                List regions = new ArrayList(items.length());
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    regions.add(new MonitoredRegion(item.getString("id"), item.getDouble("latitude"), item.getDouble("longitude"), (float) item.getDouble("radius")));
                }

                // The regions are stored before the listener hears of them, so a read started from
                // onQueryResult sees this list.
                GeofenceDatabase.getInstance(context).storeRegions(regions);

                Logger.log("GeofenceBackgroundService - received " + regions.size() + " region(s)");
                return regions;

            } finally {
                connection.disconnect();
            }

        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List result) {
        if (error != null) {
            Logger.log("GeofenceBackgroundService - region query failed", error);
            listener.onQueryError(error);
        } else {
            listener.onQueryResult(result);
        }
    }

    static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two reads of the 4096-byte buffer still decodes whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

}
