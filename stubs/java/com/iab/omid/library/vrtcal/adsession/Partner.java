/*
 * Stand-in for the IAB Open Measurement SDK's partner
 * (com.iab.omid.library.vrtcal.adsession.Partner), which is not served here.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.text.TextUtils;

public final class Partner {

	private final String name;
	private final String version;

	private Partner(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public static Partner createPartner(String name, String version) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(version)) {
			throw new IllegalArgumentException("Partner name and version cannot be empty");
		}
		return new Partner(name, version);
	}

}
