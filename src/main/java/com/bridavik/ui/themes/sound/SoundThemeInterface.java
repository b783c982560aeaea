/*
 * Declares one asset file name per interface event; an implementation may return null for an
 * event, and the player then stays silent.
 */
package com.bridavik.ui.themes.sound;

public interface SoundThemeInterface {
	String getClickSound();

	String getDMSound();

	String getFollowSound();

	String getMentionSound();

	String getMenuSlideInSound();

	String getMenuSlideOutSound();

	String getMuteSound();

	String getNewTweetClickedSound();

	String getOpenSendTweetSound();

	String getPullToRefreshSound();

	String getRefreshedSound();

	String getSendTweetSound();

	String getUnfollowSound();
}
