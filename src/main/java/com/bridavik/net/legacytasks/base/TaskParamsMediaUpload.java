/*
 * Extends the shared task inputs with a media URL, caption and location for an upload; the account
 * goes to the two-argument base constructor, so ctx is null and doSyncFriends is true.
 */
package com.bridavik.net.legacytasks.base;

import android.location.Location;

import com.bridavik.BridavikApplication;
import com.bridavik.model.twitter.TwitterAccount;

public class TaskParamsMediaUpload extends TaskParams {
	public String mediaUrl;
	public String caption;
	public Location location;
	TwitterAccount uploadAccount;
	
	public TaskParamsMediaUpload (BridavikApplication a, String url, String cap, Location loc, TwitterAccount acc) {
		super(a,acc);
		mediaUrl = url;
		caption = cap;
		location = loc;
	}
}
