/*
 * ListView adapter for trend locations, each row a name with an optional section header above it.
 * setItems copies the entries into the adapter's own list without notifying observers. getView
 * decides for each position whether the header shows and whether it reads countries or cities,
 * using theme colors captured in the constructor.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.solronex.model.twitter.TrendingLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Trend locations with section headers placed before the first item and where TYPE_COUNTRY
 * entries give way to TYPE_CITY.
 */
public class TrendingsAdapter extends BaseAdapter {
    private List<TrendingLocation> items = new ArrayList<>();
    private Context ctx;
    private BaseThemeParameters theme;

    public TrendingsAdapter(Context ctx) {
        this.ctx = ctx;
        theme = ThemeHelper.getAdditionalThemeParameters();
    }

    public void setItems(List<TrendingLocation> items) {
        // Copying keeps later changes to the caller's list from reaching the adapter.
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TrendingLocation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.partial_trend_with_header_list_item, null);

            ViewHolder vh = new ViewHolder();
            vh.titleView = (TextView) convertView.findViewById(android.R.id.text1);
            vh.headerView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(vh);
        }

        // The holder is read from the tag for both new and recycled views, so both paths bind the
        // same way.
        ViewHolder vh = (ViewHolder) convertView.getTag();

        vh.titleView.setText(getItem(position).getName());

        if (isItemWithHeader(position)) {
            vh.headerView.setVisibility(View.VISIBLE);
            // A TYPE_COUNTRY entry labels the header countries; any other type labels it cities.
            vh.headerView.setText(getItem(position).getType() == TrendingLocation.TYPE_COUNTRY ? R.string.countries : R.string.cities);
            vh.headerView.setTextColor(theme.getTweetNameColor());
        } else {
            // A recycled row may still have a visible header, so it is hidden explicitly.
            vh.headerView.setVisibility(View.GONE);
        }

        vh.titleView.setTextColor(theme.getPrimaryColor());

        return convertView;
    }

    private boolean isItemWithHeader(int position) {
        // Position 1 always has a header; elsewhere a header appears where a TYPE_CITY entry
        // follows a TYPE_COUNTRY one. For types country, country, country, city, city, positions 1
        // and 3 get headers and positions 2 and 4 do not.
        if (position == 1) {
            return true;
        } else {
            return getItem(position).getType() == TrendingLocation.TYPE_CITY
                    && getItem(position - 1).getType() == TrendingLocation.TYPE_COUNTRY;
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView headerView;
    }
}
