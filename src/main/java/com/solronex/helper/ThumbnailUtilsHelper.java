/*
 * Builds a centre-cropped thumbnail of a bitmap. It cuts the largest centred part of the source
 * that has the target's aspect ratio, then draws it scaled into a new ARGB_8888 bitmap of the
 * requested size. Bad input and out-of-memory both give null, so callers only need a null check.
 */
package com.solronex.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Makes thumbnails the way android.media.ThumbnailUtils.extractThumbnail does (scale to cover the
 * target, crop the centre), but always into a new bitmap, so the caller may recycle the source.
 */
public class ThumbnailUtilsHelper {

	/**
	 * Returns a new width x height bitmap showing the centre of the source scaled to cover it, or
	 * null if the source is null or empty, a size is not positive, or memory runs out. The source
	 * is left untouched.
	 */
	public static Bitmap createTumbnail(Bitmap source, int width, int height) {
		if (source == null || width <= 0 || height <= 0) {
			return null;
		}
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}

		// Source part with the target's aspect ratio, as large as possible, centred.
		Rect src;
		// Compares the aspect ratios by cross-multiplying, in long so that large sizes cannot
		// overflow int. For example, a 400x200 source and a 100x100 target give 40000 > 20000, so
		// the source is wider than the target.
		if ((long) srcWidth * height > (long) srcHeight * width) {
			// Continuing the example: cropWidth = 200*100/100 = 200 and left = (400-200)/2 = 100,
			// so src is (100,0)-(300,200).
			int cropWidth = (int) ((long) srcHeight * width / height);
			int left = (srcWidth - cropWidth) / 2;
			src = new Rect(left, 0, left + cropWidth, srcHeight);
		} else {
			// The source is taller, or the ratios are equal. In the equal case cropHeight equals
			// srcHeight and top is 0, so the whole source is used.
			int cropHeight = (int) ((long) srcWidth * height / width);
			int top = (srcHeight - cropHeight) / 2;
			src = new Rect(0, top, srcWidth, top + cropHeight);
		}

		try {
			Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(thumbnail);
			// Filtering smooths the scaled pixels. Dithering lessens banding when the colours are
			// reduced.
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			canvas.drawBitmap(source, src, new Rect(0, 0, width, height), paint);
			return thumbnail;
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught only around the allocation and drawing. The caller sees
			// null, just as for invalid sizes.
			UCLogger.e("ThumbnailUtilsHelper", "No memory for a " + width + "x" + height + " thumbnail", e);
			return null;
		}
	}
}
