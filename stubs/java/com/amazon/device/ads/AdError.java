/*
 * Stand-in for Amazon Publisher Services' error (com.amazon.device.ads.AdError), which is not
 * served here. It only carries a message.
 */
package com.amazon.device.ads;

public class AdError {

	private final String message;

	AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
