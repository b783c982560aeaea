/*
 * Shows a YouTube video through a child YouTubePlayerSupportFragment. onCreateView adds that child
 * fragment and forwards every touch to the listener. loadMedia must run after onCreateView because
 * it initializes the child created there. It notifies the listener with the URL first and then
 * starts the player with the application's API key. On first initialization it either cues the
 * video paused or, in autoplay mode, loads and plays it with the minimal style.
 */
package com.bridavik.fragments.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.image.ImageFetcher;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.solronex.helper.UCLogger;

public class YoutubePreviewFragment extends BaseVideoPreviewFragment  {
    private static final String TAG = "YoutubePreviewFragment";
    YouTubePlayerSupportFragment playerFragment;
    boolean autoPlay = false;
    /**
     * Stores only the listener; the video comes from the base class's url when loadMedia runs.
     */
    public static BasePreviewFragment instantiate(Context context, String mediaUrl, ImageFetcher imageFetcher, OnStateChangedListener stateChangedListener)
	{
		BasePreviewFragment yo = new YoutubePreviewFragment();
		yo.setOnStateChangedListener(stateChangedListener);
		return yo;
	}

    @Override
    public void loadPreview(String url) {

    }

    @Override
	protected void loadMedia() {
        int width = getActivity().getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        // The preview image's name is what gets handed to the player as the YouTube video id; the
        // display width only sizes the helper's lookup.
        final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(url, width);
		if (getOnStateChangedListener() != null) {
			getOnStateChangedListener().onPreviewLoadFinished(this, url);
		}
        // Initialization completes asynchronously; on failure only a log line is written and
        // nothing is shown to the user.
        playerFragment.initialize(BridavikApplication.getApp().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                UCLogger.e(TAG, "YouTube player init fail");
            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                // A restored player keeps its own video and position, so it is not cued or loaded
                // again.
                if (!wasRestored) {
                    if(autoPlay)
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    if(!autoPlay)
                        player.cueVideo(remoteImage.getImgName());
                    else
                        player.loadVideo(remoteImage.getImgName());
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.preview_youtube_video, null);
        playerFragment = YouTubePlayerSupportFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.preview_fragment, playerFragment);
        // Allowing state loss lets the child be added even after state was saved, at the cost of
        // the transaction not being restored.
        transaction.commitAllowingStateLoss();
        
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires on every touch event, not just on release, and returns false so the event
                // keeps propagating.
                if (onStateChangedListener != null) {
                    onStateChangedListener.onClicked();
                }
                return false;
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setAutoPlay(boolean mAutoPlay) {
        this.autoPlay = mAutoPlay;
    }
}
