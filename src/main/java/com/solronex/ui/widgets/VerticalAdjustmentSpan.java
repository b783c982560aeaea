/*
 * Shifts text vertically by a fixed number of pixels through TextPaint.baselineShift. The shift is
 * applied in both measure and draw so layout and rendering agree. It is the only state written to
 * and read from a Parcel.
 */
package com.solronex.ui.widgets;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class VerticalAdjustmentSpan extends MetricAffectingSpan implements
        ParcelableSpan {

    int shift = 0;

    public VerticalAdjustmentSpan(int vShift) {
        shift = vShift;
    }

    public VerticalAdjustmentSpan(Parcel src) {
        // Must read the single int that writeToParcel writes.
        shift = src.readInt();
    }

    @Override
    public int getSpanTypeId() {
        return -9999999;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shift);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Added rather than assigned, so it stacks with other baseline spans; a negative shift
        // such as -5 raises the text 5 pixels.
        ds.baselineShift += shift;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.baselineShift += shift;
    }
}
