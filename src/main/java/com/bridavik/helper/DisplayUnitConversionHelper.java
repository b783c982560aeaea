package com.bridavik.helper;

public class DisplayUnitConversionHelper {

	public static float mDensity = 1.5f;

	/**
	 * Rounds to the nearest pixel; with the default density 1.5, 3 dp gives 4.5 and rounds to 5
	 * px.
	 */
	public static int dpToPx(int dpVal) {
		// converts dp to pixels using the current density factor
		return Math.round(dpVal * mDensity);
	}

}
