/*
 * Ties a background task's lifecycle to the listener's loading bar: the bar is shown with txtId -1
 * and null text before work starts, advanced on each progress update and hidden when the task
 * finishes or is cancelled.
 */
package com.bridavik.net.legacytasks;

import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.TaskParamsMediaUpload;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;

public class UploadImage extends UIBackgroundTask {
	
	final String logTag = "UploadImage";
	
	
	/**
	 * Only the first value of each progress batch is forwarded to the loading bar.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		interactionListener.updateLoadingBarProgress(values[0]);
	}
	
	@Override
	protected String doInBackground(TaskParams... params) {
		TaskParamsMediaUpload taskParams = (TaskParamsMediaUpload) params[0];
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		interactionListener.hideLoadingBar();
	}

	@Override
	protected void onCancelled() {
		interactionListener.hideLoadingBar();
	}
	
	@Override
	protected void onPreExecute() {
		interactionListener.showLoadingBar(-1, null);
	}
	
}
