/*
 * Checks the app's licence and reports the verdict through a LicenseCallback. check() builds a
 * LicenseChecker with StrictPolicy, wraps the caller's callback in a CheckerCallback, and starts
 * the request. The library answers on its own thread. CheckerCallback drops the verdict if the
 * activity is finishing, and otherwise posts it to the main looper. The LicenseCheckerData it
 * returns keeps the checker and the callback together. retry() reuses that pair after onRetry, and
 * the activity must later release the checker.
 */
package com.solronex.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Checks the app's licence with the market's licence server through the License Verification
 * Library and reports the verdict to a LicenseCallback on the main thread.
 */
public class LicenseHelper {

	private static final String TAG = "LicenseHelper";

	/**
	 * The app's public licensing key as the market's developer console gives it. It is not part of
	 * this source and has to be filled in for a release build.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	/**
	 * Answers of a licence check, always called on the main thread.
	 */
	public interface LicenseCallback {

		/**
		 * The check could not be made because of an error in the application.
		 */
		void onError();

		/**
		 * The server gave no verdict; the check may be retried.
		 */
		void onRetry();

		/**
		 * The policy let the app run, so the caller may go on normally.
		 */
		void onAllow();

		/**
		 * The app is not licensed to this user, who should get it from the market.
		 */
		void onGoToMarket();
	}

	/**
	 * What a running check needs to be retried or released: the checker and the callback it
	 * answers to.
	 */
	public static class LicenseCheckerData {

		/**
		 * Kept so that retry() can call checkAccess again, and so the owner can call onDestroy on
		 * it.
		 */
		private final LicenseChecker licenseChecker;
		private final LicenseCheckerCallback licenseCheckerCallback;

		LicenseCheckerData(LicenseChecker licenseChecker, LicenseCheckerCallback licenseCheckerCallback) {
			this.licenseChecker = licenseChecker;
			this.licenseCheckerCallback = licenseCheckerCallback;
		}

		/**
		 * The caller must call onDestroy() on it when its activity is destroyed.
		 */
		public LicenseChecker getLicenseChecker() {
			return licenseChecker;
		}

		LicenseCheckerCallback getLicenseCheckerCallback() {
			return licenseCheckerCallback;
		}
	}

	/**
	 * Starts a check for the activity and returns at once; the verdict reaches the callback later,
	 * unless the activity is finishing by then.
	 */
	public static LicenseCheckerData check(Activity activity, LicenseCallback callback) {
		// A new checker for each check() call. Only the LicenseCheckerData returned here can retry
		// it or release it.
		LicenseChecker licenseChecker = new LicenseChecker(activity, new StrictPolicy(), BASE64_PUBLIC_KEY);
		LicenseCheckerCallback licenseCheckerCallback = new CheckerCallback(activity, callback);
		// Returns before the server answers. The verdict reaches CheckerCallback later, on the
		// library's thread.
		licenseChecker.checkAccess(licenseCheckerCallback);
		return new LicenseCheckerData(licenseChecker, licenseCheckerCallback);
	}

	/**
	 * Asks the server again with the checker and callback of an earlier check.
	 */
	public static void retry(LicenseCheckerData data) {
		// Reuses the same checker and the same CheckerCallback, so the verdict goes to the
		// LicenseCallback that was given to check().
		data.getLicenseChecker().checkAccess(data.getLicenseCheckerCallback());
	}

	/**
	 * The library answers on its own background thread; each verdict is posted to the main
	 * thread, since the callbacks touch views and dialogs.
	 */
	private static class CheckerCallback implements LicenseCheckerCallback {

		private final Activity activity;
		private final LicenseCallback callback;
		/**
		 * Bound to the main looper explicitly, not to the current thread, because the library
		 * calls these methods from a thread that may have no looper.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());

		CheckerCallback(Activity activity, LicenseCallback callback) {
			this.activity = activity;
			this.callback = callback;
		}

		public void allow(int reason) {
			UCLogger.i(TAG, "allow " + reason);
			// This test runs on the library's thread before posting. If the activity finishes
			// between the post and run(), the callback still fires.
			if (activity.isFinishing()) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onAllow();
				}
			});
		}

		/**
		 * RETRY means the server could not be asked; any other reason, NOT_LICENSED, sends the user
		 * to the market.
		 */
		public void dontAllow(final int reason) {
			// reason is final so that the posted Runnable can read it.
			UCLogger.i(TAG, "dontAllow " + reason);
			if (activity.isFinishing()) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only Policy.RETRY leads to onRetry. Any other reason code goes to
					// onGoToMarket.
					if (reason == Policy.RETRY) {
						callback.onRetry();
					} else {
						callback.onGoToMarket();
					}
				}
			});
		}

		public void applicationError(int errorCode) {
			// Logged as an error, unlike the allow and dontAllow verdicts, which are logged as
			// info.
			UCLogger.e(TAG, "applicationError " + errorCode);
			if (activity.isFinishing()) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError();
				}
			});
		}
	}
}
