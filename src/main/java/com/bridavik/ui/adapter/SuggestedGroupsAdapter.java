/*
 * ListView adapter that shows the name of each Suggestion in a list_item_group row. Each row
 * caches its label in an ItemHolder stored as the view's tag. setItems swaps the backing list and
 * notifies observers, and a null list counts as empty.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.model.twitter.Suggestion;

import java.util.List;

public class SuggestedGroupsAdapter extends BaseAdapter {

  private Context mContext;
  private List<Suggestion> mGroups;
  private int mTextSize;

  static private class ItemHolder {

    TextView label;

    public ItemHolder(View view) {
      label = (TextView) view.findViewById(R.id.label);
    }
  }

  public SuggestedGroupsAdapter(Context context, List<Suggestion> groups, int textSize) {
    this.mContext = context;
    this.mGroups = groups;
    this.mTextSize = textSize;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    if (view == null) {
      view = LayoutInflater.from(getContext())
          .inflate(R.layout.list_item_group, parent, false);
    }

    // The tag check also covers a recycled view that never got a holder, so one is created and
    // attached the first time it is needed.
    ItemHolder holder = (ItemHolder) view.getTag();
    if (holder == null) {
      holder = new ItemHolder(view);
      view.setTag(holder);
    }

    Suggestion suggestion = (Suggestion) getItem(position);
    holder.label.setText(suggestion.getName());
    // A text size of 0 or less keeps the layout's own size, while a positive value such as 16 is
    // applied to every row.
    if (mTextSize > 0) {
      holder.label.setTextSize(mTextSize);
    }
    return view;
  }

  public void setItems(List<Suggestion> groups) {
    this.mGroups = groups;
    notifyDataSetChanged();
  }

  public Context getContext() {
    return mContext;
  }

  @Override
  public int getCount() {
    return (mGroups != null) ? mGroups.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return (mGroups != null) ? mGroups.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change whenever setItems replaces the list.
    return position;
  }
}
