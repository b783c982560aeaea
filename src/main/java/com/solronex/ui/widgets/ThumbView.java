/*
 * An ImageView that sets a one-pixel padding on all sides when built with attributes, while the
 * context-only constructor keeps the default padding.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbView extends ImageView {

	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Set after super, this replaces any padding given in XML; the values are raw pixels.
		setPadding(1, 1, 1, 1);
	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPadding(1, 1, 1, 1);
	}

	public ThumbView(Context context) {
		super(context);
	}

}
