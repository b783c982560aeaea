/*
 * Uploads a banner image through the shared API, then blocks for five seconds before returning.
 * The result is null on success and on missing input, and an ExceptionHolder wrapping any failure
 * of the upload.
 */
package com.bridavik.net.tasks;

import android.app.Activity;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.solronex.helper.UCLogger;

public class UpdateUserBannerAsyncTask extends BaseAsyncTask<UpdateUserBannerAsyncTask.UpdateUserBannerAsyncTaskParams, ExceptionHolder>
{
	/**
	 * The tag reads UpdateUserAvatarAsyncTask, so this task's log lines carry that name.
	 */
	private static final String TAG = "UpdateUserAvatarAsyncTask";
	public static class UpdateUserBannerAsyncTaskParams
	{
	    public Activity activity;
	    public String filePath;
	}

	public UpdateUserBannerAsyncTask(BridavikApplication app)
	{
	    super(app);
	}
	
	public UpdateUserBannerAsyncTask(TwitterApiPlus plus)
	{
	    super(plus);
	}
	

	@Override
	public ExceptionHolder inBackground(UpdateUserBannerAsyncTaskParams... params)
	{
	    // Missing params, activity, file path or API return null, just as success does.
	    if (params == null || params.length == 0 || getTwitterApiPlus() == null) return null;
		
	    UpdateUserBannerAsyncTaskParams param = params[0];
	    
	    if (param.activity == null || param.filePath == null || getTwitterApiPlus() == null) return null;

        try
		{
            getTwitterApiPlus().getTwitterApi().updateBannerImage(param.activity, param.filePath);

			// Image upload has completed: Wait to ensure the API has properly updated profile image...

			try
			{
				// A fixed 5000 ms pause; an interruption is logged and the task still returns
				// null.
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
                UCLogger.i(TAG,"Profile API wait -- sleep interrupted");
				e.printStackTrace();
			}

			return null;
		} catch(Exception e){
			 return new ExceptionHolder(e);
		}
	}
}
