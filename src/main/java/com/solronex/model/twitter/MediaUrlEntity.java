/*
 * A tweet's media entity holds five strings plus the start and end offsets kept by TweetEntity. It
 * is built from JSON through fromJson, written by writeToParcel and read back by the Parcel
 * constructor that CREATOR can use. Reads and writes must keep the same order: TweetEntity's part
 * first, then mediaUrl, displayUrl, expandedUrl, type and url.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaUrlEntity extends TweetEntity {
    /**
     * Parcelable looks up this static CREATOR by name when it rebuilds instances.
     */
    public static final Parcelable.Creator CREATOR = new MediaUrlEntityCreator();
    private String mediaUrl;
    private String displayUrl;
    private String expandedUrl;
    private String type;
    private String url;

    private MediaUrlEntity() { }

    /**
     * The constructor takes url first, ahead of mediaUrl, which differs from the field and parcel
     * order, so arguments are easy to swap.
     */
    public MediaUrlEntity(String url, String mediaUrl, String displayUrl,
            String expandedUrl, String type,
            int start, int end) {
        super(start, end);
        this.mediaUrl = mediaUrl;
        this.displayUrl = displayUrl;
        this.expandedUrl = expandedUrl;
        this.type = type;
        this.url = url;
    }

    public MediaUrlEntity(Parcel source) {
        // Reads in exactly the order writeToParcel writes; changing either order makes the strings
        // land in the wrong fields.
        super(source);
        this.mediaUrl = source.readString();
        this.displayUrl = source.readString();
        this.expandedUrl = source.readString();
        this.type = source.readString();
        this.url = source.readString();
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    public void setExpandedUrl(String expandedUrl) {
        this.expandedUrl = expandedUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its offsets first, to match super(source) in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(mediaUrl);
        dest.writeString(displayUrl);
        dest.writeString(expandedUrl);
        dest.writeString(type);
        dest.writeString(url);
    }
    

    public static MediaUrlEntity fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException for a missing key, so all five keys are required.
        String mediaUrl = json.getString("media_url");
        String displayUrl = json.getString("display_url");
        String expandedUrl = json.getString("expanded_url");
        String type = json.getString("type");
        String url = json.getString("url");
        
        // indices holds [start, end]; for example [10, 33] gives start 10 and end 33, and a list
        // shorter than two elements throws JSONException.
        JSONArray indices = json.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);
        
        return new MediaUrlEntity(url, mediaUrl, displayUrl, expandedUrl, type, start, end);
    }
}
