/*
 * Suggests hashtags by querying the "hashtags" table for values that start with the word at the
 * caret, with a "#" prefix added. HashtagsFilter builds the list on the filtering path,
 * publishResults copies it into the filter's own list, and the adapter's getCount, getItem and
 * getView read that list. An empty string at the end stands for a refresh row. Its label is hidden
 * while a refresh is running. An exact match empties the list instead.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.CrashAvoidanceHelper;

import java.util.ArrayList;

public class AutoCompleteHashTagsAdapter extends AutoCompleteBaseAdapter {

    private HashtagsFilter mFilter;

    public AutoCompleteHashTagsAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // getFilter creates the filter on demand, so before any published results the count is
        // zero.
        if (getFilter() != null && getFilter().getHashtags() != null) {
            return getFilter().getHashtags().size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        try {
            // An out-of-range index ends in the catch and returns null.
            return getFilter().getHashtags().get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Set only for the refresh placeholder, the single row whose content may be hidden.
        boolean hideItemContent = false;
        if (convertView == null) {
            convertView = getLayoutInflater()
                    .inflate(R.layout.list_item_hashtag, parent, false);
        }

        TextView hashtag = (TextView) convertView.findViewById(R.id.hashtag);

        try {
            // The empty string is the placeholder added by addDefaultItem, shown with the
            // localized refresh label.
            String hashtagAsText = (String) getItem(position);
            String hashtagString = hashtagAsText;
            if (hashtagString.equals("")) {
                hashtagString = CrashAvoidanceHelper.getString(getContext(), R.string.update_hashtags);
                hideItemContent = true;
            }

            hashtag.setText(hashtagString);
            convertView.setTag(hashtagString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Real rows are always shown, while the placeholder is hidden only during a refresh. Views
        // are reused, so both branches set visibility explicitly.
        if (!hideItemContent || !isRefreshInProgress()) {
            AutoCompleteHelper.showItemContent(convertView);
        } else {
            AutoCompleteHelper.hideItemContent(convertView);
        }
        return convertView;
    }

    @Override
    public HashtagsFilter getFilter() {
        if (mFilter == null) {
            mFilter = new HashtagsFilter(this);
        }
        return mFilter;
    }

    /**
     * Owns the displayed list. Only publishResults replaces its contents, and only when results
     * are non-empty.
     */
    protected static final class HashtagsFilter extends Filter {
        private final AutoCompleteBaseAdapter mAdapter;
        private final ArrayList<String> mHashtags;

        public HashtagsFilter(AutoCompleteBaseAdapter adapter) {
            mHashtags = new ArrayList<>();
            mAdapter = adapter;
        }

        /**
         * Appends the empty-string placeholder to the result list from performFiltering.
         */
        private void addDefaultItem(ArrayList<String> hashtags) {
            if (hashtags == null) hashtags = new ArrayList<>();
            hashtags.add("");
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<String> retVal = new ArrayList<>();
            FilterResults results = new FilterResults();
            boolean exactlyItemIsFound = false;
            if (constraint != null) {

                CharSequence word = AutoCompleteHelper.extractWord(constraint, getAdapter().getCursorPosition()).text;

                // "java" becomes "#java", giving the pattern "#java%", which matches stored
                // "#javascript". The text is not escaped, so a typed "%" or "_" keeps its LIKE
                // wildcard meaning.
                if (word.length() > 0 && word.charAt(0) != '#') {
                    word = "#" + word;
                }

                String searchString = word.toString();
                // Apostrophes become spaces because the text is joined into the SQL literal.
                searchString = searchString.replaceAll("\'", " ");
                // When empty searches are allowed, an empty word or a bare "#" is still queried.
                // The pattern "#%" or "%" then matches every tag. Otherwise it returns results
                // with count 0.
                if (getAdapter().isEmptySearchAllowed() || (!searchString.equals("") && !searchString.equals("#"))) {

                    String[] columns = new String[]{"id", "hashtag"};
                    Cursor hashCursor = getAdapter().getDb()
                            .query("hashtags", columns, "hashtag LIKE '" + searchString + "%'", null, null, null, "hashtag asc");

                    int count = hashCursor.getCount();
                    hashCursor.moveToFirst();

                    Log.i("AutoCompleteHashTags", "Found: " + count);
                    for (int i = 0; (i < count); i++) {
                        String hash = hashCursor.getString(1);
                        // The comparison ignores case. A match clears the list and stops the loop,
                        // so neither suggestions nor the refresh row are shown.
                        if (hash.equalsIgnoreCase(searchString)) {
                            exactlyItemIsFound = true;
                            retVal.clear();
                            break;
                        }
                        // Stored values are added unchanged, keeping their "#" prefix.
                        retVal.add(hashCursor.getString(1));
                        hashCursor.moveToNext();
                    }
                    hashCursor.close();
                } else {
                    return new FilterResults();
                }
            }

            // The placeholder goes last, only when enabled and without an exact match.
            if (!exactlyItemIsFound && getAdapter().hasRefreshItem()) {
                addDefaultItem(retVal);
            }

            results.values = retVal;
            results.count = retVal.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Empty results keep the previous list and only invalidate the view.
            if (results.count > 0) {
                getHashtags().clear();
                ArrayList<String> filteredHashtags = (ArrayList<String>) results.values;
                getHashtags().addAll(filteredHashtags);
                getAdapter().notifyDataSetChanged();
            } else {
                getAdapter().notifyDataSetInvalidated();
            }
        }

        public AutoCompleteBaseAdapter getAdapter() {
            return mAdapter;
        }

        public ArrayList<String> getHashtags() {
            return mHashtags;
        }
    }
}
