/*
 * Lists muted client names as strings and appends one add-entry row after them. getView gets the
 * row's object from getItem and reuses the recycled view only when its tag matches that row's
 * kind. Otherwise it has the base class inflate a new view, then fills in either the client name
 * or the add-entry icon and text.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.AddEntryListItem;

import java.util.ArrayList;

public class MutedClientsAdapter extends MutedBaseAdapter {
    
    private ArrayList<String> mItems;
    
    private Object mCurrentItem;
    
    public MutedClientsAdapter(Context context, int accountId) {
        super(context, accountId);
    }
    
    @Override
    protected int getItemLayout() {
        return R.layout.list_item_muted_client;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mCurrentItem = getItem(position);
        
        // A recycled view is kept only if its tag is "regular" for a client string or "addentry"
        // for the last row, so a row never binds into the wrong layout.
        if (convertView == null || !canReuseView(mCurrentItem, convertView)) {
            convertView = createView(mCurrentItem);
        }
        
        if (mCurrentItem instanceof String) {
            TextView clientText = convertView.findViewById(R.id.client);
            clientText.setText((String)mCurrentItem);
            clientText.setTextColor(getTheme().getPrimaryColor());
        } else if (mCurrentItem instanceof AddEntryListItem) {
            bindAddEntryItem(convertView, (AddEntryListItem)mCurrentItem);
        }
        
        return convertView;
    }
    
    @Override
    public int getCount() {
        // The extra one is the add-entry row, so an empty list still gives a count of 1.
        return getItems().size() + 1;
    }
    
    @Override
    public Object getItem(int position) {
        return position < getItems().size() ? getItems().get(position) : getLastItem();
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public ArrayList<String> getItems() {
        if (null == mItems) {
            mItems = new ArrayList<String>();
        }
        
        return mItems;
    }
    
    public void setItems(ArrayList<String> items) {
        // Keeps the caller's list object itself, so edits made to it later show up after the next
        // notify; passing null makes getItems start a new empty list.
        mItems = items;
        notifyDataSetChanged();
    }
    
    @Override
    protected boolean isDataItem(Object item) {
        return item != null && item instanceof String ? true : false;
    }
}
