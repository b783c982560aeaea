/*
 * A TextView that adds no behaviour; every constructor passes straight to TextView, so it only
 * gives layouts a distinct type.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThemedTextView extends TextView {

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ThemedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemedTextView(Context context) {
		super(context);
	}

}
