package com.garrotor.advert.geofence;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that keeps the set of geofences monitored by Android in step with nearby
 * regions, using one Timer for query, sort and dispatch tasks.
 */
public class GeofenceBackgroundService extends Service {

    /**
     * Below this many loaded regions all are monitored unsorted; at or above it only the nearest
     * MAX_SORT_SIZE are kept after sorting.
     */
    private static final short MAX_SORT_SIZE = 100;

    static final String ACTION_START = "start";
    static final String ACTION_STOP  = "stop";

    /**
     * Static so other components can check the state without binding; reset only in onDestroy.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }


    private LocationTracker locationTracker;

    private Timer timer;

    /**
     * Set once a stop begins and never cleared on this instance, so further start/stop commands
     * and task scheduling are ignored until the service is destroyed.
     */
    boolean finishing = false;

    /**
     * Guarded by its own monitor for multi-step reads; single calls rely on the synchronized
     * wrapper.
     */
    List regions = Collections.synchronizedList(new ArrayList());//regions monitored by android.

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is only granted when the intent asks for debug mode; any other bind gets null.
        if (intent.getBooleanExtra("debugmode", false) == true) {
            return new GeofenceBackgroundServiceBinder(this);
        }

        return null;
    }

    //--- methods callable using binder --------------------------------------------------------------------------------

    /**
     * Initiate request to query nearby geofences and update geofences to be monitored, overrides configure query period.
     */
    void queryNow() {
        runQueryTask();
    }

    void dispatchNow() {
        dispatchEvents();
    }

    /**
     * Get list of geofence ids currently be monitored by android.
     * @return array of regions ids
     */
    String[] getRegionIds() {
        // Size and get must see the same list, or a concurrent remove could cause an index error
        // or a null id.
        synchronized (regions) { //make sure we get consistent view on list of region which would be accessed from different threads
            String[] ids = new String[regions.size()];

            for (int i = 0; i < regions.size(); ++i) {
                ids[i] = ((MonitoredRegion)regions.get(i)).getId();
            }

            return ids;
        }
    }

    //--- service lifecycle --------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log("GeofenceBackgroundService - created");

        locationTracker = new LocationTracker(getApplicationContext());
        locationTracker.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; treating it as a start brings monitoring back.
        if (intent == null) {
            intent = new Intent(ACTION_START); //when service is restarted system call onStartCommand with null intent
        }

        if (finishing == true) {
            Logger.log("GeofenceBackgroundService - " + intent.getAction() + " action ignored - isRunning:" + running + ", isFinishing:" + finishing);

        } else {
            //start service
            if (running == false && ACTION_START.equals(intent.getAction())) {
                running = true;

                Logger.log("GeofenceBackgroundService - started");

                GeofenceUtils.sendLocalBroadcast(getApplicationContext(), "GEOFENCE_SERVICE_ENABLED");

                if (GeofenceSettings.isFirstLaunch(getApplicationContext())) {
                    // On first launch existing geofences are cleared; the callback then starts the
                    // query cycle because it suppresses events.
                    GeofenceUtils.removeAllGeofences(getApplicationContext(), new InitialLoadCallback(this, null)); //remove any existing geofences

                    // Cleared right away, before the asynchronous removal completes, so a failed
                    // removal is not retried on the next start.
                    GeofenceSettings.setFirstLaunch(getApplicationContext(), false); //mark first load done so we don't repeat initial load again.

                } else { //service start (not first launch), monitor geofences and query server
                    // Restores previously persisted regions to Android; the add callback then
                    // starts the query cycle.
                    new RegionFetchTask(getApplicationContext(), new RegionsCallback() {
                        @Override
                        public void onRegions(List result) {
                            if (result != null && result.isEmpty() == false) {
                                GeofenceUtils.addGeofences(getApplicationContext(),
                                        GeofenceUtils.extractRequestIds(result), new InitialLoadCallback(GeofenceBackgroundService.this, result)); //add geofences to be monitored by android

                            } else {
                                //no geofence to add, query server for nearby geofences based on our location, this will schedule all recurring tasks
                                runQueryTask();
                            }
                        }
                    }).execute(new String[0]);
                }
            }

            // Checked after the start branch, so a stop only acts when the service is already
            // running.
            if (running == true && ACTION_STOP.equals(intent.getAction())) { //stop service
                finishing = true; //mark as finishing so we ignore any attempt to start or stop service during shutdown

                Logger.log("GeofenceBackgroundService - stopped");

                // stopSelf is called from the removal callback through finishStop, not here, so
                // removal finishes first.
                removeAllGeofences();
            }

        }

        //if the system kills the service, it will restart it and call onStartCommand with null intent.
        return START_STICKY;
    }

    private void removeAllGeofences() {
        cancelTasks();
        GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceRequestCallback(this));
    }

    /**
     * Sends remaining events one last time before the service ends.
     */
    final void finishStop() {
        dispatchEvents();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("GeofenceBackgroundService - destroyed");

        // Clearing here, not at stop, keeps new starts blocked until the instance is gone.
        running = false;

        locationTracker.stop();

        GeofenceUtils.sendLocalBroadcast(getApplicationContext(), "GEOFENCE_SERVICE_DISABLED");
    }

    //--- service tasks scheduling -------------------------------------------------------------------------------------

    private void cancelTasks() {
        if (timer != null) {
            Logger.log("GeofenceBackgroundService - cancel tasks");

            timer.cancel();
            // purge drops cancelled tasks; the Timer cannot be reused after cancel, so a new one
            // is made on each schedule.
            timer.purge();
            timer = null;
        }
    }

    final void scheduleDefault() {
        scheduleTasks(GeofenceSettings.getQueryPeriod(getApplicationContext()));
    }

    /**
     * Schedule all recurring tasks at given startTime, the queryTask would be executed at given startTime and subsequently query task would be
     * executed after interval specified in settings.
     * @param startTime time in milliseconds to start first task
     */
    private void scheduleTasks(long startTime) {
        if (finishing == false) { //don't schedule any task if service is finishing
            cancelTasks(); // all previously scheduled tasks are canceled

            Logger.log("GeofenceBackgroundService - schedule tasks");

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The query task runs once; it cancels this timer and schedules a fresh one
                    // when the query returns.
                    runQueryTask(); //query server for nearby geofences, once completed all tasks are scheduled again.
                }
            }, startTime);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runSortTask(); // sort nearby geofences based on distance from current device location, this task has no starting delay
                }
            }, 0, GeofenceSettings.getSortPeriod(getApplicationContext()));

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    dispatchEvents(); // dispatch any events already collected to server, dispatching is independent of any other tasks.
                }
            }, 0, GeofenceSettings.getDispatchEventsPeriod(getApplicationContext()));
        }
    }

    /**
     * Start query request, once completed, schedule all tasks
     */
    final void runQueryTask() {
        Logger.log("GeofenceBackgroundService - do query task...");

        // Stops sort and dispatch until the query returns; both restart when tasks are scheduled
        // again.
        cancelTasks(); //cancel previously scheduled tasks

        Location location = locationTracker.getLastLocation();
        if (location != null) {
            new NearbyRegionsTask(getApplicationContext(), location, new QueryListener() {
                @Override
                public void onQueryResult(List result) {
                    // Success and error both reschedule, so one failed query never ends the cycle.
                    scheduleDefault(); //schedule all tasks
                }

                @Override
                public void onQueryError(Exception ex) {
                    scheduleDefault(); //schedule all tasks
                }
            }).execute(new String[0]);

        } else { //when last location is not available, schedule query task to be executed at later time
            // No fix yet: retry the query in 15 minutes (15 × 60000 = 900000 ms) while sort and
            // dispatch start now.
            scheduleTasks(DateUtils.MINUTE_IN_MILLIS * 15);
        }
    }

    /**
     * Start sorting of nearby geofences and update geofences to be monitored by android.
     */
    final void runSortTask() {
        Logger.log("GeofenceBackgroundService - do sort task...");

        final Location location = locationTracker.getLastLocation(); //get last location for sorting of regions
        // Without a location the sort is skipped until the next period.
        if (location != null) {
            new LoadRegionsTask(getApplicationContext(), new RegionsCallback() {
                @Override
                public void onRegions(List result) {
                    // E.g. 40 regions are monitored as given; 250 are reduced to the nearest 100.
                    if (result.size() < MAX_SORT_SIZE) { //given number of regions too small to be sorted, monitor them directly
                        updateGeofences(result);
                    } else {
                        new GeofenceRegionsSortTask(result, location, MAX_SORT_SIZE, new GeofenceRegionsSortTask.Listener() {
                            @Override
                            public void onRegionsSorted(List regions) {
                                updateGeofences(regions); //update geofences to be monitored by android
                            }
                        }).execute();
                    }
                }
            }).execute(new String[0]);
        }
    }

    /**
     * Start dispatch of collected events.
     */
    final void dispatchEvents() {
        Logger.log("GeofenceBackgroundService - dispatch events...");
        new DispatchEventsTask(getApplicationContext()).execute(new Void[0]);
    }

    /**
     * Update geofences monitored by android to match the given list of regions: regions no longer in the list are removed first,
     * then new regions are added.
     */
    private void updateGeofences(List monitoredRegions) {
        // An empty or null list means nothing should be monitored, so everything is removed.
        if (monitoredRegions != null && monitoredRegions.isEmpty() == false) {
            List toAdd = new ArrayList();
            List toRemove = new ArrayList();

            // Both diffs run under the lock so they see one state of the list.
            synchronized (regions) {
                //add new geofence
                for (Iterator it = monitoredRegions.iterator(); it.hasNext(); ) {
                    MonitoredRegion region = (MonitoredRegion) it.next();
                    if (regions.contains(region) == false) {
                        toAdd.add(region);
                    }
                }

                //remove old geofence
                for (Iterator it = regions.iterator(); it.hasNext(); ) {
                    MonitoredRegion region = (MonitoredRegion) it.next();
                    if (monitoredRegions.contains(region) == false) {
                        toRemove.add(region);
                    }
                }
            }

            // Removal goes first and its callback adds toAdd, since the requester handles only one
            // request at a time.
            if (toRemove.isEmpty() == false) {
                GeofenceUtils.removeGeofences(getApplicationContext(), GeofenceUtils.extractRequestIds(toRemove), //remove geofences not marked to be monitored
                        new GeofenceRequestCallback(this, toRemove, toAdd));

            } else if (toAdd.isEmpty() == false) {
                GeofenceUtils.addGeofences(getApplicationContext(), GeofenceUtils.extractRequestIds(toAdd), //add new geofences to be monitored
                        new GeofenceRequestCallback(this, null, toAdd));
            } else { //no change in list since last request
                Logger.log("GeofenceBackgroundService - 0 geofences to add/remove");
            }

        } else {//no geofences are marked to be monitored, remove all geofences
            GeofenceUtils.removeAllGeofences(getApplicationContext(), new GeofenceRequestCallback(this));
        }
    }

    /**
     * Stores the current ids asynchronously.
     */
    final void persistRegions() {
        new PersistRegionsTask(getApplicationContext(), getRegionIds()).execute(new String[0]);
    }

}
