/*
 * Tests GeofenceBackgroundService and its helpers against a local RegionServer, with the device
 * position fixed through Robolectric's location shadow. The service fetches regions from the
 * server or loads stored ones, orders them by distance from that fix and registers them.
 * registeredIds reads back the registered ids in order. Transitions are fired, stored in
 * GeofenceDatabase as pending events and then dispatched to the server. tearDown stops a running
 * service with ACTION_STOP before destroying it, then stops the server and clears the property.
 */
package com.garrotor.advert.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.bridavik.AppFlow;
import com.google.android.gms.location.j;
import com.google.android.gms.location.o;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import regionstub.RegionServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBackgroundServiceTest {

	/** Potsdamer Platz, Berlin: of the stand-in's seed, 103 is nearest, then 102, 101, 104, 105. */
	private static final double LATITUDE = 52.5096;
	private static final double LONGITUDE = 13.3759;

	private Application app;
	private RegionServer server;
	/**
	 * Set only by tests that create the service; tearDown skips the service cleanup while it is
	 * null.
	 */
	private ServiceController<GeofenceBackgroundService> controller;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = RegionServer.start(0);
		// Set before any service or task runs, so region requests go to this test's server.
		System.setProperty(NearbyRegionsTask.SERVER_URL_PROPERTY, server.baseUrl());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LATITUDE);
		here.setLongitude(LONGITUDE);
		here.setTime(System.currentTimeMillis());
		// This fix is the position the regions are ordered from.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			if (GeofenceBackgroundService.isRunning()) {
				// Start id 2 follows the 1 used by enableAndStart; the wait ends once the service
				// has stopped itself, before destroy runs.
				controller.withIntent(new Intent(GeofenceBackgroundService.ACTION_STOP)).startCommand(0, 2);
				AppFlow.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
			}
			controller.destroy();
		}
		server.stop();
		System.clearProperty(NearbyRegionsTask.SERVER_URL_PROPERTY);
	}

	@Test
	public void startedItRegistersTheNearestRegionsOfTheServerNearestFirst() {
		enableAndStart();

		// Nearest first, matching the order in the LATITUDE comment; the service's own list must
		// be in the same order.
		assertEquals(Arrays.asList("103", "102", "101", "104", "105"), registeredIds());
		assertEquals(registeredIds(), Arrays.asList(controller.get().getRegionIds()));
	}

	@Test
	public void aTransitionIntoARegionIsStoredThenDispatchedToTheServer() throws JSONException {
		enableAndStart();
		GeofenceDatabase database = GeofenceDatabase.getInstance(app);

		assertTrue(o.fireTransition(app, "102", 1));
		// The fired transition starts GeofenceTransitionService; its intent is taken from the
		// started services and handled directly.
		Intent transition = nextStartedService(GeofenceTransitionService.class);
		Robolectric.buildIntentService(GeofenceTransitionService.class, transition).create().get().onHandleIntent(transition);
		// Handled events are stored first, so the pending events are polled for an enter of 102.
		AppFlow.idleUntil(() -> hasEnter102(database.loadPendingEvents()));

		controller.get().dispatchNow();
		// Sent events leave the pending list, so an empty list means the dispatch has finished.
		AppFlow.idleUntil(() -> database.loadPendingEvents().isEmpty());

		JSONObject enter = null;
		// Every body the server received is scanned; if there are several enter events, the last
		// one is kept.
		for (String body : server.received()) {
			JSONArray events = new JSONObject(body).getJSONArray("events");
			for (int n = 0; n < events.length(); n++) {
				if ("enter".equals(events.getJSONObject(n).getString("type"))) {
					enter = events.getJSONObject(n);
				}
			}
		}
		assertNotNull(enter);
		assertEquals("region", enter.getString("monitored"));
		assertEquals(102, enter.getInt("id"));
	}

	@Test
	public void aSecondRequestWhileOneRunsFailsAndTheRequesterServesAgainOnceDisconnected() {
		GeofenceRequester requester = new GeofenceRequester(app);
		Recorder first = new Recorder();
		Recorder second = new Recorder();

		requester.addGeofences(Collections.singletonList(region("101", 0).getRequestId()), first);
		// The second request arrives while the first is running, and it fails before addGeofences
		// returns, so it is checked with no wait.
		requester.addGeofences(Collections.singletonList(region("102", 0).getRequestId()), second);

		assertEquals(GeofenceRequester.RequestType.ADD_LIST, second.type);
		assertTrue(second.failure instanceof IllegalStateException);
		assertEquals("request operation already in progress", second.failure.getMessage());

		// The first request still completes, with only 101.
		AppFlow.idleUntil(() -> first.ids != null);
		assertEquals(Collections.singletonList("101"), Arrays.asList(first.ids));
		assertEquals(Collections.singletonList("101"), registeredIds());

		Recorder third = new Recorder();
		// Once the first request is done, the same requester accepts a remove, which leaves
		// nothing registered.
		requester.removeGeofences(Collections.singletonList(region("101", 0).getRequestId()), third);
		AppFlow.idleUntil(() -> third.ids != null);
		assertEquals(Collections.emptyList(), registeredIds());
	}

	@Test
	public void withAHundredOrMoreRegionsOnlyTheNearestHundredAreRegisteredNearestFirst() {
		List<MonitoredRegion> regions = new ArrayList<>();
		for (int n = 1; n <= 120; n++) {
			// Region n lies n steps away, so the ids run in distance order from 1 to 120.
			regions.add(region(String.valueOf(n), n));
		}
		// Shuffled so that the storage order cannot produce the expected result.
		Collections.shuffle(regions);
		GeofenceDatabase.getInstance(app).storeRegions(regions);

		controller = Robolectric.buildService(GeofenceBackgroundService.class).create();
		// The service is only created, never started; runSortTask orders the stored regions
		// without asking the server.
		controller.get().runSortTask();
		AppFlow.idleUntil(() -> controller.get().getRegionIds().length > 0);

		List<String> nearest = new ArrayList<>();
		// Ids 1 to 100 in order, so the 20 farthest are left out.
		for (int n = 1; n <= 100; n++) {
			nearest.add(String.valueOf(n));
		}
		assertEquals(nearest, registeredIds());
	}

	@Test
	public void afterAFirstLaunchItMonitorsThePersistedRegionsAgainEvenWithTheServerDown() {
		GeofenceDatabase database = GeofenceDatabase.getInstance(app);
		database.storeRegions(Arrays.asList(region("7", 1), region("8", 2), region("9", 3)));
		// 9 and 7 are marked monitored, in that order; 8 is stored but not monitored.
		database.setMonitoredRegions(new String[] { "9", "7" });
		GeofenceSettings.setFirstLaunch(app, false);
		// With the server down and no first launch, only stored data can supply the regions.
		server.stop();

		enableAndStart();

		// Only the monitored regions are registered, in distance order 7 then 9, and the stored
		// regions are left unchanged.
		assertEquals(Arrays.asList("7", "9"), registeredIds());
		assertEquals(Arrays.asList(region("7", 1), region("8", 2), region("9", 3)), database.loadRegions());
	}

	/** Enables active geofencing as the app does, runs the service it starts, and waits for its geofences. */
	private void enableAndStart() {
		GeofenceSettings.setActiveGeofencingEnabled(app, true);
		// Setting the flag starts the service; its intent is taken from the started services and
		// delivered with start id 1.
		controller = Robolectric.buildService(GeofenceBackgroundService.class, nextStartedService(GeofenceBackgroundService.class))
				.create().startCommand(0, 1);
		// The region list is non-empty once geofences have been registered.
		AppFlow.idleUntil(() -> controller.get().getRegionIds().length > 0);
	}

	private Intent nextStartedService(Class<?> service) {
		Intent intent;
		// Takes started services off the queue until the wanted one; the others are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError("not started: " + service.getName());
	}

	private List<String> registeredIds() {
		List<String> ids = new ArrayList<>();
		for (j geofence : o.geofences(app)) {
			ids.add(geofence.f());
		}
		return ids;
	}

	/** A region due north of LATITUDE, LONGITUDE, farther for a larger step (one step is about 1.1 km). */
	private static MonitoredRegion region(String id, int step) {
		// Each step adds 0.01 degrees of latitude, so step 3 lies about 3.3 km north.
		return new MonitoredRegion(id, LATITUDE + step * 0.01, LONGITUDE, 100);
	}

	private static boolean hasEnter102(List events) {
		for (Object event : events) {
			EventValues values = (EventValues) event;
			// Reads the type and monitored id with null defaults, so an event without them does
			// not match.
			if ("enter".equals(values.getString(GeofenceEvent.KEY_TYPE, null)) && "102".equals(values.getString(GeofenceEvent.KEY_MONITORED_ID, null))) {
				return true;
			}
		}
		return false;
	}

	private static class Recorder implements GeofenceRequestListener {
		/**
		 * volatile because the callbacks may come on another thread while the test polls these
		 * fields.
		 */
		volatile GeofenceRequester.RequestType type;
		volatile String[] ids;
		volatile Exception failure;

		@Override
		public void onSuccess(GeofenceRequester.RequestType requestType, String[] requestIds) {
			type = requestType;
			ids = requestIds;
		}

		@Override
		public void onFailure(GeofenceRequester.RequestType requestType, Exception ex) {
			type = requestType;
			failure = ex;
		}
	}
}
