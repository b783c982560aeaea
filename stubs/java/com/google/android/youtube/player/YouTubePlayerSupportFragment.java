/*
 * Stand-in for the YouTube Android Player API's fragment
 * (com.google.android.youtube.player.YouTubePlayerSupportFragment), which is not served here, and
 * for the YouTube service it binds to, which is not installed. The fragment shows nothing, and
 * every initialize is answered on the main thread with
 * onInitializationFailure(SERVICE_MISSING); it never hands out a player.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.SERVICE_MISSING);
			}
		});
	}
}
