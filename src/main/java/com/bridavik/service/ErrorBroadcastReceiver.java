/*
 * Shows error and info messages from app-wide broadcasts inside the hosting activity. For the
 * network-error action it fills the error bar with either a ready string extra or the description
 * looked up for an integer error code. For the info action it does the same code lookup into the
 * info bar. Before showing, the bar's bottom margin is set from the activity type or from a margin
 * supplied through setBottomHolderMargin(int).
 */
package com.bridavik.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.UIHelper;
import com.bridavik.net.ErrorTypes;
import com.solronex.helper.UCLogger;

public class ErrorBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "ErrorBroadcastReceiver";

	private Activity activity;
	private Handler mHandler;
	private int mBottomHolderMargin;

	/**
	 * The activity must be non-null for onReceive, which calls findViewById on it directly. The
	 * handler is passed on to UIHelper.showError.
	 */
	public ErrorBroadcastReceiver(Activity activity, Handler handler)
	{
		this.activity = activity;
		mHandler = handler;
	}

	/**
	 * BridavikMain always uses the item height dimension; other activities use the margin set
	 * through setBottomHolderMargin(int), which is 0 by default.
	 */
	private int getBottomHolderMargin(View error)
	{
		if (error == null)
			return 0;

		if (activity != null && activity instanceof BridavikMain)
		{
			return activity.getResources().getDimensionPixelSize(R.dimen.user_ab_item_height);
		}

		return mBottomHolderMargin;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		UCLogger.d(TAG, "Broadcast received: " + action);
		if (action != null)
		{
			if (action.equals("com.bridavik.networkerror"))
			{
				View errorView = activity.findViewById(R.id.error_bar);
				setBottomHolderMargin(errorView);

				// A text extra takes precedence over the code, so a sender can show a custom
				// message.
				if (intent.hasExtra("NETWORK_ERROR_STRING"))
					UIHelper.showError(intent.getStringExtra("NETWORK_ERROR_STRING"), errorView, mHandler, activity);
				else
				{
					// A missing code falls back to -1, which still goes through ErrorTypes to get
					// a description resource id.
					int errorType = intent.getIntExtra("NETWORK_ERROR", -1);
					int msg = ErrorTypes.getErrorDescription(errorType);
					UIHelper.showError(CrashAvoidanceHelper.getText(activity, msg).toString(), errorView, mHandler, activity);
				}

				UCLogger.d(TAG, "Error has been shown!");
			}

			// This is checked separately from the first branch, but an action can match only one
			// of the two because the strings differ.
			if (action.equals("com.bridavik.info"))
			{
				View error = activity.findViewById(R.id.info_bar);
				setBottomHolderMargin(error);

				int errorType = intent.getIntExtra("NETWORK_ERROR", -1);
				int msg = ErrorTypes.getErrorDescription(errorType);
				UIHelper.showError(CrashAvoidanceHelper.getText(activity, msg).toString(), error, mHandler, activity);
			}
		}
	}

	public void setBottomHolderMargin(int margin)
	{
		mBottomHolderMargin = margin;
	}

	private void setBottomHolderMargin(final View errorView)
	{
		final int bottomMargin = getBottomHolderMargin(errorView);

		if (errorView == null)
			return;

		// Expects the bar's layout params to be MarginLayoutParams; when they are null, the margin
		// is left as it was.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) errorView.getLayoutParams();
		if (lp != null)
		{
			lp.bottomMargin = bottomMargin;
			errorView.setLayoutParams(lp);
		}
	}

}
