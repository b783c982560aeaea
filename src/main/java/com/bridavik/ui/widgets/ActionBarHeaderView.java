/*
 * Custom action bar title that inflates a title and subtitle pair into itself, centres them, and
 * colours them from the theme. Its width is set exactly to the wider of the two texts, capped by
 * an optional maximum. Click handling is split: init installs a forwarding listener on the real
 * view, setOnClickListener only stores the target, and turnOnClickCallback and
 * turnOffClickCallback gate forwarding without discarding the listener. setTitleMode shows or
 * hides the subtitle.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;

public class ActionBarHeaderView extends RelativeLayout {

    private TitleMode mTitleMode;
    private TextView mSubTitleView;
    private TextView mTitleView;
    private View.OnClickListener mOnClickListener;
    /**
     * Width cap in pixels; 0, the default, means no cap.
     */
    private int mMaxWidth;
    /**
     * Clicks are forwarded by default until turnOffClickCallback is called.
     */
    private boolean mHandleClicks = true;

    public ActionBarHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ActionBarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBarHeaderView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // With no context nothing is inflated and both text views stay null; the text setters
        // check for that.
        if (getContext() == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.actionbar_custom_title, this, true);
        View lView = mainLayout.findViewById(R.id.main_holder);
        RelativeLayout.LayoutParams params = (LayoutParams) lView.getLayoutParams();
        // Centres the holder block inside this layout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.main_holder);
        lView.setLayoutParams(params);

        mTitleView = (TextView) mainLayout.findViewById(R.id.title);
        mSubTitleView = (TextView) mainLayout.findViewById(R.id.sub_title);

        // The theme lookup is skipped in the layout editor.
        if (!isInEditMode()) {
            BaseThemeParameters params2 = ThemeHelper.getAdditionalThemeParameters();
            int textColor = params2.getPrimaryColor();
            if (mTitleView != null) {
                mTitleView.setTextColor(textColor);
            }
            if (mSubTitleView != null) {
                mSubTitleView.setTextColor(textColor);
            }
        }

        // Calls super because the overridden setOnClickListener only records the listener. This
        // wrapper reads both fields at click time, so later changes take effect without
        // reinstalling it.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHandleClicks && mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Each child's margins are subtracted from the space available to it; RelativeLayout
            // children carry margin-capable layout params, which the cast relies on.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        // Example: a 180px title and a 120px subtitle give 180. With mMaxWidth 150 the view is
        // measured at exactly 150; with mMaxWidth 0 it is measured at 180. Height follows the
        // parent's spec through RelativeLayout's own measure.
        int maxChildWidth = Math.max(mTitleView.getMeasuredWidth(), mSubTitleView.getMeasuredWidth());
        if (mMaxWidth > 0 && maxChildWidth > mMaxWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    public void setSubTitle(CharSequence text) {
        // Null text is ignored and the previous text is kept; the same holds for every text setter
        // taking a CharSequence or char array.
        if ((mSubTitleView != null) && (text != null)) {
            mSubTitleView.setText(text);
        }
    }

    public void setTitle(CharSequence text) {
        if ((mTitleView != null) && (text != null)) {
            mTitleView.setText(text);
        }
    }

    public void setTitleMode(TitleMode mode) {
        mTitleMode = mode;
        switch (mode) {
            case SIMPLE:
                // SIMPLE removes the subtitle from layout with GONE; WITH_SUB_TITLE shows it
                // again.
                mSubTitleView.setVisibility(View.GONE);
                break;
            case WITH_SUB_TITLE:
                mSubTitleView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setSubTitle(CharSequence text, TextView.BufferType type) {
        if ((mSubTitleView != null) && (text != null)) {
            mSubTitleView.setText(text, type);
        }
    }

    public void setTitle(CharSequence text, TextView.BufferType type) {
        if ((mTitleView != null) && (text != null)) {
            mTitleView.setText(text, type);
        }
    }

    public void setSubTitle(char[] text, int start, int len) {
        if ((mSubTitleView != null) && (text != null)) {
            mSubTitleView.setText(text, start, len);
        }
    }

    public void setTitle(char[] text, int start, int len) {
        if ((mTitleView != null) && (text != null)) {
            mTitleView.setText(text, start, len);
        }
    }

    public void setSubTitle(int resid) {
        if (mSubTitleView != null) {
            mSubTitleView.setText(resid);
        }
    }

    public void setTitle(int resid) {
        if (mTitleView != null) {
            mTitleView.setText(resid);
        }
    }

    public void setSubTitle(int resid, TextView.BufferType type) {
        if (mSubTitleView != null) {
            mSubTitleView.setText(resid, type);
        }
    }

    public void setTitle(int resid, TextView.BufferType type) {
        if (mTitleView != null) {
            mTitleView.setText(resid, type);
        }
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Only stored here; the listener installed in init decides whether to call it.
        mOnClickListener = onClickListener;
    }

    public void turnOffClickCallback() {
        mHandleClicks = false;
    }

    public void turnOnClickCallback() {
        mHandleClicks = true;
    }

    public enum TitleMode {
        SIMPLE, WITH_SUB_TITLE
    }

}
