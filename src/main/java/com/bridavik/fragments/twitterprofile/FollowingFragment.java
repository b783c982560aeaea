/*
 * Shows the accounts that a given screen name follows, loading them in pages on a background task.
 * The screen name is read from saved state or from the fragment arguments. onRefresh packs the
 * fragment's cursor, its cached id result and the append flag into a params object and runs
 * LoadMoreFollowingAsyncTask. That task fetches friend ids when needed and turns them into User
 * objects. Its onPostExecute appends to or replaces the FollowersAdapter content, advances the
 * cursor and stores the returned id result back on the fragment for the next load.
 */
package com.bridavik.fragments.twitterprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper.UserIdsResult;
import com.bridavik.ui.adapter.FollowersAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragment extends BaseTimelineFragment {

	public final static String TAG = FollowingFragment.class.getName();

	/**
	 * Id result kept between loads. It is handed to the next task so an append can reuse it, and
	 * initContent rewinds its position when a new adapter is installed.
	 */
	private UserIdsResult userIds;
	/**
	 * Starts at -1, is set back to -1 by every non-append refresh and grows by one after each
	 * successful load. For example, the first refresh sends -1 and the next append sends 0. The
	 * same value goes to both getFriendsIds and getMultipleUsers.
	 */
	private int cursor = -1;
	
	protected String userScreenName;
	/**
	 * Typed copy of the list adapter, set only through setListAdapter and read by onResume to spot
	 * an empty list.
	 */
	private FollowersAdapter adapter;
	

    /**
     * Pairs the loaded users with the id result they came from, so onPostExecute can store that id
     * result on the fragment.
     */
    private static final class FollowingLoadmoreResult {

        private List<User> users;
        private UserIdsResult userIds;

        public FollowingLoadmoreResult(final List<User> users, final UserIdsResult userIds) {

            this.users = users;
            this.userIds = userIds;

        }

        public UserIdsResult getUserIds() {
            return userIds;
        }

        public List<User> getUsers() {
            return users;
        }
        
    }

    /**
     * Holds a strong reference to the fragment. It reads owner.api on the background thread and
     * changes the owner's views in onPostExecute and onPreExecute.
     */
    public static class LoadMoreFollowingAsyncTask extends AsyncTask<LoadMoreFollowingAsyncTask.LoadMoreFollowingParams, Void, LoadMoreResult<FollowingLoadmoreResult>> {

        private final FollowingFragment owner;
        
        /**
         * Immutable snapshot of fragment state, taken on the calling thread before the task
         * starts.
         */
        private static final class LoadMoreFollowingParams {

            public final long cursor;

            public final String slug;

            public final UserIdsResult userIds;

            public final boolean isAppending;

            public LoadMoreFollowingParams(final long cursor, final String slug, final UserIdsResult userIds,
                    final boolean isAppending) {

                this.cursor = cursor;
                this.slug = slug;
                this.userIds = userIds;
                this.isAppending = isAppending;

            }

        }

        public LoadMoreFollowingAsyncTask(final FollowingFragment owner) {

            this.owner = owner;

        }

        @Override
        protected LoadMoreResult<FollowingLoadmoreResult> doInBackground(final LoadMoreFollowingParams... params) {

            try {

                UserIdsResult userIds = params[0].userIds;
                // A non-append refresh always fetches ids again, even when some are cached, so an
                // update starts from the cursor that was passed in.
                if (userIds == null || !params[0].isAppending) {

                    UCLogger.d(TAG, "no user ids (or this is update), should load some.");
                    userIds = owner.api.getTwitterApi().getFriendsIds(params[0].cursor, params[0].slug, true);

                }

                UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());

                // The id result has no further position to read from.
                if (!userIds.hasNext()) {

                    // A batch smaller than 5000 ends the list: the task returns an empty user
                    // list, and onPostExecute then turns off load-more. Otherwise the ids at the
                    // id result's next cursor are fetched.
                    if (userIds.getSize() < 5000) {

                        UCLogger.d(TAG, "no more users available.");
                        return new LoadMoreResult<FollowingLoadmoreResult>(new FollowingLoadmoreResult(
                                new ArrayList<User>(), userIds), params[0].isAppending);

                    } else {

                        UCLogger.d(TAG, "Load next ids");
                        userIds = owner.api.getTwitterApi().getFriendsIds(userIds.getNextCursor(), params[0].slug,
                                true);

                    }

                }

                // Resolves the current ids into full User objects. The result keeps the
                // isAppending flag so onPostExecute knows whether to append or replace.
                final List<User> users = owner.api.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor,
                        true);
                final FollowingLoadmoreResult result = new FollowingLoadmoreResult(users, userIds);
                return new LoadMoreResult<FollowingLoadmoreResult>(result, params[0].isAppending);

            } catch (final TwitterException e) {

                // reason 3: protected profile, shown as an empty result without an error
                if(e.getReason() == 3) {
					// A null result is shown by onPostExecute as the protected-timeline message
					// with the retry button hidden.
					return null;
				}
                
                NetworkManager.broadcastError(owner, e, owner.getActivity());
                UCLogger.e(TAG, "Loading more followers failed", e);
                return new LoadMoreResult<FollowingLoadmoreResult>(e);

            } catch (final Exception e) {
                
                UCLogger.printStackTrace(e);
                // The exception's string is compared exactly; a match takes the same null path as
                // a protected profile.
                if(e.toString().equals("Connection failed. Please try again.")) {
                    return null;
                }
                
                NetworkManager.broadcastError(owner, e, owner.getActivity());
                UCLogger.e(TAG, "Loading more followers failed", e);
                return new LoadMoreResult<FollowingLoadmoreResult>(e);

            }

        }

        @Override
        protected void onPostExecute(final LoadMoreResult<FollowingLoadmoreResult> result) {

            super.onPostExecute(result);

            // The pull indicator and the progress bar are cleared whatever the outcome.
            owner.getPullToRefreshListView().onRefreshComplete();
            owner.hideProgressBar();

            if (result == null) {
            	
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
            	owner.hideRetryButton();

            } else if (result.isSuccess()) {

                // The cast works because initContent installs a FollowersAdapter.
                final FollowersAdapter listAdapter = (FollowersAdapter) owner.getListAdapter();
                if (result.isAppending) {

                    listAdapter.addThreadedList(result.result.getUsers());

                } else {

                    listAdapter.setUsers(result.result.getUsers());

                }

                // Load-more stays on only while the last batch had at least one user.
                listAdapter.setCanLoadMore(result.result.getUsers().size() > 0);
                // The cursor advances even when the batch was empty.
                owner.cursor++;
                owner.userIds = result.result.getUserIds();

                // Empty views appear only when the adapter holds no rows at all, not when an
                // append simply added nothing.
                if (result.result.getUsers().isEmpty() && listAdapter.getCount() == 0) {

                    owner.showEmptyViews();

                }

            } else {

                owner.showEmptyViews();

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The full progress bar appears only on the first load, while the list is still empty.
            if (owner.getListAdapter().isEmpty()) {

                owner.showProgressBar();

            }

        }

    }
    

	public static FollowingFragment newInstance(Bundle args) {
		FollowingFragment f = new FollowingFragment();
		f.setArguments(args);
		return f;
	}

    /**
     * A saved screen name takes precedence over the one in the arguments.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");

        } else {
        	Bundle arguments = getArguments();
        	if (arguments != null) {
        		userScreenName = arguments.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
    }

    @Override
    public void onRefresh(final boolean append) {

        super.onRefresh(append);

        if (!append) {

            // A fresh load starts from cursor -1. userIds is left as it is, because the task
            // refetches ids whenever isAppending is false.
            cursor = -1;

        }
        
        // With no screen name there is nothing to request, so the empty state is shown and no task
        // is started.
        if(userScreenName == null || userScreenName.equals("")) {
            hideProgressBar();
            showEmptyViews();
            return;
        }

        final LoadMoreFollowingAsyncTask.LoadMoreFollowingParams params = new LoadMoreFollowingAsyncTask.LoadMoreFollowingParams(cursor,
                userScreenName, userIds, append);
        new LoadMoreFollowingAsyncTask(this).execute(params);

    }

	@Override
	public void onResume() {
		super.onResume();
		// An adapter that exists but has no rows triggers a full reload through showContent.
		if((adapter != null) && (adapter.getCount() == 0)) {
			showContent();
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {

	    super.onSaveInstanceState(outState);
	    if (userScreenName != null) {
	        outState.putString("EXTRA_USER_SCREEN_NAME", userScreenName);
	    }

	}
	
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // The screen name is resolved before super.onViewCreated runs.
        if (savedInstanceState != null) {

            userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");

        } else {
        	// without saved state the arguments are handed on to the base class
        	savedInstanceState = getArguments();
        	if (savedInstanceState != null) {
        		userScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        	}
        }
        
    	super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_friends);
        // The list is configured to load more by pulling up from the bottom.
        getPullToRefreshListView().setPullLabel(CrashAvoidanceHelper.getText(getActivity(), R.string.p2r_from_bottom_pull_label_users).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        
    }
    
    @Override
    protected void onItemClicked(Object item) {
    	super.onItemClicked(item);
    	openUserProfile((User) item);
    }

    @Override
    public void setListAdapter(final ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast throws ClassCastException if an adapter of another type is passed in.
        this.adapter = (FollowersAdapter) adapter;
    }

    @Override
    protected void showContent() {
    	// Installs a new adapter first, then loads the first page into it.
    	initContent();
    	onRefresh(false);
    }
    
    @Override
    protected void initContent() {

        if(userScreenName == null || userScreenName.equals("")) {
        	showEmptyViews();
            hideProgressBar();
            return;
        }
        
        // Rewinds the cached ids so reading starts again from the beginning when the new adapter
        // is installed.
        if(userIds != null) {
            userIds.resetPosition();
        }
        setListAdapter(new FollowersAdapter(getActivity(), userScreenName) {

        });

    }

    @Override
    protected boolean isRefreshAllowed() {
        // Always returns false for this fragment.
        return false;
    }

    private void openUserProfile(final User user) {
    	// Opens the profile under the account id from the application's cached API.
    	ActivityHelper.showProfile(getActivity(), user, ((BridavikApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
    }
    
	@Override
	protected void onKeyItemSelected(Object item) {
		openUserProfile((User) item);
	}
    
	@Override
    public String getCaption() {
    	// Returns an empty caption while the fragment is detached from an activity.
    	return (getActivity() == null) ? "" : CrashAvoidanceHelper.getText(this, R.string.general_following).toString();
    }
    
    @Override
    public void updateContent() {
        onRefresh(false);
    }

}
