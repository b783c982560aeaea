/*
 * Base for the preview fragments; it holds the URL to preview and a listener for state changes,
 * loading and clicks. On each resume it calls loadPreview with the URL if one is set. loadPreview
 * does nothing here, so subclasses override it to do the actual loading.
 */
package com.bridavik.fragments.preview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BasePreviewFragment extends Fragment {
    OnStateChangedListener onStateChangedListener;
    /**
     * Set through setUrl; while it is null, onResume skips loadPreview.
     */
    String url = null;

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(url != null) {
            loadPreview(url);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public OnStateChangedListener getOnStateChangedListener() {
        return this.onStateChangedListener;
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Empty here; subclasses override it to load the preview for the given URL.
     */
    public void loadPreview(String url) {

    }

    /**
     * Callbacks a host implements to learn when a preview changes state, finishes loading (with an
     * optional message) or is clicked.
     */
    public interface OnStateChangedListener {
        void onStateChanged(BasePreviewFragment fragment);
        void onPreviewLoadFinished(BasePreviewFragment fragment, String message);
        void onClicked();
    }

}
