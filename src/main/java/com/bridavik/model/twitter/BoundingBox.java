/*
 * Models a bounding box as a coordinates value plus a type string. It is built from JSON text
 * through getBoundingBox and can be passed between components as a Parcelable. getBoundingBox
 * screens out empty input, and the JSON constructor then reads both fields. writeToParcel and the
 * parcel constructor must handle the fields in the same order. equals and hashCode use the same
 * two fields and treat null as a value of its own.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a bounding box object.
 * 
 */
public class BoundingBox extends BaseEntity {
    private static final String TAG = BoundingBox.class.getSimpleName();

    private Coordinates         mCoordinates;
    private String              mType;

    public BoundingBox(JSONObject json) throws JSONException {
        // A missing "coordinates" key gives null, which is passed on to Coordinates.getCoordinates
        // unchanged.
        String coordinatesJSON = json.has("coordinates")? json.getString("coordinates"): null;
        mCoordinates = Coordinates.getCoordinates(coordinatesJSON);
        // An empty or absent "type" is stored as null rather than as "".
        mType = getNonEmptyString("type", json);
    }

    public static BoundingBox getBoundingBox(String jsonStr) throws TwitterException {
        // Null, the literal text "null" and blank or whitespace-only strings all return a null box
        // instead of causing a parse error.
        if (jsonStr == null || jsonStr.equals("null") || jsonStr.trim().equals("")) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            return new BoundingBox(json);
        } catch (JSONException e) {
            // Malformed JSON reaches callers as a TwitterException that wraps the JSONException.
            throw new TwitterException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BoundingBox))
            return false;

        BoundingBox that = (BoundingBox)o;

        if (mCoordinates != null ? !mCoordinates.equals(that.mCoordinates) : that.mCoordinates != null)
            return false;
        if (mType != null ? !mType.equals(that.mType) : that.mType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mCoordinates != null ? mCoordinates.hashCode() : 0;
        // Null fields count as 0, so a box with null coordinates and a null type hashes to 31 * 0
        // + 0 = 0.
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    // Reads a bounding box from a parcel.
    private BoundingBox(Parcel in) {
        // Reads the fields in the order writeToParcel writes them: coordinates first, then type.
        mCoordinates = in.readParcelable(Coordinates.class.getClassLoader());
        mType = in.readString();
    }

    public static final Parcelable.Creator<BoundingBox> CREATOR = new Parcelable.Creator<BoundingBox>() {
        @Override
        public BoundingBox createFromParcel(Parcel in) {
            return new BoundingBox(in);
        }

        @Override
        public BoundingBox[] newArray(int size) {
            return new BoundingBox[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(mCoordinates, 0);
        out.writeString(mType);
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public String getType() {
        return mType;
    }

    public void setCoordinates(Coordinates coordinates) {
        mCoordinates = coordinates;
    }

    public void setType(String type) {
        mType = type;
    }
}
