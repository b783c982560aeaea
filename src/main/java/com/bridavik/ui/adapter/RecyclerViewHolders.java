/*
 * RecyclerView row holder for a media thumbnail in a grid. setData stores the URL, tweet id, video
 * flag and media count, render draws them, and clear resets the row for reuse. The image is loaded
 * through Picasso, and after a successful load a play icon shows only for video items. A tap on
 * the image reports the tweet id from the latest setData call to the OnClickListener given to the
 * constructor.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridavik.R;
import com.bridavik.net.image.ImageFetcher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.PicassoTools;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements
    View.OnClickListener {

  private ImageView mImageView;
  private Bitmap mBitmap;
  private TextView mCounter;
  private ImageView mPlayImg;
  private String mImageUrl;
  private long tweetId;
  private int count = 0;
  private boolean isVideo = false;
  Activity activity;

  OnClickListener listener;
  ImageFetcher imageFetcher;

  public RecyclerViewHolders(Activity activity, View itemView, OnClickListener clickListener, ImageFetcher imageFetcher) {
    super(itemView);
    this.activity = activity;
    this.listener = clickListener;
    this.imageFetcher = imageFetcher;

    mImageView = (ImageView) itemView.findViewById(R.id.imageView);
    mCounter = (TextView) itemView.findViewById(R.id.media_count);
    mPlayImg = (ImageView) itemView.findViewById(R.id.video_grid_play);

    // The lambda reads tweetId at tap time, so a recycled holder reports whichever id setData
    // stored last; with a null listener a tap does nothing.
    mImageView.setOnClickListener(v -> {
      if (listener != null) {
        listener.onClick(tweetId);
      }
    });
  }

  /**
   * Clears the view of any image data.
   */
  public void clear() {
    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
    }

    mCounter.setVisibility(View.GONE);
    mImageView.setImageURI(null);

    // Hiding the play icon is posted to the UI thread, and the activity state is checked again
    // inside the runnable because the activity may finish between posting and running.
    if (getActivity() != null && !getActivity().isFinishing()) {
      getActivity().runOnUiThread(() -> {

        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }

        if (mPlayImg != null) {
          mPlayImg.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Renders the view with image data.
   */
  public void render() {

    mImageView.setImageURI(null);
    // A count of 0 or 1 hides the badge, while a count of 3 shows the text "3".
    if (count <= 1) {
      mCounter.setVisibility(View.GONE);
    } else {
      mCounter.setText(String.valueOf(count));
      mCounter.setVisibility(View.VISIBLE);
    }

    PicassoTools.getPicasso()
        .load(mImageUrl)
        .fit()
        .centerCrop()
        .placeholder(R.drawable.ic_photo_loading)
        .into(mImageView, new Callback() {
          @Override
          public void onSuccess() {

            // The play icon's visibility is set only after a successful load, from the isVideo
            // value stored by setData.
            if (getActivity() != null) {
              Activity activity = getActivity();
              activity.runOnUiThread(() -> {
                if (isVideo) {
                  mPlayImg.setVisibility(View.VISIBLE);
                } else {
                  mPlayImg.setVisibility(View.GONE);
                }
              });
            }
          }

          @Override
          public void onError() {

          }
        });
  }

  /**
   * Call this before render, which reads all four values; it touches no views itself.
   */
  public void setData(String mUrl, long tweetId, boolean isVideo, int count) {
    this.mImageUrl = mUrl;
    this.tweetId = tweetId;
    this.isVideo = isVideo;
    this.count = count;
  }

  private Activity getActivity() {
    return activity;
  }

  public interface OnClickListener {
    void onClick(long variable);
  }



  @Override
  public void onClick(View view) {

  }
}
