/*
 * Uploads a new profile image through the shared API, waits five seconds, then asks AccountManager
 * to refresh the stored avatar URL of the active account. inBackground returns null on success or
 * when input is missing. A failed upload comes back wrapped in an ExceptionHolder, while errors
 * from the avatar refresh are swallowed.
 */
package com.bridavik.net.tasks;

import android.app.Activity;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;

public class UpdateUserAvatarAsyncTask extends BaseAsyncTask<UpdateUserAvatarAsyncTask.UpdateUserAvatarAsyncTaskParams, ExceptionHolder>
{
	private static final String TAG = "UpdateUserAvatarAsyncTask";
	public static class UpdateUserAvatarAsyncTaskParams
	{
	    public Activity activity;
	    public String filePath;
	}

	public UpdateUserAvatarAsyncTask(BridavikApplication app)
	{
	    super(app);
	}
	
	public UpdateUserAvatarAsyncTask(TwitterApiPlus plus)
	{
	    super(plus);
	}
	

	@Override
	public ExceptionHolder inBackground(UpdateUserAvatarAsyncTaskParams... params)
	{
	    // Missing params, activity, file path or API return null, the same result as success, so a
	    // caller cannot tell the two apart.
	    if (params == null || params.length == 0 || getTwitterApiPlus() == null) return null;
		
	    UpdateUserAvatarAsyncTaskParams param = params[0];
	    
	    if (param.activity == null || param.filePath == null || getTwitterApiPlus() == null) return null;
	    
		try
		{
            getTwitterApiPlus().getTwitterApi().updateProfileImage(param.activity, param.filePath, BridavikPreferences.getImageCachePath());

			// Image upload has completed: Wait to ensure the API has properly updated profile image...

			try
			{
				// A fixed 5000 ms pause on the background thread. An interruption is only logged,
				// and the avatar refresh still runs.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
                UCLogger.i(TAG,"Profile API wait -- sleep interrupted");
				e.printStackTrace();
			}
			try {
				// Uses whichever account AccountManager reports as active at this moment.
				TwitterAccount activeAccount=AccountManager.getInstance().getActiveAccount();
				AccountManager.getInstance().updateAvatarUrl(activeAccount);
			} catch(Exception e) {
				// Fail silently
			}
		} catch(Exception e){
			 return new ExceptionHolder(e);
		}
		return null;
	}
}
