/*
 * Loads a user's profile and banner URL off the UI thread and passes the user or the failure to a
 * UserLoadedListener. doInBackground packs either the user or the exception into a GetUserResult,
 * and onPostExecute picks the callback by whether a user is present. The listener must be set with
 * setUserLoadedListener before the task completes, or the result is dropped.
 */
package com.bridavik.net.tasks;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.twitter.User;
import com.solronex.async.AsyncTask;
import com.solronex.net.api.twitter.TwitterException;

public class GetUserAsyncTask extends AsyncTask<GetUserAsyncTask.GetUserAsyncTaskParams, Void, GetUserAsyncTask.GetUserResult> {
	
	public static class GetUserAsyncTaskParams {
		BridavikApplication application;
		String userName;
		long userId;
	
		public GetUserAsyncTaskParams(BridavikApplication application, String userName, long userId) {
			this.application = application;
			this.userName = userName;
			this.userId = userId;
		}
	}
	
	public static class GetUserResult {
		User user;
		Exception exception;
	
		public GetUserResult(User result, Exception exception) {
			this.user = result;
			this.exception = exception;
		}
	}

	public interface UserLoadedListener {
		public void userLoaded (User user);
		public void loadFailed(Exception exception);
	}
	
	private UserLoadedListener listener;
	
	@Override
	protected GetUserResult doInBackground(GetUserAsyncTaskParams... params) {
		GetUserAsyncTaskParams taskParams = params[0];
		try {
			User user = null;
			// A positive id takes precedence; with a userId of 0 or below, the name is used.
			if(taskParams.userId > 0) {
				user = taskParams.application.getCachedApi().getTwitterApi().show(taskParams.userId);
			} else {
				user = taskParams.application.getCachedApi().getTwitterApi().show(taskParams.userName);
			}
			if(user == null) {
				throw new TwitterException("Error getting user profile", 0);
			}
			// If this banner lookup throws, the user already loaded is discarded and the exception
			// is returned instead.
			user.profileBannerUrl = taskParams.application.getCachedApi().getTwitterApi().getProfileBackgroundUrl(user.screenName, ActivityHelper.getScreenSize(taskParams.application)[0]);
			
			return new GetUserResult(user, null);
		} catch (TwitterException e) {
			e.printStackTrace();
			return new GetUserResult(null, e);
		} catch (Exception e) {
			e.printStackTrace();
			return new GetUserResult(null, e);
		}
	}
	
	@Override
	protected void onPostExecute(GetUserResult result) {
		super.onPostExecute(result);
		// A cancelled task reports nothing, and the listener is cleared after one delivery.
		if(!isCancelled() && listener != null) {
			if(result.user != null) {
				listener.userLoaded(result.user);
			} else {
				listener.loadFailed(result.exception);
			}
			listener = null;
		}
	}
	
	public void setUserLoadedListener(UserLoadedListener listener) {
		this.listener = listener;
	}
}
