/*
 * Stand-in for Google Mobile Ads' load error (com.google.android.gms.ads.LoadAdError), which is
 * not served here. It holds the error code (an AdRequest.ERROR_CODE_* value) and a message.
 */
package com.google.android.gms.ads;

/**
 * Only getCode in this stub; the SDK's LoadAdError also has getMessage and getDomain.
 */
public final class LoadAdError {

	private final int code;
	private final String message;

	LoadAdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "LoadAdError " + code + ": " + message;
	}
}
