/*
 * Keeps one shared in-memory lookup of users by screen name and tweets by id, and getInstance
 * hands out a single instance that is created on first use. Both maps are static, so every caller
 * reaches the same entries. The add methods ignore null and replace any earlier entry stored under
 * the same key. The getters return null both for unknown keys and for entries whose value has
 * already been collected, and they drop the key in the second case.
 */
package com.bridavik.misc;

import android.util.Log;

import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * RuntimeCache keeps users and tweets in memory.
 * 
 */

public class RuntimeCache {

    // Entries are held by soft references, so the garbage collector may release them

    private static final String      TAG        = "RuntimeCache";

    private static RuntimeCache      instance;

    private static HashMap<String, SoftReference<User>> userCache  = new HashMap<String, SoftReference<User>>();
    private static HashMap<Long, SoftReference<Tweet>>  tweetCache = new HashMap<Long, SoftReference<Tweet>>();

    /**
     * Synchronized so that two threads calling it for the first time at once cannot create two
     * instances.
     */
    public static synchronized RuntimeCache getInstance() {
        if (instance == null)
            instance = new RuntimeCache();
        return instance;
    }

    private RuntimeCache() {
    }

    public void addTweet(Tweet tweet) {
        if (tweet == null)
            return;
        Log.d(TAG, "adding tweet");
        // The primitive long id is boxed into a Long key, which getTweet later matches by value.
        tweetCache.put(tweet.id, new SoftReference<Tweet>(tweet));
    }

    public void addUser(User user) {
        if (user == null)
            return;
        Log.d(TAG, "adding user");
        userCache.put(user.screenName, new SoftReference<User>(user));
    }

    public void clear() {
        userCache.clear();
        tweetCache.clear();
        System.gc();
    }

    public Tweet getTweet(long tweetId) {
        Log.d(TAG, "getTweet with id=" + tweetId);

        Long key = tweetId;
        Log.d(TAG, "in cache? " + tweetCache.containsKey(key));
        SoftReference<Tweet> ref = tweetCache.get(key);
        if (ref == null)
            return null;

        Tweet t = ref.get();

        if (t == null) {
            Log.d(TAG, "Key exists, but value is null. Tweet was deleted by GC.");
            // Removing the stale key means the next lookup for this id returns through the ref ==
            // null path straight away.
            tweetCache.remove(key);
        }

        return t;
    }

    public User getUser(String screenName) {
        Log.d(TAG, "getUser " + screenName);

        Log.d(TAG, "in cache? " + userCache.containsKey(screenName));
        SoftReference<User> ref = userCache.get(screenName);
        if (ref == null)
            return null;

        User u = ref.get();

        if (u == null) {
            Log.d(TAG, "Key exists, but value is null. User was deleted by GC.");
            userCache.remove(screenName);
        }

        return u;
    }
}
