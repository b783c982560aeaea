/*
 * Stand-in for Amazon Publisher Services' slot size (com.amazon.device.ads.DTBAdSize), which is not
 * served here. It only holds the size in dp and the slot id.
 */
package com.amazon.device.ads;

public class DTBAdSize {

	private final int width;
	private final int height;
	private final String slotUUID;

	public DTBAdSize(int width, int height, String slotUUID) {
		this.width = width;
		this.height = height;
		this.slotUUID = slotUUID;
	}

	@Override
	public String toString() {
		return width + "x" + height + " " + slotUUID;
	}
}
