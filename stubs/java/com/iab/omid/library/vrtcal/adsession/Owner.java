/*
 * Stand-in for the IAB Open Measurement SDK's Owner (com.iab.omid.library.vrtcal.adsession.Owner,
 * who reports an ad session's events), which is not served here. Only the constants this ad SDK uses.
 */
package com.iab.omid.library.vrtcal.adsession;

public enum Owner {
	NATIVE, JAVASCRIPT, NONE
}
