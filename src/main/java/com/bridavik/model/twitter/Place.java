/*
 * Models a place parsed from JSON and lets it travel between Android components as a Parcelable.
 * getPlaces accepts either a wrapper object whose "result" holds a "places" array or a bare array,
 * and builds one Place per element through the JSON constructor. That constructor hands the nested
 * "attributes" and "bounding_box" values as text to PlaceAttributes and BoundingBox, which parse
 * them again. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. equals and hashCode both cover all nine fields, so two places built from the same JSON
 * compare equal.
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

public class Place extends BaseEntity
{
    /**
     * Log tag used only by the debug messages in getPlaces.
     */
    private static final String TAG = "Place";

    private PlaceAttributes  mAttributes;

    private BoundingBox mBoundingBox;

    private String mCountry;

    private String mCountryCode;

    private String mFullName;

    private String mId;

    private String mName;

    private String mPlaceType;

    private String mUrl;

    /**
     * Returns an empty list for null, blank or result-less input, and otherwise one Place per
     * array element; for example '{"result":{"places":[{...},{...}]}}' and '[{...},{...}]' both
     * yield two places. Any JSON error that the fallback cannot absorb is rethrown wrapped in
     * TwitterException.
     */
    public static List<Place> getPlaces(String jsonString) throws TwitterException
    {
        try
        {
            // A null or whitespace-only string never reaches the parser and gives an immutable
            // empty list.
            if (jsonString != null && !jsonString.trim().equals(""))
            {
                List<Place> places = new ArrayList<Place>();
                JSONArray jsonArray;

                try {
                    // The check is on the untrimmed text, so input with leading whitespace goes
                    // down the array branch.
                    if(jsonString.startsWith("{")) {
                        UCLogger.d(TAG, "Creating JSONObject");
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // An object without "result" leaves the array null, which is turned into
                        // an empty list below rather than an error.
                        jsonArray = jsonObject.has("result")? jsonObject.getJSONObject("result").getJSONArray("places") : null;
                    } else {
                        UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                        jsonArray = new JSONArray(jsonString);
                    }
                } catch (JSONException e) {
                    // Fall back to reading the input as a plain array
                    e.printStackTrace();
                    // A second parse attempt as an array; for text that began with "{" this throws
                    // again, and the outer catch converts it to TwitterException.
                    jsonArray = new JSONArray(jsonString);
                }

                if(jsonArray == null)
                    return Collections.emptyList();

                // Every element must be a JSON object, otherwise getJSONObject throws and the
                // whole call fails with no partial list returned.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    places.add(new Place(json));
                }

                return places;
            }

            return Collections.emptyList();
        }
        catch (JSONException jsonException)
        {
            throw new TwitterException(jsonException);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Place))
            return false;

        Place place = (Place) o;

        // Each field is compared null-safely: two nulls match, and a null on only one side makes
        // the objects unequal.
        if (mAttributes != null ? !mAttributes.equals(place.mAttributes) : place.mAttributes != null)
            return false;
        if (mBoundingBox != null ? !mBoundingBox.equals(place.mBoundingBox) : place.mBoundingBox != null)
            return false;
        if (mCountry != null ? !mCountry.equals(place.mCountry) : place.mCountry != null)
            return false;
        if (mCountryCode != null ? !mCountryCode.equals(place.mCountryCode) : place.mCountryCode != null)
            return false;
        if (mFullName != null ? !mFullName.equals(place.mFullName) : place.mFullName != null)
            return false;
        if (mId != null ? !mId.equals(place.mId) : place.mId != null)
            return false;
        if (mName != null ? !mName.equals(place.mName) : place.mName != null)
            return false;
        if (mPlaceType != null ? !mPlaceType.equals(place.mPlaceType) : place.mPlaceType != null)
            return false;
        if (mUrl != null ? !mUrl.equals(place.mUrl) : place.mUrl != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same nine fields that equals compares, with 31 as the multiplier, so equal
        // places always produce equal hash codes.
        int result = mAttributes != null ? mAttributes.hashCode() : 0;
        result = 31 * result + (mBoundingBox != null ? mBoundingBox.hashCode() : 0);
        result = 31 * result + (mCountry != null ? mCountry.hashCode() : 0);
        result = 31 * result + (mCountryCode != null ? mCountryCode.hashCode() : 0);
        result = 31 * result + (mFullName != null ? mFullName.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mPlaceType != null ? mPlaceType.hashCode() : 0);
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        return result;
    }

    /**
     * Builds a place from one element of the places array; a missing key leaves the matching field
     * to whatever the inherited getNonEmptyString helper returns for it.
     */
    public Place(JSONObject json) throws JSONException
    {
        super();

        // The nested objects are passed along as strings, and an absent key passes null, for which
        // getPlaceAttributes returns null.
        mAttributes = PlaceAttributes.getPlaceAttributes(json.has("attributes") ? json.getString("attributes") : null);
        mBoundingBox = BoundingBox.getBoundingBox(json.has("bounding_box") ? json.getString("bounding_box") : null);
        mCountry = getNonEmptyString("country", json);
        mCountryCode = getNonEmptyString("country_code", json);
        mFullName = getNonEmptyString("full_name", json);
        mId = getNonEmptyString("id", json);
        mName = getNonEmptyString("name", json);
        mPlaceType = getNonEmptyString("place_type", json);
        mUrl = getNonEmptyString("url", json);
    }

    // //////////////////////////////////////////////////////////////
    // Constructor from Parcel
    // //////////////////////////////////////////////////////////////
    private Place(Parcel in)
    {
        // Reads the two nested parcelables first and then the seven strings, mirroring the write
        // order in writeToParcel; changing one side without the other misaligns every later field.
        mAttributes = in.readParcelable(PlaceAttributes.class.getClassLoader());
        mBoundingBox = in.readParcelable(BoundingBox.class.getClassLoader());

        mCountry = in.readString();
        mCountryCode = in.readString();
        mFullName = in.readString();
        mId = in.readString();
        mName = in.readString();
        mPlaceType = in.readString();
        mUrl = in.readString();
    }

    // //////////////////////////////////////////////////////////////
    // Parcelable implementation.
    // //////////////////////////////////////////////////////////////
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here is the contract that the private Parcel constructor reads back.
        out.writeParcelable(mAttributes, 0);
        out.writeParcelable(mBoundingBox, 0);

        out.writeString(mCountry);
        out.writeString(mCountryCode);
        out.writeString(mFullName);
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mPlaceType);
        out.writeString(mUrl);
    }

    /**
     * Android looks up this public static field by name to recreate Place objects from a Parcel.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>()
    {
        public Place createFromParcel(Parcel in)
        {
            return new Place(in);
        }

        public Place[] newArray(int size)
        {
            return new Place[size];
        }
    };

    // //////////////////////////////////////////////////////////////
    // Getters / Setters.
    // //////////////////////////////////////////////////////////////
    public PlaceAttributes getAttributes()
    {
        return mAttributes;
    }

    public BoundingBox getBoundingBox()
    {
        return mBoundingBox;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public String getFullName()
    {
        return mFullName;
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getPlaceType()
    {
        return mPlaceType;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setAttributes(PlaceAttributes attributes)
    {
        mAttributes = attributes;
    }

    public void setBoundingBox(BoundingBox boundingBox)
    {
        mBoundingBox = boundingBox;
    }

    public void setCountry(String country)
    {
        mCountry = country;
    }

    public void setCountryCode(String countryCode)
    {
        mCountryCode = countryCode;
    }

    public void setFullName(String fullName)
    {
        mFullName = fullName;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setPlaceType(String placeType)
    {
        mPlaceType = placeType;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

    @Override
    public String toString()
    {
        // Shows the full name, which can be null when the JSON lacked "full_name".
        return mFullName;
    }
}
