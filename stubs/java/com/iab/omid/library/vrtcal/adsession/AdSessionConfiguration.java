/*
 * Stand-in for the IAB Open Measurement SDK's ad session configuration
 * (com.iab.omid.library.vrtcal.adsession.AdSessionConfiguration), which is not served here.
 */
package com.iab.omid.library.vrtcal.adsession;

public final class AdSessionConfiguration {

	private final CreativeType creativeType;
	private final ImpressionType impressionType;
	private final Owner impressionOwner;
	private final Owner mediaEventsOwner;
	private final boolean isolateVerificationScripts;

	private AdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
			Owner mediaEventsOwner, boolean isolateVerificationScripts) {
		this.creativeType = creativeType;
		this.impressionType = impressionType;
		this.impressionOwner = impressionOwner;
		this.mediaEventsOwner = mediaEventsOwner;
		this.isolateVerificationScripts = isolateVerificationScripts;
	}

	/**
	 * As the OM SDK requires, the impression must have an owner.
	 */
	public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
			Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
		if (creativeType == null || impressionType == null || impressionOwner == null) {
			throw new IllegalArgumentException("Creative type, impression type and impression owner are required");
		}
		// The OM SDK also refuses a native impression owner when the creative or impression type
		// is DEFINED_BY_JAVASCRIPT; this stub lets that pairing through.
		if (impressionOwner == Owner.NONE) {
			throw new IllegalArgumentException("Impression owner is none");
		}
		return new AdSessionConfiguration(creativeType, impressionType, impressionOwner,
				mediaEventsOwner == null ? Owner.NONE : mediaEventsOwner, isolateVerificationScripts);
	}

	public Owner getImpressionOwner() {
		return impressionOwner;
	}
}
