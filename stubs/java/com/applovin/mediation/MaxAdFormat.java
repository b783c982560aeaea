/*
 * Stand-in for AppLovin MAX's ad formats (com.applovin.mediation.MaxAdFormat), which are not
 * served here.
 */
package com.applovin.mediation;

/**
 * Only BANNER and MREC here; MAX also defines LEADER, INTERSTITIAL, REWARDED and other formats.
 */
public final class MaxAdFormat {

	public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
	public static final MaxAdFormat MREC = new MaxAdFormat("MREC");

	private final String label;

	private MaxAdFormat(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
