/*
 * Scrollable widget that shows one item per page.
 */
package com.bridavik.widget;

public class Widget4X2 extends BaseScrollableWidget {

	private static final String TAG = "Widget4X2";

	@Override
	protected int getItemsPerPage() {
		return 1;
	}
}
