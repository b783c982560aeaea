/*
 * Holds the optional address and contact details of a place and makes them Parcelable.
 * getPlaceAttributes is the entry point used by Place: it turns the attributes text into an
 * instance only when that text is a JSON object and returns null in every other case. The JSON
 * constructor fills nine string fields through the inherited getNonEmptyString helper. The Parcel
 * constructor and writeToParcel must keep the same field order (street address first, app id
 * last). equals and hashCode cover the same nine fields.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAttributes extends BaseEntity
{
    private static final String TAG = "PlaceAttributes";

    /**
     * Three outcomes: null for null, blank, non-object or malformed text; an instance for a
     * parsable object such as '{"locality":"X"}'; and a TwitterException if the constructor itself
     * throws JSONException.
     */
    public static PlaceAttributes getPlaceAttributes(String jsonString) throws TwitterException
    {
        try
        {
            if (jsonString != null && !jsonString.trim().equals(""))
            {
                JSONObject jsonObject = null;

                try {
                    // Only text starting with "{" is parsed, so something like "[]" leaves
                    // jsonObject null and the method returns null.
                    if(jsonString.startsWith("{")) {
                        UCLogger.d(TAG, "Creating JSONObject");
                        jsonObject = new JSONObject(jsonString);
                    }
                } catch (JSONException e) {
                    // A malformed object is only printed here and also ends in a null result, not
                    // an exception.
                    e.printStackTrace();
                }

                if (jsonObject != null)
                    return new PlaceAttributes(jsonObject);

                return null;
            }

            return null;
        }
        catch (JSONException jsonException)
        {
            // Reached only from the constructor call, because parse errors are already caught
            // above.
            throw new TwitterException(jsonException);
        }
    }

    /**
     * Filled from the "app:id" key, which contains a colon.
     */
    private String mAppId;

    private String mIso3;

    private String mLocality;

    private String mPhone;

    private String mPostalCode;

    private String mRegion;

    private String mStreetAddress;

    private String mTwitter;

    private String mUrl;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof PlaceAttributes))
            return false;

        PlaceAttributes that = (PlaceAttributes) o;

        // Null-safe comparison of all nine fields: both null counts as equal, only one null counts
        // as different.
        if (mAppId != null ? !mAppId.equals(that.mAppId) : that.mAppId != null)
            return false;
        if (mIso3 != null ? !mIso3.equals(that.mIso3) : that.mIso3 != null)
            return false;
        if (mLocality != null ? !mLocality.equals(that.mLocality) : that.mLocality != null)
            return false;
        if (mPhone != null ? !mPhone.equals(that.mPhone) : that.mPhone != null)
            return false;
        if (mPostalCode != null ? !mPostalCode.equals(that.mPostalCode) : that.mPostalCode != null)
            return false;
        if (mRegion != null ? !mRegion.equals(that.mRegion) : that.mRegion != null)
            return false;
        if (mStreetAddress != null ? !mStreetAddress.equals(that.mStreetAddress) : that.mStreetAddress != null)
            return false;
        if (mTwitter != null ? !mTwitter.equals(that.mTwitter) : that.mTwitter != null)
            return false;
        if (mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the fields in a different order than equals compares them, but the set of fields
        // is the same, so equal objects still hash equally.
        int result = mStreetAddress != null ? mStreetAddress.hashCode() : 0;
        result = 31 * result + (mLocality != null ? mLocality.hashCode() : 0);
        result = 31 * result + (mRegion != null ? mRegion.hashCode() : 0);
        result = 31 * result + (mIso3 != null ? mIso3.hashCode() : 0);
        result = 31 * result + (mPostalCode != null ? mPostalCode.hashCode() : 0);
        result = 31 * result + (mPhone != null ? mPhone.hashCode() : 0);
        result = 31 * result + (mTwitter != null ? mTwitter.hashCode() : 0);
        result = 31 * result + (mUrl != null ? mUrl.hashCode() : 0);
        result = 31 * result + (mAppId != null ? mAppId.hashCode() : 0);
        return result;
    }

    /**
     * Each field is read independently, so a sparse object such as '{"phone":"1"}' still builds an
     * instance with the other fields left as the helper returns them.
     */
    public PlaceAttributes(JSONObject json) throws JSONException
    {
        super();

        mStreetAddress = getNonEmptyString("street_address", json);
        mLocality = getNonEmptyString("locality", json);
        mRegion = getNonEmptyString("region", json);
        mIso3 = getNonEmptyString("iso3", json);
        mPostalCode = getNonEmptyString("postal_code", json);
        mPhone = getNonEmptyString("phone", json);
        mTwitter = getNonEmptyString("twitter", json);
        mUrl = getNonEmptyString("url", json);
        mAppId = getNonEmptyString("app:id", json);
    }

    // //////////////////////////////////////////////////////////////
    // Constructor from Parcel
    // //////////////////////////////////////////////////////////////
    private PlaceAttributes(Parcel in)
    {
        // Reads in the exact order writeToParcel writes: street address, locality, region, iso3,
        // postal code, phone, twitter, url, app id.
        mStreetAddress = in.readString();
        mLocality = in.readString();
        mRegion = in.readString();
        mIso3 = in.readString();
        mPostalCode = in.readString();
        mPhone = in.readString();
        mTwitter = in.readString();
        mUrl = in.readString();
        mAppId = in.readString();
    }

    /**
     * Android looks up this public static field by name to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator<PlaceAttributes> CREATOR = new Parcelable.Creator<PlaceAttributes>()
    {
        public PlaceAttributes createFromParcel(Parcel in)
        {
            return new PlaceAttributes(in);
        }

        public PlaceAttributes[] newArray(int size)
        {
            return new PlaceAttributes[size];
        }
    };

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
        // The field order here must match the Parcel constructor; the flags argument is not used.
        out.writeString(mStreetAddress);
        out.writeString(mLocality);
        out.writeString(mRegion);
        out.writeString(mIso3);
        out.writeString(mPostalCode);
        out.writeString(mPhone);
        out.writeString(mTwitter);
        out.writeString(mUrl);
        out.writeString(mAppId);
    }

    // //////////////////////////////////////////////////////////////
    // Getters / Setters.
    // //////////////////////////////////////////////////////////////
    public String getAppId()
    {
        return mAppId;
    }

    public String getIso3()
    {
        return mIso3;
    }

    public String getLocality()
    {
        return mLocality;
    }

    public String getPhone()
    {
        return mPhone;
    }

    public String getPostalCode()
    {
        return mPostalCode;
    }

    public String getRegion()
    {
        return mRegion;
    }

    public String getStreetAddress()
    {
        return mStreetAddress;
    }

    public String getTwitter()
    {
        return mTwitter;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setAppId(String appId)
    {
        mAppId = appId;
    }

    public void setIso3(String iso3)
    {
        mIso3 = iso3;
    }

    public void setLocality(String locality)
    {
        mLocality = locality;
    }

    public void setPhone(String phone)
    {
        mPhone = phone;
    }

    public void setPostalCode(String postalCode)
    {
        mPostalCode = postalCode;
    }

    public void setRegion(String region)
    {
        mRegion = region;
    }

    public void setStreetAddress(String streetAddress)
    {
        mStreetAddress = streetAddress;
    }

    public void setTwitter(String twitter)
    {
        mTwitter = twitter;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }
}
