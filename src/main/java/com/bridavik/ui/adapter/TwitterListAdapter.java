/*
 * ListView adapter over a TwitterListArray that mixes two row kinds: label entries drawn as bold,
 * disabled dividers, and ordinary list entries drawn as plain text. getItemViewType separates the
 * kinds so ListView only hands back recycled views of the kind being bound, and isEnabled keeps
 * label rows from being selected. Lists arrive through a constructor, through addLists, which
 * appends, or through setTwitterListArray, which replaces; both methods notify observers. Colors
 * follow the current theme, and text size follows the header font size preference.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;

public class TwitterListAdapter extends BaseAdapter {
    protected static final String TAG = TwitterListAdapter.class.getName();
    private TwitterApiPlus twApi;
    private Activity activity;
    private LayoutInflater inflater;
    private OnListLoadedListener listLoadedListener;
    private TwitterListArray listArray;
    private BridavikPreferences prefs;

    public interface OnListLoadedListener {
        void listLoadFinished(TwitterListArray new_array);
    }

    private static class ViewHolder {
        public TextView text1;
    }

    /**
     * Starts with an empty array so that the first binds have a non-null list to read.
     */
    public TwitterListAdapter(Activity activity) {
        init( activity );
        listArray = new TwitterListArray();
        prefs = ((BridavikApplication)activity.getApplication()).getPrefs();
    }

    /**
     * values may be null; getCount then reports 0, and addLists creates a new array on its first
     * call.
     */
    public TwitterListAdapter(Activity activity, TwitterListArray values) {
        init( activity );
        listArray = values;
        prefs = ((BridavikApplication)activity.getApplication()).getPrefs();
    }

    private void init( Activity activity ) {
        this.activity = activity;
        twApi = ((BridavikApplication) activity.getApplication()).getCachedApi();
    }

    public void addLists(TwitterListArray addArray ) {
        // A null array is replaced by a new one built from addArray; otherwise the entries are
        // appended in place.
        if( listArray == null ) {
            listArray = new TwitterListArray(addArray);
        } else {
            listArray.addAll(addArray);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is created lazily from the parent's context on the first bind.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        ViewHolder holder;
        TwitterList twList = listArray.get(position);
        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout is chosen only on inflation; a recycled view keeps its layout, and the
            // view type split ensures it matches this row's kind.
            if (twList.isLabel) {
                convertView = inflater.inflate(R.layout.list_item_twitter_list_divider, null);
            } else {
                convertView = inflater.inflate(R.layout.list_item_twitterlist, null);
            }
            holder.text1= convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text1.setText( twList.getListname());
        if (twList.isLabel) {
            View dv = convertView.findViewById(R.id.divider1);
            holder.text1.setTypeface(null, android.graphics.Typeface.BOLD);
            BaseThemeParameters dividerTheme = ThemeHelper.getAdditionalThemeParameters();
            // Under the DARK theme the label uses the tweet name color and the divider uses the
            // secondary color; other themes use the primary color for the text and the small text
            // color for the divider.
            if (BridavikApplication.getApp().getPrefs().getThemeName().equals(BridavikPreferences.ThemeName.DARK)) {
                holder.text1.setTextColor(dividerTheme.getTweetNameColor());
                dv.setBackgroundColor(dividerTheme.getSecondaryColor());
            } else {
                holder.text1.setTextColor(theme.getPrimaryColor());
                dv.setBackgroundColor(dividerTheme.getSmallTextColor());
            }
            holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());
        } else {
            // Typeface, color and size are set on every bind, so a reused row carries nothing over
            // from its earlier data.
            holder.text1.setTypeface(null, android.graphics.Typeface.NORMAL);
            holder.text1.setTextColor(theme.getPrimaryColor());
            holder.text1.setTextSize( TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize() );
        }
        TweetAdapter.addSelectorIfNeeded(position, parent, convertView);
        return convertView;
    }

    public void setTwitterListArray(TwitterListArray values) {
        listArray = values;
        notifyDataSetChanged();
    }

    @Override
    public TwitterList getItem(int position) {
        return listArray.get(position);
    }

    @Override
    public int getCount() {
        return listArray == null ? 0 : listArray.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for labels and 0 otherwise; both values are below the count of 2 that
        // getViewTypeCount declares, as ListView requires.
        return (listArray.get(position)).isLabel ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Label rows are disabled so they cannot be clicked or selected.
        return !getItem(position).isLabel;
    }

    public void setOnListLoadListener(OnListLoadedListener listLoadedListener) {
        this.listLoadedListener = listLoadedListener;
    }
}
