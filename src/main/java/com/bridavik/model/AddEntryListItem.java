/*
 * View model that holds the label and icon for an "add entry" row, both read once from the
 * context's resources and theme.
 */
package com.bridavik.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bridavik.R;
import com.bridavik.helper.ThemeHelper;

/**
 * Simple view model that represents the "Add entry" element
 * 
 */
public class AddEntryListItem {
    private String mText;
    private Drawable mIcon;

    public AddEntryListItem(Context context) {
       // With a null context both fields stay null, so getIcon and getText return null.
       if (context != null) {
           mText = context.getResources().getString(R.string.list_add_entry);
           mIcon = ThemeHelper.getStyledDrawableByName(context, "ic_list_add_entry");
       } 
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getText() {
        return mText;
    }
}
