/*
 * A custom view that draws a translucent white filled triangle inside its padding box, pointing
 * the way given by a "direction" XML attribute. Every constructor funnels into the three-argument
 * one, which scans the attributes once and stores the value. onDraw then rebuilds the path on
 * every draw from the current size and padding, so the arrow follows layout changes.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
	private String direction = null;
	
	/**
	 * Returns the attribute's value only when the name at this index matches, ignoring case;
	 * otherwise null.
	 */
	private String getAttributeValue(AttributeSet attrs, int index, String name) {
		final String val;
		val = attrs.getAttributeName(index).equalsIgnoreCase(name) ? attrs
				.getAttributeValue(index) : null;
		return val;
	}

	private void reflectAttrs(AttributeSet attrs) {
		if (attrs != null) {
			final int len = attrs.getAttributeCount();
			for (int i = 0; i < len; i++) {
				// The first matching attribute wins; later ones are skipped once direction is set.
				if (direction == null) {
					direction = getAttributeValue(attrs, i, "direction");
				}
			}
		}
	}

	public ArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reflectAttrs(attrs);
	}
	
	public ArrowView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}
	
	public ArrowView(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no direction attribute nothing is drawn beyond the base view.
		if (direction == null)
			return;
		Path path = new Path();
		Paint paint = new Paint();
		paint.setDither(true);
		// Alpha 160 of 255 leaves the white about 63% opaque.
		paint.setColor(Color.argb(160, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL);
	
		if (direction.toLowerCase().equals("left")) {
			// Tip sits on the left padding edge at mid-height, with the base on the right padding
			// edge; width 100, height 40, padding 5 gives tip (5,20) and base (95,5) to (95,35).
			path.moveTo( this.getPaddingLeft() , getHeight()/2);
			path.lineTo( this.getWidth()-this.getPaddingRight() , this.getPaddingTop());
			path.lineTo( this.getWidth()-this.getPaddingRight() , this.getHeight()-this.getPaddingBottom());
		} else if (direction.toLowerCase().equals("right")) {
			path.moveTo( this.getWidth()-this.getPaddingRight() , getHeight()/2);
			path.lineTo( this.getPaddingLeft() , this.getPaddingTop());
			path.lineTo( this.getPaddingLeft() , this.getHeight()-this.getPaddingBottom());
		} else if (direction.toLowerCase().equals("up")) {
		} else if (direction.toLowerCase().equals("down")) {
		}
		// For up, down or any other value the path has no points, so nothing visible is drawn.
		path.close();
		canvas.drawPath(path, paint);
	}
}
