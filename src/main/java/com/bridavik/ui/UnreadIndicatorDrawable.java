package com.bridavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Round red badge with a short white text, such as an unread count or "+", centred in it. Its
 * intrinsic size is fixed (16dp square) and does not depend on the text, so it can be measured
 * before setText is called.
 */
public class UnreadIndicatorDrawable extends Drawable {
	private static final int SIZE_DP = 16;
	private static final int TEXT_SIZE_SP = 11;

	private final Paint mBadgePaint;
	private final Paint mTextPaint;
	private final int mSize;
	private String mText = "";

	public UnreadIndicatorDrawable(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mSize = Math.round(SIZE_DP * metrics.density);

		mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBadgePaint.setStyle(Paint.Style.FILL);
		mBadgePaint.setColor(Color.RED);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TEXT_SIZE_SP * metrics.scaledDensity);
	}

	/**
	 * A null or empty text leaves only the badge.
	 */
	public void setText(String text) {
		mText = text;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float centerX = bounds.exactCenterX();
		float centerY = bounds.exactCenterY();
		canvas.drawCircle(centerX, centerY, Math.min(bounds.width(), bounds.height()) / 2f, mBadgePaint);
		if (mText != null && mText.length() > 0) {
			// The baseline is moved down by half the glyph height so the text sits in the middle.
			float baseline = centerY - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
			canvas.drawText(mText, centerX, baseline, mTextPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mBadgePaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mBadgePaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
