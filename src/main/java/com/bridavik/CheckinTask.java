package com.bridavik;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.bridavik.net.legacytasks.BridavikCheckInService;

/**
 * Checks in with the registration server on the calling (worker) thread, then closes the screen
 * through the UI thread's handler.
 */
class CheckinTask implements Runnable {
	final Activity activity;
	final BridavikApplication app;
	final Handler handler;

	CheckinTask(Activity activity, BridavikApplication app, Handler handler) {
		this.activity = activity;
		this.app = app;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Failures are logged by the check-in and leave the stored switches as they were.
		BridavikCheckInService.checkRemoteServerSwitches(app.getPrefs());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The user may have left with Cancel meanwhile.
				if (!activity.isFinishing()) {
					Toast.makeText(app, R.string.checkin_done, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}
		});
	}
}
