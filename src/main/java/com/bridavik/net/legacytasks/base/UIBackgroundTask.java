/*
 * Base for legacy tasks that report to a UIInteractionListener; the listener-taking execute
 * overload stores the listener before starting, so callbacks such as onPreExecute can reach it,
 * while plain execute leaves it null.
 */
package com.bridavik.net.legacytasks.base;

import com.solronex.async.AsyncTask;

public abstract class UIBackgroundTask extends AsyncTask<TaskParams, Integer, String> {
		protected UIInteractionListener interactionListener;
		
		public void execute (UIInteractionListener il, TaskParams... params) {
			interactionListener = il;
			execute(params);
		}
}
