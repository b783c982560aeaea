/*
 * Runs image loads on a two-thread pool shared by every worker and hands results back through the
 * main looper. A load for a view records in mPendingViews the URL that view now wants, shows the
 * loading image and queues start(). start() calls the subclass's processBitmap, whose
 * ImageListener callbacks post back to the main thread; there the bitmap is bound only if the
 * view's entry still names the same URL. Bound images are LoadedDrawables that carry their URL,
 * which lets a repeated request be skipped.
 */
package com.bridavik.net.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bridavik.net.ImageCache2;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread and puts them into ImageViews or hands them to a listener.
 * Subclasses say how a bitmap for a URL is obtained; this class runs that work on a background
 * thread, shows the loading image meanwhile, and binds the result only to a view that still
 * waits for that URL.
 */
public abstract class ImageWorker {

	private static final String TAG = "ImageWorker";

	/**
	 * Shared by all workers, so the number of decodes running at once stays small however many
	 * fragments hold a worker.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(2);

	protected Context mContext;
	protected Resources mResources;
	/**
	 * Null until setImageCache is called; clearMemoryCache does nothing while it is null.
	 */
	protected ImageCache2 mImageCache;
	/**
	 * Starts at 0, so until setLoadingImage is called a loading view is cleared rather than given
	 * a placeholder.
	 */
	private int mLoadingImageResId;
	/**
	 * Written on the main thread and read on pool threads, hence volatile. It is only checked when
	 * a queued task begins, so a processBitmap that is already running still finishes.
	 */
	private volatile boolean mExitTasksEarly = false;
	/**
	 * Bound to the main looper, so view results are handled on the one thread that touches
	 * mPendingViews and the views.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The URL each view waits for. Only touched on the main thread; weak keys let recycled views
	 * go.
	 */
	private final Map<ImageView, String> mPendingViews = new WeakHashMap<ImageView, String>();

	/**
	 * Result of a load without a view. Called on a background thread, not the main thread.
	 */
	public interface ImageListener {
		void onLoaded(Bitmap bitmap);

		void onFail();
	}

	protected ImageWorker(Context context) {
		mContext = context;
		mResources = context.getResources();
	}

	/**
	 * Produces the bitmap for url, scaled for size, and reports it to listener. Runs on a background
	 * thread; the listener may be called later from another background thread.
	 */
	protected abstract void processBitmap(String url, int size, ImageListener listener);

	public void loadImage(String url, int size, ImageView imageView) {
		loadImage(url, size, imageView, mLoadingImageResId);
	}

	/**
	 * Shows loadingResId at once and the loaded image when it arrives. A view that already shows
	 * the image of this URL is left as it is. Must be called on the main thread.
	 */
	public void loadImage(final String url, int size, final ImageView imageView, int loadingResId) {
		if (TextUtils.isEmpty(url)) {
			// Dropping the entry makes a load still running for this view discard its result, so
			// the blank state is not overwritten later.
			mPendingViews.remove(imageView);
			setLoadingImage(imageView, loadingResId);
			return;
		}

		Drawable current = imageView.getDrawable();
		// Example: a view shows A, B is pending, and A is asked for again. B's entry is removed
		// here, so B's result is dropped when it arrives and A stays.
		if (current instanceof LoadedDrawable && url.equals(((LoadedDrawable) current).url)) {
			mPendingViews.remove(imageView);
			return;
		}

		// Replaces any earlier URL for this view. The earlier task still runs, but its result
		// fails the check in onLoaded. Every call queues its own task, even when another view
		// already waits for the same URL.
		mPendingViews.put(imageView, url);
		setLoadingImage(imageView, loadingResId);

		start(url, size, new ImageListener() {
			@Override
			public void onLoaded(final Bitmap bitmap) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been given another URL while this one loaded.
						if (url.equals(mPendingViews.get(imageView))) {
							mPendingViews.remove(imageView);
							imageView.setImageDrawable(new LoadedDrawable(mResources, bitmap, url));
						}
					}
				});
			}

			@Override
			public void onFail() {
				// The loading image stays in the view.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only an entry that still names this URL is removed, so a newer request
						// for the view keeps waiting.
						if (url.equals(mPendingViews.get(imageView))) {
							mPendingViews.remove(imageView);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads without a view. The listener is called on a background thread.
	 */
	public void loadImage(String url, int size, ImageListener listener) {
		if (TextUtils.isEmpty(url)) {
			// Unlike a real load, this failure is reported at once on the calling thread.
			listener.onFail();
			return;
		}
		start(url, size, listener);
	}

	private void start(final String url, final int size, final ImageListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Work queued before the owner paused is dropped rather than started.
				if (mExitTasksEarly) {
					// For a view load, the onFail above then clears the pending entry on the main
					// thread and leaves the loading image shown.
					listener.onFail();
					return;
				}
				processBitmap(url, size, listener);
			}
		});
	}

	private void setLoadingImage(ImageView imageView, int resId) {
		if (resId != 0) {
			imageView.setImageResource(resId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Image shown while a load runs and left in place when it fails. 0 clears the view instead.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	public void setImageCache(ImageCache2 imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * While true, loads that have not started yet are dropped and their listeners told of failure.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Empties ImageCache2's memory level; the files stay.
	 */
	public void clearMemoryCache() {
		if (mImageCache != null) {
			ImageCache2.clear();
		}
	}

	/**
	 * ImageCache2 writes each file as soon as its download ends, so no cache data is held back
	 * here and there is nothing left to write.
	 */
	public void flushCache() {
	}

	/**
	 * Marks a view's image with the URL it was loaded from, so a repeated request for the same URL
	 * can be recognised.
	 */
	private static class LoadedDrawable extends BitmapDrawable {
		final String url;

		LoadedDrawable(Resources res, Bitmap bitmap, String url) {
			super(res, bitmap);
			this.url = url;
		}
	}
}
