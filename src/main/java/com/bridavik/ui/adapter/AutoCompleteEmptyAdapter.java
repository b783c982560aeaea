package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

/**
 * Adapter for fields that offer no suggestions: it never holds an item, so the drop-down stays
 * closed whatever is typed.
 */
public class AutoCompleteEmptyAdapter extends AutoCompleteBaseAdapter {

    private EmptyFilter mFilter;

    public AutoCompleteEmptyAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new EmptyFilter();
        }
        return mFilter;
    }

    private static final class EmptyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = 0;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // nothing to show
        }
    }
}
