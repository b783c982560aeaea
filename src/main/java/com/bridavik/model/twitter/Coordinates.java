/*
 * Holds a list of Coordinate pairs parsed from a JSON array of [latitude, longitude] arrays and
 * can be passed through a Parcel. getCoordinates expects one more level of nesting and reads only
 * the first inner array; for example "[[[1,2],[3,4]]]" gives two coordinates. Blank, "null" or
 * non-array input gives null, and JSON errors become TwitterException.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Coordinates extends BaseEntity {

    private static final String TAG = "Coordinates";

    private List<Coordinate>  mCoordinates;

    /**
     * A null array leaves the list null; each item must itself be an array, or getJSONArray throws
     * JSONException.
     */
    public Coordinates(final JSONArray json) throws JSONException {
        if(json != null) {
            mCoordinates = new ArrayList<Coordinate>();
            for(int i = 0; i < json.length(); i++) {
                final JSONArray coordinatesItem = json.getJSONArray(i);
                final Coordinate c = new Coordinate(coordinatesItem);
                mCoordinates.add(c);
            }
        }
    }

    public List<Coordinate> getCoordinates() {
        return mCoordinates;
    }

    public void setCoordinates(List<Coordinate> coordinates) {
        this.mCoordinates = coordinates;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Coordinates)) return false;

        Coordinates that = (Coordinates) o;

        // Two lists are equal when they hold equal Coordinate items in the same order.
        if (mCoordinates != null ? !mCoordinates.equals(that.mCoordinates) : that.mCoordinates != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mCoordinates != null ? mCoordinates.hashCode() : 0;
    }

    public static Coordinates getCoordinates(String jsonString) throws TwitterException {
        Coordinates coordinates = null;
        if (jsonString == null || jsonString.equals("null") || jsonString.trim().equals("")) {
            return null;
        }

        try {
            if (jsonString.startsWith("[")) {
                final JSONArray json = new JSONArray(jsonString);
                // Only the first element of the outer array is read; any further elements are
                // ignored.
                final JSONArray coordinatesArray = json.getJSONArray(0);
                coordinates = new Coordinates(coordinatesArray);
            }
        } catch(JSONException e) {
            throw new TwitterException(e);
        }

        return coordinates;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeList stores each Coordinate through its own Parcelable support; the Parcel constructor
     * reads them back with Coordinate's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.mCoordinates);
    }

    /**
     * Starts from a new empty list, so a restored instance never holds a null list.
     */
    private Coordinates(Parcel in) {
        this.mCoordinates = new ArrayList<Coordinate>();
        in.readList(this.mCoordinates, Coordinate.class.getClassLoader());
    }

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(Parcel source) {
            return new Coordinates(source);
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };

}
