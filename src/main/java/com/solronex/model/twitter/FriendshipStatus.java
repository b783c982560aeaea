/*
 * Holds the relationship between a source user and a target user, read from a response that has
 * "source" and "target" objects. The JSON constructor takes the screen name and id from each
 * object. It reads every relationship flag from the source object only, then derives followStatus
 * from the following and followed_by flags. Missing flags default to false and missing ids to 0.
 * Only a missing source or target object is an error, which is logged and rethrown as
 * TwitterException.
 */
package com.solronex.model.twitter;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the response of a friendship show request.
 */
public class FriendshipStatus {
    
    private String sourceUser;
    private String destUser;
    private long sourceUserId;
    private long destUserId;
    private boolean isBlocking;
    private boolean isMarkedSpam;
    private boolean allReplies;
    private boolean followedBy;
    private boolean following;
    private boolean canDm;
    private boolean notificationsEnabled;
    private boolean wantRetweets;
    /**
     * Only the JSON constructor assigns this field. The constructor that takes individual fields
     * leaves it at NOT_FOLLOWING.
     */
    private STATUS followStatus = STATUS.NOT_FOLLOWING;
    
    public FriendshipStatus(
            String sourceUser,
            String destUser,
            long sourceUserId,
            long destUserId,
            boolean isBlocking,
            boolean isMarkedSpam,
            boolean allReplies,
            boolean followedBy,
            boolean following,
            boolean canDm,
            boolean notificationsEnabled,
            boolean wantRetweets) {
        super();
        this.sourceUser = sourceUser;
        this.destUser = destUser;
        this.sourceUserId = sourceUserId;
        this.destUserId = destUserId;
        this.isBlocking = isBlocking;
        this.isMarkedSpam = isMarkedSpam;
        this.allReplies = allReplies;
        this.followedBy = followedBy;
        this.following = following;
        this.canDm = canDm;
        this.notificationsEnabled = notificationsEnabled;
        this.wantRetweets = wantRetweets;
    }
    
    /**
     * Maps a missing or empty string field to null, so the screen name getters return null rather
     * than "" for an absent name.
     */
    protected static String jsonGet(String key, JSONObject json) {
        String value = json.optString(key);
        if ("".equals(value))
            return null;
        else
            return new String(value);
    }

    public FriendshipStatus(JSONObject json) throws TwitterException{
        try {
            // getJSONObject throws JSONException when either object is absent. Every later read
            // uses the opt or jsonGet forms, which fall back to defaults.
            JSONObject json_source = json.getJSONObject("source");
            JSONObject json_target = json.getJSONObject("target");
            
            destUser = jsonGet("screen_name", json_target);
            destUserId = json_target.optLong("id");
            
            sourceUser = jsonGet("screen_name", json_source);
            sourceUserId = json_source.optLong("id");
            
            // All flags come from the source object. The target object supplies only its screen
            // name and id.
            isBlocking = json_source.optBoolean("blocking");
            isMarkedSpam = json_source.optBoolean("marked_spam");
            allReplies = json_source.optBoolean("all_replies");
            
            followedBy = json_source.optBoolean("followed_by");
            following = json_source.optBoolean("following");
            
            canDm = json_source.optBoolean("can_dm");

            notificationsEnabled = json_source.optBoolean("notifications_enabled");
            wantRetweets = json_source.optBoolean("want_retweets");
             
            
            // following and followed_by both true gives FRIENDS. Only following gives FOLLOWING,
            // only followed_by gives FOLLOWED, and neither keeps NOT_FOLLOWING.
            if (following && followedBy) followStatus = STATUS.FRIENDS;            
            else if (following) followStatus = STATUS.FOLLOWING;
            else if (followedBy) followStatus = STATUS.FOLLOWED;
            
        } catch (JSONException e) {
            UCLogger.printStackTrace(e);
            throw new TwitterException("Json parser failed in FriendshipStatus", 4);
        }

    }

    public String getDestUser() {
        return destUser;
    }

    public long getDestUserId() {
        return destUserId;
    }

    public STATUS getFollowStatus() {
        return followStatus;
    }

    public String getSourceUser() {
        return sourceUser;
    }

    public long getSourceUserId() {
        return sourceUserId;
    }

    public boolean isAllReplies() {
        return allReplies;
    }

    public boolean isBlocking() {
        return isBlocking;
    }

    public boolean isCanDm() {
        return canDm;
    }

    public boolean isFollowedBy() {
        return followedBy;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isMarkedSpam() {
        return isMarkedSpam;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isWantRetweets() {
        return wantRetweets;
    }
    
    /**
     * As derived in the JSON constructor, FOLLOWING means the source follows the target, FOLLOWED
     * means the reverse, and FRIENDS means both.
     */
    public static enum STATUS {NOT_FOLLOWING, FOLLOWING , FOLLOWED, FRIENDS}
}
