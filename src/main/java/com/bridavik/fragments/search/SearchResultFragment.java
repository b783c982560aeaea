/*
 * Searches tweets for the current term and shows them in the inherited list, but only while the
 * mode is "search_tweets". Both updateContent and onRefresh build SearchParams and start
 * SearchTweetsTask. The task picks a boundary tweet id from the adapter's first or last item, so
 * the adapter's current content decides whether newer or older tweets are fetched. Every path ends
 * by completing the pull-to-refresh indicator.
 */
package com.bridavik.fragments.search;

import android.os.Bundle;
import android.view.View;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.NetworkException;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.List;

public class SearchResultFragment extends BaseSearchFragment {

    @Override
    public void updateContent() 
    {
        if (mMode != null && mMode.equals("search_tweets"))
        {
            boolean networkAvailable = NetworkManager.getInstance().isNetworkAvailable();
            // Being offline or rate limited stops the search before any task starts, but the
            // refresh indicator is still completed.
            if(!networkAvailable || app2.getCachedApi().getTwitterApi().isRateLimited())
            {
                getPullToRefreshListView().onRefreshComplete();
                if(!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                {
                    // If the network is available, the rate limit must be the cause; otherwise the
                    // connection-failed sentence is used.
                    String text = networkAvailable ? CrashAvoidanceHelper.getString(this, R.string.alert_rate_limit_title) : CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence);
                    NetworkManager.broadcastError(this, new NetworkException(text), getActivity());
                }
                onError();
                return;
            }
            SearchParams searchParams = new SearchParams();
            searchParams.term = mTerm;
            searchParams.page = 1;
            searchParams.appending = false;

            showProgressBar();

            new SearchTweetsTask().execute(searchParams);        
        }
    }

    @Override
    protected void showContent() {
    }

    @Override
    public void onRefresh(boolean appending)
    {
        super.onRefresh(appending);
        
        SearchParams searchParams = new SearchParams();
        searchParams.term = mTerm;
        // The prefix increment advances the field before it is sent, so with page at 1 an
        // appending refresh requests page 2. A non-appending refresh sends 1 and leaves the field
        // unchanged.
        searchParams.page = appending ? ++page : 1;
        searchParams.appending = appending;
        new SearchTweetsTask().execute(searchParams);
    }

    /**
     * Shared failure cleanup: results already shown stay visible, and the empty views appear only
     * when the adapter holds nothing.
     */
    private void onError()
    {
        hideProgressBar();
        if(getListAdapter().getCount() == 0)
        {
            showEmptyViews();
        }
        getPullToRefreshListView().onRefreshComplete();
    }

    protected class SearchTweetsTask extends AsyncTask<SearchParams, Void, List<Tweet>> {

        boolean appending = false;

        @Override
        protected List<Tweet> doInBackground(SearchParams... params) {
            try {
                appending = params[0].appending;
                // An empty adapter gives id 0. Otherwise appending uses the last item's id minus
                // one and a refresh uses the first item's id plus one, so items 500 down to 400
                // give 399 or 501.
                return (getListAdapter().getCount() == 0 ) ? 
                    ((BridavikApplication) getActivity().getApplication()).getCachedApi()
                            .getTwitterApi().searchTwitter(params[0].term, 0, appending)
                    : ((BridavikApplication) getActivity().getApplication()).getCachedApi()
                            .getTwitterApi().searchTwitter(params[0].term, ((Tweet) getListAdapter().getItem(appending ? getListAdapter().getCount() - 1 : 0)).getId() + (appending ? -1 : 1), appending);
            } catch (Exception e) {
                // A failure is broadcast unless the app status is error, then logged, and the task
                // returns null.
                if(!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                {
                    NetworkManager.broadcastError(null, e, getActivity());
                }
                UCLogger.e("SearchResultActivity", "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Tweet> result) {
            hideProgressBar();
            if (result != null && result.size() > 0) 
            {
                ((TweetAdapter) getListAdapter()).addThreadedList(result);
                ((TweetAdapter)getListAdapter()).notifyDataSetChanged();
            } else 
            {
                if (getListAdapter().getCount() == 0) 
                    showEmptyViews();
            }
            getPullToRefreshListView().onRefreshComplete();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first search starts only once the activity exists, because the task reads the
        // application through getActivity().
        updateContent();
    }
}
