/*
 * Maps Twitter-style user JSON onto a mutable, Parcelable user model. The static getUsers entry
 * point takes a raw response (a bare array, or an object holding a users array and a next_cursor),
 * builds one User per element with the two-argument JSON constructor, and records the cursor in a
 * static field shared by every instance. The JSON constructors fill each field inside its own try
 * block, so a missing or mistyped key leaves that field at its default instead of aborting the
 * parse. The Parcel constructor reads fields back in exactly the order writeToParcel writes them.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements android.os.Parcelable {
    private static final String TAG = "User";
    // Paging cursor taken from the last parsed user list response
    static long cursor = -1;

    final static String[] userKeys = new String[] {
        "user", "sender", "recipient"
    };

    public String description;
    private String displayZone;
    public long id;
    public String idStr;
    public String location;
    public String name;
    public String profileImageUrl;
    public boolean protectedUser;
    public String screenName;
    public String website;
    /**
     * Holds 1 when followed and 0 otherwise; isFollowing, setFollowing and the JSON constructors
     * all keep it to those two values.
     */
    public int following = 0;
    public long followers_count;
    public long friends_count;
    public long listed_count;
    public long favorites_count;
    public long statuses_count = 0;
    public String timezone;
    public boolean geolocation_enabled = false;
    public long in_reply_to_user_id;
    public boolean featured = false;
    public boolean verified;
    public String profileBannerUrl;
    public Tweet tweet;

    /**
     * Set only through setInCircle: the JSON constructors never fill it and it is not written to
     * parcels, so an unparceled copy always starts false.
     */
    private boolean isInCircle;
    /**
     * Raw follow_request_sent text; isFollowRequestSent turns it into a boolean.
     */
    private String mFollowRequestSent;

    /**
     * Missing keys come back from optString as an empty string, which is mapped to null here so
     * callers test one case. A present key holding the text "x" returns "x".
     */
    protected static String optNonEmptyString(String name, JSONObject json) {
        String ret = json.optString(name);
        // Only the exact empty string becomes null; whitespace-only text is kept as is.
        if("".equals(ret)) {
            return null;
        }
        return new String(ret);
    }

    /**
     * Returns "" instead of throwing on any failure, including an entities object with no
     * description branch or a url branch with no description text, since the broad catch swallows
     * the resulting JSON or null-pointer exception.
     */
    private static String extractFullDescription(JSONObject user) throws TwitterException {
        try {
            String description = "";
            // The plain path is taken when there is no entities key or the description url list is
            // empty; otherwise entities.description.urls must exist.
            if (!user.has("entities") || user.getJSONObject("entities").getJSONObject("description").getJSONArray("urls").length() <= 0) {
                description = optNonEmptyString("description", user);
                // The literal text null is normalised to an empty string, while a missing key
                // still leaves null.
                if (description != null && description.equals("null")) {
                    description = "";
                }
            } else {
                StringBuilder desc = new StringBuilder(optNonEmptyString("description", user));
                JSONArray urls = user.getJSONObject("entities").getJSONObject("description").getJSONArray("urls");
                // Walks the urls from last to first so that replacing a later span, which changes
                // the text length, never shifts the indices of earlier spans. Example: "see x.co/a
                // and y.co/b" with spans [4,10] and [15,21]; replacing [15,21] first leaves [4,10]
                // still pointing at x.co/a.
                for (int i = urls.length() - 1; i >= 0; i--) {
                    JSONObject url = urls.getJSONObject(i);
                    // indices[0] is the inclusive start and indices[1] the exclusive end, as
                    // StringBuilder.replace expects, and the span is swapped for display_url.
                    desc.replace(url.getJSONArray("indices").getInt(0), url.getJSONArray("indices").getInt(1), url.getString("display_url"));
                }
                description = desc.toString();
            }
            return description;
        } catch (Exception e) {
            UCLogger.e(TAG, "error extracting user description", e);
            return "";
        }
    }

    /**
     * A null argument is not handled and fails on trim. Any parse failure that survives the array
     * fallback is wrapped in TwitterException.
     */
    public static List<User> getUsers(String str) throws TwitterException {
        if (str.trim().equals("")) {
            // Blank input yields the shared immutable empty list, so callers must not add to the
            // result.
            return Collections.emptyList();
        }
        try {
            List<User> users = new ArrayList<User>();
            JSONArray json;
            try {
                // An object response carries paging data; a bare array has none and leaves cursor
                // untouched.
                if (str.startsWith("{")) {
                    UCLogger.d(TAG, "Creating JSONObject");
                    JSONObject jO = new JSONObject(str);
                    json = jO.getJSONArray("users");
                    if (jO.has("next_cursor")) {
                        // Every object response overwrites the static cursor, so two interleaved
                        // list loads see whichever parsed last.
                        cursor = jO.getLong("next_cursor");
                    } else {
                        // -1 marks that the response gave no next page cursor.
                        cursor = -1;
                    }
                } else {
                    UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                    json = new JSONArray(str);
                }
            } catch (JSONException e) {
                // Fall back to parsing the response as a plain array
                e.printStackTrace();
                // If this second parse also throws, the outer catch turns it into a
                // TwitterException.
                json = new JSONArray(str);
            }

            // Elements that are not objects make getJSONObject throw, which aborts the whole list.
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                // Users built here never carry a tweet.
                User user = new User(jsonObject, null);
                users.add(user);
            }
            return users;
        } catch (JSONException jsone) {
            throw new TwitterException(jsone);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every field that hashCode mixes in, so the equals/hashCode contract holds;
        // idStr and mFollowRequestSent are left out of both.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User)obj;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (displayZone == null) {
            if (other.displayZone != null)
                return false;
        } else if (!displayZone.equals(other.displayZone))
            return false;
        if (favorites_count != other.favorites_count)
            return false;
        if (featured != other.featured)
            return false;
        if (followers_count != other.followers_count)
            return false;
        if (following != other.following)
            return false;
        if (friends_count != other.friends_count)
            return false;
        if (listed_count != other.listed_count)
            return false;
        if (geolocation_enabled != other.geolocation_enabled)
            return false;
        if (id != other.id)
            return false;
        if (in_reply_to_user_id != other.in_reply_to_user_id)
            return false;
        if (isInCircle != other.isInCircle)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (profileImageUrl == null) {
            if (other.profileImageUrl != null)
                return false;
        } else if (!profileImageUrl.equals(other.profileImageUrl))
            return false;
        if (protectedUser != other.protectedUser)
            return false;
        if (screenName == null) {
            if (other.screenName != null)
                return false;
        } else if (!screenName.equals(other.screenName))
            return false;
        if (statuses_count != other.statuses_count)
            return false;
        if (timezone == null) {
            if (other.timezone != null)
                return false;
        } else if (!timezone.equals(other.timezone))
            return false;
        // Delegates to Tweet.equals, so two users are equal only if their attached tweets are too.
        if (tweet == null) {
            if (other.tweet != null)
                return false;
        } else if (!tweet.equals(other.tweet))
            return false;
        if (verified != other.verified)
            return false;
        if (profileBannerUrl == null) {
            if (other.profileBannerUrl != null)
                return false;
        } else if (!profileBannerUrl.equals(other.profileBannerUrl))
            return false;
        if (website == null) {
            if (other.website != null)
                return false;
        } else if (!website.equals(other.website))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier accumulation over the same fields equals compares. Longs are
        // folded as (int)(v ^ (v >>> 32)), and booleans map to 1231 and 1237, the values
        // Boolean.hashCode uses.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((displayZone == null) ? 0 : displayZone.hashCode());
        result = prime * result + (int)(favorites_count ^ (favorites_count >>> 32));
        result = prime * result + (featured ? 1231 : 1237);
        result = prime * result + (int)(followers_count ^ (followers_count >>> 32));
        result = prime * result + following;
        result = prime * result + (int)(friends_count ^ (friends_count >>> 32));
        result = prime * result + (int)(listed_count ^ (listed_count >>> 32));
        result = prime * result + (geolocation_enabled ? 1231 : 1237);
        result = prime * result + (int)(id ^ (id >>> 32));
        result = prime * result + (int)(in_reply_to_user_id ^ (in_reply_to_user_id >>> 32));
        result = prime * result + (isInCircle ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((profileImageUrl == null) ? 0 : profileImageUrl.hashCode());
        result = prime * result + (protectedUser ? 1231 : 1237);
        result = prime * result + ((screenName == null) ? 0 : screenName.hashCode());
        result = prime * result + (int)(statuses_count ^ (statuses_count >>> 32));
        result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
        result = prime * result + ((tweet == null) ? 0 : tweet.hashCode());
        result = prime * result + (verified ? 1231 : 1237);
        result = prime * result + ((website == null) ? 0 : website.hashCode());
        result = prime * result + ((profileBannerUrl == null) ? 0 : profileBannerUrl.hashCode());
        return result;
    }

    public boolean isFollowRequestSent() {
        // True only for the text true in any case, such as "TRUE"; null, empty or any other text
        // gives false.
        return (mFollowRequestSent != null) && !mFollowRequestSent.equals("") && mFollowRequestSent.equalsIgnoreCase("true");
    }

    /**
     * Required by Parcelable; Android uses it to rebuild users through the private Parcel
     * constructor.
     */
    public static final android.os.Parcelable.Creator<User> CREATOR = new android.os.Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract with the Parcel constructor: adding, removing or
     * reordering a field must be mirrored there or every later field reads garbage. isInCircle,
     * idStr and mFollowRequestSent are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeLong(id);
        dest.writeString(location);
        dest.writeString(name);
        dest.writeString(profileImageUrl);
        // Booleans travel as 1 or 0 ints and are read back with a greater-than-zero test.
        dest.writeInt(protectedUser ? 1 : 0);
        dest.writeString(screenName);
        dest.writeString(website);
        dest.writeInt(following);
        dest.writeLong(followers_count);
        dest.writeLong(friends_count);
        dest.writeLong(listed_count);
        dest.writeLong(favorites_count);
        dest.writeLong(statuses_count);
        dest.writeString(timezone);
        dest.writeInt(geolocation_enabled ? 1 : 0);
        dest.writeLong(in_reply_to_user_id);
        dest.writeInt(featured ? 1 : 0);
        // The attached tweet, or null, is written as a nested parcelable with flags 0.
        dest.writeParcelable(tweet, 0);
        dest.writeString(displayZone);
        // Writes the static paging cursor, not per-user data, so the parcel carries a snapshot of
        // the shared value.
        dest.writeLong(cursor);
        dest.writeInt(verified ? 1 : 0);
        dest.writeString(profileBannerUrl);
    }

    /**
     * Builds a user from known values; follower, friend, listed and favourite counts start at zero
     * and timezone at an empty string rather than null.
     */
    public User(long id, String name, String screenName, String location, String description,
            String profileImageUrl, String url, boolean protectedUser, boolean verified,
            String profileBannerUrl) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.location = location;
        this.description = description;
        this.profileImageUrl = profileImageUrl;
        this.website = url;
        this.protectedUser = protectedUser;
        this.followers_count = 0;
        this.friends_count = 0;
        this.listed_count = 0;
        this.favorites_count = 0;
        this.timezone = "";
        this.verified = verified;
        this.profileBannerUrl = profileBannerUrl;
    }
    /**
     * Each key is read in its own try so a bad value only leaves that field at its default. Unlike
     * the two-argument constructor it reads id as a JSON number, sets no tweet or idStr, and reads
     * the time_zone key.
     */
    public User(JSONObject json) throws TwitterException {
        try {
            // If id is missing or not a number it stays 0.
            id = json.getLong("id");
        } catch (Exception e) {
        }
        mFollowRequestSent = optNonEmptyString("follow_request_sent", json);
        name = optNonEmptyString("name", json);
        screenName = optNonEmptyString("screen_name", json);
        location = optNonEmptyString("location", json);
        try {
            verified = json.getBoolean("verified");
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        try {
            // extractFullDescription already returns "" on failure; this catch is a second guard
            // around it.
            description = extractFullDescription(json);
        } catch (Exception e) {
            description = "";
        }
        try {
            if (json.has("display_zone")) {
                displayZone = optNonEmptyString("display_zone", json);
            }
        } catch (Exception e) {
        }
        try {
            if (json.has("featured")) {
                featured = json.getBoolean("featured");
            }
        } catch (Exception e) {
            featured = false;
        }
        profileImageUrl = optNonEmptyString("profile_image_url", json);
        website = null;
        try {
            // Takes the expanded form of the first profile url; when the list is empty
            // optJSONObject(0) gives null and the resulting exception leaves website null.
            website = json.getJSONObject("entities").getJSONObject("url").getJSONArray("urls").optJSONObject(0).getString("expanded_url");
        } catch (Exception e) {
        }
        // Both a missing website and the literal text null end up as "".
        if(website == null || website.toString().compareTo("null") == 0) {
            website = "";
        }
        try {
            if (json.has("geo_enabled"))
                geolocation_enabled = json.getBoolean("geo_enabled");
        } catch (Exception ge) {   
        }
        try {
            // Read as an int, so only values in the int range parse here before widening to long.
            statuses_count = json.getInt("statuses_count");
        } catch (Exception e) {
        }
        try {
            protectedUser = json.getBoolean("protected");
        } catch (Exception e) {
        }
        try {
            followers_count = json.getLong("followers_count");
        } catch (Exception e) {
        }
        try {
            friends_count = json.getLong("friends_count");
        } catch (Exception e) {
            friends_count = 0;
        }
        try {
            listed_count = json.getLong("listed_count");
        } catch (Exception e) {
            listed_count = 0;
        }
        try {
            // The JSON key uses the spelling favourites_count.
            favorites_count = json.getLong("favourites_count");
        } catch (Exception e) {
            favorites_count = 0;
        }
        try {
            // Converted to the 1/0 form kept in following; a missing key means not following.
            following = json.getBoolean("following") ? 1 : 0;
        } catch (Exception e) {
            following = 0;
        }

        // Missing or empty time_zone leaves timezone null, unlike the field constructor, which
        // uses "".
        timezone = optNonEmptyString("time_zone", json);

    }
    
    /**
     * Used by getUsers with a null tweet. The id is parsed from getString, which also accepts a
     * numeric id or one sent as text; a failure leaves it 0.
     */
    public User(JSONObject json, Tweet tweetObject) throws TwitterException {
        try {
            id = Long.parseLong(json.getString("id"));
        } catch (Exception e) {
        }
        try {
            // idStr stays null when id_str is absent.
            idStr = json.getString("id_str");
        } catch (Exception e) {
        }
        mFollowRequestSent = optNonEmptyString("follow_request_sent", json);
        name = optNonEmptyString("name", json);
        screenName = optNonEmptyString("screen_name", json);
        try {
            verified = json.getBoolean("verified");
        } catch (Exception e) {
        }
        // May be null; the tweet takes part in equals, hashCode and parceling.
        tweet = tweetObject;
        location = optNonEmptyString("location", json);
        try {
            description = extractFullDescription(json);
        } catch (Exception e) {
            description = "";
        }
        try {
            if (json.has("display_zone")) {
                displayZone = optNonEmptyString("display_zone", json);
            }
        } catch (Exception e) {
        }
        try {
            if (json.has("featured")) {
                featured = json.getBoolean("featured");
            }
        } catch (Exception e) {
            featured = false;
        }
        profileImageUrl = optNonEmptyString("profile_image_url", json);
        website = null;
        try {
            // Same first-url rule as the one-argument constructor: an empty urls list leaves
            // website null until the check below.
            website = json.getJSONObject("entities").getJSONObject("url").getJSONArray("urls").optJSONObject(0).getString("expanded_url");
        } catch (Exception e) {
        }
        if(website == null || website.toString().compareTo("null") == 0) {
            website = "";
        }
        try {
            if (json.has("geo_enabled"))
                geolocation_enabled = json.getBoolean("geo_enabled");
        } catch (Exception ge) {   
        }
        try {
            statuses_count = json.getInt("statuses_count");
        } catch (Exception e) {
        }
        try {
            protectedUser = json.getBoolean("protected");
        } catch (Exception e) {
        }
        try {
            followers_count = json.getLong("followers_count");
        } catch (Exception e) {
        }
        try {
            friends_count = json.getLong("friends_count");
        } catch (Exception e) {
            friends_count = 0;
        }
        try {
            listed_count = json.getLong("listed_count");
        } catch (Exception e) {
            listed_count = 0;
        }
        try {
            favorites_count = json.getLong("favourites_count");
        } catch (Exception e) {
            favorites_count = 0;
        }
        try {
            following = json.getBoolean("following") ? 1 : 0;
        } catch (Exception e) {
            following = 0;
        }

        // Reads the timezone key; a missing or empty value leaves the field null.
        timezone = optNonEmptyString("timezone", json);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private User(Parcel source) {
        description = source.readString();
        id = source.readLong();
        location = source.readString();
        name = source.readString();
        profileImageUrl = source.readString();
        protectedUser = source.readInt() > 0;
        screenName = source.readString();
        website = source.readString();
        following = source.readInt();
        followers_count = source.readLong();
        friends_count = source.readLong();
        listed_count = source.readLong();
        favorites_count = source.readLong();
        statuses_count = source.readLong();
        timezone = source.readString();
        geolocation_enabled = source.readInt() > 0;
        in_reply_to_user_id = source.readLong();
        featured = source.readInt() > 0;
        // Needs Tweet's class loader so the nested parcelable can be rebuilt.
        tweet = source.readParcelable(Tweet.class.getClassLoader());
        displayZone = source.readString();
        // Restoring a user overwrites the process-wide static cursor with the value carried in the
        // parcel.
        cursor = source.readLong();
        verified = source.readInt() > 0 ? true : false;
        profileBannerUrl = source.readString();
    }

    /**
     * Returns the next_cursor from the most recent object response parsed by getUsers, or -1 when
     * that response had none.
     */
    public static long getCursor() {
        return cursor;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayZone() {
        return displayZone;
    }

    public long getId() {
        return id;
    }

    public String getIdStr() {
        return idStr;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isFeatured() {
        return featured;
    }

    /**
     * True only when following holds 1; the JSON constructors and setFollowing store only 1 or 0.
     */
    public boolean isFollowing() {
        return following == 1;
    }

    public boolean isInCircle() {
        return isInCircle;
    }

    public boolean isProtectedUser() {
        return protectedUser;
    }

    public void setFollowing(boolean following) {
        this.following = following ? 1 : 0;
    }

    public void setInCircle(boolean isInCircle) {
        this.isInCircle = isInCircle;
    }

    @Override
    public String toString() {
        // Returns only the screen name, which can be null for users parsed without screen_name.
        return screenName;
    }

    public String getAvatarHash() {
        return null;
    }

}
