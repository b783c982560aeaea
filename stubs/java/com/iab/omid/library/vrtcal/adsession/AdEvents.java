/*
 * Stand-in for the IAB Open Measurement SDK's ad events
 * (com.iab.omid.library.vrtcal.adsession.AdEvents), which is not served here. It checks the
 * event order the OM SDK checks and reports the events nowhere.
 */
package com.iab.omid.library.vrtcal.adsession;

public final class AdEvents {

	private final AdSession adSession;
	private boolean loaded;
	private boolean impression;

	private AdEvents(AdSession adSession) {
		this.adSession = adSession;
	}

	public static AdEvents createAdEvents(AdSession adSession) {
		if (adSession == null) {
			throw new IllegalArgumentException("AdSession is null");
		}
		return new AdEvents(adSession);
	}

	public void loaded() {
		checkNativeStarted();
		if (loaded) {
			throw new IllegalStateException("Loaded event can only be sent once");
		}
		loaded = true;
	}

	public void impressionOccurred() {
		checkNativeStarted();
		if (impression) {
			throw new IllegalStateException("Impression event can only be sent once");
		}
		impression = true;
	}

	private void checkNativeStarted() {
		if (adSession.getConfiguration().getImpressionOwner() != Owner.NATIVE) {
			throw new IllegalStateException("Impression owner is not native");
		}
		if (!adSession.isStarted()) {
			throw new IllegalStateException("AdSession is not started");
		}
	}
}
