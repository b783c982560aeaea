package com.solronex;

/**
 * Build switches of the shared library for the app it is built into.
 */
public class LibraryConfiguration {

	/**
	 * Set for Bridavik: its tweets and messages parcel media through MediaEntity.CREATOR, which
	 * reads the leading isVideo int itself before handing the parcel to VideoEntity, so
	 * VideoEntity must not read it again.
	 */
	public static final boolean USE_VIDEO_ENTITY_FOR_BRIDAVIK = true;
}
