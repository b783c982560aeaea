/*
 * Shows the timeline of a single Twitter list, paging in both directions from the ids already
 * shown. onRefresh takes the newest or oldest tweet id from the list adapter as a cursor and
 * starts LoadMoreItemsAsyncTask. The task fetches the list timeline in the background and merges
 * the result into the same TweetAdapter on the UI thread. onResume triggers a top refresh through
 * showContent and updateContent.
 */
package com.bridavik.fragments.echofragments;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.List;

public class SingleListFragment extends BaseTweetTimelineFragment {

	public static final String EXTRA_LIST_URI = "EXTRA_LIST_URI";
	private static final String TAG = "SingleListFragment";
	private String mListUri;
	private TwitterList mList;


	@Override
	public void onRefresh(boolean older) {
		super.onRefresh(older);
		// Relies on initContent having installed a TweetAdapter as the list adapter.
		TweetAdapter adapter = (TweetAdapter) getListAdapter();
		RequestParams requestParams = new RequestParams();
		if(older) {
			Long oldestId = adapter.getOldestId();
			// With no tweets shown, the cursor falls back to 0.
			requestParams.cursorId = oldestId != null ? oldestId : 0L;
		} else {
			Long newestId = adapter.getNewestId();
			requestParams.cursorId = newestId != null ? newestId : 0L;
		}

		try {
            // The list set through setValues is used when present; otherwise one is built from
            // mListUri.
            requestParams.list = mList != null ? mList : new TwitterList(mListUri, true);
			requestParams.olderRequest = older;
			new LoadMoreItemsAsyncTask().execute(requestParams);
		} catch (Exception e) {
			// errors while preparing the request are ignored
		}
	}

	@Override
	public void onResume() {
		// The progress bar is shown before super.onResume and the reload, and onPostExecute hides
		// it.
		showProgressBar();
		super.onResume();
		showContent();
	}


	/**
	 * Should be called before the fragment refreshes so onRefresh uses this list rather than
	 * building one from mListUri.
	 */
	public void setValues(TwitterAccount acc, TwitterList list) {
		this.account = acc;
		this.mList = list;
	}


    @Override
    protected void initContent() {
        // The adapter starts over timelineItems, and onPostExecute later merges each response into
        // it.
        TweetAdapter adapter = new TweetAdapter(getActivity(), timelineItems, -1);
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
    }


    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return false;
    }

    @Override
    protected void showContent() {
        updateContent();
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams> {

		@Override
		protected ResponseParams doInBackground(RequestParams... params) {
			if(params == null || params.length == 0) {
				return null;
			}

			try {
				TwitterList list = params[0].list;
				boolean isPublic = list.is_public();

				boolean fromBottom = params[0].olderRequest;
				long cursorId = params[0].cursorId;


				// For older tweets the cursor is lowered by one so the oldest shown tweet is not
				// fetched again: oldest id 1000 gives max 999. A top refresh passes the newest id
				// unchanged.
				long max =  fromBottom ? cursorId -1 : cursorId;
				// A non-public list is read as its owner: the account manager is switched to the
				// owner's user name before the fetch.
				if(!isPublic) {
					AccountManager accountManager = AccountManager.getInstance();
					accountManager.setAccountByUserName(list.getListowner());
				}

				ResponseParams responseParams = new ResponseParams();
				responseParams.tweets = api.getTwitterApi().getListTimeline(list, max, fromBottom);
				responseParams.fromBottom = fromBottom;
				return responseParams;

			} catch (Exception e) {
				e.printStackTrace();
                if (getActivity() != null) {
                    NetworkManager.broadcastError(SingleListFragment.this, e, getActivity());
                }
				String message = e.getMessage();
				if (message != null) {
                    UCLogger.e(TAG, message);
				}
				// A null result makes onPostExecute stop the progress indicators and leave the
				// list untouched.
				return null;
			}
		}

		@Override
		protected void onPostExecute(ResponseParams responseParams) {
			super.onPostExecute(responseParams);
			hideProgressBar();
			getPullToRefreshListView().onRefreshComplete();
			// The top gap is cleared on every completion, including failures.
			topGapVisible = false;

			if(responseParams == null) {
				return;
			}

			timelineItems = responseParams.tweets;
			TweetAdapter tweetAdapter = (TweetAdapter) getListAdapter();
            try {
                // An empty adapter takes the response as its whole content; otherwise older
                // results go to the bottom and newer ones to the top.
                if (tweetAdapter.getCount() == 0 ){
                    tweetAdapter.setTweets(timelineItems, -1);
                } else if (responseParams.fromBottom) {
                    tweetAdapter.addTweetsToBottom(timelineItems);
                } else {
                    tweetAdapter.addTweetsToTop(timelineItems);
                }

                if (tweetAdapter.isEmpty()) {
                    showEmptyViews();
                } else {
                    tweetAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

    /**
     * Built in onRefresh: cursorId is the newest or oldest shown tweet id, or 0 if none.
     */
    private static class RequestParams {
		TwitterList list;
		boolean olderRequest;
		long cursorId;
	}

	/**
	 * fromBottom tells onPostExecute which end of the adapter receives the tweets.
	 */
	private static class ResponseParams {
		List<Tweet> tweets;
		boolean fromBottom;
	}
}
