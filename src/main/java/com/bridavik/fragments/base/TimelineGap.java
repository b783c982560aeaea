/*
 * A timeline placeholder entity that marks a gap between loaded messages, tied to an account ID
 * and a tag, with a settable loading flag.
 */
package com.bridavik.fragments.base;

import android.os.Parcel;

import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.ui.StringUrlSpan;

public class TimelineGap extends CommunicationEntity {

    private long accountId;

    private String tag;

    private boolean isLoading = false;

    public TimelineGap(long id, String tag, long date, long accountId) {
        // The entity gets an empty text span; the id and date come from the caller.
        super(id, date, new StringUrlSpan("", null));
        this.accountId = accountId;
        this.tag = tag;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getTag() {
        return tag;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Only accountId is written after the superclass data, and the Parcel constructor reads it
     * back in the same order. tag and isLoading are not parcelled, so a restored gap has a null
     * tag and isLoading false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(accountId);
    }

    public TimelineGap(Parcel in) {
        super(in);
        this.accountId = in.readLong();
    }
}
