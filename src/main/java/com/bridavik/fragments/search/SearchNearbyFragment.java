/*
 * Shows tweets near the device's location. On creation it shows progress and starts a
 * network-provider location task. The first exact or approximate fix stores lat and lon, triggers
 * a fresh refresh and stops the task, while a failure broadcasts an error and shows the empty
 * view. Each refresh packs the term, coordinates and page into SearchParams and runs
 * SearchNearbyTask. That task requests up to 50 results, bounded by a listed tweet id, and adds
 * them to the adapter.
 */
package com.bridavik.fragments.search;

import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.legacytasks.GPSUpdateTask;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;

import java.util.List;

public class SearchNearbyFragment extends BaseSearchFragment {

    private SearchNearbyTask mSearchNearbyTask;
    private GPSUpdateTask gpsTask;
    /**
     * Coordinates stay 0 until a location fix arrives.
     */
    private double lon = 0;
    private double lat = 0;
    /**
     * Bound to the looper of the thread that creates the fragment; used to post view changes from
     * the location failure callback.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the search as already saved, so the base class never offers the save action here.
        mSaved = true;

        // A missing mode or the general mode clears the term, which also skips the base menu setup
        // in onCreateOptionsMenu.
        if (mMode == null  ||  mMode.equals("search_nearby_general")) {
            mTerm = null;
        }

        showProgressBar();
        initGPSTask();

        // Set navigation bar title
        if (getActivity() instanceof AppCompatActivity) {
            try {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.general_nearby);
            } catch (Exception e) {
                // no op
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a non-empty term reaches the base menu setup.
        if (mTerm != null && mTerm.length() > 0)
            super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh(boolean appending) {

        // Ignores the request while an earlier search is still pending or running, so only one
        // search runs at a time.
        if (mSearchNearbyTask != null && mSearchNearbyTask.getStatus() !=  AsyncTask.Status.FINISHED)
            return;

        SearchParams params = new SearchParams();
        params.appending = appending;
        params.term = mTerm;
        // Appending advances the shared page counter, for example from 1 to 2; a fresh load sends
        // page 1 and leaves the counter unchanged.
        if (appending) {
            page++;
            params.page = page;
        } else {
            params.page = 1;
        }

        params.lat = lat;
        params.lon = lon;
        mSearchNearbyTask = new SearchNearbyTask();
        mSearchNearbyTask.execute(params);

    }

    @Override
    public void onStop() {
        super.onStop();
        gpsTask.stopService();
    }

    @Override
    public void updateContent() {
        // Restarts location only if a task was created before; the next fix then reloads the list.
        if (gpsTask != null) {
            initGPSTask();
        }
    }

    private void initGPSTask () {
        gpsTask = new GPSUpdateTask(getActivity(), handler, LocationManager.NETWORK_PROVIDER,
                new GPSUpdateTask.OnLocationFixListener() {

                    @Override
                    public void onLocationFix(GPSUpdateTask task, Address address) {
                        lat = address.getLatitude();
                        lon = address.getLongitude();

                        // The list is refreshed before stopping, and the approximate-fix callback
                        // does the same, so updates end after the first fix of either kind.
                        onRefresh(false);
                        gpsTask.stopService();
                    }

                    @Override
                    public void onApproxLocationFix(GPSUpdateTask task, Address address) {
                        lat = address.getLatitude();
                        lon = address.getLongitude();

                        onRefresh(false);
                        gpsTask.stopService();
                    }

                    @Override
                    public void onLocationFailed(GPSUpdateTask task, CharSequence fixedFor) {
                        NetworkManager.broadcastError(700, getActivity());
                        // Posted through the handler so the view changes run on its looper.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                hideProgressBar();
                                showEmptyViews();
                            }
                        });
                    }
                });

    }

    @Override
    protected void initContent() {
        super.initContent();
    }

    private class SearchNearbyTask extends AsyncTask<SearchParams, Void, List<Tweet>> {

        private boolean appending = false;
        @Override
        protected List<Tweet> doInBackground(SearchParams... params) {
            List<Tweet> tweets = null;
            try {

                appending = params[0].appending;
                // An empty list passes 0 as the id bound. Otherwise appending asks for tweets
                // older than the last item (a last id of 1000 sends 999), and a fresh load passes
                // the first item's id.
                if (getListAdapter().getCount() == 0) {
                    tweets = ((BridavikApplication) getActivity().getApplication()).getCachedApi().getTwitterApi().searchTwitterLocation(params[0].term, params[0].lat, params[0].lon, 50, 0, appending);
                } else {
                    tweets = ((BridavikApplication) getActivity().getApplication()).getCachedApi().getTwitterApi().searchTwitterLocation(mTerm, params[0].lat, params[0].lon, 50, (appending) ? (((Tweet) getListAdapter().getItem(getListAdapter().getCount() - 1)).getId() - 1) : (((Tweet) getListAdapter().getItem(0)).getId()), appending);
                }
            } catch (Exception e) {
                // Errors are broadcast and tweets stays null, which onPostExecute treats like an
                // empty result.
                NetworkManager.broadcastError(null, e, getActivity());
            }

            return tweets;
        }

        @Override
        protected void onPostExecute(List<Tweet> tweets) {

            // Results are added to the existing list, and the empty view appears only when nothing
            // is listed at all.
            if (tweets != null && tweets.size() > 0) {
                ((TweetAdapter) getListAdapter()).addThreadedList(tweets);
                ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                if (getListAdapter().getCount() == 0)
                    showEmptyViews();
            }

            hideProgressBar();
            // Progress and the pull-to-refresh state are ended for every outcome.
            getPullToRefreshListView().onRefreshComplete();
        }
    }
}
