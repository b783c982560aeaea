/*
 * Turns a JSON array of suggestion objects into Suggestion values, each holding a size, name and
 * slug, and lets those values travel between Android components through a Parcel. getSuggestions
 * parses the array text and builds one Suggestion per element through the JSONObject constructor.
 * The Parcel constructor and writeToParcel must read and write the three fields in the same order.
 * equals and hashCode both use all three fields.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Suggestion implements Parcelable {

    private static final String TAG = "Suggestion";
    public static final Creator<Suggestion> CREATOR = new Creator<Suggestion>() {
        public Suggestion createFromParcel(Parcel p) {
            return new Suggestion(p);
        }

        public Suggestion[] newArray(int size) {
            return new Suggestion[size];
        }
    };
    private int mSize;
    private String mName;
    private String mSlug;
    /**
     * Maps a missing key or an empty string to null, so name and slug end up either null or
     * non-empty; a non-empty value is copied into a new String.
     */
    protected static String optStringOrNull(String key, JSONObject json) {
        String value = json.optString(key);
        if ("".equals(value)) {
            return null;
        } else {
            return new String(value);
        }
    }
    public static List<Suggestion> getSuggestions(String json)  throws TwitterException {
        // Blank or whitespace-only text yields an empty immutable list instead of an exception.
        if (json.trim().equals(""))
            return	Collections.emptyList();
        try {
            List<Suggestion> suggestions = new ArrayList<Suggestion>();
            JSONArray ja;
            try {
                // Text that does not begin with '[' also yields an empty list, for example a
                // single JSON object; leading whitespace counts here, because only the blank check
                // above trims.
                if (!json.startsWith("[")) {
                    return	Collections.emptyList();
                }
                
                UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                ja = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                ja = new JSONArray(json);
            }

            // Every element must be an object; otherwise getJSONObject throws JSONException, which
            // surfaces as TwitterException and discards any suggestions already built.
            for (int i=0; i<ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Suggestion suggestion = new Suggestion(jo);
                suggestions.add(suggestion);
            }		
            return suggestions;
        } catch (JSONException e) {
                throw new TwitterException(e);
        }	
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Suggestion)) return false;

        Suggestion that = (Suggestion) o;

        if (mSize != that.mSize) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSlug != null ? !mSlug.equals(that.mSlug) : that.mSlug != null) return false;

        return true;
    }

		
	
	public Suggestion (int size, String name, String slug) {
		mSize = size;
		mName = name;
		mSlug = slug;
	}

  public Suggestion(JSONObject json) throws TwitterException {
		try {
			// A missing or non-integer size leaves mSize at 0, because every exception here is
			// swallowed.
			mSize = json.getInt("size");
		} catch (Exception e) {

		}
		mName = optStringOrNull("name", json);
		mSlug = optStringOrNull("slug", json);
	}
	
	public int describeContents() {
		return 0;
	}
	
	
	/**
	 * Field order must match the Parcel constructor: size, then name, then slug.
	 */
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(mSize);
		p.writeString(mName);
		p.writeString(mSlug);
	}
	
	
	private Suggestion(Parcel p) {
		mSize = p.readInt();
		mName = p.readString();
		mSlug = p.readString();
	}
	
	public String getName() {
		return mName;
	}

	public int getSize() {
		return mSize;
	}

	public String getSlug() {
		return mSlug;
	}

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal suggestions hash alike; a
        // null string contributes 0.
        int result = mSize;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mSlug != null ? mSlug.hashCode() : 0);
        return result;
    }
}
