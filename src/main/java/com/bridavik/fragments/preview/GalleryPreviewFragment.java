/*
 * Hosts a ViewPager of image previews fed by GalleryPagerAdapter, with a CircleIndicator for the
 * page dots. onAttach creates the adapter with no URLs, using the inline flag and the listener
 * already set, so instantiate or instantiateInline must set them before the fragment is attached.
 * onCreateView wires the pager and the indicator and sizes the pager after layout. onResume passes
 * the URLs from setUrls to loadPreview, which fills the adapter and opens the saved page. The
 * current page is kept across pause and saved state, and the URL, local path and rotation calls
 * act on the current page only if it is an inline preview.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridavik.R;
import com.bridavik.net.image.ImageFetcher;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class GalleryPreviewFragment extends BasePreviewFragment {

    ViewPager viewPager;
    GalleryPagerAdapter pagerAdapter;
    RelativeLayout layout;
    boolean invertIndicator = false;
    ImageFetcher imageFetcher;
    private ArrayList<String> mUrls;
    private CircleIndicator indicator;
    private boolean isRendered = false;
    /**
     * setOnStateChangedListener is overridden to write here, so the field inherited from
     * BasePreviewFragment stays unset for this class.
     */
    private BasePreviewFragment.OnStateChangedListener mOnStateChangedListener;
    private boolean inline = false;
    /**
     * Page to show; set by instantiate, replaced by saved state in onCreateView and by the current
     * page in onPause.
     */
    private int position = 0;

    /**
     * Sets only the position, listener and fetcher; the URLs must come through setUrls before the
     * next resume.
     */
    public static GalleryPreviewFragment instantiate(final Context context, String url, OnStateChangedListener onStateChangedListener, ImageFetcher imageFetcher, int position) {
        GalleryPreviewFragment fragment = new GalleryPreviewFragment();
        fragment.setPosition(position);
        fragment.setOnStateChangedListener(onStateChangedListener);
        fragment.setImageFetcher(imageFetcher);
        return fragment;
    }

    /**
     * Same as instantiate but with inline set to true, which must happen before onAttach because
     * the adapter reads the flag then.
     */
    public static GalleryPreviewFragment instantiateInline(final Context context, String url, OnStateChangedListener onStateChangedListener, ImageFetcher imageFetcher, int position) {
        GalleryPreviewFragment fragment = new GalleryPreviewFragment();
        fragment.setPosition(position);
        fragment.setOnStateChangedListener(onStateChangedListener);
        fragment.setImageFetcher(imageFetcher);
        fragment.setInline(true);

        return fragment;
    }

    public String geCurrenttUrl() {
        String url = null;
        // Returns a URL only when the current page is a registered ImageInlinePreviewFragment, and
        // null otherwise; the view must exist, because viewPager is used.
        Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment instanceof ImageInlinePreviewFragment) {
            ImageInlinePreviewFragment inlineFragment = (ImageInlinePreviewFragment) fragment;
            url = inlineFragment.getUrl();
        }
        return url;
    }

    /**
     * A method to get the local path of the current page's image
     */
    public String getLocalPath() {
        String name = null;
        // Same lookup as the current-URL method: null unless the current page is a registered
        // inline preview.
        Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment instanceof ImageInlinePreviewFragment) {
            ImageInlinePreviewFragment inlineFragment = (ImageInlinePreviewFragment) fragment;
            name = inlineFragment.getLocalPath();
        }
        return name;
    }

    /**
     * A method to load the gallery urls into the pager
     */
    public void loadPreview(ArrayList<String> urls) {
        if (isRendered) {
            return;
        }

        // A null or empty list leaves the adapter as it was.
        if (urls != null && urls.size() > 0) {
            pagerAdapter.setUrls(urls);
            pagerAdapter.notifyDataSetChanged();
            if (viewPager != null) {
                // The offscreen limit equals the page count, so every page stays instantiated and
                // registered; for example, 4 URLs keep up to 4 pages on each side alive.
                viewPager.setOffscreenPageLimit(urls.size());
                viewPager.setCurrentItem(position);
            }
        }
        isRendered = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter starts with null URLs, so it has zero pages until loadPreview; it keeps the
        // inline flag and listener as they are now.
        pagerAdapter = new GalleryPagerAdapter(this.getChildFragmentManager(), this.getActivity(), null, inline, mOnStateChangedListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (mOnStateChangedListener != null) {
            // The listener is told loading finished, with a null fragment and message, before any
            // page is loaded.
            mOnStateChangedListener.onPreviewLoadFinished(null, null);
        }
        if (savedInstanceState != null) {
            // A saved page position replaces the one given to instantiate.
            position = savedInstanceState.getInt("pager_position", 0);
        }
        View rootView;
            if (invertIndicator) {
                rootView = inflater.inflate(R.layout.preview_gallery_invert_indicator, container, false);
            } else {
                rootView = inflater.inflate(R.layout.preview_gallery, container, false);
            }
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
        layout = (RelativeLayout) rootView.findViewById(R.id.layout);
        // Posting runs after layout, so layout.getHeight() is measured; the pager then takes that
        // height, less 48dp when not inline (for example, 1000px at density 2.0 gives 1000 - 96 =
        // 904px).
        layout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                if (inline) {
                    params.bottomMargin = 0;
                }
                params.height = layout.getHeight();
                // getResources throws if the fragment is no longer attached when this runs; the
                // catch then keeps the full layout height.
                try {
                    if (!inline) {
                        params.height -= convertDpToPixels(48, getResources());
                    }
                } catch (Exception e) {

                }
                viewPager.setLayoutParams(params);
            }
        });
        // Set the PagerAdapter
        final int pageMargin = (int) getResources().getDimensionPixelSize(R.dimen.gallery_page_space);
        // With side padding and clipToPadding off, neighbouring pages show in the padding, and the
        // same value is used as the gap between pages.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(pageMargin, 0, pageMargin, 0);
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);

        // The indicator watches the adapter, so the dot count follows notifyDataSetChanged when
        // the URLs arrive.
        pagerAdapter.registerDataSetObserver(indicator.getDataSetObserver());
        // The adapter may still be empty here; loadPreview sets the current item again once the
        // URLs are loaded.
        viewPager.setCurrentItem(position);
        return rootView;

    }

    public void setInvertIndicator(boolean invertIndicator) {
        this.invertIndicator = invertIndicator;
    }

    @Override
    public void onDestroy() {

        clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saved so that the next onResume and loadPreview return to the same page.
        position = viewPager.getCurrentItem();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume only calls the String loadPreview, which the base class leaves empty; the
        // gallery is filled by this overload with mUrls.
        if (mUrls != null) {
            loadPreview(mUrls);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses viewPager, so the view must have been created.
        outState.putInt("pager_position", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    public void rotate(int orientation) {
        // Rotation is passed on only when the current page is an inline preview.
        Fragment fragment = pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (fragment instanceof ImageInlinePreviewFragment) {
            ImageInlinePreviewFragment inlineFragment = (ImageInlinePreviewFragment) fragment;
            inlineFragment.rotate(orientation);
        }
    }

    /**
     * Request a garbage collection to free memory.
     */
    private void clear() {
        System.gc();
    }

    public static int convertDpToPixels(float iSPs, Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts dp to pixels as value times density; for example, 48dp at density 3.0 gives
        // 144px.
        int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iSPs, metrics);
        return sizeInPixels;
    }

    public GalleryPagerAdapter getAdapter() {
        return pagerAdapter;
    }

    public int getCurrentPage() {
        // Returns 0 before the view exists.
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    @Override
    public void setOnStateChangedListener(BasePreviewFragment.OnStateChangedListener onStateChangedListener) {
        this.mOnStateChangedListener = onStateChangedListener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUrls(ArrayList<String> urls) {
        // Stored only; the pager receives these URLs on the next onResume.
        this.mUrls = urls;
    }

}
