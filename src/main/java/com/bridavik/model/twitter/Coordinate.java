/*
 * Stores one latitude/longitude pair parsed from a two-number JSON array, with index 0 as latitude
 * and index 1 as longitude, and can be passed through a Parcel. getCoordinate turns a raw JSON
 * string into an instance, giving null for empty or non-array input and wrapping parse errors in
 * TwitterException.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;

public class Coordinate extends BaseEntity {
    private static final String TAG = "Coordinate";

    private Double mLatitude;
    private Double mLongitude;

    /**
     * An array of any length other than two leaves both values null; getDouble throws
     * JSONException for an item that is not numeric.
     */
    public Coordinate(final JSONArray json) throws JSONException {
        if(json.length() == 2) {
            mLatitude = json.getDouble(0);
            mLongitude = json.getDouble(1);
        }
    }

    public static Coordinate getCoordinate(String jsonString) throws TwitterException {
        // null, the literal string "null" and blank strings all mean that there is no coordinate.
        if (jsonString == null || jsonString.equals("null") || jsonString.trim().equals("")) {
            return null;
        }
        Coordinate coordinate = null;
        try {
            // The check runs on the untrimmed string, so input with leading spaces, or anything
            // not starting with [, yields null without an error.
            if (jsonString.startsWith("[")) {
                final JSONArray json = new JSONArray(jsonString);
                coordinate = new Coordinate(json);
            }
        } catch(JSONException e) {
           throw new TwitterException(e);
        }
        return coordinate;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        this.mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        this.mLongitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinate)) return false;

        Coordinate that = (Coordinate) o;

        if (mLatitude != null ? !mLatitude.equals(that.mLatitude) : that.mLatitude != null)
            return false;
        if (mLongitude != null ? !mLongitude.equals(that.mLongitude) : that.mLongitude != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mLatitude != null ? mLatitude.hashCode() : 0;
        result = 31 * result + (mLongitude != null ? mLongitude.hashCode() : 0);
        return result;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeDouble unboxes both values, so both must be non-null here; the Parcel constructor reads
     * them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
    }

    private Coordinate(Parcel in) {
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
    }

    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        @Override
        public Coordinate createFromParcel(Parcel source) {
            return new Coordinate(source);
        }

        @Override
        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };
}
