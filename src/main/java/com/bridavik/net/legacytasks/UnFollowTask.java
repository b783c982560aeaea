/*
 * Background task that stops following a user through the application's cached API. It names the
 * user in a success message, or shows a connection error dialog and cancels on failure. The
 * loading bar is shown before the work and hidden after it, whether the task completes or is
 * cancelled.
 */
package com.bridavik.net.legacytasks;

import com.bridavik.R;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.TaskParamsUsername;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;

/**
 * Takes care of removing a following relationship
 */
public class UnFollowTask extends UIBackgroundTask {
    final String logTag = "UnFollowTask";

	@Override
	protected String doInBackground(TaskParams... args) {
		// Only the first parameter is read, and it must be a TaskParamsUsername or the cast
		// throws.
		TaskParamsUsername params = (TaskParamsUsername)args[0];
		try{
            params.application.getCachedApi().breakFriendshipExcludeFromCache(params.username);
            if(interactionListener!=null)  interactionListener.showMessage(-1,interactionListener.getTxt(R.string.info_unfollow)+" "+params.username+".");
		}catch (Exception ex){
            UCLogger.i("UnFollowTask EXCEPTION", ": " + ex.toString());
            if(interactionListener!=null) interactionListener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence,null);
            // Cancelling ends the task through onCancelled instead of onPostExecute, and that path
            // also hides the bar.
            cancel(true);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
        if(interactionListener!=null)    interactionListener.hideLoadingBar();
	}
	
	@Override
	protected void onCancelled(){
        if(interactionListener!=null)   interactionListener.hideLoadingBar();
        
	}
	
	@Override
    protected void onPreExecute() { 
    	if(interactionListener!=null)   interactionListener.showLoadingBar(-1,null);  
    }  
    
    @Override
	protected void onProgressUpdate(Integer... values) {
        // Only the first progress value is used.
        if(interactionListener!=null)    interactionListener.updateLoadingBarProgress(values[0]);
	}
}
