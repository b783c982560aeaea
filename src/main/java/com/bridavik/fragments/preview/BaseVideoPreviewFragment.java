/*
 * Abstract video preview that calls the subclass's loadMedia once its view exists, if a
 * VideoEntity or a URL was set before then.
 */
package com.bridavik.fragments.preview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.solronex.model.twitter.VideoEntity;

public abstract class BaseVideoPreviewFragment extends BasePreviewFragment {
    VideoEntity mediaEntity;



    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if(mediaEntity != null || url != null) {
            loadMedia();
        }
    }

    protected abstract void loadMedia();

    /**
     * Must be called before the view is created for onViewCreated to start loadMedia.
     */
    public void setMediaEntity(VideoEntity mediaEntity) {
        this.mediaEntity = mediaEntity;
    }
}
