/*
 * Image view that fills itself asynchronously from ImageCache2 and drops results that no longer
 * match the URL it last requested. downloadFromUrl records the URL in pendingUrl before asking the
 * cache. The cache callback compares its query URL with that field, and only on a match does it
 * set the bitmap and notify the listener, on the main thread either directly or through a posted
 * runnable. Any direct image assignment clears pendingUrl, so a later download result cannot
 * overwrite it.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;
import com.solronex.helper.UCLogger;

public class CachedImageView extends ImageView {

    private static final String TAG = "CachedImageView";
    /**
     * Volatile because the cache callback may read it on another thread; null means no download is
     * awaited.
     */
    volatile String pendingUrl = null;

    public interface ImageDownloadListener {
        public void imageDownloaded(CachedImageView image);
    }

    private Handler mHandler;

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public CachedImageView(Context context) {
        super(context);
        initHandler();
    }

    private void initHandler() {
        // A Handler built without arguments binds to the looper of the thread constructing the
        // view.
        mHandler = new Handler();
    }

    ImageDownloadListener downloadListener;

    public void downloadFromUrl(String str, ImageDownloadListener listener) {
        downloadFromUrl(str, null, listener);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Setting an image directly cancels interest in any pending download.
        pendingUrl = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        pendingUrl = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        pendingUrl = null;
    }

    public void downloadFromUrl(String str, ImageBuilder builder, ImageDownloadListener listener) {
        // Null or empty URLs are logged and ignored, leaving pendingUrl and the listener
        // unchanged.
        if (TextUtils.isEmpty(str)) {
            Log.w(TAG, "Image url is null or empty");
            return;
        }

        UCLogger.i(TAG, "Attempt to assign: " + str);

        // Only one listener is held, so a newer call replaces it for any result still arriving.
        downloadListener = listener;
        pendingUrl = str;
        ImageCache2.getPicture(str, builder, new ImageCache2.ImageCacheListener() {
            @Override
            public void pictureDownloaded(final Bitmap bitmap, String url, final String queryUrl) {

                // A stale result is dropped here, for example one for a URL requested before the
                // view was reused for another URL.
                if (queryUrl.equals(pendingUrl)) {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        setImageBitmap(bitmap);

                        // The instanceof check also rejects a null listener.
                        if (downloadListener instanceof ImageDownloadListener) {
                            downloadListener.imageDownloaded(CachedImageView.this);
                        }
                        pendingUrl = null;
                    } else {
                        // run image final assignment to UI thread
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because pendingUrl may change between posting and
                                // running.
                                if (!queryUrl.equals(pendingUrl)) {
                                    return;
                                }
                                UCLogger.i(TAG, "Image downloaded: ");

                                setImageBitmap(bitmap);

                                if (downloadListener instanceof ImageDownloadListener) {
                                    downloadListener.imageDownloaded(CachedImageView.this);
                                }
                                pendingUrl = null;
                            }
                        };

                        if (mHandler == null) {
                            post(run);
                        } else {
                            mHandler.post(run);
                        }
                    }
                }

            }

            // A failure changes nothing: pendingUrl stays set and the current image remains.
            @Override
            public void pictureDownloadedFailed() {
            }
        });
    }
}
