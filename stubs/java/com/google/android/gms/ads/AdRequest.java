/*
 * Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.AdRequest), which is not
 * served here. The request carries nothing; the error codes have the SDK's values.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
