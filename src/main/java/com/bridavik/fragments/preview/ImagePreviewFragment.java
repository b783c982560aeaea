/*
 * Shows one remote image in a zoomable SubsamplingScaleImageView, starting at a scale that fits
 * the display width, and reports the result to an OnStateChangedListener. loadPreview measures the
 * display and asks ImagePreviewHelper for a RemoteImage from the URL and display width. It then
 * fetches that image's full URL through ImageCache2, with an ImageBuilder carrying the display
 * size. If no bitmap comes back and an alternate URL exists, the alternate is fetched the same
 * way; otherwise the listener gets the cached path and the bitmap is shown on the UI thread.
 * Reported failures show a placeholder and pass a null path.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.bridavik.R;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.image.ImageFetcher;

public class ImagePreviewFragment extends BasePreviewFragment {

    /**
     * Set only once the display measurement has succeeded, so later calls return without fetching
     * again.
     */
    private boolean isRendered = false;

    /**
     * Holds the bitmap last delivered on the UI thread, possibly null; clear drops it when the
     * fragment is destroyed.
     */
    private Bitmap mBitmap;

    SubsamplingScaleImageView imageView;
    /**
     * Written in the cache callback before the UI post, even when the bitmap is null.
     */
    private String localPath;

    private boolean fromGallery = false;

    ImageFetcher imageFetcher;

    public static BasePreviewFragment instantiate(Context context, String link, OnStateChangedListener listener, ImageFetcher imageFetcher) {
        final ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setOnStateChangedListener(listener);
        fragment.setImageFetcher(imageFetcher);
        return fragment;
    }

    public ImagePreviewFragment() {
    }

    private void clear() {
        if (mBitmap != null) {
            mBitmap = null;
            System.gc();
        }
    }

    @Override
    public void loadPreview(final String url) {

        try {
            // getActivity is dereferenced before the isRendered check, so a call while detached
            // throws into the catch below and reports a null path.
            int imageWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
            int imageHeight = getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight();
            final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(url, imageWidth);

            ImageBuilder builder = new ImageBuilder();
            builder.setWidthAndHeights(imageWidth, imageHeight);

            if (isRendered) // skip rendering process if already rendered
                return;

            isRendered = true;
            imageView.setVisibility(View.VISIBLE);

            ImageCache2.getPicture(remoteImage.getFullImageUrl(), builder, new ImageCache2.ImageCacheListener() {
                @Override
                public void pictureDownloaded(final Bitmap bitmap, final String path, final String urlLocal) {

                    // The alternate URL is tried only when the first fetch returns a null bitmap;
                    // a failure callback from the first fetch goes straight to the placeholder.
                    if (bitmap == null && remoteImage.getAlternateFullImageUrl() != null) {

                        ImageCache2.getPicture(remoteImage.getAlternateFullImageUrl(), builder, new ImageCache2.ImageCacheListener() {
                            @Override
                            public void pictureDownloaded(final Bitmap bitmap, final String path, final String url) {

                                localPath = path;
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The listener gets the path before the image is set,
                                            // and gets it even when bitmap is null.
                                            if (getOnStateChangedListener() != null)
                                                getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, path);

                                            mBitmap = bitmap;

                                            if (bitmap != null) {
                                                // Together with setScaleAndCenter, this starts the
                                                // image at fit-width scale centred on its middle.
                                                imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                                                // The minimum is the smaller of 1 and the fit-width
                                                // scale. A 2160 px bitmap on a 1080 px display gets
                                                // 0.5 for both the minimum and the start. A 540 px
                                                // bitmap keeps a minimum of 1 but starts at 2.0.
                                                imageView.setMinScale(Math.min(1.0f, getFitWidthScale(bitmap)));
                                                imageView.setImage(ImageSource.cachedBitmap(bitmap));

                                                // The centre uses integer division, so a 2161 px
                                                // wide bitmap centres on x = 1080.
                                                imageView.setScaleAndCenter(getFitWidthScale(bitmap), new PointF(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

                                                imageView.invalidate();
                                            }

                                        }
                                    });
                                }
                            }

                            @Override
                            public void pictureDownloadedFailed() {
                                didPictureDownloadFailAndShowPlaceHolderIcon();
                            }
                        });

                    } else {
                        // Bitmap can be null here only when no alternate URL exists; the path is
                        // still stored and reported.
                        localPath = path;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (getOnStateChangedListener() != null)
                                        getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, path);

                                    mBitmap = bitmap;

                                    // Same fit-width setup as the alternate branch above.
                                    if (bitmap != null) {
                                        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                                        imageView.setMinScale(Math.min(1.0f, getFitWidthScale(bitmap)));

                                        imageView.setImage(ImageSource.cachedBitmap(bitmap));

                                        imageView.setScaleAndCenter(getFitWidthScale(bitmap), new PointF(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

                                        imageView.invalidate();
                                    }
                                }
                            });

                        }
                    }

                }

                @Override
                public void pictureDownloadedFailed() {
                    didPictureDownloadFailAndShowPlaceHolderIcon();
                }
            });
        } catch (Exception e) {
            if (getOnStateChangedListener() != null)
                getOnStateChangedListener().onPreviewLoadFinished(this, null);
        }
    }

    /**
     * Runs its work on the UI thread; with no activity attached, neither the placeholder nor the
     * listener call happens.
     */
    private void didPictureDownloadFailAndShowPlaceHolderIcon() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImage(ImageSource.resource(R.drawable.ic_photo_loading));
                    // Caps zoom at the placeholder's natural size.
                    imageView.setMaxScale(1.0f);
                    if (getOnStateChangedListener() != null)
                        getOnStateChangedListener().onPreviewLoadFinished(ImagePreviewFragment.this, null);
                }
            });
        }
    }

    /**
     * Divides the display width in pixels by the bitmap width. With no activity the width falls
     * back to 1, so a 1080 px bitmap gives 1/1080.
     */
    private float getFitWidthScale(Bitmap bm) {
        float width = (getActivity() == null ? 1 : getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth());
        return width / getImageWidth(bm);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_image, null);
        // The progress bar stays visible only when setFromGallery(true) ran before the view was
        // created.
        if (!fromGallery)
            view.findViewById(R.id.preview_progress_bar).setVisibility(View.GONE);
        imageView = view.findViewById(R.id.lp_imgpreview);
        // Starting bounds only; loadPreview replaces the minimum once a bitmap arrives.
        imageView.setMinScale(1.0f);
        imageView.setMaxScale(5.0f);
        imageView.setDoubleTapZoomScale(5.0f);
        return view;
    }

    @Override
    public void onDestroy() {

        clear();
        super.onDestroy();
    }

    private float getImageWidth(Bitmap bm) {
        return bm.getWidth();
    }

    /**
     * Null until a cache callback stores a path.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * fromGallery is read only in onCreateView, so a call made after the view exists does not
     * change the progress bar.
     */
    public void setFromGallery(boolean in) {
        fromGallery = in;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }
}
