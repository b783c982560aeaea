/*
 * Scrollable widget that shows three items per page.
 */
package com.bridavik.widget;

public class Widget4X3 extends BaseScrollableWidget {

	@Override
	protected int getItemsPerPage() {
		return 3;
	}
}
