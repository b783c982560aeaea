/*
 * Vertical list of item views that starts hidden, slides in with the show animation and slides out
 * with the hide animation. Items are kept both in mItems and as child views at matching positions.
 * Each added item routes its clicks through one shared ButtonActionHandler, which forwards the
 * tapped item to the listener. onMeasure sizes the view to exactly one item width and as many item
 * heights as there are items, so setItemWidth and setItemHeight need to be called before items are
 * laid out.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.bridavik.R;

import java.util.ArrayList;

class UserActionBarSlideView extends LinearLayout implements UserActionBarItemChooser {

    private final ButtonActionHandler mActionHandler;

    private OnActionListener mActionListener;
    private Animation mAnimHide;
    private Animation mAnimShow;
    private final ArrayList<UserActionBarItemView> mItems = new ArrayList<UserActionBarItemView>();
    /**
     * Set by onAnimationStart and cleared by onAnimationEnd, so it is true only while an animation
     * on this view runs.
     */
    private boolean mIsAnimating;
    private int mItemWidth;
    private int mItemHeight;

    public UserActionBarSlideView(Context context) {
        super(context);
        mActionHandler = new ButtonActionHandler();
        init();
    }

    public UserActionBarSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActionHandler = new ButtonActionHandler();
        init();
    }

    public UserActionBarSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActionHandler = new ButtonActionHandler();
        init();
    }

    private void init() {
        mAnimShow = AnimationUtils.loadAnimation(getContext(), R.anim.user_actionbar_show);
        mAnimHide = AnimationUtils.loadAnimation(getContext(), R.anim.user_actionbar_hide);
        setOrientation(LinearLayout.VERTICAL);
        setVisibility(View.GONE);
    }

    @Override
    public void addItem(UserActionBarItemView item) {
        addItem(item, null);
    }

    @Override
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            startAnimation(mAnimHide);
            setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    public boolean isView() {
        return true;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        mIsAnimating = false;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        mIsAnimating = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = mItems != null ? mItems.size() : 0;
        if (count > 0) {
            int desiredWidth = getItemWidth();
            // For example, three items at 60 px height give an exact height of 180 px; with no
            // items the parent's specs are passed on unchanged.
            int desiredHeight = getItemHeight() * count;

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void removeAllItems() {
        if (mItems == null || mItems.size() == 0) {
            return;
        }
        // Clears both the child views and the list so the two stay in step.
        removeAllViews();
        mItems.clear();
    }

    @Override
    public int removeItem(UserActionBarItemView item) {
        int index = -1;
        if (item == null || mItems == null || mItems.size() == 0 || !mItems.contains(item)) {
            return index;
        }
        // The position is read before removal, so the caller gets the index the item had, or -1
        // above when it is null or not held.
        index = mItems.indexOf(item);
        removeView(item);
        mItems.remove(item);
        return index;
    }

    @Override
    public void show(UserActionBarItemView buttonView) {
        // The view is made visible before the animation starts so the animation is drawn; calling
        // show while already visible does nothing.
        if (getVisibility() == View.GONE) {
            setVisibility(View.VISIBLE);
            startAnimation(mAnimShow);
        }
    }

    @Override
    public void setItemHeight(int size) {
        mItemHeight = size;
    }

    @Override
    public void setItemWidth(int size) {
        mItemWidth = size;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    private class ButtonActionHandler implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks arrive either from an item view or from its icon button, whose tag is the
            // item. The tag is checked first so the button case resolves to its item.
            if (v instanceof UserActionBarItemView || v.getTag() instanceof UserActionBarItemView) {
                UserActionBarItemView buttonView = (UserActionBarItemView) (v.getTag() instanceof UserActionBarItemView
                                ? v.getTag() : v);
                if (mActionListener != null) {
                    mActionListener.itemSelected(buttonView);
                }
            }
        }

    }

    @Override
    public ArrayList<UserActionBarItemView> getItems() {
        return mItems;
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void addItem(UserActionBarItemView item, Integer index) {
        if (item == null || mItems.contains(item)) {
            return;
        }
        if (!mItems.contains(item)) {
            // A null index appends in both the list and the children. An index of -1 appends in
            // the list and, since ViewGroup.addView treats -1 as the end, in the children too. Any
            // other index inserts at the same position in both.
            if (index != null && index != -1) {
                mItems.add(index, item);
            } else {
                mItems.add(item);
            }
        }
        // Listener and view are added only for an item that was not yet in the list.
        item.setOnClickListener(mActionHandler);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(index != null) {
            addView(item, index, lp);
        } else {
            addView(item, lp);
        }
    }
}
