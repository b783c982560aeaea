/*
 * Shows a retweets timeline split into three tabs (retweets of me, by me, to me), with a fourth
 * filter for retweets of a user that has no tab. Each filter has its own RetweetAdapter and page
 * counter; selecting a tab switches the visible adapter and calls onRefresh, which starts a
 * LoadMoreRetweetsAsyncTask with the filter, the account and either a page number or a maxId. In
 * the background the task fetches the tweets for the filter. On the UI thread, handleResult puts
 * them into the adapter for that filter and advances its page counter. The refreshing flag blocks
 * overlapping loads until the task completes or is cancelled.
 */
package com.bridavik.fragments.echofragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.RetweetAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.bridavik.ui.widgets.UserActionBarItemView;
import com.bridavik.ui.widgets.UserActionBarView;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RetweetsFragment extends BaseTweetTimelineWithAccountSelection {
	private final static String TAG = "RetweetsAdapter";

	private UserActionBarView mTabsActionBarView;
	/**
	 * One adapter per filter so switching tabs keeps each list's content; all four are created in
	 * initContent.
	 */
	private RetweetAdapter ofMeAdapter;
	private RetweetAdapter byMeAdapter;
	private RetweetAdapter toMeAdapter;
	private RetweetAdapter ofUsersAdapter;

//	paging
	private AtomicInteger ofMePage = new AtomicInteger(1);
	/**
	 * Page counters start at 1; handleResult clears an adapter only when its counter is 1, and
	 * increments the counter after each load that leaves the adapter non-empty.
	 */
	private AtomicInteger byMePage = new AtomicInteger(1);
	private AtomicInteger toMePage = new AtomicInteger(1);
	private AtomicInteger ofUsersPage = new AtomicInteger(1);

	/**
	 * Declaration order matters: byId indexes values() by tab position, so positions 0, 1 and 2
	 * map to the three tabs added in initTabsActionBar.
	 */
	public enum RetweetFilter {
		RETWEETS_OF_ME(0), RETWEETS_BY_ME(1), RETWEETS_TO_ME(2), RETWEETS_OF_USER(3);
		long id;

		RetweetFilter(long id) {
			this.id = id;
		}

		/**
		 * Any id outside 0..3 throws ArrayIndexOutOfBoundsException, because values() has four
		 * entries.
		 */
		public static RetweetFilter byId(int id) {
			return RetweetFilter.values()[id];
		}
	}
	private RetweetFilter filter = RetweetFilter.RETWEETS_OF_ME;

    /**
     * Does nothing until onCreateView has found the tabs bar. It clears existing items first, so
     * calling it again does not duplicate tabs.
     */
    private void initTabsActionBar() {
        if (mTabsActionBarView != null) {
            mTabsActionBarView.removeAllItems();
            mTabsActionBarView.setTabsMode(true);


            UserActionBarView.OnActionListener actionListener = new UserActionBarView.OnActionListener() {
                @Override
                public void itemConfigured(UserActionBarItemView item, UserActionBarItemView constraintItem, int taskId) {
                }

                @Override
                public void additionalItemSelected(UserActionBarItemView item, int taskId) {
                }

                @Override
                public void accountViewClick() {
                }

                @Override
                public void itemSelected(UserActionBarItemView item, int taskId) {
                    mTabsActionBarView.setCurrentItem(item);
                    // The position is the tab's index in the bar, so the first tab gives 0
                    // (RETWEETS_OF_ME), the second 1 and the third 2.
                    int position = mTabsActionBarView.getItemPosition(item);
                    if (position == -1) {
                        return;
                    }
                    filter = RetweetFilter.byId(position);
                    UCLogger.i(TAG, "Item selected: " + filter + " " + position);
                    switch (filter) {
                        case RETWEETS_BY_ME: {
                            setListAdapter(byMeAdapter);
                            break;
                        }
                        case RETWEETS_OF_ME: {
                            setListAdapter(ofMeAdapter);
                            break;
                        }
                        case RETWEETS_TO_ME: {
                            setListAdapter(toMeAdapter);
                            break;
                        }
                        default: {
                            setListAdapter(ofUsersAdapter);
                        }
                    }
                    // Passing false resets the new filter's page counter to 1, so the selected tab
                    // reloads from its first page.
                    onRefresh(false);
                }
            };
            mTabsActionBarView.setOnActionListener(actionListener);

            // Only the dark and light custom themes get tabs; with any other theme the method
            // returns before any tab is added.
            int currentTheme = prefs.getSelectedTheme();
            switch (currentTheme) {
                case R.style.ThemeSherlockCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.DARK);
                    break;
                case R.style.ThemeSherlockLightCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.LIGHT);
                    break;
                default:
                    // unknown theme: no tabs are added
                    return;
            }

            UserActionBarItemView ofMeActionBtn, byMeActionBtn, toMeActionBtn;
            FragmentActivity ctx = getActivity();

            // The add order fixes the tab positions used by RetweetFilter.byId in the listener
            // above.
            ofMeActionBtn = mTabsActionBarView.addItem(new UserActionBarItemView(ctx, null, false, "yourretweets", getResources().getText(R.string.selector_your_retweets).toString()), true);
            byMeActionBtn = mTabsActionBarView.addItem(new UserActionBarItemView(ctx, null, false, "byyou", getResources().getText(R.string.selector_retweets_by_you).toString()), true);
            toMeActionBtn = mTabsActionBarView.addItem(new UserActionBarItemView(ctx, null, false, "byothers", getResources().getText(R.string.selector_retweets_by_others).toString()), true);

            // Highlights the tab for the filter kept from before. RETWEETS_OF_USER matches no
            // case, so no tab is highlighted.
            switch (filter){
                case RETWEETS_BY_ME:
                    mTabsActionBarView.setCurrentItem(byMeActionBtn);
                    break;
                case RETWEETS_OF_ME:
                    mTabsActionBarView.setCurrentItem(ofMeActionBtn);
                    break;
                case RETWEETS_TO_ME:
                    mTabsActionBarView.setCurrentItem(toMeActionBtn);
                    break;
                // there is no tab for retweets of a user

            }

        }
    }

    public static RetweetsFragment newInstance(Bundle b) {
		RetweetsFragment fragment = new RetweetsFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	protected void onAccountChanged(TwitterAccount account) {
		super.onAccountChanged(account);

		// Clears the old account's tweets before reloading, so they are not mixed with the new
		// account's results.
		if (getTweetAdapter() != null) {
            getTweetAdapter().clearWithNotify();
        }

		if (api != null) {
            onRefresh(false);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base timeline view is nested below the tabs bar: height 0 with weight 1 makes it
		// fill the space the bar leaves.
		FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		root.setPadding(0,0,0,0);

		LinearLayout mainview = (LinearLayout) inflater.inflate(R.layout.fragment_retweet_fragment_layout, container, false);
		mainview.addView(root, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1.0f
				));

		mTabsActionBarView = (UserActionBarView) mainview.findViewById(R.id.tabs_action_bar);
		return mainview;
	}

	@Override
	public void onRefresh(boolean older) {
		// Skips the request while a load is in flight or no account is set; the flag set below is
		// cleared only by the task's completion or cancellation callbacks.
		if (getStatusOfRefreshing()) {
            return;
        }
		if (getTwitterAccount() == null) {
            return;
        }

		super.onRefresh(older);
		// For the by-me, to-me and of-user filters the page counter goes into sinceId. Retweets of
		// me is paged by maxId instead.
		RetweetsParams requestParams = new RetweetsParams(filter, getTwitterAccount());
		LoadMoreRetweetsAsyncTask loadMoreRetweetsAsyncTask;
		setStatusOfRefreshing(true);
		switch (filter) {
			case RETWEETS_BY_ME: {
                clearIfUpdating(older, byMePage);
				loadMoreRetweetsAsyncTask = new LoadMoreRetweetsAsyncTask(this, byMeAdapter);
				// The adapter given to the task only drives its progress indicator; handleResult
				// picks the target adapter from the filter.
				loadMoreRetweetsAsyncTask.execute(requestParams.setSinceId(byMePage.get()));
				break;
			}
			case RETWEETS_OF_ME: {
                clearIfUpdating(older, ofMePage);
				loadMoreRetweetsAsyncTask = new LoadMoreRetweetsAsyncTask(this, ofMeAdapter);
				long maxId = 0L;
				List<? extends CommunicationEntity> tweets = ofMeAdapter.getTweets();
				if (tweets != null && tweets.size() > 0) {
					// Minus one excludes the oldest tweet already shown: if the last tweet's id is
					// 500, maxId becomes 499.
					maxId = tweets.get(tweets.size() - 1).getId() - 1;
				}

				// maxId is applied only when loading older tweets. A top refresh leaves it at 0
				// and sinceId at its int default of 0.
				if (older) {
					requestParams.setMaxId(maxId);
				}
                loadMoreRetweetsAsyncTask.execute(requestParams);
				break;
			}
			case RETWEETS_TO_ME: {
//				To me paging does not exist - just reload all
                clearIfUpdating(older, toMePage);
				loadMoreRetweetsAsyncTask = new LoadMoreRetweetsAsyncTask(this, toMeAdapter);
				loadMoreRetweetsAsyncTask.execute(requestParams.setSinceId(toMePage.get()));
				break;
			}
			case RETWEETS_OF_USER: {
                clearIfUpdating(older, ofUsersPage);
				loadMoreRetweetsAsyncTask = new LoadMoreRetweetsAsyncTask(this, ofMeAdapter);
				loadMoreRetweetsAsyncTask.execute(requestParams.setSinceId(ofUsersPage.get()));
				break;
			}
            default:
                // No enum value reaches this branch; it clears the flag set above so later
                // refreshes are not blocked.
                setStatusOfRefreshing(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_retweets);

		initTabsActionBar();

	}

    @Override
    protected void initContent() {
		// All four adapters share the fragment's image fetcher.
		ofMeAdapter = new RetweetAdapter(getActivity());
		byMeAdapter = new RetweetAdapter(getActivity());
		toMeAdapter = new RetweetAdapter(getActivity());
		ofUsersAdapter = new RetweetAdapter(getActivity());

		ofMeAdapter.setmImageFetcher(imageFetcher);
		byMeAdapter.setmImageFetcher(imageFetcher);
		toMeAdapter.setmImageFetcher(imageFetcher);
		ofUsersAdapter.setmImageFetcher(imageFetcher);
    }

	@Override
	public void updateContent() {
		UCLogger.i(TAG, "updateContentOnTop");
		onRefresh(false);
	}

	@Override
	public boolean canHaveAdvertismentUnitOnTop() {
		return false;
	};

	/**
	 * Carries one request from onRefresh into doInBackground. The setters return this so they can
	 * be chained inside the execute call.
	 */
	private static class RetweetsParams {
		//		Request params
		TwitterAccount account;
		RetweetFilter filter;

		/**
		 * Stays 0 unless onRefresh sets it for an older load of retweets of me.
		 */
		long maxId = 0L;
		/**
		 * Holds the page counter value for the by-me, to-me and of-user filters.
		 */
		int sinceId;

		public RetweetsParams(RetweetFilter filter, TwitterAccount account) {
			this.account = account;
			this.filter = filter;
		}

		public String getUsername() {
			return account.getUsername();
		}

		public RetweetsParams setMaxId(long maxId) {
			this.maxId = maxId;
			return this;
		}

		public RetweetsParams setSinceId(int sinceId) {
			this.sinceId = sinceId;
			return this;
		}
	}

	/**
	 * Results go to the adapter matching the requested filter when the task ends, not to the
	 * adapter passed in, which only controls the progress indicator.
	 */
	private static class LoadMoreRetweetsAsyncTask extends AbsAsyncTask<RetweetsFragment, RetweetsParams, Void, LoadMoreResult<List<Tweet>>> {
		private  final ListAdapter adapter;
		/**
		 * Set in doInBackground from the request, so handleResult reads the filter that was
		 * fetched, not the fragment's current one.
		 */
		private RetweetFilter filter;

		public LoadMoreRetweetsAsyncTask(RetweetsFragment owner, ListAdapter adapter) {
			super(owner);
			this.adapter= adapter;
		}

		/**
		 * Only a successful result changes any adapter. A failure just refreshes the fragment's
		 * current list.
		 */
		private void handleResult(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
//				Lets handle result
			if (result.isSuccess()) {
                TweetAdapter adapter;
                AtomicInteger cp;
				switch (filter) {
					case RETWEETS_BY_ME: {
						adapter = fragment.byMeAdapter;
						cp = fragment.byMePage;
						break;
					}
					case RETWEETS_OF_ME: {
						adapter = fragment.ofMeAdapter;
						cp = fragment.ofMePage;
						break;
					}
					case RETWEETS_TO_ME: {
						adapter = fragment.toMeAdapter;
//						To me paging does not exist - just reload all
						cp = fragment.toMePage;
                        // Forcing the counter to 1 makes every to-me result replace the list
                        // instead of appending to it.
                        cp.set(1);
						break;
					}
					default: {
						adapter = fragment.ofUsersAdapter;
						cp = fragment.ofUsersPage;
					}
				}
                if (!result.result.isEmpty()) {
                    // Counter 1 means a first-page load, so old content is replaced. For example,
                    // 20 results at page 1 clear the adapter, fill it, and the counter becomes 2;
                    // the next older load appends and sets it to 3.
                    if (cp.get() == 1) adapter.clear();
                    adapter.addThreadedList(result.result);
                    ListAdapter listAdapter = fragment.getListAdapter();
                    // The loaded adapter is shown only if the user is still on the same filter, so
                    // a late result for another tab does not replace the visible list.
                    if (filter == fragment.filter && (listAdapter == null || listAdapter != adapter)){
                        fragment.setListAdapter(adapter);
                    }
                }
                // An empty adapter gets the no-results text and keeps its counter, so the same
                // page is requested again.
                if (AbsAsyncTask.isAdapterEmpty(adapter)) {
                    fragment.setEmptyText(R.string.no_results_found);
                } else {
                    cp.incrementAndGet();
                }
			}
            // Notifies the fragment's current adapter, which may belong to a different filter than
            // this result.
            TweetAdapter adapterTmp = fragment.getTweetAdapter();
            if (adapterTmp != null) adapterTmp.notifyDataSetChanged();
		}


		@Override
		protected LoadMoreResult<List<Tweet>> doInBackground(RetweetsParams... params) {
			RetweetsParams requestParams = params[0];
			filter = requestParams.filter;
			try {
				List<Tweet> tweets = new ArrayList<Tweet>();
				// Throws if the fragment has been released; the catch block then skips the error
				// broadcast.
				TwitterApiWrapper twitterApi = ownerRef.get().api.getTwitterApi();
				twitterApi.setAccount(requestParams.account);
				switch (requestParams.filter) {
					case RETWEETS_OF_ME: {
						// Only this filter receives maxId; the others get only the page value in
						// sinceId.
						List<Tweet> retweets = twitterApi.getRetweets_of_me(requestParams.account, requestParams.sinceId, requestParams.maxId);
						tweets.addAll(retweets);
						break;
					}
					case RETWEETS_OF_USER: {
						// With no account, no request is made and the result is a successful empty
						// list.
						if (requestParams.account != null) {
							List<Tweet> retweet_of_user = twitterApi.getRetweeted_by_user(requestParams.sinceId, requestParams.getUsername());
							tweets.addAll(retweet_of_user);
						}
						break;
					}
					case RETWEETS_BY_ME:
						// Retweets by me always yields an empty list, which onTaskFinished reports
						// as unsupported.
						tweets.addAll(new ArrayList<Tweet>(0));
						break;
					case RETWEETS_TO_ME:
						// Unlike the other filters, this goes through the fragment's api object
						// directly rather than the account-bound TwitterApiWrapper.
						tweets.addAll(ownerRef.get().api.getRetweetsToMe(requestParams.account));
				}
				return new LoadMoreResult<List<Tweet>>(tweets);
			} catch (Exception e) {
				e.printStackTrace();
                RetweetsFragment owner = ownerRef.get();
                if (owner != null) NetworkManager.broadcastError(owner, e,owner.getActivity());
				UCLogger.e(TAG, "Retweet loading more failed " + requestParams, e);
				// The failure result carries the exception; handleResult ignores it and
				// onTaskFinished shows the empty views.
				return new LoadMoreResult<List<Tweet>>(e);
			}
		}

		@Override
		protected void onTaskCancelled(RetweetsFragment fragment) {
			super.onTaskCancelled(fragment);
			// Ends the pull-to-refresh animation and clears the flag so the next onRefresh is not
			// skipped after cancellation.
			fragment.getPullToRefreshListView().onRefreshComplete();
			fragment.setStatusOfRefreshing(false);
		}

		@Override
		protected void onTaskResult(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
			super.onTaskResult(fragment, result);
			fragment.getPullToRefreshListView().onRefreshComplete();
			handleResult(fragment, result);
			fragment.setStatusOfRefreshing(false);
		}

		@Override
		protected void onTaskFinished(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
			super.onTaskFinished(fragment, result);
			fragment.getPullToRefreshListView().onRefreshComplete();
			handleResult(fragment, result);

			// Failure or an empty result shows the empty views. For the by-me filter it also shows
			// an unsupported message and hides the retry button, because that filter never returns
			// tweets.
			if(!result.isSuccess() || result.result.isEmpty()) {
				if (fragment.filter == RetweetFilter.RETWEETS_BY_ME) {
					fragment.setEmptyText(R.string.twitter_unsupported_sunctionality);
					fragment.showEmptyViews();
					fragment.hideRetryButton();
				} else {
					fragment.setEmptyText(R.string.no_results_found);
					fragment.showEmptyViews();
				}
			}

			fragment.setStatusOfRefreshing(false);
		}

		@Override
		protected boolean isProgressEnabled() {
			// The progress indicator appears only while the adapter passed in is still empty, so
			// appending pages shows no progress.
			return ownerRef.get() != null && AbsAsyncTask.isAdapterEmpty(adapter);
		}
	}

	@Override
	protected void showContent() {
		// Showing the content always reloads the current filter from its first page.
		onRefresh(false);
	}

	@Override
	protected boolean isRefreshAllowed() {
		return false;
	}

    private void selectAppropriateListAdapter() {
    }

	@Override
	public String getCaption() {
		return uiListener.getTxt(R.string.general_retweets).toString();
	}

	private void clearIfUpdating(boolean older, AtomicInteger curentPageNum) {
		if (!older) {
//                            Restart paging from the first page
			curentPageNum.set(1);
		}
	}

}
