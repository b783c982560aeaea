/*
 * Stand-in for the IAB Open Measurement SDK's FriendlyObstructionPurpose (com.iab.omid.library.vrtcal.adsession.FriendlyObstructionPurpose,
 * why a view over the ad is not an obstruction), which is not served here. Only the constants this ad SDK uses.
 */
package com.iab.omid.library.vrtcal.adsession;

public enum FriendlyObstructionPurpose {
	CLOSE_AD
}
