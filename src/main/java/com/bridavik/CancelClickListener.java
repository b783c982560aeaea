package com.bridavik;

import android.app.Activity;
import android.view.View;

/**
 * Closes the screen; a check-in already running goes on in the background.
 */
class CancelClickListener implements View.OnClickListener {
	final Activity activity;

	CancelClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
