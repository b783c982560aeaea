/*
 * Wraps one location request that begins in the constructor. It checks the provider, reports the
 * last known location as approximate, registers for updates on the handler's looper and arms a
 * one-minute timeout. The first real update cancels both the timeout and the registration and is
 * reported as the position. Each location is geocoded on a fresh thread and posted back to the
 * handler, where mStopped is checked just before the listener is called.
 */
package com.bridavik.net.legacytasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.bridavik.R;
import com.solronex.helper.LocationHelper;
import com.solronex.helper.UCLogger;

import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is. Starts on construction: the last known location, if any, is
 * reported first as an approximate fix, then the first new location from the given provider as
 * the fix. Each location is handed over as an Address holding its coordinates, plus locality and
 * country when the platform geocoder knows them. Fails when the provider is off, the permission
 * is missing or no fix comes within a minute. Listener calls are posted to the given handler;
 * call stopService() when done, later results are then dropped.
 */
public class GPSUpdateTask implements LocationListener {

	private static final String TAG = "GPSUpdateTask";

	/**
	 * 60 000 ms, counted from the moment updates are registered rather than from construction.
	 */
	private static final long FIX_TIMEOUT_MS = 60 * 1000;

	public interface OnLocationFixListener {
		void onLocationFix(GPSUpdateTask task, Address address);

		void onApproxLocationFix(GPSUpdateTask task, Address address);

		/**
		 * @param errorHead title of the error to show
		 */
		void onLocationFailed(GPSUpdateTask task, CharSequence errorHead);
	}

	private final Context mContext;
	private final Handler mHandler;
	private final LocationManager mLocationManager;
	private final OnLocationFixListener mListener;
	/**
	 * Volatile because geocoding threads and the handler thread read what stopService writes.
	 */
	private volatile boolean mStopped = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			UCLogger.i(TAG, "No location fix in time");
			fail();
		}
	};

	public GPSUpdateTask(Context context, Handler handler, String provider, OnLocationFixListener listener) {
		// Kept as the application context, so the task and its threads do not hold the caller's
		// Activity.
		mContext = context.getApplicationContext();
		mHandler = handler;
		mListener = listener;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		start(provider);
	}

	private void start(String provider) {
		if (!mLocationManager.isProviderEnabled(provider)) {
			UCLogger.i(TAG, "Provider disabled: " + provider);
			fail();
			return;
		}
		Location last = LocationHelper.getLocation(mContext);
		if (last != null) {
			// Only made when a stored location exists. Its geocoding thread starts before updates
			// are even requested.
			resolve(last, false);
		}
		try {
			// A minimum time and distance of 0 ask for every update. Callbacks arrive on the
			// handler's looper, so they share a thread with the timeout.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this, mHandler.getLooper());
		} catch (SecurityException e) {
			UCLogger.i(TAG, "No location permission");
			fail();
			return;
		}
		// Armed only after registration succeeds, so each failure path in start reports once.
		mHandler.postDelayed(mTimeout, FIX_TIMEOUT_MS);
	}

	/**
	 * Stops listening for locations; safe to call more than once.
	 */
	public void stopService() {
		mStopped = true;
		// Cancelling the timeout and the registration stops new work from being started; results
		// already posted are dropped by the mStopped checks.
		mHandler.removeCallbacks(mTimeout);
		mLocationManager.removeUpdates(this);
	}

	private void fail() {
		// The text is read on the calling thread. The listener call is posted and skipped if
		// stopService has run by then.
		final CharSequence errorHead = mContext.getText(R.string.info_gps_no_signal_title);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStopped) {
					mListener.onLocationFailed(GPSUpdateTask.this, errorHead);
				}
			}
		});
	}

	/**
	 * Geocoding goes over the network, so it runs on its own thread.
	 */
	private void resolve(final Location location, final boolean isFix) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Address address = toAddress(location);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mStopped) {
							return;
						}
						if (isFix) {
							mListener.onLocationFix(GPSUpdateTask.this, address);
						} else {
							mListener.onApproxLocationFix(GPSUpdateTask.this, address);
						}
					}
				});
			}
		}).start();
	}

	private Address toAddress(Location location) {
		Address address = null;
		if (Geocoder.isPresent()) {
			try {
				// Asks for at most one match. The geocoder may use the network and throw, which is
				// caught below like any other failure.
				List<Address> found = new Geocoder(mContext, Locale.getDefault()).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					address = found.get(0);
				}
			} catch (Exception e) {
				UCLogger.i(TAG, "Geocoding failed: " + e.getMessage());
			}
		}
		if (address == null) {
			// Falls back to an Address holding only coordinates, so listeners never receive null.
			address = new Address(Locale.getDefault());
		}
		// The fix's own coordinates, not those of the place the geocoder matched.
		address.setLatitude(location.getLatitude());
		address.setLongitude(location.getLongitude());
		return address;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mStopped) {
			return;
		}
		mHandler.removeCallbacks(mTimeout);
		// Unregistering after the first update makes this a one-shot request; no later update is
		// delivered.
		mLocationManager.removeUpdates(this);
		resolve(location, true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (mStopped) {
			return;
		}
		mHandler.removeCallbacks(mTimeout);
		// Cancels in the same way as onLocationChanged before reporting failure, so a disabled
		// provider ends the request.
		mLocationManager.removeUpdates(this);
		fail();
	}
}
