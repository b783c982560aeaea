/*
 * Plays short interface sounds from the app's assets through one MediaPlayer that every call
 * reuses. Each public play method asks the current theme for a file name and passes it to
 * playSound. playSound checks the sound-effects preference, opens the asset under sound/themes/
 * and restarts the shared player on it. The theme is set by loadTheme, which the constructor calls
 * before the player is created.
 */
package com.bridavik.ui.themes.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class SoundThemePlayer {

	private SoundThemeInterface soundTheme;
	private Context ctx;
	private BridavikPreferences prefs;
	private MediaPlayer player;
	
	private static final String TAG = "SoundThemePlayer";
	
	
	public SoundThemePlayer(Context context, BridavikPreferences preferences) {
		ctx = context;
		prefs = preferences;
		loadTheme(preferences);
		
		player = new MediaPlayer();
	}
	
	/**
	 * Does nothing when sound effects are off or the name is null. IO and state errors from
	 * opening or preparing are logged and swallowed, so a missing asset never reaches the caller.
	 */
	private void playSound(String name) {
		if (!prefs.getPlaySoundEffects()) {
			return;
		}
		
		if (name != null) {
			try {
				AssetFileDescriptor desc = getDescriptor(name);
				try {
					final long start = desc.getStartOffset();
					final long end = desc.getLength();
					
					// reset stops any sound still playing and returns the shared player to its
					// idle state, where setDataSource may be called again.
					player.reset();
					player.setLooping(false);
					player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
					player.setDataSource(desc.getFileDescriptor(), start, end);
					player.prepare();

					player.start();
				} finally {
					desc.close();
				}
			} catch (IOException e) {
				UCLogger.e(TAG, "Can't play sound", e);
			} catch (IllegalStateException e) {
				UCLogger.e(TAG, "Can't play sound", e);
			}
		}
	}
	
	private AssetFileDescriptor getDescriptor(String filename) throws IOException {
		// Example: "normal/slide.mp3" opens sound/themes/normal/slide.mp3.
		return ctx.getAssets().openFd("sound/themes/" + filename);
	}
	
	public void loadTheme(BridavikPreferences preferences) {
		// The preferences are not consulted; the standard theme is always used.
		soundTheme = new StandardSoundTheme();
	}
	
	public void playClick() {
		playSound(soundTheme.getClickSound());
	}
	
	public void playDM() {
		playSound(soundTheme.getDMSound());
	}
	
	public void playFollow() {
		playSound(soundTheme.getFollowSound());
	}
	
	public void playMention() {
		playSound(soundTheme.getMentionSound());
	}
	
	public void playMenuSlideIn() {
		playSound(soundTheme.getMenuSlideInSound());
	}
	
	public void playMenuSlideOut() {
		playSound(soundTheme.getMenuSlideOutSound());
	}
	
	public void playMute() {
		playSound(soundTheme.getMuteSound());
	}
	
	public void playNewTweetClicked() {
		playSound(soundTheme.getNewTweetClickedSound());
	}
	
	public void playOpenSendTweet() {
		playSound(soundTheme.getOpenSendTweetSound());
	}
	
	public void playPullToRefresh() {
		playSound(soundTheme.getPullToRefreshSound());
	}
	
	public void playRefreshed() {
		playSound(soundTheme.getRefreshedSound());
	}
	
	public void playSendTweet() {
		playSound(soundTheme.getSendTweetSound());
	}
	
	public void playUnfollow() {
		playSound(soundTheme.getUnfollowSound());
	}
}
