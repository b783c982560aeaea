/*
 * Suggests users from the "followers" table, 20 rows per page, ordered by name ignoring case.
 * performFiltering takes the word at the caret and drops a leading "@". It then resets paging and
 * loads the first page synchronously through getPage. publishResults replaces mItems and counts
 * one page as loaded. loadNextPage then runs getPage for the stored term on an AsyncTask and
 * appends the rows in its listener. Subclasses choose the scope condition through getUsersScope.
 * Each page can end with a placeholder user with a fixed id that renders as a refresh row.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;

public abstract class AutoCompleteUsersAdapter extends AutoCompleteBaseAdapter {

    private static final String TAG = "AutoCompleteUsersAdapter";
    /**
     * getPage reads the first six columns by index, in this order, and is_in_circle by name.
     */
    private static final String PROJECTION = "_id, name, screenname, location, profileimageurl, url, lastupdate, dirty, is_in_circle";

    /**
     * Serves as the LIMIT and as the multiplier for OFFSET.
     */
    private static final int ITEMS_PER_PAGE = 20;
    /**
     * Displayed rows, replaced by publishResults and extended by the next-page listener.
     */
    private final ArrayList<User> mItems;
    private Filter mFilter;
    /**
     * When false, getPage excludes the active account's own screen name.
     */
    private boolean includeYourself = true;

    public AutoCompleteUsersAdapter(Context context) {
        super(context);
        this.mItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_follower, parent, false);
        }

        ImageView userImage = (ImageView) convertView.findViewById(R.id.user_image);
        TextView names = (TextView) convertView.findViewById(R.id.user_name);
        TextView screenname = (TextView) convertView.findViewById(R.id.user_screenname);

        // getItem has no guard, so an out-of-range position throws, unlike the client and hashtag
        // adapters.
        User user = (User) getItem(position);

        // this id marks the "refresh" placeholder item
        if (user.id != 2131821448L) {
            // Real users load an avatar and show "@" plus the screen name. The placeholder gets
            // the loading drawable and no screen name.
            AvatarLoadingHelper.loadProfileImage(this, userImage, user.getAvatarHash(), user.profileImageUrl);
            screenname.setText("@" + user.screenName);
        } else {
            userImage.setImageResource(R.drawable.ic_avatar_loading);
            screenname.setText("");
        }

        // For the placeholder, the name is the refresh label set by addDefaultItem, so the tag
        // holds that label too.
        names.setText(user.name);
        convertView.setTag(user.screenName);

        // The placeholder's image is always invisible, and its content is hidden while a refresh
        // runs. Reused views for real users set the image visible again.
        if (user.id == 2131821448L) {
            userImage.setVisibility(View.INVISIBLE);
            if (isRefreshInProgress()) {
                AutoCompleteHelper.hideItemContent(convertView);
            } else {
                AutoCompleteHelper.showItemContent(convertView);
            }
        } else {
            userImage.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new AutoCompleteUsersFilter();
        }
        return mFilter;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are user ids, so the placeholder reports its fixed id.
        return ((User) getItem(position)).getId();
    }

    public boolean isIncludeYourself() {
        return includeYourself;
    }

    public void setIncludeYourself(final boolean includeYourself) {
        this.includeYourself = includeYourself;
    }

    protected abstract Users getUsersScope();

    protected enum Users {
        FOLLOWING,
        FOLLOWERS,
        ALL
    }

    /**
     * Keeps the last search term and the loaded page count between filtering and later
     * loadNextPage calls, so each next page continues where the previous one ended.
     */
    protected class AutoCompleteUsersFilter extends Filter {
        private String mLastQueryTerm = null;
        private int mPagesLoaded = 0;

        private void addDefaultItem(ArrayList<User> users) {
            String refreshString = (String) getContext().getResources().getText(R.string.update_followers);
            // The placeholder uses the fixed id and the refresh label as both name and screen
            // name. The view code checks that id.
            User defaultItem = new User(2131821448L, refreshString, refreshString, null, null, null, null, false, false, null);
            if (users == null) users = new ArrayList<>();
            users.add(defaultItem);
        }

        /**
         * Loads the page at the current mPagesLoaded. For example, mPagesLoaded 2 gives LIMIT 20
         * OFFSET 40.
         */
        private FilterResults getPage(String constraint) {
            if (constraint == null) {
                // A null term also clears any stored exact match before returning empty results.
                setExactlyItemIsFound(false);
                return new Filter.FilterResults();
            }

            ArrayList<User> retVal = new ArrayList<>();
            FilterResults results = new FilterResults();
            boolean exactlyItemIsFound = false;

            AccountManager manager = AccountManager.getInstance();
            // With no manager or no active account, the query uses account 1 and excludes no
            // screen name.
            int accountId = 1;
            String screenName = null;
            if (manager != null) {
                TwitterAccount acc = manager.getActiveAccount();
                if (acc != null) {
                    accountId = acc.getAccountId();

                    screenName = isIncludeYourself() ? null : acc.getUsername();
                }
            }

            // String.format fills %1$s with the LIKE pattern for both columns and %2$s with the
            // scope condition. For example, "ann" becomes "ann%" through frmtFilter, whose "%%"
            // yields the single trailing "%".
            String sql = "SELECT " + PROJECTION + " FROM followers WHERE (screenname LIKE '%1$s' OR name LIKE '%1$s') %2$s ORDER BY name COLLATE NOCASE ASC LIMIT " +
                    ITEMS_PER_PAGE +
                    " OFFSET " + String.valueOf(mPagesLoaded * ITEMS_PER_PAGE);

            String frmtFilter = "%1$s%%";
            String filterString = String.format(frmtFilter, constraint);
            Cursor followerCursor;
            // The three scopes differ only in the isfollower condition: 1 for FOLLOWERS, 0 for
            // FOLLOWING, none for ALL.
            switch (getUsersScope()) {
                case FOLLOWERS:
                    followerCursor = getDb().rawQuery(String.format(sql, filterString,
                            "AND isfollower=1 AND account=" + accountId + (screenName != null ? " AND screenname != '" + screenName + "'" : "")), null);
                    break;
                case FOLLOWING:
                    followerCursor = getDb().rawQuery(String.format(sql, filterString,
                            "AND isfollower=0 AND account=" + accountId + (screenName != null ? " AND screenname != '" + screenName + "'" : "")), null);
                    break;
                case ALL:
                    followerCursor = getDb().rawQuery(String.format(sql, filterString,
                            "AND account=" + accountId + (screenName != null ? " AND screenname != '" + screenName + "'" : "")), null);
                    break;
                default:
                    return new Filter.FilterResults();
            }

            // Reset before scanning, so an exact item from an earlier search does not survive this
            // one.
            setExactlyItemIsFound(false);
            while (followerCursor.moveToNext()) {
                User user = new User(followerCursor.getInt(0), followerCursor.getString(1),
                        followerCursor.getString(2), followerCursor.getString(3),
                        null,
                        followerCursor.getString(4),
                        followerCursor.getString(5), false,
                        false, null);
                int isInCircle = followerCursor.getInt(followerCursor.getColumnIndex("is_in_circle"));
                user.setInCircle(isInCircle != 0);

                // Only the screen name is compared, ignoring case, against the term without "@". A
                // match stores that user as the exact item and empties the list, so publishResults
                // invalidates instead of showing rows.
                if (user.getScreenName().equalsIgnoreCase(constraint)) {
                    exactlyItemIsFound = true;
                    setExactlyItemIsFound(true);
                    setExactlyItem(user);
                    retVal.clear(); // if the query word matches exactly one user then we don't need to
                    // continue the cycle
                    break;
                } else {
                    retVal.add(user);
                }
            }
            UCLogger.i(TAG, "Results: " + followerCursor.getCount());
            followerCursor.close();

            // Each page ends with the placeholder when it is enabled and no exact match was found.
            if (!exactlyItemIsFound && hasRefreshItem()) {
                addDefaultItem(retVal);
            }

            results.values = retVal;
            results.count = retVal.size();

            return results;
        }

        /**
         * With no listener, getPage runs on the calling thread. performFiltering relies on this to
         * return results directly.
         */
        private FilterResults loadPage(String constraint) {
            return loadPage(constraint, null);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            if (constraint != null) {
                CharSequence word = AutoCompleteHelper.extractWord(constraint, getCursorPosition()).text;

                // A leading "@" is dropped, so "@ann" searches "ann".
                if (word.length() > 0 && word.charAt(0) == '@') {
                    word = word.subSequence(1, word.length());
                }

                String searchString = word.toString();
                // Apostrophes become spaces because the term is joined into the SQL literal.
                searchString = searchString.replaceAll("\'", " ");
                // When empty searches are allowed, an empty term gives the pattern "%", which
                // matches every user in scope.
                if (!isEmptySearchAllowed() && searchString.equals("")) {
                    return new Filter.FilterResults();
                }

                // The term is kept for loadNextPage, and paging restarts at offset 0.
                mLastQueryTerm = searchString;
                mPagesLoaded = 0;

                return loadPage(searchString);
            }
            return new Filter.FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                // Counting the first page as loaded makes the next page start at OFFSET 20. Empty
                // results leave the current items unchanged.
                mPagesLoaded = 1;
                mItems.clear();
                ArrayList<User> filteredItems = (ArrayList<User>) results.values;
                mItems.addAll(filteredItems);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * With a listener, the query runs in an AsyncTask and this returns null. The listener
         * receives the results later.
         */
        private FilterResults loadPage(String constraint, LoadPageListener listener) {
            if (listener != null) {
                LoadPageAsyncTask task = new LoadPageAsyncTask(listener);
                task.execute(constraint);
                return null;
            } else {
                return getPage(constraint);
            }
        }

        /**
         * Before any filtering, the term is null, so getPage returns empty results and the
         * listener only invalidates.
         */
        public void loadNextPage() {
            loadPage(mLastQueryTerm, new LoadPageListener<FilterResults>() {
                @Override
                public void onComplete(FilterResults results) {
                    // For example, mItems holds 20 users plus a placeholder and the new page holds
                    // 15 users plus a placeholder. The old placeholder is removed and 16 items are
                    // appended, giving 36 items and mPagesLoaded 2.
                    ArrayList<User> newItems = results.count > 0 ? (ArrayList<User>) results.values : new ArrayList<User>();
                    boolean pageHasPlaceholder = !newItems.isEmpty() && newItems.get(newItems.size() - 1).id == 2131821448L;
                    // A page holding only the placeholder has no new rows.
                    if (newItems.size() > (pageHasPlaceholder ? 1 : 0)) {
                        // The page ends with its own placeholder, so the list's old one is dropped.
                        if (pageHasPlaceholder && !mItems.isEmpty() && mItems.get(mItems.size() - 1).id == 2131821448L) {
                            mItems.remove(mItems.size() - 1);
                        }
                        mItems.addAll(newItems);
                        // The count advances only when rows were appended, so an empty page leaves
                        // the offset unchanged for the next call.
                        ++mPagesLoaded;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            });
        }

        private class LoadPageAsyncTask extends AsyncTask<String, Void, FilterResults> {
            private final LoadPageListener mListener;

            public LoadPageAsyncTask(LoadPageListener listener) {
                super();
                mListener = listener;
            }

            @Override
            protected FilterResults doInBackground(String... params) {
                // Missing or empty params give empty results instead of a query.
                if (params == null || params.length == 0) {
                    return new FilterResults();
                }

                String term = params[0];
                return getPage(term);
            }

            @Override
            protected void onPostExecute(FilterResults filterResults) {
                super.onPostExecute(filterResults);

                // Hands the background result to the listener. loadNextPage's listener then
                // updates mItems.
                if (mListener != null) {
                    mListener.onComplete(filterResults);
                }
            }
        }

    }
}
