/*
 * Stand-in for the IAB Open Measurement SDK's CreativeType (com.iab.omid.library.vrtcal.adsession.CreativeType,
 * the creative type of an ad session), which is not served here. Only the constants this ad SDK uses.
 */
package com.iab.omid.library.vrtcal.adsession;

public enum CreativeType {
	HTML_DISPLAY, DEFINED_BY_JAVASCRIPT
}
