/*
 * Lists muted users, each shown as a name and a screen name, and ends with one add-entry row.
 * getView fetches the row object, keeps the recycled view only when its tag fits that object, and
 * otherwise inflates a new one through the base class. It then binds either the user's fields or
 * the add-entry item. Unlike the string-based adapters, setItems copies the given users into a
 * list this adapter owns.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.AddEntryListItem;
import com.bridavik.model.MutedUser;

import java.util.ArrayList;

public class MutedUsersAdapter extends MutedBaseAdapter {
    
    private ArrayList<MutedUser> mItems;
    
    private Object mCurrentItem;
    
    public MutedUsersAdapter(Context context, int accountId) {
        super(context, accountId);
    }
    
    @Override
    protected int getItemLayout() {
        return R.layout.list_item_muted_user;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mCurrentItem = getItem(position);
        
        if (convertView == null || !canReuseView(mCurrentItem, convertView)) {
            convertView = createView(mCurrentItem);
        }
        
        if (mCurrentItem instanceof MutedUser) {
            TextView userNameText = convertView.findViewById(R.id.user_name);
            // The name uses the theme's primary color and the screen name below uses the secondary
            // color, so the two fields look different.
            userNameText.setText(((MutedUser)mCurrentItem).user_name);
            userNameText.setTextColor(getTheme().getPrimaryColor());
            
            TextView userScreenNameText = convertView.findViewById(R.id.user_screenname);
            userScreenNameText.setText(((MutedUser)mCurrentItem).user_screen_name);
            userScreenNameText.setTextColor(getTheme().getSecondaryColor());
        } else if (mCurrentItem instanceof AddEntryListItem) {
            bindAddEntryItem(convertView, (AddEntryListItem)mCurrentItem);
        }
        
        return convertView;
    }
    
    @Override
    public int getCount() {
        // The extra one is the add-entry row, so no users still means one row.
        return getItems().size() + 1;
    }
    
    @Override
    public Object getItem(int position) {
        return position < getItems().size() ? getItems().get(position) : getLastItem();
    }
    
    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when users before it are added or
        // removed.
        return position;
    }
    
    @Override
    public void setAccountId(int accountId) {
        super.setAccountId(accountId);
    }
    
    public ArrayList<MutedUser> getItems() {
        if (null == mItems) {
            mItems = new ArrayList<MutedUser>();
        }
        
        return mItems;
    }
    
    public void setItems(ArrayList<MutedUser> items) {
        if (null == mItems) {
            mItems = new ArrayList<MutedUser>();
        }
        
        // Clearing and then adding copies the users into this adapter's own list, so later changes
        // to the caller's list do not reach the adapter; items must not be null.
        getItems().clear();
        getItems().addAll(items);
        notifyDataSetChanged();
    }
    
    @Override
    protected boolean isDataItem(Object item) {
        return item != null && item instanceof MutedUser ? true : false;
    }
}
