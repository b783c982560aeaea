/*
 * A TextView that catches an IndexOutOfBoundsException from measuring, setting gravity or setting
 * text and retries with the text turned into a plain String, which drops any spans. Only the first
 * failure is caught; the retry in onMeasure and setGravity can still throw.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCrashSafe extends TextView {

	public TextViewCrashSafe(Context context) {
		super(context);
	}

	public TextViewCrashSafe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewCrashSafe(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			// try once more with plain text
			setText(getText().toString());
			// The retry measures the span-free text with the same measure specs.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (IndexOutOfBoundsException e) {
			// try once more with plain text
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		try {
			// The fallback call below passes a String through setText, which comes back into this
			// override.
			super.setText(text, type);
		} catch (IndexOutOfBoundsException e) {
			// don't crash
			setText(text.toString());
		}
	}

}
