package com.bridavik.model.twitter;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a friendship lookup for one user: its ids, names and connections.
 */
public class FriendshipLookupStatus {

    /**
     * Flags taken from the "connections" array; unknown values are ignored and the match is
     * case-insensitive.
     */
    public static class Connections  {
        private boolean mIsFollowing;
        private boolean mIsFollowingBy;
        
        public Connections(JSONArray cons) throws JSONException {
            // A null array leaves both flags false.
            if (cons != null) {
                for (int i = 0; i < cons.length(); i++) {
                    String c = cons.getString(i);
                    if (c != null) {
                        if (c.equalsIgnoreCase("following")) {
                            mIsFollowing = true;
                        } else if (c.equalsIgnoreCase("followed_by")) {
                            mIsFollowingBy = true;
                        }   
                    }
                }
            }   

        }
        public boolean isFollowing() {
            return mIsFollowing;
        }
        public boolean isFollowingBy() {
            return mIsFollowingBy;
        }
    }

    private long        mId;
    private String      mUserName;
    private String      mUserScreenName;
    private String      mIdString;
    private Connections mConnections;
    public FriendshipLookupStatus(long id, String username, String id_str, String screen_name, Connections cons) {
        mId = id;
        mUserName = username;
        mIdString = id_str;
        mUserScreenName = screen_name;
        mConnections = cons;
    }

    /**
     * Maps a missing or empty key to null, so callers check for null and never for "".
     */
    protected static String optNonEmptyString (String key, JSONObject json) {
        String result = json.optString(key);
        return "".equals(result) ? null : new String (result);
    }

    /**
     *  Construct a friendship lookup status object based on a JSONObject.
     */
    public FriendshipLookupStatus(JSONObject jsobj) throws TwitterException 
    {
        // id and connections are required, and their absence throws; name, id_str and screen_name
        // are optional and may come back null.
        try {
            mUserName        = optNonEmptyString("name",jsobj);
            mIdString        = optNonEmptyString("id_str",jsobj);
            mId              = jsobj.getLong("id");
            mConnections     = new Connections(jsobj.getJSONArray("connections"));
            mUserScreenName  = optNonEmptyString("screen_name",jsobj);
        } catch (JSONException je) {
            UCLogger.printStackTrace(je);
            // Any parse failure becomes a TwitterException with code 4.
            throw new TwitterException("Json parser failed in FriendshipStatus", 4);
        }
    }

    /** 
     * Returns the connections 
     */
    public Connections getConnections() {
        return mConnections;
    }
    
    /** 
     * Returns the id of the user this object is about
     */
    public long getId() {
        return mId;
    }
        
    /** 
     * Returns the ID String of the user this object is about 
     */
    public String getIdString () {
        return mIdString;
    }

    /** 
     * Returns the name of the user 
     */
    public String getUserName() {
        return mUserName;
    }
    
    /** 
     * Returns the screen name of the user 
     */
    public String getUserScreenName() {
        return mUserScreenName;
    }
}
