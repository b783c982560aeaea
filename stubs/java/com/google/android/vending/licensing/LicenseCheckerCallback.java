/*
 * Stand-in for Google's License Verification Library
 * (com.google.android.vending.licensing.LicenseCheckerCallback), which is not served here.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	/**
	 * Access is allowed. The stand-in LicenseChecker never calls this.
	 */
	public void allow(int reason);

	/**
	 * Access is refused; reason is Policy.NOT_LICENSED or Policy.RETRY.
	 */
	public void dontAllow(int reason);

	/**
	 * The check could not be made because of an error in the application.
	 */
	public void applicationError(int errorCode);
}
