/*
 * Maps each event to a file under the normal/ folder of the sound assets. Follow, mention,
 * open-send-tweet and unfollow return null, so the player stays silent for those four events.
 */
package com.bridavik.ui.themes.sound;

public class StandardSoundTheme implements SoundThemeInterface {
	public String getClickSound() {
		return "normal/standardtap.mp3";
	}
	
	public String getDMSound() {
		return "normal/dmfbmessage.mp3";
	}
	
	public String getFollowSound() {
		return null;
	}
	
	public String getMentionSound() {
		return null;
	}
	
	public String getMenuSlideInSound() {
		return "normal/slide.mp3";
	}
	
	public String getMenuSlideOutSound() {
		return "normal/slideout.mp3";
	}
	
	public String getMuteSound() {
		return "normal/mute.mp3";
	}
	
	public String getNewTweetClickedSound() {
		// The new-tweet-click event reuses the attach-file sound.
		return "normal/attachfile.mp3";
	}
	
	public String getOpenSendTweetSound() {
		return null;
	}
	
	public String getPullToRefreshSound() {
		return "normal/pulltorefresh.mp3";
	}
	
	public String getRefreshedSound() {
		return "normal/refreshed.mp3";
	}
	
	public String getSendTweetSound() {
		return "normal/tweetsent.mp3";
	}
	
	public String getUnfollowSound() {
		return null;
	}
}
