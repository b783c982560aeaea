/*
 * Stand-in for AppLovin MAX's adapter error (com.applovin.mediation.adapter.MaxAdapterError),
 * which is not served here. The codes have the SDK's values.
 */
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxError;

public class MaxAdapterError implements MaxError {

	/**
	 * Only two of MAX's many error constants, and no getter for the code, which MAX's class has.
	 */
	public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
	public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid Configuration");

	private final int code;
	private final String message;

	private MaxAdapterError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MaxAdapterError " + code + ": " + message;
	}
}
