/*
 * Stand-in for the YouTube Android Player API's initialization result
 * (com.google.android.youtube.player.YouTubeInitializationResult), which is not served here.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SERVICE_MISSING
}
