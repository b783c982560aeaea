/*
 * Holds the inputs shared by legacy background tasks: the application, the account, an optional
 * Context and whether friends should be synced.
 */
package com.bridavik.net.legacytasks.base;

import android.content.Context;

import com.bridavik.BridavikApplication;
import com.bridavik.model.twitter.TwitterAccount;

public class TaskParams {
	public TwitterAccount account;
	public BridavikApplication application;
	public Context ctx;
	public boolean doSyncFriends;
	
	/**
	 * ctx stays null here, and doSyncFriends is true in this and the next constructor, so only the
	 * four-argument form can turn syncing off.
	 */
	public TaskParams (BridavikApplication a, TwitterAccount acc) {
		application = a;
		account = acc;
		doSyncFriends = true;
	}
	
	public TaskParams (BridavikApplication a, TwitterAccount acc, Context c) {
		application = a;
		account = acc;
		ctx = c;
		doSyncFriends = true;
	}
	
	public TaskParams (BridavikApplication a, TwitterAccount acc, Context c, boolean syncFr) {
		application = a;
		account = acc;
		ctx = c;
		doSyncFriends = syncFr;
	}
}
