/*
 * Horizontal row with a label and a single-line text field, inflated in init, used to edit one
 * profile value and tell whether it changed. setValue and notifyDataChanged record a baseline of
 * the text, and hasChanges compares the field's current text against it. Focus is tracked from the
 * inner field's focus events, and isFocused and getWindowToken answer for the field instead of the
 * row.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.os.IBinder;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents view for internal user profile properties entering
 */
public class ProfileTextItemView extends LinearLayout {


    private EditText mField;
    private TextView mLabel;
    private boolean mIsFocused;
    private CharSequence mCachedValue;

    public ProfileTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileTextItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProfileTextItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // An empty baseline means hasChanges stays false while the field is empty.
        mCachedValue = "";

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaches the layout to this row; the label and value ids must exist in it, since the
        // field is used straight away below.
        View inflatedContent = inflater.inflate(R.layout.partial_profile_text_item, this, true);
        mLabel = (TextView) inflatedContent.findViewById(R.id.item_label);
        mField = (EditText) inflatedContent.findViewById(R.id.item_value);
        mField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mIsFocused = hasFocus;
            }
        });
        setSingleLine(true);
    }

    /**
     * Sets max length to internal EditText, replacing any length filter set before
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        // Keeps every other filter and drops any earlier length filters, so repeated calls leave
        // exactly one length limit.
        List<InputFilter> editFilters = new ArrayList<>();

        for(InputFilter filter : mField.getFilters()) {
            if(!(filter instanceof InputFilter.LengthFilter)) {
                editFilters.add(filter);
            }
        }
        editFilters.add(new InputFilter.LengthFilter(maxLength));
        mField.setFilters(editFilters.toArray(new InputFilter[editFilters.size()]));
    }

    public void setValue(CharSequence value) {
        mField.setText(value);
        // The given value becomes the new baseline; a null value makes hasChanges return false.
        mCachedValue = value;
    }

    public CharSequence getValue() {
        return mField != null ? mField.getText() : null;
    }

    @Override
    public IBinder getWindowToken() {
        return mField != null ? mField.getWindowToken() : null;
    }

    public boolean hasChanges() {
        // Compares text content only, ignoring spans; the result is false when any of the parts is
        // null.
        return mField != null && mCachedValue != null && mField.getText() != null && !mField.getText().toString().equals(mCachedValue.toString());
    }

    @Override
    public boolean isFocused() {
		return mIsFocused;
	}

    /**
     * Use this function to notify data changes
     */
    public void notifyDataChanged() {
        // Takes a String snapshot of the current text so later edits in the field do not move the
        // baseline.
        mCachedValue = new String(getValue().toString());
    }

    public void setHint(int resId) {
        mField.setHint(resId);
    }

    public void setLabel(int resId) {
        mLabel.setText(resId);
    }

    public void setSingleLine(boolean singleline) {
        mField.setSingleLine(singleline);
    }
}
