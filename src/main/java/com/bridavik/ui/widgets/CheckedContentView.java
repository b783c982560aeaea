/*
 * Row layout that implements Checkable by drawing a check mark drawable at its right edge,
 * vertically centred, inside room reserved through right padding. The constructor reads the mark
 * and the initial checked state from styled attributes, then inflates an avatar and name pair into
 * itself with the avatar hidden. setChecked refreshes the drawable state, onCreateDrawableState
 * adds state_checked when checked, and drawableStateChanged passes that state to the mark and
 * redraws.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavik.R;

public class CheckedContentView extends LinearLayout implements Checkable {
    private ImageView avatarHolderView;
    private TextView nameHolderView;
    private Drawable checkMarkDrawable;
    private int checkMarkWidth;
    private boolean isChecked;
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    private int paddingRight;
    /**
     * Right padding as set by callers, without the mark's width; the mark's right edge is drawn
     * this far in from the view's edge.
     */
    private int basePaddingRight;

    public ImageView getAvatarHolder() {
        return avatarHolderView;
    }

    public TextView getNameHolder() {
        return nameHolderView;
    }

    public CheckedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; without this the mark would never be painted.
        setWillNotDraw(false);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckedImageView, 0, 0);
		Drawable checkMarkDrawable = a.getDrawable(1);

		if (checkMarkDrawable != null) {
			setCheckMarkDrawable(checkMarkDrawable);
		}

		boolean checked = a.getBoolean(0, false);
		setChecked(checked);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lView = inflater.inflate(R.layout.account_spinner_dropdown_item_content, this, true);
        if (lView != null && lView instanceof ViewGroup) {
            ViewGroup mainLayout = (ViewGroup) lView;
            avatarHolderView = (ImageView) mainLayout.findViewById(R.id.account_avatar);
            nameHolderView = (TextView) mainLayout.findViewById(R.id.account_name);
        }
        // The avatar stays hidden until a caller shows it through getAvatarHolder.
        avatarHolderView.setVisibility(GONE);

		a.recycle();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		boolean populated = super.dispatchPopulateAccessibilityEvent(event);
		// Fills in the checked flag only when the superclass added nothing.
		if (!populated) {
			event.setChecked(isChecked());
		}
		return populated;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (checkMarkDrawable != null) {
			int[] myDrawableState = getDrawableState();
			checkMarkDrawable.setState(myDrawableState);
			invalidate();
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Requests one extra slot so state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			ImageView.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (checkMarkDrawable != null) {
			final int height = checkMarkDrawable.getIntrinsicHeight();

			// Example: a view height of 60 and a mark height of 24 give y = 18. With a width of
			// 300, a mark width of 24 and a base padding of 8, the bounds span x 268 to 292.
			int y = getHeight() - height;
			y /= 2;

			checkMarkDrawable.setBounds(getWidth() - checkMarkWidth - basePaddingRight, y, getWidth() - basePaddingRight, y + height);
			checkMarkDrawable.draw(canvas);
		}
	}

	public void setCheckMarkDrawable(Drawable resid) {
		// The old mark is detached so it no longer drives invalidation or scheduling on this view.
		if (checkMarkDrawable != null) {
			checkMarkDrawable.setCallback(null);
			unscheduleDrawable(checkMarkDrawable);
		}
		if (resid != null) {
			resid.setCallback(this);
			resid.setVisible(getVisibility() == VISIBLE, false);
			resid.setState(CHECKED_STATE_SET);
			setMinimumHeight(resid.getIntrinsicHeight());
			checkMarkWidth = resid.getIntrinsicWidth();
			// The mark's room is added to the padding only, so basePaddingRight stays the edge the
			// mark is drawn against.
			paddingRight = checkMarkWidth + basePaddingRight;
			// Example: a base padding of 8 and a mark width of 24 give a right padding of 32.
			super.setPadding(getPaddingLeft(), getPaddingTop(), paddingRight, getPaddingBottom());
			resid.setState(getDrawableState());
		} else {
			// With no mark only the field is reset; the padding currently applied stays as it is.
			paddingRight = basePaddingRight;
		}

		checkMarkDrawable = resid;
		requestLayout();
	}

	@Override
	public void setChecked(boolean checked) {
		// An unchanged value skips the drawable state refresh.
		if (isChecked != checked) {
			isChecked = checked;

			refreshDrawableState();
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		// A later call replaces the whole right padding, mark room included, until
		// setCheckMarkDrawable runs again.
		basePaddingRight = right;
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}
}
