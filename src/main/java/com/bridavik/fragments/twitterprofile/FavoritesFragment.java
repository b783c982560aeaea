/*
 * Pages through a user's favorite tweets by page number, using two background tasks that hold the
 * fragment through ownerRef. A non-appending refresh resets page to 1 and runs
 * FillBufferAsyncTask, which replaces the adapter content. An appending refresh runs
 * LoadMoreTweetsAsyncTask with the current page and appends its tweets. Each successful task
 * advances page, so after the first fill page is 2, and the next load-more requests page 2 and
 * then page 3. Nothing loads without a screen name taken from saved state or the arguments.
 */
package com.bridavik.fragments.twitterprofile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.FavoritesAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseTweetTimelineFragment
{
	private static final int MAX_TWEETS_COUNT = BridavikBaseActivity.MAX_LOAD_MORE;
	public static final String TAG = FavoritesFragment.class.getName();
	
	/**
	 * The next page to request. It starts at 1, is reset by a non-appending refresh, and advances
	 * only when a task finishes successfully.
	 */
	public int page = 1;
	private String mUserScreenName;
	private TweetAdapter adapter;
    
    public static FavoritesFragment newInstance(Bundle bundle)
    {
        FavoritesFragment f = new FavoritesFragment();
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// read extra from instance state if existing
        if (savedInstanceState != null) 
        {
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
		super.onRefresh(appended);
		
		// Without a screen name the call stops after super.onRefresh and no task is started.
		if ((mUserScreenName == null || mUserScreenName.equals("")))
		{
			Log.i(TAG, "User screen name was null in onRefresh");
			return;
		}
		
		if (!appended) 
		{
			page = 1;
			new FillBufferAsyncTask(this).execute(mUserScreenName, page);	
		} 
		else 
		{
			LoadMoreTweetsAsyncTask.Params params;

			if (adapter.getCount() > 0)
			{
				adapter.getOldestId().longValue();
			}

			// page is not advanced here; onTaskFinished does that after a successful load.
			params = new LoadMoreTweetsAsyncTask.Params(page, mUserScreenName);
			new LoadMoreTweetsAsyncTask(this).execute(params);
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
	public void onViewCreated(View v, Bundle savedInstanceState) 
	{
		// Saved state wins over the arguments. Without saved state, the arguments bundle is passed
		// on to super.onViewCreated.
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
		
		setEmptyText(R.string.no_tweets);
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		// Kept as a TweetAdapter so the tasks can call addThreadedList and clear; a different
		// adapter type makes this cast throw.
		this.adapter = ((TweetAdapter) adapter);
	}
	
	@Override
	protected void initContent()
	{
		// With no screen name, no adapter is created and only the empty views are shown.
		if (mUserScreenName == null || mUserScreenName.equals(""))
		{
			showEmptyViews();
		}
		else
		{
			TweetAdapter adapter = new FavoritesAdapter(getActivity(), mUserScreenName, new ArrayList<Tweet>(10));
	        adapter.setmImageFetcher(imageFetcher);
	        setListAdapter(adapter);
	        timelineItems.clear();
	        setEmptyText(R.string.no_tweets);
	        // need to show content
	        onRefresh(false);
		}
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
	
	@Override
	protected void showContent()
	{
		// Each call starts a fresh page-1 load that replaces the list.
		onRefresh(false);
	}
	
	/**
	 * Static, so the task reaches the fragment only through ownerRef and the fragment passed to
	 * its callbacks.
	 */
	private static class FillBufferAsyncTask extends AbsAsyncTask<FavoritesFragment, Object, Void, LoadMoreResult<List<Tweet>>>
    {	
		public FillBufferAsyncTask(FavoritesFragment fragment)
        {
            super(fragment);
        }
		
		@Override
        protected boolean isProgressEnabled() {
            // The progress bar is shown only while the owner exists and its list is empty.
            return ownerRef.get() != null && isAdapterEmpty(ownerRef.get().getTweetAdapter());
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params)
        {
        	// params holds the screen name at index 0 and the page at index 1 as an Integer; any
        	// other type at index 1 fails the cast.
        	Object screen = params[0];
            
        	if(screen == null) 
        	{
        		// A missing name is reported as an error and returned as a failed result instead
        		// of being fetched.
        		Exception e = new Exception("Loading user favorites failed.");
            	NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
            	return new LoadMoreResult<List<Tweet>>(e);
        	}
        	
        	String screen_name = screen.toString();
            
            final int pageCount =  (Integer) params[1];
            
            try
            {
            	UCLogger.i(TAG, "Loading favorites page  " + pageCount);
            	
            	// load last favorite entries for specified screen name
                List<Tweet> loadGroups = ownerRef.get().api.getTwitterApi().getFavorites(screen_name, pageCount);
                return new LoadMoreResult<List<Tweet>>(loadGroups);
            }
            catch (TwitterException twitterException)
            {
                switch (twitterException.getReason()) 
                {
                    // A reason of 3 yields null without an error broadcast. onTaskFinished shows
                    // null with the profile_timeline_protected text and hides the retry button.
                    case 3:
                        return null;
                    default:
                        NetworkManager.broadcastError(ownerRef.get(), twitterException, ownerRef.get().getActivity());
                        return new LoadMoreResult<List<Tweet>>(twitterException);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // A failure whose toString equals this text also returns null without a broadcast,
                // so it gets the same empty text as the reason-3 case.
                if(e.toString().equals("Connection failed. Please try again."))
                {
                    return null;
                }
                else
                {
                    NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                }

                // Every other failure is broadcast and wrapped in a failed result, which
                // onTaskFinished shows as empty views.
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }
        
        @Override
        protected void onTaskCancelled(FavoritesFragment fragment)
        {
            super.onTaskCancelled(fragment);
            fragment.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected void onTaskFinished(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result)
        {
            super.onTaskFinished(fragment, result);
            fragment.getPullToRefreshListView().onRefreshComplete();

            if(result == null)
            {
                fragment.showEmptyViews();
                fragment.setEmptyText(R.string.profile_timeline_protected);
                fragment.hideRetryButton();
            }
            else if (result.isSuccess())
            {
                // A fill replaces rather than merges: the adapter is cleared before the page is
                // added, and page then points at the next page.
                fragment.adapter.clear();
                fragment.adapter.addThreadedList(result.result);
                fragment.page++;
                fragment.adapter.notifyDataSetChanged();
                // An empty page still clears the list, so the empty views are shown.
                if(result.result.isEmpty())
                {
                    fragment.showEmptyViews();
                }
            }
            else
            {
                fragment.showEmptyViews();
            }

        }
    }
	
	private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<FavoritesFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>>
    {

		private static class Params
        {
            /**
             * Stored as a long, although the fragment's page field is an int.
             */
            final long page;
            final String screenName;

            public Params(long page, String mScreenName) 
            {
                this.page = page;
                this.screenName = mScreenName;
            }
        }
		
		public LoadMoreTweetsAsyncTask(FavoritesFragment fragment)
        {
            super(fragment);
        }

		@Override
        protected boolean isProgressEnabled()
        {
            // Same rule as the fill task: progress shows only for an empty list.
            return ownerRef.get() != null && isAdapterEmpty(ownerRef.get().getTweetAdapter());
        }
		
		@Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... param)
        {
            try
            {
                // Fetches the requested page number; there is no check for a missing screen name
                // here.
                List<Tweet> loadGroups = ownerRef.get().api.getTwitterApi().getFavorites(param[0].screenName, param[0].page);

                return new LoadMoreResult<List<Tweet>>(loadGroups);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
                // This case returns null without a broadcast, like the fill task, but here null
                // leaves the list untouched.
                if(e.toString().equals("Connection failed. Please try again."))
                {
                    return null;
                }
                else
                {
                    NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                }

                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        @Override
        protected void onTaskCancelled(FavoritesFragment fragment)
        {
            super.onTaskCancelled(fragment);
            fragment.getPullToRefreshListView().onRefreshComplete();
        }

        @Override
        protected void onTaskFinished(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result)
        {
            super.onTaskFinished(fragment, result);

            fragment.getPullToRefreshListView().onRefreshComplete();

            // result is null when the connection failed
            if (result != null && result.isSuccess())
            {
                fragment.adapter.addThreadedList(result.result);
                fragment.adapter.notifyDataSetChanged();
                fragment.page ++;
            }

        }
    }
}
