/*
 * Lists users matching the search term and opens a profile when one is tapped. Refreshes run
 * through SearchPeopleTask one at a time. A fresh load sends page 0 and replaces the adapter's
 * users, while an append sends the next page number and adds to them. After each response, a page
 * of exactly 20 users keeps paging on, and any other count turns off both appending and pull-up.
 */
package com.bridavik.fragments.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.SearchUsersAdapter;
import com.solronex.async.AsyncTask;

import java.util.List;

public class SearchPeopleFragment extends BaseSearchFragment {
    private SearchPeopleTask searchTask;
    /**
     * Becomes false after a short page, which blocks further appends until a full page arrives.
     */
    private boolean isFullPage = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View arg1, int index, long arg3) {
                int headerCount = getListView().getHeaderViewsCount();
                // Header rows shift list positions, so their count is subtracted to get the
                // adapter index.
                User user = (User) getListAdapter().getItem(index - headerCount);
                ActivityHelper.showProfile(getActivity(), user, -1);
            }
        });

        // Loads the first page as soon as the list exists.
        updateContent();


    }

    @Override
    public void onRefresh(boolean appending) {

        if ((searchTask != null && searchTask.getStatus() !=  AsyncTask.Status.FINISHED)
                || (! isFullPage && appending)) {
            // When a search is running or no more pages exist, the refresh is ended at once on the
            // UI thread, so the indicators do not stay visible.
            getActivity().runOnUiThread(() -> {
                hideProgressBar();
                getPullToRefreshListView().onRefreshComplete();
            });

        } else {
            SearchParams params = new SearchParams();
            params.term = mTerm;
            // A fresh load resets the counter to 1 but sends page 0, which onPostExecute uses to
            // replace the list rather than add to it; an append from page 1 sends 2.
            if (!appending) page = 1;
            params.page = appending ? ++page : 0;
            searchTask = new SearchPeopleTask();
            searchTask.execute(params);
        }
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    protected void initContent() {
        setListAdapter(new SearchUsersAdapter(getActivity(), mTerm) {

        });
    }

    private class SearchPeopleTask extends AsyncTask<SearchParams, Void, List<User>> {

        boolean appending = false;
        SearchParams params = null;

        @Override
        protected List<User> doInBackground(SearchParams... params) {
            List<User> users = null;
            try {

                this.params = params[0];
                appending = params[0].appending;
                users = ((BridavikApplication) getActivity().getApplication()).getCachedApi().getTwitterApi().getSearchUsers(params[0].page, params[0].term);

                // Only a page of exactly 20 users counts as full.
                if (users == null || users.isEmpty() || users.size() != 20) {
                    isFullPage = false;
                    getPullToRefreshListView().setPullUpEnabled(false);
                } else {
                    isFullPage = true;
                }


            } catch (Exception e) {

                NetworkManager.broadcastError(null, e,
                        getActivity());
            }

            return users;
        }

        @Override
        protected void onPostExecute(List<User> users) {

            if (users != null && users.size() > 0) {
                // Page 0 marks a fresh load.
                if (this.params.page == 0)
                    ((SearchUsersAdapter) getListAdapter()).setUsers(users);
                else
                    ((SearchUsersAdapter) getListAdapter()).addThreadedList(users);
            } else {
                // Any empty or failed response shows the empty view, even when appending to a list
                // that already has users.
                showEmptyViews();
            }

            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts.
            showProgressBar();
        }
    }

}
