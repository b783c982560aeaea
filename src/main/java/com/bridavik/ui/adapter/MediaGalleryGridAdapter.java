/*
 * Shows tweets as a RecyclerView grid, one cell per tweet built from its first media entity.
 * setItems stores the image fetcher and a preview size, and onCreateViewHolder passes that fetcher
 * to each holder, so holders made before the first setItems get a null fetcher. onBindViewHolder
 * only hands data to the holder. The holder renders when its view is attached and clears when the
 * view is detached or recycled. A tap comes back through onClick with the tweet id and opens that
 * tweet.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.image.ImageFetcher;
import com.solronex.helper.DeviceHelper;
import com.solronex.model.twitter.VideoEntity;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryGridAdapter extends RecyclerView.Adapter<RecyclerViewHolders> implements RecyclerViewHolders.OnClickListener {

    Activity activity;
    private List<Tweet> items = new ArrayList<>();
    private static final String TAG = "MediaGalleryGridAdapter";
    private ImageFetcher mImageFetcher;
    private int mPreviewSize;

    public MediaGalleryGridAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<Tweet> items, ImageFetcher imageFetcher) {
        // The preview size is half the device width; for example, a width of 1080 gives 540.
        mPreviewSize = DeviceHelper.getWidth(activity) / 2;
        mImageFetcher = imageFetcher;
        this.items.clear();
        // The caller's tweets are copied into the adapter's own list, so later changes to the
        // caller's list do not show until setItems is called again.
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {

        try {
            // Only the first media entity is previewed. When a preview can be derived from its
            // url, the holder gets the full image url. Otherwise it gets the raw media url.
            ImagePreviewHelper.RemoteImage previewOf = ImagePreviewHelper.getPreviewImage(items.get(position).getMediaEntities()[0].getMediaUrl(), mPreviewSize);
            if (previewOf != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                String url = previewOf.getPreviewUrl();
                // Besides the url and tweet id, the holder gets whether the first entity is a
                // video and how many media entities the tweet has.
                holder.setData(previewOf.getFullImageUrl(), items.get(position).id, items.get(position).getMediaEntities()[0] instanceof VideoEntity, items.get(position).getMediaEntities().length);
            } else {
                holder.setData(items.get(position).getMediaEntities()[0].getMediaUrl(), items.get(position).id, items.get(position).getMediaEntities()[0] instanceof VideoEntity, items.get(position).getMediaEntities().length);
            }
        } catch (Exception exception) {
            holder.setData("", items.get(position).id, false, 0);
        }
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_grid_card_view, parent, false);
        return new RecyclerViewHolders(activity, layoutView, this, mImageFetcher);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerViewHolders holder) {
        super.onViewAttachedToWindow(holder);
        // Rendering waits until the view is attached, so holders that are bound but off screen
        // load nothing.
        holder.render();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerViewHolders holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clear();
    }

    @Override
    public void onViewRecycled(RecyclerViewHolders holder) {
        // The holder is cleared before the superclass handles the recycle, so the view enters the
        // pool already emptied.
        holder.clear();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onClick(long tweet_id) {
        ActivityHelper.openTweet(activity, null, tweet_id);
    }
}
