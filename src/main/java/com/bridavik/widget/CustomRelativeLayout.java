/*
 * A RelativeLayout that reports its measurement to optional listeners. After the normal measure
 * pass it passes the incoming parent specs to the pre listener. It then re-measures each child
 * against those specs minus the child's margins and reports each child's specs, and finally passes
 * the parent specs to the post listener. Each setter replaces any earlier listener.
 */
package com.bridavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    private OnMeasureListener mPreMeasureListener;
    private OnMeasureListener mPostMeasureListener;
    private OnChildMeasureListener mChildMeasureListener;

    public interface OnMeasureListener {
        void onMeasured(int width, int height);
    }

    public interface OnChildMeasureListener {
        void onMeasured(View child, int widthSpec, int heightSpec);
    }

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChildMeasureListener(OnChildMeasureListener listener) {
        mChildMeasureListener = listener;
    }

    public void setOnPostMeasureListener(OnMeasureListener listener) {
        mPostMeasureListener = listener;
    }

    public void setOnPreMeasureListener(OnMeasureListener listener) {
        mPreMeasureListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The normal pass runs first and sets this view's size, so the "pre" listener fires after
        // it.
        super.onMeasure(widthSpec, heightSpec);

        if (mPreMeasureListener != null) {
            // The values passed are packed MeasureSpec ints, not pixels; decode them with
            // MeasureSpec.getSize and getMode.
            mPreMeasureListener.onMeasured(widthSpec, heightSpec);
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Every child must carry margin layout params, or this cast throws.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            // These specs ignore relative-position rules. The child's measurement from this second
            // pass replaces the one RelativeLayout made.
            final int childWidthSpec = getChildMeasureSpec(widthSpec,
                    lp.leftMargin + lp.rightMargin, lp.width);
            final int childHeightSpec = getChildMeasureSpec(heightSpec,
                    lp.topMargin + lp.bottomMargin, lp.height);

            child.measure(childWidthSpec, childHeightSpec);

            if (mChildMeasureListener != null) {
                mChildMeasureListener.onMeasured(child, childWidthSpec, childHeightSpec);
            }
        }

        if (mPostMeasureListener != null) {
            mPostMeasureListener.onMeasured(widthSpec, heightSpec);
        }
    }
}
