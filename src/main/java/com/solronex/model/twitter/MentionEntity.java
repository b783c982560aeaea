/*
 * Represents a mention of a user in tweet text: the screen name, display name and id, plus
 * character offsets with entity type 1. fromJSON reads an API mention object. writeToParcel and
 * the Parcel constructor carry the same three fields in the same order, after the base-class
 * fields.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MentionEntity extends TweetEntity implements Parcelable
{
    private String screenName;
    private String name;
    /**
     * Boxed, so setId can store null. It must be non-null when the entity is parcelled, because
     * writeLong unboxes it.
     */
    private Long id;

    public MentionEntity(String screenName, String name, int start, int end, long id)
    {
        // entity type 1: mention
        super(start, end, 1);
        this.screenName = screenName;
        this.name = name;
        this.id = id;
    }
    
    public static MentionEntity fromJSON(JSONObject obj) throws JSONException
    {
        // name, screen_name, id and two indices are all required. Any missing one throws
        // JSONException.
        String name = obj.getString("name");
        String screen = obj.getString("screen_name");
        JSONArray indices = obj.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);
        long id = obj.getLong("id");
        
        return new MentionEntity(screen, name, start, end, id);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order screenName, name, id must match the reads in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(screenName);
        dest.writeString(name);
        dest.writeLong(id);
    }
    
    public MentionEntity(Parcel in)
    {
        super(in);
        screenName = in.readString();
        name = in.readString();
        id = in.readLong();
    }
    
    public static final Parcelable.Creator<MentionEntity> CREATOR = new Parcelable.Creator<MentionEntity>()
    {

        @Override
        public MentionEntity createFromParcel(Parcel source)
        {
            return new MentionEntity(source);
        }

        @Override
        public MentionEntity[] newArray(int size)
        {
            return new MentionEntity[size];
        }
    };

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getScreenName()
    {
        return screenName;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }
}
