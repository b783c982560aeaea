/*
 * Stand-in for Google's License Verification Library (com.google.android.vending.licensing.LicenseChecker),
 * which is not served here, and for the market's licence server it asks, which cannot be reached
 * here. This stand-in's server always refuses: every check is answered with
 * dontAllow(Policy.NOT_LICENSED) on the checker's background thread, where the real library
 * delivers server answers too. Nothing calls allow(); neither the policy nor the key can change
 * that.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class LicenseChecker {

	private final Handler mHandler;
	private boolean mDestroyed;

	/**
	 * The context, policy and key are taken as the real library takes them; the stand-in server
	 * does not sign its answer, so none of them is used.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		HandlerThread handlerThread = new HandlerThread("background thread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Asks the stand-in licence server, which refuses. After onDestroy nothing is answered.
	 */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		if (mDestroyed) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LicenseChecker.this) {
					if (mDestroyed) {
						return;
					}
				}
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Stops the background thread; answers still pending are dropped.
	 */
	public synchronized void onDestroy() {
		mDestroyed = true;
		mHandler.getLooper().quit();
	}
}
