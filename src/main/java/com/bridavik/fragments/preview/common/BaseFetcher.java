/*
 * Defines the contract shared by the preview fetchers. A subclass's fetch turns a URL into a map
 * of preview data and reports it, together with the view holder it was given, through
 * OnHtmlFetchedListener. Every subclass reads and writes one static response cache keyed by URL,
 * so any fetcher given the same URL gets the stored map.
 */
package com.bridavik.fragments.preview.common;

import android.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.ui.adapter.TweetAdapter;

import java.util.HashMap;

public abstract class BaseFetcher {

    public static class ViewHolder {
        ImageView imagePreview;
        TextView count;

        public ViewHolder(ImageView imagePreview, TextView count) {
            this.imagePreview = imagePreview;
            this.count = count;
        }

        public static ViewHolder fromHolder(TweetAdapter.ViewHolder cast) {
            return new ViewHolder(cast.imgPreview, cast.mediaCount);
        }

        public TextView getCount() {
            return count;
        }

        public ImageView getImagePreview() {
            return imagePreview;
        }
    }


    public interface OnHtmlFetchedListener{
        void onSuccess(ViewHolder viewHolder, HashMap<String, Object> hashMap);
        void onFail();
    }

    /**
     * With default LruCache sizing each entry counts as one, so this caps the cache at 2,097,152
     * URLs rather than bytes.
     */
    protected static LruCache<String, HashMap<String, Object>> responseCache = new LruCache<>(2*1024*1024);

    public abstract void fetch(ViewHolder viewHolder, String url, OnHtmlFetchedListener callback);

}
