/*
 * Pages through tweets with one ImageDetailFragment per tweet, built from the tweet's first media
 * url. Each page takes 30% of the pager width. setItems replaces the list without calling
 * notifyDataSetChanged, so the caller must do that. restoreState is overridden with an empty body,
 * so saved fragment states are not brought back.
 */
package com.bridavik.ui.adapter;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bridavik.fragments.ImageDetailFragment;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Tweet> items = new ArrayList<>(0);
    private static final String TAG = "MediaGalleryViewPagerAdapter";

    public MediaGalleryViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }


    @Override
    public Fragment getItem(int position) {
        try {
            // A preview is requested at size 100. A ":thumb" url is then switched to ":small"; for
            // example "x.jpg:thumb" becomes "x.jpg:small".
            ImagePreviewHelper.RemoteImage previewOf = ImagePreviewHelper.getPreviewImage(items.get(position).getMediaEntities()[0].getMediaUrl(), 100);
            if (previewOf != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                String url = previewOf.getPreviewUrl();
                if (url.contains(":thumb")) {
                    url = previewOf.getPreviewUrl().replace(":thumb", ":small");
                } else {
                    url = previewOf.getPreviewUrl();
                }
                return ImageDetailFragment.newInstance(url, items.get(position).id);
            } else {
                return ImageDetailFragment.newInstance(items.get(position).getMediaEntities()[0].getMediaUrl(), items.get(position).id);
            }
        } catch (Exception exception) {
            return ImageDetailFragment.newInstance("", items.get(position).id);
        }
    }

    public void setItems(List<Tweet> tweetList) {
        this.items.clear();
        this.items.addAll(tweetList);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public float getPageWidth(int position) {
        // At 0.3 of the width, about three pages show side by side.
        return 0.3f;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {

    }
}
