/*
 * Scrollable widget variant that shows one item per page.
 */
package com.bridavik.widget;

public class WidgetKeyGuard extends BaseScrollableWidget {

	private static final String TAG = "WidgetKeyGuard";

	@Override
	protected int getItemsPerPage() {
		return 1;
	}
}
