/*
 * Builds one action bar item from an inflated layout holding an icon button, a text label,
 * optional arrows and two selector views. The constructors store the icon, text, type and
 * configurability, then init inflates the layout and wires the children. Later setters switch
 * which children are visible, how the content is aligned and which selector marks selection.
 * Configurable items carry an expanded or collapsed state, while others stay UNDEFINED;
 * getContentWidth measures the visible children with the specs recorded by the last onMeasure.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BridavikPreferences;

public class UserActionBarItemView extends RelativeLayout {

    public enum UserActionBarItemState {
        UNDEFINED, EXPANDED, COLLAPSED
    }

    public enum ViewModeType {
        ICON, TEXT, ICON_AND_TEXT
    }

    public enum ViewContentAligmentType {
        LEFT, CENTER, RIGHT
    }

    private ImageButton mImageButton;
    private ImageView mArrowsView;
    private TextView mTextView;
    private Drawable mIcon;
    private boolean mIsConfigurable;
    private RelativeLayout mMainLayout;
    /**
     * UNDEFINED for items that are not configurable. Configurable items start COLLAPSED in init
     * and then move between COLLAPSED and EXPANDED.
     */
    private UserActionBarItemState mUserActionBarItemState;
    /**
     * Specs from the latest onMeasure call, reused by measureChild; both are 0 until the view has
     * been measured once.
     */
    private int mHeightMeasureSpec;
    private int mWidthMeasureSpec;
    private String mText;
    private String mType;
    private ViewModeType mViewMode;
    private ViewContentAligmentType mViewContentAligment;

    private View mSelector;
    private View mSelectorLeft;
    /**
     * Chooses which of the two selector views setSelected uses; changing it shows no effect until
     * setSelected runs again.
     */
    private boolean isLandscape;

    public UserActionBarItemView(Context context, Drawable icon, boolean isConfigurable, String type) {
        this(context, icon, isConfigurable, type, null);
    }

    public UserActionBarItemView(Context context, Drawable icon, boolean isConfigurable, String type,
                    String text) {
        super(context);
        mUserActionBarItemState = UserActionBarItemState.UNDEFINED;
        mViewMode = ViewModeType.ICON;
        mViewContentAligment = ViewContentAligmentType.CENTER;
        mIcon = icon;
        mIsConfigurable = isConfigurable;
        mType = type;
        mText = text;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        mMainLayout = (RelativeLayout) inflater.inflate(R.layout.lst_item_user_action_bar, this,
                        true);
        mImageButton = (ImageButton) mMainLayout.findViewById(R.id.icon);
        mImageButton.setImageDrawable(getIcon());

        mTextView = (TextView) mMainLayout.findViewById(R.id.text);
        // The text size comes from the app preferences when both the application and its
        // preferences are available, else it is 15 dip; a null text leaves the label as inflated.
        if (getText() != null) {
            mTextView.setText(getText());
            BridavikApplication app = BridavikApplication.getApp();
            BridavikPreferences prefs = app != null ? app.getPrefs() : null;
            int fontSize = prefs != null ? prefs.getFontSize() : 15;
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }

        // The tag lets a click handler that receives the icon button map it back to this item, as
        // the slide view's ButtonActionHandler does.
        mImageButton.setTag(this);
        // Only configurable items look up the arrows view, so mArrowsView stays null otherwise and
        // every arrows method checks for that.
        if (isConfigurable()) {
            mArrowsView = (ImageView) findViewById(R.id.arrows);
            mUserActionBarItemState = UserActionBarItemState.COLLAPSED;
        }
        mSelector = findViewById(R.id.selector);
        mSelectorLeft = findViewById(R.id.selector_left);
    }

    private void measureChild(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(mWidthMeasureSpec, 0, lp.width);
        int childHeightMeasureSpec = getChildMeasureSpec(mHeightMeasureSpec, 0, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Sums the measured widths of the visible icon, arrows and label, e.g. 48 + 16 + 60 = 124 px
     * when all three are shown. Children set to GONE by setViewMode or hideArrows add nothing.
     */
    public int getContentWidth() {
        int cellWidth = 0;
        if (mImageButton.getVisibility() == View.VISIBLE) {
            measureChild(mImageButton);
            cellWidth += mImageButton.getMeasuredWidth();
        }
        if (mArrowsView != null && mArrowsView.getVisibility() == View.VISIBLE) {
            measureChild(mArrowsView);
            cellWidth += mArrowsView.getMeasuredWidth();
        }
        if (mTextView.getVisibility() == View.VISIBLE) {
            measureChild(mTextView);
            cellWidth += mTextView.getMeasuredWidth();
        }
        return cellWidth;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }

    public UserActionBarItemState getUserActionBarItemState() {
        return mUserActionBarItemState;
    }

    public ViewContentAligmentType getViewContentAligment() {
        return mViewContentAligment;
    }

    public ViewModeType getViewMode() {
        return mViewMode;
    }

    public void hideArrows() {
        if (mArrowsView != null) {
            mArrowsView.setVisibility(View.GONE);
        }
    }

    public boolean isConfigurable() {
        return mIsConfigurable;
    }

    /**
     * Only switches between the two folded states, so an item still in UNDEFINED state never
     * leaves it through this call or onExpanded.
     */
    public void onCollapsed() {
        if (mUserActionBarItemState != UserActionBarItemState.UNDEFINED
                        && mUserActionBarItemState != UserActionBarItemState.COLLAPSED) {
            mUserActionBarItemState = UserActionBarItemState.COLLAPSED;
        }
    }

    public void onExpanded() {
        if (mUserActionBarItemState != UserActionBarItemState.UNDEFINED
                        && mUserActionBarItemState != UserActionBarItemState.EXPANDED) {
            mUserActionBarItemState = UserActionBarItemState.EXPANDED;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
    }

    public void setArrowResource(int id) {
        if (mArrowsView != null) {
            mArrowsView.setImageResource(id);
        }
    }

    /**
     * Only the false case changes the view: the arrows are hidden and the state drops to
     * UNDEFINED, after which onExpanded and onCollapsed have no effect.
     */
    public void setConfigurable(boolean isConfigurable) {
        mIsConfigurable = isConfigurable;
        if (!isConfigurable) {
            hideArrows();
            mUserActionBarItemState = UserActionBarItemState.UNDEFINED;
        }
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
        if (mImageButton != null) {
            mImageButton.setImageDrawable(getIcon());
        }
    }

    /**
     * The icon button is clickable and takes taps over its own area, so the listener is set on it
     * too. With the tag from init, both paths lead back to this item.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        if (mImageButton != null) {
            mImageButton.setOnClickListener(l);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        if (mImageButton != null) {
            mImageButton.setOnLongClickListener(l);
        }
    }

    /**
     * In landscape only the left selector reflects selection and the other selector is hidden; in
     * portrait it is the reverse. The icon and the arrows take the same selected state.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (isLandscape) {
            if (mSelectorLeft != null) {
                mSelectorLeft.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
            if (mSelector != null) {
                mSelector.setVisibility(View.GONE);
            }
        } else {
            if (mSelector != null) {
                mSelector.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
            if (mSelectorLeft != null) {
                mSelectorLeft.setVisibility(View.GONE);
            }
        }
        if (mImageButton != null) {
            mImageButton.setSelected(selected);
        }
        if (mArrowsView != null) {
            mArrowsView.setSelected(selected);
        }
    }

    /**
     * Stores the string returned by getText, which the dialog chooser reads when building its
     * rows; the label set in init is not updated here.
     */
    public void setText(String txt) {
        mText = txt;
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Builds new layout params for the content view with a horizontal rule for the alignment plus
     * vertical centering. It then removes the view from its parent and re-adds it so the new
     * params apply. Any failure, including a missing content view, is printed and ignored.
     */
    public void setViewContentAligment(ViewContentAligmentType viewContentAligment) {
        mViewContentAligment = viewContentAligment;
        View content = mMainLayout.findViewById(R.id.content);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        switch (mViewContentAligment) {
            case LEFT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case CENTER:
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case RIGHT:
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        try {
            ViewParent parent = content.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(content);
                ((ViewGroup) parent).addView(content, lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The visibility set here decides which children getContentWidth counts.
     */
    public void setViewMode(ViewModeType viewMode) {
        mViewMode = viewMode;
        switch (viewMode) {
            case ICON:
                mImageButton.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.GONE);
                break;
            case TEXT:
                mImageButton.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                break;
            case ICON_AND_TEXT:
                mImageButton.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void showArrows() {
        if (mArrowsView != null) {
            mArrowsView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean isLateral) {
        isLandscape = isLateral;
    }

}
