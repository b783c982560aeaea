/*
 * Thin activity that launches the system video capture with duration, size and quality limits,
 * then relays the result and finishes. A saved "recording" flag makes a recreated instance wait
 * for the pending result instead of launching the camera again. The theme is applied before
 * creation, and an analytics session covers the time between onStart and onStop.
 */
package com.bridavik.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bridavik.BridavikApplication;
import com.bridavik.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;

/**
 * Has the system camera app record a video and returns its Uri as the result data, the way
 * PluginTakePhoto returns a photo; a cancelled recording returns RESULT_CANCELED without data.
 */
public class PluginVideoRecorder extends Activity {
	public final String TAG = "PluginVideoRecorder";
	/**
	 * Request code of the capture launched in onCreate.
	 */
	public static final int ACTIVITY_RECORD_VIDEO = 8;

	/**
	 * Videos must stay under 30 s and under 15 MiB to pass MediaContentHelper's checks.
	 */
	private static final int MAX_DURATION_SECONDS = 29;
	/**
	 * 15 × 1024 × 1024 = 15,728,640 bytes; subtracting one gives 15,728,639, strictly below that
	 * bound.
	 */
	private static final long MAX_SIZE_BYTES = 15L * 1024 * 1024 - 1;

	private int mCurrentTheme;
	/**
	 * Set once the camera has been started, so a recreated activity waits for its result instead
	 * of starting a second recording.
	 */
	private boolean mRecording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set and apply the current theme
		setTheme(mCurrentTheme = ((BridavikApplication) BridavikApplication.getApp(this)).getPrefs().getSelectedTheme());
		// setTheme runs before super.onCreate, so the chosen theme is in place before any view is
		// made.
		super.onCreate(savedInstanceState);

		// After recreation with the camera still open, the saved flag stops a second capture. The
		// pending result still arrives in onActivityResult.
		if (savedInstanceState != null && savedInstanceState.getBoolean("recording")) {
			mRecording = true;
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION_SECONDS);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE_BYTES);
		// Low quality keeps the resolution inside the 1280x1024 the upload accepts.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		startActivityForResult(intent, ACTIVITY_RECORD_VIDEO);
		// Set after launching the capture, so onSaveInstanceState stores it.
		mRecording = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, or an OK result without a Uri, is treated as cancelled. A
		// caller can therefore rely on data holding a Uri whenever the code is RESULT_OK.
		Uri video = data != null ? data.getData() : null;
		if (resultCode == Activity.RESULT_OK && video != null) {
			Intent result = new Intent();
			result.setData(video);
			setResult(Activity.RESULT_OK, result);
		} else {
			UCLogger.i(TAG, "Video recording cancelled");
			setResult(Activity.RESULT_CANCELED);
		}
		// Finishes in both branches, so this activity never stays on screen after the capture
		// returns.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to tell a recreation during recording from a first start.
		outState.putBoolean("recording", mRecording);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with endSession in onStop, so a session spans the time the activity is visible.
		AnalyticsHelper.getInstance().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.getInstance().endSession(this);
	}
}
