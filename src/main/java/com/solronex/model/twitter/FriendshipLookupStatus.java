/*
 * Wraps one entry of a friendship lookup response: the user's id, id string, name and screen name.
 * It also holds a Connections object that turns the entry's array of connection names into two
 * flags. The JSON constructor reads these fields from the entry. Any JSONException is logged and
 * rethrown as TwitterException with code 4.
 */
package com.solronex.model.twitter;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the response of a friendship lookup.
 */
public class FriendshipLookupStatus {
    
    private long mId;
    private String mUserName;
    private String mIdString;
    private String mUserScreenName;
    private Connections mConnections;
    
    public FriendshipLookupStatus(long id, String name, String idString, String userScreenName, Connections connections) {
        super();
        mId = id;
        mUserName = name;
        mIdString = idString;
        mUserScreenName = userScreenName;
        mConnections = connections;
    }
    
    /**
     * Maps a missing or empty string field to null, so callers test the name getters for null
     * rather than for an empty string.
     */
    protected static String jsonGet(String key, JSONObject json) {
        String value = json.optString(key);
        if ("".equals(value))
            return null;
        else
            return new String(value);
    }

    public FriendshipLookupStatus(JSONObject json) throws TwitterException{
        try {
            mUserName = jsonGet("name", json);
            mIdString = jsonGet("id_str", json);
            // The id and connections fields are required, because getLong and getJSONArray throw
            // JSONException when the key is missing. The name fields read through jsonGet fall
            // back to null instead.
            mId = json.getLong("id");
            mConnections = new Connections(json.getJSONArray("connections"));
            mUserScreenName = jsonGet("screen_name", json);           
            
        } catch (JSONException e) {
            UCLogger.printStackTrace(e);
            // The original JSONException is only logged. The thrown TwitterException carries just
            // this message and code.
            throw new TwitterException("Json parser failed in FriendshipStatus", 4);
        }

    }
    
    public Connections getConnections() {
        return mConnections;
    }

    public long getId() {
        return mId;
    }

    public String getIdString() {
        return mIdString;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserScreenName() {
        return mUserScreenName;
    }

    /**
     * Both flags start false and become true only for a matching entry, compared without regard to
     * case. Unknown entries are ignored, duplicate entries change nothing, and a null array leaves
     * both flags false.
     */
    public static class Connections {
        
        private boolean mIsFollowing;
        private boolean mIsFollowingBy;
        
        /**
         * json array containing String: see: "connections" in FriendshipLookup's API
         * @param connections
         * @throws JSONException
         */
        public Connections(JSONArray connections) throws JSONException {
            if (connections != null)
                for(int i = 0; i < connections.length(); i++) {
                    String i_entry = connections.getString(i);
                    if (i_entry != null) {
                        if (i_entry.equalsIgnoreCase("following")) {
                            mIsFollowing = true;
                        } else if (i_entry.equalsIgnoreCase("followed_by")) {
                            mIsFollowingBy = true;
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
}
