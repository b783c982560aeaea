/*
 * Shows a list of Twitter followers, either for a screen name taken from saved state or arguments,
 * or for the active account when no name is given. initContent must run first: it picks the
 * adapter and sets mNextScreenType, which decides what a tapped user opens. For the active
 * account, loading goes through OwnFollowersAdapter and AutoCompleteHelper. For a named user,
 * onRefresh starts a LoadMoreFollowersAsyncTask, which pages through follower ids and writes the
 * next cursor and id result back into this fragment's fields, so each load continues from where
 * the last one stopped.
 */
package com.bridavik.fragments.twitterprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.FollowersAdapter;
import com.bridavik.ui.adapter.OwnFollowersAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FollowersFragment extends BaseTimelineFragment {

	/**
	 * What a selected user opens: PROFILE when showing a named user's followers; DIRECT_MESSAGE or
	 * DIRECT_MESSAGE_SHARE for the active account's own followers, the share variant when the
	 * arguments carry EXTRA_STREAM or EXTRA_TEXT.
	 */
	public enum NextScreenType {
		PROFILE,
		DIRECT_MESSAGE,
		DIRECT_MESSAGE_SHARE
	}

	public static final String TAG = FollowersFragment.class.getName();

	private NextScreenType mNextScreenType;

	protected String userScreenName;

	/**
	 * Paging counter: -1 for a fresh load, then raised by one after each successful task (-1, 0,
	 * 1, ...). It is passed both to getFollowersIds and to getMultipleUsers.
	 */
	private int cursor = -1;

	/**
	 * the UserIds object to get all userIds and iterate through them by the API.
	 */
	private TwitterApiWrapper.UserIdsResult userIds;

	protected TwitterAccount activeAccount;
	/**
	 * Copy of the last adapter given to setListAdapter; it stays null until initContent runs, and
	 * onRefresh then only ends the refresh spinner.
	 */
	private ListAdapter adapter;
	private AutoCompleteHelper.OnUpdateCompletedListener mUpdateListener;
	/**
	 * Kept so the filter can be reapplied after own followers are reloaded.
	 */
	private CharSequence mLastSearchTerm;

	/**
	 * Only the newest task is kept here; onRefresh cancels an unfinished one before replacing it.
	 */
	private LoadMoreFollowersAsyncTask loadMoreAsyncTask;

	public static FollowersFragment newInstance(Bundle arguments)
	{
		final FollowersFragment fragment = new FollowersFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * The composer is started first, then the host activity is closed; the null check covers a
	 * fragment that is already detached.
	 */
	private void openDMComposer(User user) {
		ActivityHelper.sendDirectMessage(getActivity(), user.screenName, user.getId(), false);
		if(null != getActivity())
		{
			getActivity().finish();
		}
	}

	private void showNextScreen(Object data)
	{
		switch (mNextScreenType)
		{
			case PROFILE:
				openUserProfile((User) data);
				break;
			case DIRECT_MESSAGE:
				openDMComposer((User) data);
				break;
			// All fragment arguments, which include the shared stream or text, are forwarded along
			// with the recipient's screen name and a flag asking the screen to close after
			// sending.
			case DIRECT_MESSAGE_SHARE:
				if (getActivity() != null)
				{
					final User user = (User) data;
					Intent i = new Intent(getActivity(), SingleDirectMessageActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(getArguments());
					i.putExtra("EXTRA_ACTION_SCREENNAME", user.screenName);
					i.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", true);
					startActivity(i);
					getActivity().finish();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, so a recreated fragment keeps the same
		// user. The active account is read again on every creation.
		if(savedInstanceState != null)
		{
			userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
		} else {
			Bundle arguments = getArguments();
			if (arguments != null)
			{
				userScreenName = arguments.getString("EXTRA_USER_SCREEN_NAME");
			}
		}
		activeAccount = AccountManager.getInstance().getActiveAccount();

	}

	@Override
	public void onRefresh(boolean loadNextPage)
	{
		super.onRefresh(loadNextPage);
		if (adapter == null)
		{
			// adapter not initialized so finish the loading state.
			getPullToRefreshListView().onRefreshComplete();
			return;
		}

		// Own followers are never loaded by the task. Paging is delegated to the adapter. A fresh
		// load resets the friends sync timestamp to 0 and lets AutoCompleteHelper rebuild the
		// list, which reports back through mUpdateListener.
		if (adapter instanceof OwnFollowersAdapter)
		{
			if (loadNextPage)
			{
				//load next twitter api page.
				OwnFollowersAdapter followersAdapter = (OwnFollowersAdapter) adapter;
				followersAdapter.loadNextPage();
			} else
			{
				//own followers. we have to create the first followers id list.
				prefs.setLastFriendsSyncTimestamp(AccountManager.getInstance().getActiveAccount(), 0L);
				AutoCompleteHelper.updateFollowers(getPullToRefreshListView(), mUpdateListener);
			}

		} else
		{
			if (!loadNextPage)
			{
				//load fresh ids.
				cursor = -1;
			}

			long cursor = this.cursor;
			String userIdentifier;
			// Non-empty screen name first, then the active account's username, otherwise null; a
			// null identifier makes the task return null, which is shown as the protected-timeline
			// text.
			if((userScreenName != null) && (!userScreenName.equals("")))
			{
				userIdentifier = userScreenName;
			} else if(activeAccount != null)
			{
				userIdentifier = activeAccount.getUsername();
			} else
			{
				userIdentifier = null;
			}

			// The current id result is passed along, but the task reuses it only when appending.
			TwitterApiWrapper.UserIdsResult userIds = this.userIds;
			LoadMoreFollowersAsyncTask.LoadMoreFollowerParams params = new LoadMoreFollowersAsyncTask.LoadMoreFollowerParams(cursor,
					userIdentifier, userIds, loadNextPage);

			if(loadMoreAsyncTask == null)
			{
				loadMoreAsyncTask = new LoadMoreFollowersAsyncTask(this);
				loadMoreAsyncTask.execute(params);
			} else
			{
				if(loadMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
				{
					loadMoreAsyncTask.cancel(true);
				}
				loadMoreAsyncTask = new LoadMoreFollowersAsyncTask(this);
				loadMoreAsyncTask.execute(params);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// An existing but empty list triggers a load through showContent; for own followers
		// showContent does nothing.
		if ((adapter != null) && (adapter.getCount() == 0))
		{
			// load as initial if necessary
			showContent();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (userScreenName != null)
		{
			outState.putString("EXTRA_USER_SCREEN_NAME", userScreenName);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
		} else {
			// Without saved state, the arguments Bundle takes its place and is also what
			// super.onViewCreated receives.
			savedInstanceState = getArguments();
			if (savedInstanceState != null)
			{
				userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
			}
		}
		activeAccount = AccountManager.getInstance().getActiveAccount();

		super.onViewCreated(view, savedInstanceState);

		setEmptyText(R.string.no_followers);
		// Pull-up mode: pulling at the bottom asks for the next page.
		getPullToRefreshListView().setPullLabel(getText(R.string.p2r_from_bottom_pull_label_users).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
	}


	/**
	 * The term is stored even when no filtering happens, but only OwnFollowersAdapter is filtered.
	 */
	public void performSearch(CharSequence search)
	{
		mLastSearchTerm = search;
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof OwnFollowersAdapter)
		{
			OwnFollowersAdapter ofa = (OwnFollowersAdapter) adapter;
			ofa.getFilter().filter(search);
		}
	}

	@Override
	protected void onKeyItemSelected(final Object getObjectFromCursor)
	{
		super.onKeyItemSelected(getObjectFromCursor);
		showNextScreen(getObjectFromCursor);
	}

	@Override
	protected void onItemClicked(Object objectFromCursor)
	{
		super.onItemClicked(objectFromCursor);
		showNextScreen(objectFromCursor);
	}


	/**
	 * Mirrored into the field so the lifecycle methods can check the adapter's type and count.
	 */
	@Override
	public void setListAdapter(ListAdapter listAdapter)
	{
		super.setListAdapter(listAdapter);
		adapter = listAdapter;
	}

	@Override
	protected void showContent()
	{
		if(adapter instanceof OwnFollowersAdapter)
		{
			UCLogger.i(TAG, "Do nothing, because it's OwnFollowersAdapter");
		}

		//abort if it's the OwnFollowersAdapter. this avoids two requests.
		else
		{
			onRefresh(false);
		}

	}

	@Override
	protected void initContent()
	{
		// Needs a non-empty screen name or an active account; otherwise only the empty views are
		// shown. The stored id result is rewound so reused ids start again from the first one.
		if(((userScreenName != null) && (!userScreenName.equals(""))) || (activeAccount != null))
		{
			if(userIds != null)
			{
				userIds.resetPosition();
			}
			if((userScreenName != null) && (!userScreenName.equals("")))
			{
				mNextScreenType = NextScreenType.PROFILE;
				setListAdapter(new FollowersAdapter(getActivity(), userScreenName) {
				});
			}
			else if(activeAccount != null)
			{
				if( (!getArguments().containsKey(Intent.EXTRA_STREAM)) && (!getArguments().containsKey(Intent.EXTRA_TEXT)) )
				{
					mNextScreenType = NextScreenType.DIRECT_MESSAGE;
				} else {
					mNextScreenType = NextScreenType.DIRECT_MESSAGE_SHARE;
				}
				OwnFollowersAdapter adapter = new OwnFollowersAdapter(getActivity(), true);
				// Both outcomes stop the progress bar and the pull-to-refresh spinner. Success
				// shows the empty views only when the adapter has no rows, and onExcellent is
				// ignored.
				adapter.setListener(new OwnFollowersAdapter.OwnFollowersAdapterListener() {

					@Override
					public void onFailed(ListAdapter adapter) {
						hideProgressBar();
						getPullToRefreshListView().onRefreshComplete();
						showEmptyViews();
					}

					@Override
					public void onExcellent(Object obj) {
					}

					@Override
					public void onSuccess(ListAdapter adapter) {
						hideProgressBar();
						getPullToRefreshListView().onRefreshComplete();
						if (adapter.getCount() == 0)
						{
							showEmptyViews();
						}
					}
				});
				showProgressBar();
				setListAdapter(adapter);
			}

			// Used by onRefresh's fresh own-followers load. Success reapplies the last search, or
			// an empty term, so the filter survives the reload. Failure broadcasts the error
			// unless the application status is already an error. Both paths end in onComplete,
			// which posts its view updates through postToUiThreadChecked.
			mUpdateListener = new AutoCompleteHelper.OnUpdateCompletedListener() {
				@Override
				public void onSuccess()
				{
					performSearch(mLastSearchTerm!=null ? mLastSearchTerm : "");

					onComplete();
				}

				@Override
				public void onFailed(Exception ex)
				{
					if(!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
					{
						NetworkManager.broadcastError(FollowersFragment.this, ex, getActivity());
					}
					onComplete();
				}

				private void onComplete()
				{
					postToUiThreadChecked(new Runnable()
					{
						@Override
						public void run()
						{
							getPullToRefreshListView().onRefreshComplete();
							hideProgressBar();
							ListAdapter listAdapter = getListAdapter();
							if(listAdapter != null) {
								if (listAdapter.isEmpty()) {
									showEmptyViews();
								}
							}
						}
					});
				}
			};
		} else {
			showEmptyViews();
		}
	}


	@Override
	public void updateContent()
	{
		// Forces a fresh load, not a next page, with the progress bar shown.
		showProgressBar();
		onRefresh(false);
	}

	private void openUserProfile(User user)
	{
		// The profile is opened for the account id of the application's cached API.
		ActivityHelper.showProfile(getActivity(), user, ((BridavikApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
	}

	@Override
	public String getCaption()
	{
		// Returns an empty caption while detached, since the string lookup needs an activity.
		return (getActivity()==null) ? "":CrashAvoidanceHelper.getText(this, R.string.general_followers).toString();
	}

	@Override
	protected boolean isRefreshAllowed() {
		return false;
	}


	/**
	 * Holds a direct reference to the fragment: it reads owner.api in the background and writes
	 * owner.cursor and owner.userIds when done.
	 */
	public static class LoadMoreFollowersAsyncTask extends AsyncTask<LoadMoreFollowersAsyncTask.LoadMoreFollowerParams, Void, LoadMoreResult<FollowersLoadmoreResult>>
	{

		private final FollowersFragment owner;

		public LoadMoreFollowersAsyncTask(FollowersFragment followersFragment) {
			this.owner = followersFragment;
		}

		@Override
		protected LoadMoreResult<FollowersLoadmoreResult> doInBackground(LoadMoreFollowerParams... params) {
			try {
				// A null identifier yields a null result, not an error.
				if(params[0].slug == null)
				{
					return null;
				}

				TwitterApiWrapper.UserIdsResult userIds;
				// Ids are fetched again when none exist or on a fresh load; an append continues
				// the previous id result.
				if( (params[0].userIds == null) || (! params[0].isAppending ) )
				{
					UCLogger.d(TAG, "no user ids (or this is update), should load some.");
					// No UserIds object given or user refresh the forward list.
					userIds = owner.api.getTwitterApi().getFollowersIds(params[0].cursor, params[0].slug);
				} else {
					userIds = params[0].userIds;
				}
				UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());
				// When the ids are used up, a page smaller than 5000 means the end. In that case
				// an empty user list is returned, so onPostExecute turns paging off. A page of
				// 5000 or more fetches the next id page with its next cursor.
				if(!userIds.hasNext())
				{
					//end
					if(!(userIds.getSize() >= 5000))
					{
						//user list is less then 5000. Just return current list
						// and don't create a new userId register.

						UCLogger.d(TAG, "no more users available.");
						return new LoadMoreResult<FollowersLoadmoreResult>(new FollowersLoadmoreResult(new ArrayList<User>(), userIds), params[0].isAppending);
					} else {
						UCLogger.d(TAG, "Load next ids");
						userIds = owner.api.getTwitterApi().getFollowersIds(userIds.getNextCursor(), params[0].slug);
					}
				}

				List<User> userList = owner.api.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor, true);
				FollowersLoadmoreResult followersLoadmoreResult = new FollowersLoadmoreResult(userList, userIds);
				return new LoadMoreResult<FollowersLoadmoreResult>(followersLoadmoreResult, params[0].isAppending);
			} catch (TwitterException e) {
				// Reason 3 returns null without broadcasting, which shows the protected-timeline
				// text. Any other reason is broadcast and returned as a failed result.
				if(e.getReason() != 3)
				{
					NetworkManager.broadcastError(owner, e, owner.getActivity());
					UCLogger.e(TAG, "Loading more followers failed", e);
					return new LoadMoreResult<FollowersLoadmoreResult>(e);
				}
				return null;
			} catch (Exception e)
			{
				e.printStackTrace();
				NetworkManager.broadcastError(owner, e, owner.getActivity());
				UCLogger.e(TAG, "Loading more followers failed", e);
				return new LoadMoreResult<FollowersLoadmoreResult>(e);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				// The error is wrapped in an Exception because broadcastError is given an
				// Exception here.
				NetworkManager.broadcastError(owner, new Exception(e), owner.getActivity());
				UCLogger.e(TAG, "Loading more followers failed", e);
				return new LoadMoreResult<FollowersLoadmoreResult>(e);
			}
		}

		@Override
		protected void onPostExecute(LoadMoreResult<FollowersLoadmoreResult> result)
		{
			super.onPostExecute(result);


			// Null means no identifier or TwitterException reason 3. The empty view then gets the
			// protected-timeline text, and retry is hidden.
			if(result == null)
			{
				owner.showEmptyViews();
				owner.setEmptyText(R.string.profile_timeline_protected);
				owner.hideRetryButton();
			} else if (result.isSuccess())
			{
				FollowersAdapter listAdapter = (FollowersAdapter) owner.getListAdapter();
				// Appending adds the page to the rows already shown; a fresh load replaces them.
				if (result.isAppending)
				{
					listAdapter.addThreadedList(result.result.getUsers());
				} else {
					listAdapter.setUsers(result.result.getUsers());
				}
				// Paging stays enabled while a page returns users. An empty page, such as the end
				// case above, disables it.
				if (result.result.getUsers().size() > 0)
				{
					// more results may follow
					listAdapter.setCanLoadMore(true);
				} else
				{
					listAdapter.setCanLoadMore(false);
				}

				// Both values are saved so the next onRefresh(true) continues from them.
				owner.cursor++;
				owner.userIds = result.result.getUserIds();

				// The empty view is shown only when this page and the whole list are both empty.
				if (result.result.getUsers().isEmpty() && listAdapter.getCount() == 0)
				{
					owner.showEmptyViews();
				}
			}
			else
			{
				owner.showEmptyViews();
			}

			// Runs for every outcome, so the spinner and progress bar never stay visible.
			owner.getPullToRefreshListView().onRefreshComplete();
			owner.hideProgressBar();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress is shown only for an empty list, so paging does not cover rows already
			// shown.
			if (owner.getListAdapter().isEmpty())
			{
				owner.showProgressBar();
			}
		}

		/**
		 * Immutable snapshot of the fragment's paging state, taken in onRefresh before the task
		 * starts.
		 */
		public static final class LoadMoreFollowerParams
		{
			public final long cursor;
			public final String slug;
			public final TwitterApiWrapper.UserIdsResult userIds;
			public final boolean isAppending;

			public LoadMoreFollowerParams(long cursor, String slug, TwitterApiWrapper.UserIdsResult userIds, boolean isAppending)
			{
				this.cursor = cursor;
				this.slug = slug;
				this.userIds = userIds;
				this.isAppending = isAppending;
			}
		}
	}

	/**
	 * Pairs a page of users with the id result it came from, so onPostExecute can store the ids
	 * for the next page.
	 */
	private static final class FollowersLoadmoreResult {
		private List<User> users;
		private TwitterApiWrapper.UserIdsResult userIds;

		public FollowersLoadmoreResult(List<User> users, TwitterApiWrapper.UserIdsResult userIds)
		{
			this.users = users;
			this.userIds = userIds;
		}

		public TwitterApiWrapper.UserIdsResult getUserIds() {
			return userIds;
		}

		public List<User> getUsers() {
			return users;
		}
	}
}
