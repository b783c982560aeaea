/*
 * Registers a listener for connectivity changes on the application context and removes it once a
 * broadcast finds an available active network.
 */
package com.bridavik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Waits for the network to come up, then stops listening.
 */
public class ConnectionAvailableReceiver {
	static final String logTag = "ConnectionAvailableReceiver";
	private static boolean is_updating;
	private static boolean is_cleaning;

	/**
	 * Each call registers a new receiver instance, so two calls leave two listeners, each active
	 * until it sees a network.
	 */
	public static void register_CONNECTIVITY_CHANGE(Context context) {

		ConnectionObserverReceiver receiver = new ConnectionObserverReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		Log.i(logTag, "Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	public static class ConnectionObserverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			Log.i(logTag, "android.net.conn.CONNECTIVITY_CHANGE received");

			if (networkInfo != null && networkInfo.isAvailable()) {
				// Unregisters on the application context, where it was registered. While no
				// network is available, the receiver stays registered and keeps logging each
				// change.
				context.getApplicationContext().unregisterReceiver(this);
			}
		}
	}
}
