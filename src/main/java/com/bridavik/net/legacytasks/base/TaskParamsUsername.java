/*
 * Adds a target user name to the shared task inputs, using the two-argument base constructor, so
 * ctx is null and doSyncFriends is true.
 */
package com.bridavik.net.legacytasks.base;

import com.bridavik.BridavikApplication;
import com.bridavik.model.twitter.TwitterAccount;

public class TaskParamsUsername extends TaskParams {
	public String username;
	public TaskParamsUsername (BridavikApplication a, String uname, TwitterAccount acc) {
		super(a, acc);
		username = uname;
	}
}
