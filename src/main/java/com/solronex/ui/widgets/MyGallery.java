/*
 * A Gallery whose horizontal fling speed is clamped, so a swipe moves it only a short way while
 * vertical velocity passes unchanged.
 */
package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
	
	public MyGallery(Context context) {
		super(context);
	}
	
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	 
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		final float MAX_SPEED = 15f;
		// Clamps to the range -15 to 15: a velocityX of -2000 becomes -15, while 8 stays 8.
		return super.onFling(e1, e2, Math.max(Math.min(MAX_SPEED, velocityX),
				-MAX_SPEED), velocityY);
	}
	 
}
