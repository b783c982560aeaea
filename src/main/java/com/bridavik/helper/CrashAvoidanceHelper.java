package com.bridavik.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.bridavik.fragments.base.BaseBridavikFragment;
import com.solronex.helper.UCLogger;

/**
 * Class helper for avoid some crashes..
 * 
 */
public class CrashAvoidanceHelper {

	private final static String TAG = "CrashAvoidanceHelper";

	/**
	 * Posts the toast through runOnUiThread, so it can be called from a background thread; does
	 * nothing when the activity is null.
	 */
	public static void showToast(Activity activity, int resId) {
		if (activity == null) {
			return;
		}

		try {
			final Activity currentActivity = activity;
			final int c_resId = resId;
			// The catch only covers posting the runnable; an exception thrown later inside run()
			// on the UI thread is not caught here.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(currentActivity, c_resId, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			UCLogger.i(TAG, "Show toast failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the resource-id variant but with literal text; message is final so the anonymous
	 * Runnable can capture it.
	 */
	public static void showToast(Activity activity, final String message) {
		if (activity == null)
			return;
		
		try {
			final Activity currentActivity = activity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(currentActivity, message, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			UCLogger.i(TAG, "Show toast failed");
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns null for a null context, but a fixed fallback text when the lookup throws, so
	 * callers get two different results for "no text".
	 */
	public static CharSequence getText(Context context, int resId) {
		if (context == null) {
			return null;
		}
		try {
			return context.getText(resId);
		} catch (Exception e) {
			UCLogger.i(TAG, "Get text by id failed");
			e.printStackTrace();
			return "Activity not attached."; 
		}
	}
	
	/**
	 * Fragment variant: the lookup throws when the fragment is not attached, and the fallback text
	 * is returned instead.
	 */
	public static CharSequence getText(BaseBridavikFragment context, int resId) {
		if (context == null) {
			return null;
		}
		try {
			return context.getText(resId);
		} catch (Exception e) {
			UCLogger.i(TAG, "Get text by id failed");
			e.printStackTrace();
			return "Activity not attached."; 
		}
	}
	
	public static String getString(Context context, int resId) {
		if (context == null) {
			return null;
		}
		try {
			return context.getString(resId);
		} catch (Exception e) {
			UCLogger.i(TAG, "Get String by id failed");
			e.printStackTrace();
			return "Activity not attached."; 
		}
	}

	/**
	 * Same null and fallback rules as the Context overload, for a fragment that may be detached.
	 */
	public static String getString(BaseBridavikFragment context, int resId) {
		if (context == null) {
			return null;
		}
		try {
			return context.getString(resId);
		} catch (Exception e) {
			UCLogger.i(TAG, "Get String by id failed");
			e.printStackTrace();
			return "Activity not attached."; 
		}
	}

	/**
	 * Shows the dialog, ignoring any exception thrown while showing it.
	 * @param dialog
	 */
	public static void showDialog(Dialog dialog) {
		// A null dialog raises NullPointerException here, which is caught and logged like any
		// other failure.
		try {
			dialog.show();
		}
		catch (Exception e) {
			UCLogger.i(TAG, "Show dialog failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the managed-dialog mechanism of Activity; a null activity or a failure is only logged,
	 * with the id.
	 */
	public static void showDialog(Activity activity, int id) {
		try {
			activity.showDialog(id);
		}
		catch (Exception e) {
			e.printStackTrace();
			UCLogger.i(TAG, "Show dialog failed "+ id);
		}
	}
	
	/**
	 * Method for secure showing a toast
	 * 
	 * @param context
	 *            the current context
	 * @param id
	 *            The String-Resource ID corresponding to the text to display
	 * @param length
	 *            {@link Toast#LENGTH_LONG Toast.LENGTH_LONG} or
	 *            {@link Toast#LENGTH_SHORT Toast.LENGTH_SHORT}
	 */
	public static void showToast(Context context, int id, int length) {
		// The text comes from getString, so a failed lookup shows the fallback text rather than
		// throwing.
		try {
			final String title = getString(context, id);
			Toast.makeText(context, title, length).show();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Method for secure showing a toast
	 * 
	 * @param context
	 *            the current context
	 * @param text
	 *            A string containing the text to be shown by the toast
	 * @param length
	 *            {@link Toast#LENGTH_LONG Toast.LENGTH_LONG} or
	 *            {@link Toast#LENGTH_SHORT Toast.LENGTH_SHORT}
	 */
	public static void showToast(Context context, CharSequence text, int length) {
		try {
			Toast.makeText(context, text, length).show();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}
