/*
 * Stand-in for Amazon Publisher Services' bid response (com.amazon.device.ads.DTBAdResponse),
 * which is not served here. The stand-in request never wins a bid, so no response is ever made.
 */
package com.amazon.device.ads;

public class DTBAdResponse {

	private final String moPubKeywords;

	private DTBAdResponse(String moPubKeywords) {
		this.moPubKeywords = moPubKeywords;
	}

	public String getMoPubKeywords() {
		return moPubKeywords;
	}
}
