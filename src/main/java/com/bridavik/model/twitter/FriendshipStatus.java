package com.bridavik.model.twitter;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relationship between a source user and a destination user.
 */
public class FriendshipStatus {

    private String  sourceUser;
    private String  destUser;
    private long    sourceUserId;
    private long    destUserId;
    private boolean isBlocking;
    private boolean isMarkedSpam;
    private boolean allReplies;
    private boolean followedBy;
    private boolean following;
    private boolean canDm;
    private boolean notificationsEnabled;
    private boolean wantRetweets;
    private int     followStatus = 0;
    public FriendshipStatus(String sourceUser, String destUser, long sourceUserId, long destUserId, 
                            boolean isBlocking, boolean isMarkedSpam, boolean allReplies, boolean followedBy,
                            boolean following, boolean canDm, boolean notificationsEnabled,
                            boolean wantRetweets) {
        this.sourceUser          = sourceUser;
        this.destUser            = destUser;
        this.sourceUserId        = sourceUserId;
        this.destUserId          = destUserId;
        this.isBlocking          = isBlocking;
        this.isMarkedSpam        = isMarkedSpam;
        this.allReplies          = allReplies;
        this.followedBy          = followedBy;
        this.following           = following;
        this.canDm               = canDm;
        this.notificationsEnabled= notificationsEnabled;
        this.wantRetweets        = wantRetweets;
    }

    /**
     * Same rule as the lookup status: an absent or empty value becomes null.
     */
    protected static String optNonEmptyString (String key, JSONObject json) {
        String result = json.optString(key);
        return "".equals(result) ? null : new String (result);
    }
    
    /**
     *  Construct a friendship status object based on a JSONObject.
     */
    public FriendshipStatus(JSONObject jsobj) throws TwitterException 
    {
        // Only the "source" and "target" objects are required; every field inside them falls back
        // to 0 or false when missing, so a bare {"source":{},"target":{}} yields ids of 0 and all
        // flags false.
        try {
            JSONObject source = jsobj.getJSONObject("source");
            JSONObject target = jsobj.getJSONObject("target");
            this.destUser              = optNonEmptyString("screen_name",target);
            this.destUserId            = target.optLong("id");
            this.sourceUser            = optNonEmptyString("screen_name",source);
            this.sourceUserId          = source.optLong("id");
            this.isBlocking            = source.optBoolean("blocking");
            this.isMarkedSpam          = source.optBoolean("marked_spam");
            this.allReplies            = source.optBoolean("all_replies");
            this.followedBy            = source.optBoolean("followed_by");
            this.following             = source.optBoolean("following");
            this.canDm                 = source.optBoolean("can_dm");
            this.notificationsEnabled  = source.optBoolean("notifications_enabled");
            this.wantRetweets          = source.optBoolean("want_retweets");
            // followStatus packs the two follow flags as bits, following being 1 and followed_by
            // 2: both gives 3 and neither leaves the default 0. This check must come before the
            // single-flag branches.
            if (following && followedBy) {
                this.followStatus = 3;
            } else if (following) {
                this.followStatus = 1;
            } else if (followedBy) {
                this.followStatus = 2;
            }
        } catch (JSONException je) {
            UCLogger.printStackTrace(je);
            // Thrown only when source or target is absent, since the remaining reads are optional.
            throw new TwitterException("Json parser failed in FriendshipStatus", 4);
        }
    }

    /** 
     * Returns the screen name of the destination user in the relationship, or null if it is empty.
     */
    public String getDestUser() {
        return destUser;
    }
    
    /** 
     * Returns the userid of the destination user in the relationship.
     */
    public long getDestUserId() {
        return destUserId;
    }

    /** 
     * Returns 1 if following, 2 if followed by, 3 if both, otherwise 0
     */
    public int getFollowStatus() {
        return followStatus;
    }
    
    /** 
     * Returns the screen name of the source user in the relationship, or null if it is empty.
     */
    public String getSourceUser() {
        return sourceUser;
    }

    /** 
     * Returns the userid of the source user in the relationship.
     */
    public long getSourceUserId() {
        return sourceUserId;
    }

    /** 
     * Returns the sourceUser's ALL REPLIES parameter 
     */
    public boolean isAllReplies() {
        return allReplies;
    }
    /** 
     * Returns if the source user blocks the destination 
     */
    public boolean isBlocking() {
        return isBlocking;
    }
    /** 
     * Returns if the source has the ability to send DMs to the dest 
     */
    public boolean isCanDm() {
        return canDm;
    }
    /** 
     * Returns if the destination user follows the source 
     */
    public boolean isFollowedBy() {
        return followedBy;
    }
    /** 
     * Returns if the source user follows the destination 
     */
    public boolean isFollowing() {
        return following;
    }
    /** 
     * Returns if the source has marked the dest as spam 
     */
    public boolean isMarkedSpam() {
        return isMarkedSpam;
    }
    /** 
     * Returns if the source has enabled notifications for all posts from the dest 
     */
    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }
    /** 
     * Returns if the user wants retweets 
     */
    public boolean isWantRetweets() {
        return wantRetweets;
    }
}
