/*
 * Shows one image inline in a zoomable SubsamplingScaleImageView and tells an
 * OnStateChangedListener when loading ends. loadPreview picks one of three sources. A Flickr link
 * without an image extension is resolved on a background thread and fetched through ImageCache2.
 * Other links go through the ImageFetcher when one is set, or straight through ImageCache2
 * otherwise. A delivered bitmap goes to the view via mHandler, and the cached path goes to
 * onPreviewLoadFinished; failures the loaders report show a placeholder and pass a null path.
 * onCreateView must run before loadPreview, since loading writes to imageView, and rotate keeps a
 * quarter-turn orientation that the fetcher and plain cache branches reapply.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.bridavik.R;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.api.image.FlickrAPI;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.image.ImageWorker;

public class ImageInlinePreviewFragment extends BasePreviewFragment {

    /**
     * Set on the first loadPreview call before any loading starts, so later calls return at once,
     * even if that first load failed.
     */
    private boolean isRendered = false;

    private Bitmap mBitmap;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructed the fragment; loader results are posted through it before imageView is touched.
     */
    Handler mHandler = new Handler();

    /**
     * Orientation in degrees. rotate only ever assigns 0, 90, 180 or 270, and the fetcher and
     * plain cache branches reapply it to each bitmap they show.
     */
    int rotation = 0;

    SubsamplingScaleImageView imageView;

    ImageFetcher imageFetcher;

    /**
     * Stores the listener and fetcher on a new fragment; it has no view until the framework calls
     * onCreateView.
     */
    public static BasePreviewFragment instantiate(Context context, String link, OnStateChangedListener listener, ImageFetcher imageFetcher) {
        final ImageInlinePreviewFragment fragment = new ImageInlinePreviewFragment();
        fragment.setOnStateChangedListener(listener);
        fragment.setImageFetcher(imageFetcher);
        return fragment;
    }

    public ImageInlinePreviewFragment() {
    }

    /**
     * Drops the bitmap reference and requests a garbage collection, but only when a bitmap is
     * held.
     */
    private void clear() {
        if (mBitmap != null) {
            mBitmap = null;
            System.gc();
        }
    }

    @Override
    public void loadPreview(final String url) {

        try {
            if (isRendered) // skip rendering process if already rendered
                return;

            // Marked before the view is touched, so a call that throws below still counts as
            // rendered.
            isRendered = true;
            imageView.setVisibility(View.VISIBLE);

            // Only Flickr links with none of ".jpg", ".jpeg" or ".png" anywhere in the text go
            // through the FlickrAPI lookup. For example, a Flickr link ending in "/photo.jpg"
            // skips the lookup and is fetched as is.
            if (ImagePreviewHelper.isFlickr(url) && !(url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png"))) {
                // resolve the Flickr page link to its image source first
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both the ID extraction and the API call run on this new thread, not
                            // on the thread that called loadPreview.
                            String flickrId = ImagePreviewHelper.extractFlickrPhotoID(url);

                            ImageCache2.getPicture(FlickrAPI.getPhotoUrl(flickrId).source, null, new ImageCache2.ImageCacheListener() {
                                @Override
                                public void pictureDownloaded(final Bitmap bitmap, final String path, String url) {

                                    // Stored even when bitmap is null, so getLocalPath can return
                                    // a path although nothing was shown.
                                    localPath = path;
                                    if (bitmap != null) {

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImage(ImageSource.cachedBitmap(bitmap));
                                                imageView.invalidate();
                                                if (onStateChangedListener != null)
                                                    onStateChangedListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, path);
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void pictureDownloadedFailed() {
                                    didPictureDownloadFailAndShowPlaceHolderIcon();
                                }
                            });

                        } catch (final Exception e) {
                            // Errors here are printed, then the placeholder is shown and the
                            // listener gets a finish callback with a null path.
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    didPictureDownloadFailAndShowPlaceHolderIcon();
                                }
                            });
                        }
                    }
                });
                t.start();
            } else {
                if (imageFetcher != null) {
                    // Passes 600 as the fetcher's size argument. onFail calls the placeholder
                    // method directly, since that method switches to the UI thread itself.
                    imageFetcher.loadImage(url, 600, new ImageWorker.ImageListener() {
                        @Override
                        public void onFail() {
                            didPictureDownloadFailAndShowPlaceHolderIcon();
                        }

                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        // Writes the fetched bitmap into ImageCache2 so that
                                        // getLocalPath and the listener get a file path, as the
                                        // other branches get from the cache callback.
                                        localPath = ImageCache2.putImage(url, bitmap);
                                        imageView.setImage(ImageSource.cachedBitmap(bitmap));

                                        // Reapplies a rotation chosen before the bitmap arrived to
                                        // the new image; at 0 the view's orientation is left as it
                                        // is.
                                        if (rotation != 0) {
                                            imageView.setOrientation(rotation);
                                        }
                                        imageView.invalidate();

                                        if (onStateChangedListener != null)
                                            onStateChangedListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, localPath);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With no fetcher, ImageCache2 downloads the image and supplies its path. A
                    // null bitmap here leaves the view unchanged and the listener uncalled.
                    ImageCache2.getPicture(url, null, new ImageCache2.ImageCacheListener() {

                        @Override
                        public void pictureDownloaded(final Bitmap bitmap, final String path, String url) {
                            localPath = path;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        imageView.setImage(ImageSource.cachedBitmap(bitmap));
                                        if (rotation != 0) {
                                            imageView.setOrientation(rotation);
                                        }
                                        imageView.invalidate();

                                        if (onStateChangedListener != null)
                                            onStateChangedListener.onPreviewLoadFinished(ImageInlinePreviewFragment.this, localPath);
                                    }
                                }
                            });
                        }

                        @Override
                        public void pictureDownloadedFailed() {
                            didPictureDownloadFailAndShowPlaceHolderIcon();
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Reached only for exceptions thrown on the calling thread; the listener gets a null
            // path but no placeholder is set.
            if (getOnStateChangedListener() != null)
                getOnStateChangedListener().onPreviewLoadFinished(this, null);
        }
    }

    /**
     * Posts to the activity's UI thread, so any loader callback may call it. When the fragment is
     * detached, getActivity is null, and neither the placeholder nor the listener call happens.
     */
    final void didPictureDownloadFailAndShowPlaceHolderIcon() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImage(ImageSource.resource(R.drawable.ic_photo_loading));
                    // Together with the minimum scale of 1 set in onCreateView, a maximum of 1
                    // fixes the placeholder at its natural size.
                    imageView.setMaxScale(1.0f);
                    if (getOnStateChangedListener() != null)
                        getOnStateChangedListener().onPreviewLoadFinished(ImageInlinePreviewFragment.this, null);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_image_inline, container, false);
        imageView = view.findViewById(R.id.inline_picture);
        imageView.setMinScale(1.0f);
        imageView.setMaxScale(5.0f);
        // A double tap jumps straight to the 5x ceiling set just above.
        imageView.setDoubleTapZoomScale(5.0f);

        // Taps on the image are forwarded to the listener, which decides what a click does.
        imageView.setOnClickListener(v -> {
            if (onStateChangedListener != null)
                onStateChangedListener.onClicked();
        });
        return view;
    }

    @Override
    public void onDestroy() {

        clear();
        super.onDestroy();
    }

    /**
     * rotate_cw steps through 0, 90, 180, 270 and back to 0, and rotate_ccw steps the other way,
     * so ccw from 0 gives 270. Any other ID leaves rotation unchanged and posts nothing.
     */
    public void rotate(int id) {

        switch (id) {
            case R.id.rotate_cw:
                switch (this.rotation) {
                    case 0:
                        this.rotation = 90;
                        break;
                    case 90:
                        this.rotation = 180;
                        break;
                    case 180:
                        this.rotation = 270;
                        break;
                    case 270:
                        this.rotation = 0;
                        break;
                }

                // The field changes at once but the view update is posted. The runnable reads
                // rotation when it runs, so after two quick taps both posts apply the final value.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setOrientation(rotation);
                    }
                });
                break;
            case R.id.rotate_ccw:
                switch (this.rotation) {
                    case 0:
                        this.rotation = 270;
                        break;
                    case 90:
                        this.rotation = 0;
                        break;
                    case 180:
                        this.rotation = 90;
                        break;
                    case 270:
                        this.rotation = 180;
                        break;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setOrientation(rotation);
                    }
                });
                break;
        }

    }

    /**
     * Null until a cache callback or the fetcher branch stores a path; the failure paths leave it
     * as it was.
     */
    public String getLocalPath() {
        return localPath;
    }

    String localPath;

    /**
     * Adds nothing of its own to the bundle, so rotation, localPath and isRendered live only in
     * fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be set before loadPreview for the fetcher branch to be chosen over the plain
     * ImageCache2 fetch.
     */
    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }
}
