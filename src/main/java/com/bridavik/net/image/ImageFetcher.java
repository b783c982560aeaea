/*
 * Loads images for views through ImageCache2 and hands them to ImageWorker's listener. loadImage
 * without a size uses the size given at construction. processBitmap asks ImageCache2 for the
 * picture and, when it arrives, reduces it with scaleToSize before reporting it. It reports
 * failure instead when no bitmap arrives or when scaling runs out of memory.
 */
package com.bridavik.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bridavik.net.ImageCache2;
import com.solronex.helper.UCLogger;

/**
 * ImageWorker that gets its images through ImageCache2: from memory, from the file cache, or
 * downloaded into it. Bitmaps larger than the requested size are scaled down so their shorter
 * side matches it.
 */
public class ImageFetcher extends ImageWorker {

	private static final String TAG = "ImageFetcher";

	/**
	 * Size used by the loads that do not name one.
	 */
	private int mImageSize;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		mImageSize = imageSize;
	}

	/**
	 * Passes the size fixed at construction on to ImageWorker's loadImage.
	 */
	public void loadImage(String url, ImageView imageView) {
		loadImage(url, mImageSize, imageView);
	}

	@Override
	protected void processBitmap(String url, final int size, final ImageListener listener) {
		// Without a builder ImageCache2 keys the entry by the plain URL and decodes the whole file;
		// the scaled copy made here is not cached.
		ImageCache2.getPicture(url, null, new ImageCache2.ImageCacheListener() {
			@Override
			public void pictureDownloaded(Bitmap bitmap, String path, String imageUrl) {
				// A null bitmap in the success callback is treated like a failed download.
				if (bitmap == null) {
					listener.onFail();
					return;
				}
				Bitmap result;
				try {
					result = scaleToSize(bitmap, size);
				} catch (OutOfMemoryError e) {
					UCLogger.e(TAG, "OOM while scaling " + imageUrl, e);
					// Scaling needs a second bitmap next to the original; when that allocation
					// fails, the cache is cleared and the load is reported as failed instead of
					// crashing.
					ImageCache2.clear();
					listener.onFail();
					return;
				}
				listener.onLoaded(result);
			}

			@Override
			public void pictureDownloadedFailed() {
				listener.onFail();
			}
		});
	}

	/**
	 * Returns the bitmap itself when size is 0 or less or its shorter side is already no larger
	 * than size; otherwise a copy whose shorter side is size, keeping the aspect ratio. The cached
	 * original is never recycled.
	 */
	private static Bitmap scaleToSize(Bitmap bitmap, int size) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int shorter = Math.min(width, height);
		if (size <= 0 || shorter <= size) {
			return bitmap;
		}
		// For example, 800x600 with size 300 gives scale 0.5 and 400x300, and 1000x333 with size
		// 100 gives 300x100.
		float scale = size / (float) shorter;
		int scaledWidth = Math.max(1, Math.round(width * scale));
		int scaledHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}
}
