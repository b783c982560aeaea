/*
 * Stand-in for Google's License Verification Library (com.google.android.vending.licensing.Policy),
 * which is not served here. Only the response codes that LicenseHelper reads are kept.
 */
package com.google.android.vending.licensing;

public interface Policy {

	/**
	 * The server answered that the app is not licensed to this user.
	 */
	public static final int NOT_LICENSED = 0x0231;

	/**
	 * The server could not give an answer; the check may be tried again later.
	 */
	public static final int RETRY = 0x0123;
}
