/*
 * Shows one user's tweet timeline on a profile, using two background tasks. FillBufferAsyncTask
 * fetches tweets newer than the newest one shown, and LoadMoreTweetsAsyncTask fetches tweets older
 * than the oldest one. onRefresh picks one of them by its append flag and first cancels any
 * unfinished task of the same kind; onStop cancels both. Each task reaches the fragment through
 * ownerRef and hands its tweets to the adapter's addThreadedList in onTaskFinished. The screen
 * name comes from saved state or from the arguments, and initContent installs a FavoritesAdapter
 * only when that name is non-empty.
 */
package com.bridavik.fragments.twitterprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.FavoritesAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class TweetFragment extends BaseTweetTimelineFragment {

    /**
     * Number of tweets asked for in each request, whether the newer or the older batch.
     */
    private static final int MAX_TWEETS_COUNT = BridavikBaseActivity.MAX_LOAD_MORE;

    /**
     * Loads the page of tweets that comes before maxId, for scrolling back through the timeline.
     */
    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<TweetFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        private static class Params {
            /**
             * Set to 0 when the adapter is empty; otherwise it holds the adapter's oldest id.
             */
            final long maxId;
            final String screenName;

            public Params(final long maxId, final String screenName) {

                this.maxId = maxId;
                this.screenName = screenName;

            }

        }

        public LoadMoreTweetsAsyncTask(final TweetFragment ownerRef) {

            super(ownerRef);

        }

        /**
         * Shows progress only while the owner is still reachable and its tweet adapter is empty.
         */
        @Override
        protected boolean isProgressEnabled() {

            return ownerRef.get() != null && isAdapterEmpty(ownerRef.get().getTweetAdapter());

        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {

            LoadMoreResult<List<Tweet>> result = null;

            try {

                final List<Tweet> beforeIdTimeline = ownerRef.get().api.getTwitterApi().getUserTimelineBeforeProfile(
                    params[0].screenName, MAX_TWEETS_COUNT, params[0].maxId);
                result = new LoadMoreResult<List<Tweet>>(beforeIdTimeline);

            } catch (final Exception e) {

                // Every failure is broadcast and wrapped in a failed result. The older tweets
                // already shown are left as they are.
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);

            }

            return result;

        }

        @Override
        protected void onTaskCancelled(final TweetFragment ownerRef) {

            super.onTaskCancelled(ownerRef);
            // The owner or its list view may already be gone by the time the task is cancelled, so
            // both are checked for null.
            if (ownerRef != null && ownerRef.getPullToRefreshListView() != null) {

                ownerRef.getPullToRefreshListView().onRefreshComplete();

            }

        }

        @Override
        protected void onTaskFinished(final TweetFragment ownerRef, final LoadMoreResult<List<Tweet>> result) {

            super.onTaskFinished(ownerRef, result);
            // Only a successful result changes the adapter; a failure leaves both the list and the
            // empty state untouched.
            ownerRef.getPullToRefreshListView().onRefreshComplete();

            if (result.isSuccess()) {

                ownerRef.adapter.addThreadedList(result.result);
                ownerRef.adapter.notifyDataSetChanged();

            }

        }

    }

    // params: the user's screen name and the newest known tweet id
    private static class FillBufferAsyncTask extends
            AbsAsyncTask<TweetFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        /**
         * params[0] is the screen name and params[1] is a boxed Long id, matching
         * execute(mUserScreenName, maxId) in onRefresh.
         */
        public FillBufferAsyncTask(final TweetFragment ownerRef) {

            super(ownerRef);

        }

        @Override
        protected boolean isProgressEnabled() {

            return ownerRef.get() != null && isAdapterEmpty(ownerRef.get().getTweetAdapter());

        }

        @Override
        protected void onTaskCancelled(final TweetFragment ownerRef) {

            super.onTaskCancelled(ownerRef);
            ownerRef.getPullToRefreshListView().onRefreshComplete();

        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(final Object... params) {

            // A null screen name is reported as an error without making a request.
            if (params[0] == null) {

                final Exception exc = new Exception("Error loading user tweets");
                NetworkManager.broadcastError(ownerRef.get(), exc, ownerRef.get().getActivity());
                return new LoadMoreResult<List<Tweet>>(exc);

            }

            final String userScreenName = params[0].toString();
            // The long maxId passed in onRefresh arrives here autoboxed as a Long, so this cast
            // works.
            final Long latestId = (Long) params[1];
            LoadMoreResult<List<Tweet>> result = null;

            try {

                final List<Tweet> newTimeline = ownerRef.get().api.getTwitterApi().getUserTimelineforProfile(userScreenName,
                		MAX_TWEETS_COUNT, latestId, true);
                result = new LoadMoreResult<List<Tweet>>(newTimeline);

            } catch (final TwitterException e) {

                // reason 3: protected profile, shown as an empty result without an error
                if(e.getReason() != 3) {
                    NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                    return new LoadMoreResult<List<Tweet>>(e);
                }

            } catch(final Exception e) {

                e.printStackTrace();
                // The exception's string is compared exactly; a match returns null, which is shown
                // as a protected timeline.
                if(e.toString().equals("Connection failed. Please try again.")) {

                    return null;

                } else {

                    NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                    result = new LoadMoreResult<List<Tweet>>(e);

                }

            }

            // result is still null here when a reason-3 TwitterException was caught, and
            // onTaskFinished handles null as a protected profile.
            return result;

        }

        @Override
        protected void onTaskFinished(final TweetFragment ownerRef, final LoadMoreResult<List<Tweet>> result) {

            super.onTaskFinished(ownerRef, result);
            ownerRef.getPullToRefreshListView().onRefreshComplete();

            // Null means either a protected profile or the matched connection failure, and both
            // show the same message.
            if(result == null) {
                ownerRef.showEmptyViews();
                ownerRef.setEmptyText(R.string.profile_timeline_protected);
                ownerRef.hideRetryButton();
            } else if (result.isSuccess()) {

                final List<Tweet> newTimeline = result.result;
                // Computed before addThreadedList, because after the add the count would be above
                // zero whenever new tweets arrived.
                final boolean needAdjust = ownerRef.adapter != null && ownerRef.adapter.getCount() > 0;

                ownerRef.adapter.addThreadedList(newTimeline);

                ownerRef.adapter.notifyDataSetChanged();

                if ((newTimeline != null) && (!newTimeline.isEmpty()) && needAdjust) {

                    // Puts the row at index newTimeline.size() at the top of the list. For
                    // example, with 3 new tweets, row 3 appears first, which is the row that was
                    // first before if the new tweets went to the head of the list.
                    ownerRef.getListView().setSelectionFromTop(newTimeline.size(), 0);

                }

            } else {

                ownerRef.showEmptyViews();

            }


        }

    }

    public final static String TAG = TweetFragment.class.getName();
    public int page = 1;
    private TweetAdapter adapter;
    /**
     * Handles kept so that onRefresh and onStop can cancel an unfinished run.
     */
    private LoadMoreTweetsAsyncTask loadingMoreAsyncTask;
    private FillBufferAsyncTask updateAsyncTask;

    private String mUserScreenName;
    
	public static TweetFragment newInstance(Bundle args) {
		TweetFragment f = new TweetFragment();
		f.setArguments(args);
		return f;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
        	mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } else {
        	Bundle arguments = getArguments();
        	if (arguments != null) {
        		mUserScreenName = arguments.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
    }

    @Override
    public void onRefresh(final boolean append) {
        // adapter stays null when initContent found no screen name, and the else branch then shows
        // the empty state.
        super.onRefresh(append);
        if (adapter != null) {
	
	        if (mUserScreenName == null || mUserScreenName.equals("")) {
	            hideProgressBar();
	            showEmptyViews();
	            return;
	        }
	
	        // 0 is used as the id when the adapter has no tweets to measure from.
	        long maxId = 0L;
	
	        if (append) {
	
	            // Any unfinished load-more is cancelled before a new one starts, so two older-page
	            // loads never run at once.
	            if ((loadingMoreAsyncTask != null) && (loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
	                loadingMoreAsyncTask.cancel(true);
	            }
	
	            loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
	
	            if (adapter.getCount() > 0) {
	                // Older tweets are requested before the oldest one shown; a refresh uses the
	                // newest id instead.
	                maxId = adapter.getOldestId();
	            }
	
	            LoadMoreTweetsAsyncTask.Params params = new LoadMoreTweetsAsyncTask.Params(maxId,
	                    mUserScreenName);
	            loadingMoreAsyncTask.execute(params);
	
	        } else {
	
	            if (adapter.getCount() > 0) {
	                maxId = adapter.getNewestId();
	            }
	
	            if ((updateAsyncTask != null) && (updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
	                updateAsyncTask.cancel(true);
	            }
	
	            updateAsyncTask = new FillBufferAsyncTask(this);
	            // maxId is autoboxed to Long here and read back with a cast in
	            // FillBufferAsyncTask.doInBackground.
	            updateAsyncTask.execute(mUserScreenName, maxId);
	
	        }
        } else {
            hideProgressBar();
            showEmptyViews();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		// An adapter that exists but is empty triggers a fresh load through showContent.
		if((adapter != null) && (adapter.getCount() == 0)) {
			showContent();
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {

	    super.onSaveInstanceState(outState);
	    if (mUserScreenName != null) {
	        outState.putString("EXTRA_USER_SCREEN_NAME", mUserScreenName);
	    }

	}

    @Override
    public void onStop() {

        super.onStop();
        // Requests cancellation of both tasks when the fragment stops. Their onTaskCancelled
        // handlers then end the pull-to-refresh indicator.
        if ((loadingMoreAsyncTask != null) && (loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadingMoreAsyncTask.cancel(true);
        }

        if ((updateAsyncTask != null) && (updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
            updateAsyncTask.cancel(true);
        }

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // The screen name is resolved before super.onViewCreated runs.
        if (savedInstanceState != null) {
        	mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } else {
        	// without saved state the arguments are handed on to the base class
        	savedInstanceState = getArguments();
        	if (savedInstanceState != null) {
        		mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
        
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_tweets);
        loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
        
    }

    @Override
    public void setListAdapter(final ListAdapter adapter) {
        super.setListAdapter(adapter);
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected void initContent() {
        
        // With no screen name, no adapter is installed, so onRefresh later takes its empty-state
        // branch.
        if (mUserScreenName == null || mUserScreenName.equals("")) {
            return;
        }
        
        FavoritesAdapter adapter = new FavoritesAdapter(getActivity(), mUserScreenName, null);
        // The fragment's imageFetcher is handed to the adapter before the adapter is installed.
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
        setEmptyText(R.string.no_tweets);
        
    }
    
    @Override
    protected boolean isUnreadMarkingEnabled() {

        return false;

    }

    @Override
    public String getCaption() {
        return "Tweets";
    }

    @Override
    protected void showContent() {
    	// Unlike initContent, this only loads tweets and does not create a new adapter.
    	onRefresh(false);
    }

	@Override
	public void updateContent() {
		onRefresh(false);
	}
	
	@Override
	protected boolean isRefreshAllowed() {
		// Always returns false for this fragment.
		return false;
	}

}
