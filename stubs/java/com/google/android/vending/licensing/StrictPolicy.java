/*
 * Stand-in for Google's License Verification Library (com.google.android.vending.licensing.StrictPolicy),
 * which is not served here. The stand-in LicenseChecker never consults a policy for access, so
 * this one keeps no state.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {

	public StrictPolicy() {
	}
}
