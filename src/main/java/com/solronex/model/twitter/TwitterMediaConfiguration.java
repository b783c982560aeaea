package com.solronex.model.twitter;

/**
 * Limits for attaching media to a status; every field is 0 until set.
 */
public class TwitterMediaConfiguration {

	/**
	 * Length counted for an attached media url
	 */
	private int mediaUrlLength;
	/**
	 * Maximum number of media items per status
	 */
	private int maxMediaCount;
	/**
	 * Maximum size of a single media item
	 */
	private long maxMediaSize;

	public TwitterMediaConfiguration() {}

	/**
	 * Argument order is url length, size, count, which differs from the field declaration order.
	 */
	public TwitterMediaConfiguration(int mediaUrlLength, long maxMediaSize, int maxMediaCount) {
		this.mediaUrlLength = mediaUrlLength;
		this.maxMediaSize = maxMediaSize;
		this.maxMediaCount = maxMediaCount;
	}

	public int getMaxMediaCount() {
		return maxMediaCount;
	}

	public long getMaxMediaSize() {
		return maxMediaSize;
	}

	public int getMediaUrlLength() {
		return mediaUrlLength;
	}

	public void setMaxMediaCount(int maxMediaCount) {
		this.maxMediaCount = maxMediaCount;
	}

	public void setMaxMediaSize(long maxMediaSize) {
		this.maxMediaSize = maxMediaSize;
	}

	public void setMediaUrlLength(int mediaUrlLength) {
		this.mediaUrlLength = mediaUrlLength;
	}
}
