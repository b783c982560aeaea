/*
 * Holds one timeline's saved reading position: the timeline key, account, anchor message id, its
 * timestamp, a vertical pixel offset and the last remote message id. It can be sent between
 * components as a Parcelable. The string constants are column names, grouped in a projection.
 * writeToParcel and the Parcel constructor must use the same field order: timeline, account,
 * timestamp, message, yPos, last remote id.
 */
package com.bridavik.fragments.base;

import android.os.Parcel;
import android.os.Parcelable;

public class TimelineState implements Parcelable {
    public final static String TIMELINE          = "timeline";
    public final static String ACCOUNT_ID        = "account_id";
    public final static String MESSAGE_ID        = "message_id";
    public final static String TIMESTAMP         = "timestamp";
    public final static String YPOS              = "yPos";
    public final static String LAST_REMOTE       = "last_remote_message_id";

    /**
     * Column order follows the field order of the constructors, except that MESSAGE_ID comes
     * before TIMESTAMP here.
     */
    public final static String[] TIMELINE_POS_PROJECTION = new String[] {
        TIMELINE,
        ACCOUNT_ID,
        MESSAGE_ID,
        TIMESTAMP,
        YPOS,
        LAST_REMOTE
    };

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public final static Parcelable.Creator<TimelineState> CREATOR = new Creator<TimelineState>() {    

        @Override
        public TimelineState createFromParcel(Parcel source) {
            return new TimelineState(source);
        }

        @Override
        public TimelineState[] newArray(int size) {
            return new TimelineState[size];
        }      
    };

    private String timeline;
    private long accountId;
    private long messageId;
    private long timestamp;
    private int  yPos;
    private long lastRemoteMessageId;

    /**
     * The timestamp argument comes before messageId, so callers must pass them in that order even
     * though the fields are listed the other way. The timeline key can only be set here, because
     * it has no setter.
     */
    public TimelineState(String timeline, long accountId, long timestamp,
            long messageId, int yPos, long lastRemoteMessageId) {
        this.timeline = timeline;
        this.accountId = accountId;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.yPos = yPos;
        this.lastRemoteMessageId = lastRemoteMessageId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing either order without
     * the other would put values in the wrong fields, since a Parcel has no field names.
     */
    public TimelineState(Parcel in) {
        timeline = in.readString();
        accountId = in.readLong();
        timestamp = in.readLong();
        messageId = in.readLong();
        yPos = in.readInt();
        lastRemoteMessageId = in.readLong();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getLastRemoteMessageId() {
        return lastRemoteMessageId;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getyPos() {
        return yPos;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setLastRemoteMessageId(long lastRemoteMessageId) {
        this.lastRemoteMessageId = lastRemoteMessageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setyPos(int yPos) {
        this.yPos = yPos;
    }

    /**
     * The flags argument is ignored because every field is a primitive or a String.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeline);
        dest.writeLong(accountId);
        dest.writeLong(timestamp);
        dest.writeLong(messageId);
        dest.writeInt(yPos);
        dest.writeLong(lastRemoteMessageId);
    }
}
