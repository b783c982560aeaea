package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.AddEntryListItem;

/**
 * Base for the muted-entry lists. Every list shows its data rows followed by one trailing "add
 * entry" row, and subclasses must keep getCount() equal to their data size plus one.
 */
public abstract class MutedBaseAdapter extends BaseAdapter {
    
    protected int accountId;
    
    private final LayoutInflater mInflater;
    
    private AddEntryListItem mLastItem;
    
    /**
     * Set by every notifyDataSetChanged() and cleared only by resetDataSetChanged(), so subclasses
     * can tell whether data changed since they last checked.
     */
    private boolean mDataSetChanged;
    
    private BaseThemeParameters mTheme;
    
    public MutedBaseAdapter(Context context, int accountId) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLastItem = new AddEntryListItem(context);
        mTheme = ThemeHelper.getAdditionalThemeParameters();
        this.accountId = accountId;
    }
    
    /**
     * Checks if view can be reused.
     *
     * @param item the data item
     * @param view the view to reuse
     * @return true if view can be reused, false otherwise
     */
    protected boolean canReuseView(Object item, View view) {
        // A view is reused only when its String tag matches the kind of item. Null items and items
        // of any other type always get a fresh view.
        if (item != null) {
            if (isDataItem(item)) {
                if (view.getTag() == null || !(view.getTag() instanceof String)) {
                    return false;
                } else {
                    return ((String)view.getTag()).equals("regular");
                }

            } else if (item instanceof AddEntryListItem) {
                if (view.getTag() == null || !(view.getTag() instanceof String)) {
                    return false;
                } else {
                    return ((String)view.getTag()).equals("addentry");
                }
            }
        }
        return false;
    }
    
    /**
     * Binds add entry list item to the view.
     *
     * @param view the view to bind data
     * @param item the data item
     */
    protected void bindAddEntryItem(View view, AddEntryListItem item) {
        // A null view is skipped, which happens when createView() received an item of no known
        // kind.
        if (view != null) {
            ImageView iconImage = view.findViewById(R.id.icon);
            iconImage.setImageDrawable(item.getIcon());
            TextView textText = view.findViewById(R.id.text);
            textText.setText(item.getText());
            textText.setTextColor(getTheme().getPrimaryColor());
        }
    }
    
    /**
     * Creates new empty view for {@code itemData}
     *
     * @param itemData the data item
     * @return new view for {@code itemData}
     */
    protected View createView(Object itemData) {
        // Returns null for a null item or an item that is neither a data item nor an
        // AddEntryListItem, so callers binding the result must not get such items.
        View view = null;
        if (itemData != null) {
            if (isDataItem(itemData)) {
                view = mInflater.inflate(getItemLayout(), null);
                // The tag written here is what canReuseView() compares against, so the two strings
                // must stay in step.
                view.setTag("regular");
            } else if (itemData instanceof AddEntryListItem) {
                view = mInflater.inflate(R.layout.list_item_add_entry, null);
                view.setTag("addentry");
            }
        }
                
        return view;
    }
    
    /**
     * Returns the layout of data item view.
     */
    protected abstract int getItemLayout();
    
    /**
     * Checks if {@code item} is data item or not.
     *
     * @param item the item to be checked
     * @return true if {@code item} is data item, false otherwise
     */
    protected abstract boolean isDataItem(Object item);
    
    protected boolean isDataSetChanged() {
        return mDataSetChanged;
    }
    
    protected AddEntryListItem getLastItem() {
        return mLastItem;
    }
    
    protected BaseThemeParameters getTheme() {
        return mTheme;
    }
    
    /**
     * Sets the account to which this adapter is connected
     *
     * @param accountId the account id to be set
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
        notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
        // The flag is set before the base notification so observers reacting to the change already
        // see it as true.
        mDataSetChanged = true;
        super.notifyDataSetChanged();
    }
    
    /**
     * Refreshes observers without raising the changed flag, leaving a pending change to be handled
     * later.
     */
    public void notifyPostponedDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    protected void resetDataSetChanged() {
        mDataSetChanged = false;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Type 0 is the trailing add-entry row and type 1 is a data row. This only holds while the
        // add-entry item is always last, e.g. with a count of 4, position 3 is type 0.
        return position == getCount() - 1 ? 0 : 1;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType().
        return 2;
    }
}
