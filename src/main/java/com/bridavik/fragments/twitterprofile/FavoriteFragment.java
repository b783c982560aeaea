/*
 * Loads a user's favorite tweets in id-based pages and merges them into a TweetAdapter, either as
 * newer tweets at the top or older ones at the bottom. The screen name comes from saved state or
 * the arguments; when it is empty, the background task falls back to the selected account's
 * username and stores it. The refreshing status acts as a guard: onRefresh skips while it is set,
 * the task sets it before fetching, and onPostExecute clears it. mFirstInit makes showContent
 * start only one automatic load for an empty list, and an account change resets both the name and
 * this flag so the next load is a fresh one.
 */
package com.bridavik.fragments.twitterprofile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.R;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.FavoritesAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseTweetTimelineWithAccountSelection
{

	public static final String TAG = "FavoritesFragment";
	
	/**
	 * The screen name whose favorites are loaded. When it is null or empty, doInBackground fills
	 * it from the selected account.
	 */
	private String mUserScreenName;
	private TweetAdapter adapter;
    /**
     * One-shot gate for the automatic first load in showContent. It is set again on account change
     * and view creation.
     */
    private boolean mFirstInit = true;
    /**
     * Keeps the last started task so it can be cancelled on account change or detach.
     */
    private LoadMoreItemsAsyncTask mLoadMoreItemsAsyncTask;
    
    public static FavoriteFragment newInstance(Bundle bundle)
    {
    	FavoriteFragment f = new FavoriteFragment();
    	f.setArguments(bundle);
        return f;
    }

    @Override
	protected void onAccountChanged(TwitterAccount selectedUser)
    {
		super.onAccountChanged(selectedUser);
			
		// stop current running task
		if (mLoadMoreItemsAsyncTask != null && mLoadMoreItemsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
	    	// The refreshing flag is cleared along with the cancel; otherwise onRefresh would keep
	    	// returning early after the switch.
	    	mLoadMoreItemsAsyncTask.cancel(true);
	    	setStatusOfRefreshing(false);
		}
		
		if (getActivity() != null)
        {
        	// clear all current entries
        	if (getListAdapter() != null)
        		getTweetAdapter().clearWithNotify();
        	
        	if (timelineItems != null)
        		timelineItems.clear();
        	
        	// Clearing the name makes the next task use the newly selected account's username.
        	mUserScreenName = null;
        	mFirstInit = true;
        	// With mFirstInit true and timelineItems emptied, showContent starts a new load unless
        	// a refresh is still flagged.
        	showContent();
        }
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// read extra from instance state if existing
        if (savedInstanceState != null) 
        {
        	// Saved state takes precedence over the fragment arguments.
        	mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } 
        else 
        {
        	Bundle b = getArguments();
        	if (b != null)
        	{
        		mUserScreenName = b.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
    }

    @Override
    protected void handleDialogResult(int code) 
    {
        super.handleDialogResult(code);
    }

    @Override
    public String getCaption() 
    {
    	return (getActivity() == null)
    		? ""
    		: CrashAvoidanceHelper.getText(this, R.string.general_favorites).toString();
    }
    
	@Override
    public void updateContent()
	{
		// execute task to fetch new favorites (simple refresh)
		onRefresh(false);
    }

	@Override
	public void onRefresh(boolean appended)
	{
		UCLogger.i(TAG, "::onRefresh: " + appended);
		
		// While a load is in progress the call is dropped entirely, and super.onRefresh is not
		// reached either.
		if (getStatusOfRefreshing()) return;
		else super.onRefresh(appended);
		
		TweetAdapter adapter = ((TweetAdapter) getListAdapter());
		
		RequestParams params;
		
		params = new RequestParams();
		if (appended)
		{
			// load older entries
			Long tweetId = adapter.getOldestId();
			// With an empty adapter the id falls back to 0. For older entries the task then
			// subtracts one, so an oldest id of 1000 requests from 999.
			params.tweetId = tweetId != null? tweetId.longValue() : 0;
		}
		else 
		{
			// update list with new entries
			Long tweetId = adapter.getNewestId();
			params.tweetId = tweetId != null? tweetId.longValue() : 0;
		}

		try
		{
			params.screenName = mUserScreenName;
			params.loadOlder = appended;
			
			mLoadMoreItemsAsyncTask = new LoadMoreItemsAsyncTask();
			mLoadMoreItemsAsyncTask.execute(params);
		}
		catch (Exception e)
		{
			// Failures to start the task are only logged, and only when they carry a message.
			String message = e.getMessage();
			if (message != null)
				UCLogger.e(TAG, message);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// save screen name for later
		if (mUserScreenName != null) outState.putString("EXTRA_USER_SCREEN_NAME", mUserScreenName);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		if (mLoadMoreItemsAsyncTask != null && mLoadMoreItemsAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
			mLoadMoreItemsAsyncTask.cancel(true);
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) 
	{
		// The name is resolved with the same precedence as in onCreate. Without saved state, the
		// arguments bundle is what gets passed to super.onViewCreated.
		if (savedInstanceState != null) 
        {
        	mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } 
        else 
        {
        	savedInstanceState = getArguments();
        	if (savedInstanceState != null)
        	{
        		mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
		
		super.onViewCreated(v, savedInstanceState);
		mFirstInit = true;
		setEmptyText(R.string.no_tweets);
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		// Keeps a typed reference; any adapter that is not a TweetAdapter makes this cast throw.
		this.adapter = ((TweetAdapter) adapter);
	}
	
	@Override
    protected void showContent()
    {
		initApplication();
        // With no application object there is nothing to load from, so only the empty views are
        // shown.
        if (app2 == null)
        {
            showEmptyViews();
        }
        else
        {
            if (mFirstInit && timelineItems.size() == 0 && !getStatusOfRefreshing())
            {
                mFirstInit = false;
                updateContent();
            }
            else
            {
                // Any later call just settles the UI: it clears the refreshing flag and hides the
                // progress bar.
                setStatusOfRefreshing(false);
                hideProgressBar();
            }
        }
    }
	
	@Override
	protected void initContent()
	{
		TweetAdapter adapter = new FavoritesAdapter(getActivity(), mUserScreenName, new ArrayList<Tweet>(10));
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
        timelineItems.clear();
        setEmptyText(R.string.no_tweets);
	}

	@Override
	protected boolean isUnreadMarkingEnabled()
	{
		return false;
	}
	
	@Override
	protected boolean isRefreshAllowed() 
	{
		return false;
	}
	
	/**
	 * Helper class for async task params
	 */
	private static class RequestParams
	{
		/**
		 * The boundary tweet id is 0 when the list was empty, and loadOlder picks the direction.
		 */
		String screenName;
		long tweetId;
		boolean loadOlder;
	}
	
	/**
	 * Helper class for async task result
	 */
	private static class ResponseParams
	{
		List<Tweet> tweets;
		/**
		 * Mirrors loadOlder so onPostExecute knows whether to insert at the bottom or the top.
		 * tweets stays null when no fetch was made or it failed.
		 */
		boolean appended;
	}
	
	/**
	 * Loads favorites for a user from twitter servers asynchronously in background task.
	 */
	private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams>
	{
		private static final String TAG = "LoadMoreItemsAsyncTask";
		
		@Override
		protected ResponseParams doInBackground(RequestParams... params)
		{
			try 
			{
				// load more tweets
				if (params != null && params.length != 0)
				{
					UCLogger.d(TAG, "doInBG");
					
					boolean loadOlder = params[0].loadOlder;
					// when loading older entries, start just below the oldest loaded tweet
					long tweetId = loadOlder ? params[0].tweetId-1 : params[0].tweetId;
					String screenName = params[0].screenName;
					
					ResponseParams response = new ResponseParams();
					response.appended = loadOlder;
					
					// only load when not already refreshing, online and not rate limited
                    if(!getStatusOfRefreshing() && NetworkManager.getInstance().isNetworkAvailable() && !app2.getCachedApi().getTwitterApi().isRateLimited())
                    {
                        // Set before the network call. onPostExecute clears it, so it stays set
                        // for the whole fetch.
                        setStatusOfRefreshing(true);

                        //  load new tweets from server and process the response
                        try
                        {	
                            // load favorites for specified screen name
                        	// or use associated user screen name if none is set in params
                        	if (TextUtils.isEmpty(screenName) && getTwitterAccount() != null)
                        	{
                        		// Writes the fallback name back to the field so later refreshes
                        		// and saved state reuse it.
                        		mUserScreenName = getTwitterAccount().getUsername();
                        		screenName = mUserScreenName;
                        	}
                        	
                        	response.tweets = api.getTwitterApi().getFavorites(screenName, tweetId, loadOlder);
                        }
                        catch (final Exception e)
                        {
                            // A failed fetch is broadcast but still returns the response with null
                            // tweets.
                            if(!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                            {
                                NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());
                            }
                        } 
                    }   
                    
					return response;
				}
			}
			catch (Exception e) 
			{
				// getActivity() is checked first here because the fragment may already be
				// detached.
				if (getActivity() != null && !UberCoreAPI.checkApplicationStatusIsError(getActivity()))
				{
					NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());
				}
				
				String message = e.getMessage();
				if (message != null)
					UCLogger.e(TAG, message);
			}
			
			// Reached when params are missing or an unexpected exception escaped; onPostExecute
			// treats null like an empty response.
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The progress bar appears only for an empty list, so loading more does not hide
			// tweets already shown.
			if (getTweetAdapter() == null || getTweetAdapter().isEmpty()) 
				showProgressBar();
		}
		
		@Override
		protected void onPostExecute(ResponseParams result)
		{
			super.onPostExecute(result);
			
			UCLogger.d(TAG, "onPostExecute");
			
			// The refreshing state and indicators are reset before the result check, so failed or
			// skipped loads also unblock onRefresh.
			setStatusOfRefreshing(false);
			hideProgressBar();
			getPullToRefreshListView().onRefreshComplete();
			
			if (result == null || result.tweets == null) 
				return;
			
			// timelineItems holds only the latest batch, not everything shown; showContent reads
			// its size.
			timelineItems = result.tweets;
			
			showEmptyViews();
			
			TweetAdapter adapter = (TweetAdapter) getListAdapter();
			
			try
			{
				// An empty adapter takes the batch as a whole list. Otherwise the batch is placed
				// by direction: older tweets go to the bottom and newer ones to the top.
				if (adapter.getCount() == 0)
				{
					UCLogger.d(TAG, "addThreadedLists");
					adapter.addThreadedList(timelineItems);
				} 
				else 
				{
					// append new/older tweets to top/bottom
					if (result.appended)
					{
						UCLogger.d(TAG, "addToBottom");
						adapter.addTweetsToBottom(timelineItems);
					}
					else 
					{
						UCLogger.d(TAG, "addTopTop");
						adapter.addTweetsToTop(timelineItems);
					}
				}
				
				adapter.notifyDataSetChanged();
			}
			catch (Exception e) 
			{
				// Adapter errors are logged and otherwise ignored, so the list keeps its previous
				// content.
				String message = e.getMessage();
				if (message != null)
					UCLogger.e(TAG, message);
			}
		}
	}
}
