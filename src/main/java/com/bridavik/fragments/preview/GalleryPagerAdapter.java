/*
 * Pager adapter that creates one image preview fragment per URL, choosing the full-screen or the
 * inline type by the inline flag. Each fragment gets the shared state listener and its URL.
 * registeredFragments maps positions to the fragments currently instantiated; instantiateItem adds
 * to it and destroyItem removes from it. getRegisteredFragment therefore returns the live page, or
 * null for a page that has been destroyed.
 */
package com.bridavik.fragments.preview;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    protected Activity activity;
    protected ArrayList<String> urls;
    /**
     * Maps a page position to the fragment currently instantiated there.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private final boolean inline;
    private final BasePreviewFragment.OnStateChangedListener onStateChangedListener;

    public GalleryPagerAdapter(FragmentManager fm, Activity activity, @NonNull ArrayList<String> urls, boolean inline, BasePreviewFragment.OnStateChangedListener onStateChangedListener) {
        super(fm);
        this.activity = activity;
        this.urls = urls;
        this.inline = inline;
        this.onStateChangedListener = onStateChangedListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before super destroys the page, so a lookup cannot return a
        // destroyed fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment restored from saved state without calling getItem, so
        // registering here covers restored pages too.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    //creating the preview fragment for the url at a given position
    @Override
    public Fragment getItem(int position) {

        String url = urls.get(position);
        BasePreviewFragment fragment;
            if (!inline) {
                // The second argument is built from the current time and is not the page URL; the
                // URL is set below with setUrl.
                fragment = ImagePreviewFragment.instantiate(activity, "imagePreview_" + System.currentTimeMillis(), onStateChangedListener, null);
            } else {
                fragment = ImageInlinePreviewFragment.instantiate(activity, "imagePreview_" + System.currentTimeMillis(), onStateChangedListener, null);
            }

        if (fragment instanceof ImagePreviewFragment) {
            ((ImagePreviewFragment) fragment).setFromGallery(true);
        }
        fragment.setUrl(url);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages; GalleryPreviewFragment creates this adapter with null
        // until loadPreview supplies URLs.
        return urls != null ? urls.size() : 0;
    }

    @Override
    public float getPageWidth(int position){
        // Each page takes 98% of the pager width, so a thin strip of the next page shows.
        return 0.98f;
    }


    /**
     * aux methods
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Does not notify the pager itself; callers must call notifyDataSetChanged afterwards, as
     * loadPreview does.
     */
    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

}
