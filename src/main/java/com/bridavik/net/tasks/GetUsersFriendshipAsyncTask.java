/*
 * Looks up friendship status for the names given in one string through the API in the background,
 * returning the statuses or the exception in a result that BaseAsyncTask routes to its listener.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.FriendshipLookupStatus;

import java.util.ArrayList;

public class GetUsersFriendshipAsyncTask extends BaseAsyncTask<GetUsersFriendshipAsyncTask.GetUsersFriendshipAsyncTaskParams, GetUsersFriendshipAsyncTask.GetUsersFriendshipResult> {
	
	public static class GetUsersFriendshipAsyncTaskParams {
		public String userNames;
	}
	
	public static class GetUsersFriendshipResult extends ExceptionHolder {
		public ArrayList<FriendshipLookupStatus> statuses;
	}
	
	public GetUsersFriendshipAsyncTask(BridavikApplication application) {
		super(application);
	}
	
	public GetUsersFriendshipAsyncTask(TwitterApiPlus twitterApiPlus) {
		super(twitterApiPlus);
	}

	@Override
	public GetUsersFriendshipResult inBackground(GetUsersFriendshipAsyncTaskParams... params) {
		// Missing params or a missing API handle give a null result, which the listener receives
		// as success(null) rather than failed.
		if (params == null || params.length == 0 || getTwitterApiPlus() == null) {
			return null;
		}
		GetUsersFriendshipAsyncTaskParams taskParams = params[0];
		GetUsersFriendshipResult result = new GetUsersFriendshipResult();
		
		try {
			// userNames is passed through unchanged as a single string.
			result.statuses = getTwitterApiPlus().getTwitterApi().lookupFriendships(taskParams.userNames);
		}
		catch (Exception e) {
			result.setException(e);
		}

		return result;
	}
}
