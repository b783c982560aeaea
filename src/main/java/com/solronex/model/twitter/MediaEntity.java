/*
 * Represents a media attachment in a tweet: its URLs, id, sizes string and character offsets.
 * fromJSON reads an API media object and returns a VideoEntity for animated GIFs, or otherwise a
 * plain MediaEntity with entity type 3. writeToParcel puts an isVideo int ahead of everything
 * else. CREATOR reads that int first to decide which class rebuilds the rest, so both sides must
 * keep this leading int in place.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaEntity extends TweetEntity
{
    protected String mediaUrl;
    protected String mediaUrlHttps;
    protected String display_url;
    protected String expanded_url;
    protected String url;
    protected long id;
    /**
     * Stored as the string that getString returns, not as parsed fields.
     */
    protected String sizes;
    
    /**
     * 0 for a plain MediaEntity. It is written first to the parcel as the marker that CREATOR
     * compares with 1.
     */
    protected int isVideo = 0;
    
    /**
     * Not creating MediaEntity objects directly. Use fromJSON or the Creator instead
     */
    private MediaEntity()
    {
    }
    
    /**
     * Every listed key is required. getString, getLong and getInt throw JSONException on any
     * missing one, so a partial media object produces no entity.
     */
    public static MediaEntity fromJSON(JSONObject obj) throws JSONException
    {
        String media_url = obj.getString("media_url");
        String media_url_https = obj.getString("media_url_https");
        String display_url = obj.getString("display_url");
        String expanded_url = obj.getString("expanded_url");
        String type = obj.getString("type");
        String url = obj.getString("url");
        String sizes = obj.getString("sizes");
        long id = obj.getLong("id");
        JSONArray indices = obj.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);
        // Animated GIFs become video entities (entity type 5, unknown duration 0); everything else is type 3
        if (type.equals("animated_gif")) return new VideoEntity(url, media_url, media_url_https, display_url, expanded_url, (type.equals("animated_gif") ? 5 : 3), start, end, 0L, id, sizes, null, null);
        else return new MediaEntity(url, media_url, media_url_https, display_url, expanded_url, (type.equals("animated_gif") ? 5 : 3), start, end, id, sizes);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Should be the first one
        dest.writeInt(isVideo);
        
        // After the marker, the base-class fields and then these fields follow the exact order the
        // Parcel constructor reads them in.
        super.writeToParcel(dest, flags);
        dest.writeString(mediaUrl);
        dest.writeString(mediaUrlHttps);
        dest.writeString(display_url);
        dest.writeString(expanded_url);
        dest.writeString(url);
        dest.writeLong(id);
        dest.writeString(sizes);
    }
    
    public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>()
    {

        // Reads the marker int before either constructor runs, so each Parcel constructor starts
        // reading at the base-class fields.
        @Override
        public MediaEntity createFromParcel(Parcel source)
        {
            // Check if the entity holds a video entity
            if (source.readInt() == 1) return new VideoEntity(source);
            else return new MediaEntity(source);
        }
        
        @Override
        public MediaEntity[] newArray(int size)
        {
            return new MediaEntity[size];
        }
    };
    
    /**
     * type is passed to TweetEntity unchecked. fromJSON supplies 3 on this path.
     */
    public MediaEntity(String url, String mediaUrl, String mediaUrlHttps, String display_url, String expanded_url, int type, int start, int end, long id, String sizes)
    {
        super(start, end, type);
        this.mediaUrl = mediaUrl;
        this.mediaUrlHttps = mediaUrlHttps;
        this.display_url = display_url;
        this.expanded_url = expanded_url;
        this.url = url;
        this.id = id;
        this.sizes = sizes;
    }
    
    /**
     * The marker has already been read by CREATOR, so this constructor does not read it again and
     * simply sets isVideo to 0.
     */
    protected MediaEntity(Parcel in)
    {
        super(in);
        if (in != null)
        {
            isVideo = 0;
            mediaUrl = in.readString();
            mediaUrlHttps = in.readString();
            display_url = in.readString();
            expanded_url = in.readString();
            url = in.readString();
            id = in.readLong();
            sizes = in.readString();
        }
    }

    /**
     * No file descriptors or other special objects are written, so no content flags are reported.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    public String getDisplayUrl()
    {
        return display_url;
    }
    public String getExpandedUrl()
    {
        return expanded_url;
    }

    public long getId() 
    {
        return id;
    }

    public String getMediaUrl()
    {
        return mediaUrl;
    }

    public String getMediaUrlHttps()
    {
        return mediaUrlHttps;
    }

    public String getSizes()
    {
        return sizes;
    }

    public String getUrl()
    {
        return url;
    }

    public void setDisplayUrl(String displayUrl)
    {
        this.display_url = displayUrl;
    }

    public void setExpandedUrl(String expandedUrl)
    {
        this.expanded_url = expandedUrl;
    }

    public void setId(long id)
    {
        this.id = id;
    }
    
    public void setMediaUrl(String media_url)
    {
        this.mediaUrl = media_url;
    }

    public void setMediaUrlHttps(String media_url_https)
    {
        this.mediaUrlHttps = media_url_https;
    }

    public void setSizes(String sizes)
    {
        this.sizes = sizes;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
