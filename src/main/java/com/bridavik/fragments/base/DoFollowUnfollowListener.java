/*
 * Callback contract for following or unfollowing a user by username.
 */
package com.bridavik.fragments.base;

public interface DoFollowUnfollowListener {

    public void follow(String twitter_username);

    public void unfollow(String twitter_username);
}
