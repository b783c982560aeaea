/*
 * Holds a start and end integer offset, both -1 until set, and carries them across an Android
 * Parcel by writing start and then end and reading them back in that same order.
 */
package com.bridavik.helper.replies;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayTextRange implements Parcelable {
    public int start = -1;
    public int end = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
    }

    public DisplayTextRange() {
    }

    public DisplayTextRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Fields are read in the order writeToParcel writes them, so reordering either side breaks the
     * round trip.
     */
    protected DisplayTextRange(Parcel in) {
        start = in.readInt();
        end = in.readInt();
    }

    public static final Parcelable.Creator<DisplayTextRange> CREATOR = new Parcelable.Creator<DisplayTextRange>() {
        @Override
        public DisplayTextRange createFromParcel(Parcel source) {
            return new DisplayTextRange(source);
        }

        @Override
        public DisplayTextRange[] newArray(int size) {
            return new DisplayTextRange[size];
        }
    };
}
