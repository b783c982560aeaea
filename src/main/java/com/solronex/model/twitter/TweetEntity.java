/*
 * Holds the text span, kind and owner that every tweet entity shares, and defines the column names
 * that the entity table projection and subclasses use as keys. writeToParcel and the Parcel
 * constructor move the four base fields in one fixed order: start, end, type, ownerId. Subclasses
 * such as UrlEntity call the parent first and append their own fields after, so both sides must
 * stay in step.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class TweetEntity implements Parcelable {

    public TweetEntity() {
    }

    /**
     * Writes the fields in the exact order TweetEntity(Parcel) reads them. A reordered or added
     * field here needs the same change there and in every subclass that reads past these four
     * values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(type);
        dest.writeLong(ownerId);
    }

    /**
     * These names are entity table columns and, in UrlEntity and VideoEntity, JSON keys as well,
     * so renaming one changes both the stored schema and which JSON field is read.
     */
    public static final String ID = "_id";
    public static final String ACCOUNT = "account";
    @SuppressWarnings("WeakerAccess")
    public static final String OWNER_ID = "owner_id";
    public static final String MEDIA_ID = "media_id";
    public static final String TYPE = "type";
    public static final String END = "idx_end";
    public static final String START = "idx_start";
    public static final String MEDIA_URL = "media_url";
    public static final String MEDIA_URL_HTTPS = "media_url_https";
    public static final String DISPLAY_URL = "display_url";
    public static final String EXPANDED_URL = "expanded_url";
    public static final String SIZES = "sizes";
    public static final String ASPECT_RATIO = "aspect_ratio";
    public static final String VARIANTS = "variants";
    public static final String DURATION = "duration";
    public static final String HASHTAG_TEXT = "hashtag_text";
    public static final String NAME = "name";
    public static final String SCREEN_NAME = "screen_name";
    public static final String USER_ID = "user_id";
    public static final String URL = "url";

    /**
     * Projection columns of the entity table.
     */
    public static final String[] ENTITY_PROJECTION = new String[]{
            ID, ACCOUNT,
            OWNER_ID, MEDIA_ID, START, END,
            MEDIA_URL, MEDIA_URL_HTTPS, URL,
            DISPLAY_URL, EXPANDED_URL, TYPE, SIZES,
            ASPECT_RATIO, VARIANTS, DURATION,
            HASHTAG_TEXT, NAME, SCREEN_NAME, USER_ID
    };

    /**
     * Has source retention only. It tags int fields and parameters that hold one of the TYPE_
     * values below and leaves nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EntityType {
    }

    /**
     * A type of 0 is the default for an entity built with the no-argument constructor, and it
     * reads as TYPE_HASHTAG until a subclass or setType changes it.
     */
    public static final int TYPE_HASHTAG = 0;
    public static final int TYPE_MENTION = 1;
    public static final int TYPE_URL = 2;
    public static final int TYPE_PHOTO = 3;
    public static final int TYPE_VIDEO = 4;
    public static final int TYPE_GIF = 5;
    public static final int TYPE_SYMBOL = 6;


    protected int start;
    protected int end;
    @EntityType
    protected int type;

    /**
     * Stays -1 until setOwnerId is called, and it travels through the parcel along with the span.
     */
    protected long ownerId = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    protected TweetEntity(int start, int end, int type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    public TweetEntity(Parcel in) {
        // a null parcel leaves the fields at their defaults
        if (in != null) {
            this.start = in.readInt();
            this.end = in.readInt();
            this.type = in.readInt();
            this.ownerId = in.readLong();
        }
    }

    public int getEnd() {
        return end;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public int getStart() {
        return start;
    }

    public int getType() {
        return type;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setType(@EntityType int type) {
        this.type = type;
    }


}
