/*
 * Stand-in for the YouTube Android Player API's player (com.google.android.youtube.player.YouTubePlayer),
 * which is not served here. The stand-in provider never initializes successfully, so nothing
 * implements this interface.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	enum PlayerStyle {
		MINIMAL
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void setPlayerStyle(PlayerStyle style);

	void cueVideo(String videoId);

	void loadVideo(String videoId);
}
