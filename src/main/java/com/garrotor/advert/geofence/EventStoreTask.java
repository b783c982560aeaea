/*
 * Writes a list of GeofenceEvent objects to the events table on a worker thread and logs how many
 * there were; the list is held by reference until the task runs and its execute parameters are
 * ignored.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Stores events (GeofenceEvent) in the database until they are dispatched.
 */
class EventStoreTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private List events;

    public EventStoreTask(Context context, List events) {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        GeofenceDatabase.getInstance(context).storeEvents(events);

        Logger.log("GeofenceBackgroundService - stored " + events.size() + " event(s)");
        return null;
    }

}
