/*
 * Shows one image from a URL as a pager page, with a progress spinner until the bitmap arrives,
 * and opens the related tweet when the image is tapped. newInstance packs the URL and tweet id
 * into the arguments, and onCreate unpacks them. onCreateView inflates the views and wires the
 * tap. onActivityCreated then asks ImageCache2 for the picture and swaps in the bitmap on the UI
 * thread.
 */
package com.bridavik.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.net.ImageCache2;

public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "mediaurl";
    private static final String TWEET_ID = "tweet_id";
    private ImageView mImageView;
    private ProgressBar progress;
    private String mImageUrl;
    private long tweetId;

    /**
     * Keeping the values in the arguments Bundle lets them survive fragment recreation, which uses
     * the empty constructor.
     */
    public static ImageDetailFragment newInstance(String imageUrl, long tweetId) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        args.putLong(TWEET_ID, tweetId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request runs after onCreateView, so mImageView and progress are already assigned
        // when the callback uses them.
        ImageCache2.ImageCacheListener imgListener = new ImageCache2.ImageCacheListener() {
            @Override
            public void pictureDownloaded(final Bitmap bitmap, String recycledKey, String URL) {
                // A null bitmap leaves the spinner showing.
                if (bitmap == null) return;
                // getActivity() is null once the fragment is detached, and then the result is
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            mImageView.setImageBitmap(bitmap);
                            progress.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void pictureDownloadedFailed() {

            }
        };

        // Passes the URL unpacked in onCreate.
        ImageCache2.getPicture(mImageUrl, null, imgListener);

    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageDetailFragment() {
    }

    /**
     * Populate image using a url from extras, use the convenience factory method {@link #newInstance(String, long)} to create this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the URL falls back to an empty string and the id falls back to -1.
        mImageUrl = getArguments() != null ? getArguments().getString(IMAGE_DATA_EXTRA) : "";
        tweetId = getArguments() != null ? getArguments().getLong(TWEET_ID) : -1;
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_media_pager_item, container, false);

        progress = (ProgressBar) v.findViewById(R.id.imageProgress);
        mImageView = (ImageView) v.findViewById(R.id.imageView);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the id from the arguments, which is -1 when none were given.
                ActivityHelper.openTweet(getActivity(), null, tweetId);
            }
        });
        return v;
    }
}
