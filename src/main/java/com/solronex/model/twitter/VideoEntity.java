/*
 * Extends the media entity with video details: aspect ratio, duration, the encoded variants kept
 * as raw JSON text, and an optional preset playback URL. fromJSON builds it from a media JSON
 * object and its video_info child. getSutableVideoUrl later parses the stored variants to choose
 * the mp4 stream to play. Parceling bypasses the parent classes: writeToParcel and the Parcel
 * constructor each handle every field themselves, in one fixed order.
 */
package com.solronex.model.twitter;

import android.os.Parcel;

import com.solronex.LibraryConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoEntity extends MediaEntity {

    private String aspectRatio;
    private Long duration = 0L;
    private String variants;
    private String mSutableVideoUrl;

    public VideoEntity(String url, String media_url, String media_https, String display_url, String expanded_url,
            int type, int start, int end, long duration, long media_id, String sizes, String aspectRatio,
            String variants) {
        super(url, media_url, media_https, display_url, expanded_url, type, start, end, media_id, sizes);
        this.isVideo = 1;
        this.duration = duration;
        this.aspectRatio = aspectRatio;
        this.variants = variants;
    }

    /**
     * getSutableVideoUrl returns the given playback URL directly, without parsing variants, which
     * this constructor leaves null.
     */
    public VideoEntity(String url, String mSutableVideoUrl) {
        super(url, url, null, null, null, TYPE_VIDEO, 0, 0, 0L, null);
        this.isVideo = 1;
        this.mSutableVideoUrl = mSutableVideoUrl;
    }

    public static VideoEntity fromJSON(JSONObject object) throws JSONException {

        String media_url = object.getString("media_url");
        String media_https = object.getString("media_url_https");
        String display_url = object.getString(DISPLAY_URL);
        String expanded_url = object.getString(EXPANDED_URL);
        String type = object.getString(TYPE);
        String actual_url = object.getString(URL);
        long media_id = object.getLong("id");
        String sizes = object.getString(SIZES);

        JSONObject videoInfo = object.getJSONObject("video_info");
        String aspectRatio = videoInfo.getString(ASPECT_RATIO);
        String variants = videoInfo.getString(VARIANTS);
        // duration_millis is optional and defaults to 0, while every other key read here throws
        // JSONException when missing.
        long duration = videoInfo.optLong("duration_millis", 0);

        JSONArray indices = object.getJSONArray("indices");
        int start = indices.getInt(0);
        int end = indices.getInt(1);

        // Only the exact type string video gives TYPE_VIDEO; every other value is stored as
        // TYPE_GIF.
        int animated_type = "video".equals(type) ? TYPE_VIDEO : TYPE_GIF;

        return new VideoEntity(actual_url, media_url, media_https, display_url, expanded_url, animated_type, start, end,
                duration, media_id, sizes, aspectRatio, variants);
    }

    public String getSutableVideoUrl() {
        if (mSutableVideoUrl != null) {
            return mSutableVideoUrl;
        }
        // With no mp4 entry the result is the empty string. A missing content_type or bitrate, or
        // variants that are not a JSON array, end in the catch and also give the empty string.
        try {
            if (variants != null) {
                JSONArray json = new JSONArray(variants);
                int bitrate_max = 0;
                String url = "";
                // pick the mp4 variant with the highest bitrate
                for (int i = 0, len = json.length(); i < len; i++) {
                    JSONObject obj = json.getJSONObject(i);
                    String ct = obj.getString("content_type");
                    if (ct.equals("video/mp4")) {
                        int br = obj.getInt("bitrate");

                        // Example: mp4 entries at 832000 and 2176000 plus one non-mp4 entry return
                        // the 2176000 url. Because the test is >=, a later mp4 with an equal
                        // bitrate replaces an earlier one.
                        if (br >= bitrate_max) {
                            url = obj.getString(URL);
                            bitrate_max = br;
                        }
                    }
                }
                return url;
            } else if (type == TYPE_GIF) {
                return url;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public long getDuration() {
        return duration;
    }

    public String getVariants() {
        return variants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Passes null to the parent's Parcel constructor and reads every field here instead, so the
     * read order must match writeToParcel exactly.
     */
    protected VideoEntity(Parcel in) {
        super(null);
        this.isVideo = LibraryConfiguration.USE_VIDEO_ENTITY_FOR_BRIDAVIK ? 1 : in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
        this.type = in.readInt();
        this.ownerId = in.readLong();
        this.mediaUrl = in.readString();
        this.mediaUrlHttps = in.readString();
        this.display_url = in.readString();
        this.expanded_url = in.readString();
        this.url = in.readString();
        this.id = in.readLong();
        this.sizes = in.readString();
        this.duration = in.readLong();
        this.aspectRatio = in.readString();
        this.variants = in.readString();
        this.mSutableVideoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constant 1 is written first, where isVideo is read back, and it is followed by the
        // four base fields in TweetEntity's order. No super call is made, so changes to the
        // parent's layout do not reach this one.
        dest.writeInt(1);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(type);
        dest.writeLong(ownerId);
        dest.writeString(mediaUrl);
        dest.writeString(mediaUrlHttps);
        dest.writeString(display_url);
        dest.writeString(expanded_url);
        dest.writeString(url);
        dest.writeLong(id);
        dest.writeString(sizes);
        dest.writeLong(duration);
        dest.writeString(aspectRatio);
        dest.writeString(variants);
        dest.writeString(mSutableVideoUrl);
    }

    public static final Creator<VideoEntity> CREATOR = new Creator<VideoEntity>() {
        @Override
        public VideoEntity createFromParcel(Parcel in) {
            return new VideoEntity(in);
        }

        @Override
        public VideoEntity[] newArray(int size) {
            return new VideoEntity[size];
        }
    };

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setVariants(String variants) {
        this.variants = variants;
    }
}
