/*
 * Represents a hashtag in tweet text: its text and its start and end offsets, passed to
 * TweetEntity with entity type 0. fromJSON builds one from an API entity object. The Parcelable
 * members let it pass between Android components, and the Parcel constructor must read fields in
 * the order writeToParcel writes them.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashtagEntity extends TweetEntity implements Parcelable
{
    private String text;
    
    public HashtagEntity(String text, int start, int end)
    {
        // entity type 0: hashtag
        super(start, end, 0);
        this.text = text;
    }
    
    public static HashtagEntity fromJSON(JSONObject obj) throws JSONException
    {
        String text = obj.getString("text");
        // indices must hold at least two integers, start then end, or getInt throws JSONException.
        JSONArray indices = obj.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);

        return new HashtagEntity(text, start, end);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base-class fields are written first, which is why the Parcel constructor calls
        // super(in) before it reads text.
        super.writeToParcel(dest, flags);
        dest.writeString(text);
    }
    
    public static final Parcelable.Creator<HashtagEntity> CREATOR = new Parcelable.Creator<HashtagEntity>()
    {
        @Override
        public HashtagEntity createFromParcel(Parcel source)
        {
            return new HashtagEntity(source);
        }
        
        @Override
        public HashtagEntity[] newArray(int size)
        {
            return new HashtagEntity[size];
        }
    };
    
    public HashtagEntity(Parcel in)
    {
        super(in);
        text = in.readString();
    }
    
    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
}
