/*
 * Stand-in for the IAB Open Measurement SDK's ImpressionType (com.iab.omid.library.vrtcal.adsession.ImpressionType,
 * the impression type of an ad session), which is not served here. Only the constants this ad SDK uses.
 */
package com.iab.omid.library.vrtcal.adsession;

public enum ImpressionType {
	BEGIN_TO_RENDER, DEFINED_BY_JAVASCRIPT
}
