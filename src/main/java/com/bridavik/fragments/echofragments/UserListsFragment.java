/*
 * Shows the Twitter lists of one user, whose screen name comes from saved state or from the
 * fragment arguments under EXTRA_USER_SCREEN_NAME. Each refresh cancels any unfinished load and
 * starts a LoadListsTask. The task fetches one page of lists through the cached Twitter API
 * wrapper, puts a title row before the first non-empty page, and hands the rows to onTaskFinished,
 * which appends them to mTwitterListsAdapter on the UI side. The task reads that adapter in the
 * background, so initContent must have created it before any refresh runs. Tapping a list row that
 * is not a label opens SingleListActivity for that list.
 */
package com.bridavik.fragments.echofragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.activity.SingleListActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TwitterListAdapter;
import com.solronex.async.AsyncTask;

public class UserListsFragment extends BaseTweetTimelineWithAccountSelection {

    // --------------------------------------------------------------------------------------------- // Fields
    private static final String TAG = "ListsFragment";

    /**
     * Created in initContent and filled only by LoadListsTask; its last row carries the cursor
     * used to ask for the next page.
     */
    private TwitterListAdapter mTwitterListsAdapter;
    /**
     * Screen name whose lists are loaded; while it is null or empty, onRefresh starts no load.
     */
    private String mUserScreenName;
	/**
	 * getCaption falls back to the text "Twitter List" while this is null.
	 */
	private TwitterList mTwitterList = null;
    /**
     * Last task started, kept so that a new refresh can cancel one still running and two loads
     * cannot both append rows.
     */
    private LoadListsTask mLoadListsTask = null;

    // --------------------------------------------------------------------------------------------- // Construction

    public static UserListsFragment newInstance(Bundle args) {
        // The arguments should carry EXTRA_USER_SCREEN_NAME; onCreate and onViewCreated read it
        // from there when there is no saved state.
        UserListsFragment fragment = new UserListsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // --------------------------------------------------------------------------------------------- // API

    @Override
    protected boolean isJumpToTopEnabled() {
        // Returns false when there is no adapter and when the adapter is the lists adapter, so
        // only another adapter type turns jump-to-top on.
        if(getListAdapter() == null) return false;
        return !(getListAdapter() instanceof  TwitterListAdapter);
    }

    @Override
    public String getCaption() {
        // While the lists adapter is installed, the caption is the general "lists" string whatever
        // mTwitterList holds.
        if(getListAdapter() instanceof  TwitterListAdapter) {
            return uiListener.getTxt(R.string.general_lists).toString();
        }
		return mTwitterList == null ? "Twitter List" : mTwitterList.getListname();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a restored fragment keeps the name that
        // onSaveInstanceState wrote.
        if(savedInstanceState != null) {
            mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        }
        else if(getArguments() != null) {
            mUserScreenName = getArguments().getString("EXTRA_USER_SCREEN_NAME");
        }
    }

	@Override
	public void onRefresh(boolean reset) {
		super.onRefresh(reset);
		// The early return comes after super.onRefresh, so the base class refresh still runs with
		// no screen name.
		if(mUserScreenName == null || mUserScreenName.equals(""))	return;

        if(mLoadListsTask != null && mLoadListsTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadListsTask.cancel(true);
        }

        String screenName = mUserScreenName;
        BridavikApplication appCopy = app2;
        // With reset true, the request continues after the cursor of the last adapter row;
        // otherwise -1 is sent, which Twitter cursoring treats as the first page.
        long cursor = reset ? mTwitterListsAdapter.getItem(mTwitterListsAdapter.getCount() - 1).current_cursor : -1;
        // reset becomes isAppendind, so true means fetch and append the next page, and false means
        // the first load.
        Params p = new Params(screenName, reset, appCopy, cursor);
        // The fragment is passed as owner, and the task reaches it through ownerRef in its
        // callbacks.
        mLoadListsTask = (LoadListsTask) new LoadListsTask(this).execute(p);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mUserScreenName != null) outState.putString("EXTRA_USER_SCREEN_NAME", mUserScreenName);
    }

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
        // Reads the same name as onCreate again, before super.onViewCreated runs, so it is set
        // before the base class sets up the view.
        if(savedInstanceState != null) {
            mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        }
        else if(getArguments() != null) {
            mUserScreenName = getArguments().getString("EXTRA_USER_SCREEN_NAME");
        }
        super.onViewCreated(v, savedInstanceState);

		// showEmptyViews shows this "no lists" text when a load ends with no rows.
		setEmptyText(R.string.dialogtitle_selectlist_no_lists);
	}

	@Override
	protected void onItemClicked(Object item) {
        super.onItemClicked(item);
        if (item instanceof TwitterList) {
            TwitterList list = (TwitterList) item;
            // Prevent label-click
            if (list.isLabel)
                return;
            // Start SingleList
            Intent intent = new Intent(getActivity(), SingleListActivity.class);
            // The whole TwitterList is passed to SingleListActivity under EXTRA_LIST.
            intent.putExtra("EXTRA_LIST", list);
            startActivity(intent);
        }
	}

	@Override
	protected void initContent() {
        // Without an activity no adapter is created, and the load task later reads
        // mTwitterListsAdapter.
        if(getActivity() == null) return;
		mTwitterListsAdapter = new TwitterListAdapter(getActivity());
        setListAdapter(mTwitterListsAdapter);
		getListView().setClickable(false);
		// setPadding takes raw pixels, so these 12 and 4 values do not scale with screen density.
		getListView().setPadding(12, 4, 12, 4);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	@Override
	public void showContent() {
		// Both showing and updating ask for a non-appending load, which the task skips once the
		// adapter has rows, so the first page is fetched only once.
		onRefresh(false);
	}

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    // --------------------------------------------------------------------------------------------- // Inner classes

	private class LoadListsTask extends AbsAsyncTask<UserListsFragment, Params, Void, LoadListsResult> {

        public LoadListsTask(UserListsFragment taskOwner) {
            super(taskOwner);
        }

        @Override
        protected boolean isProgressEnabled() {
            // The progress indicator appears only while the owner is alive and its adapter is
            // empty, that is for the first page and not when appending.
            return ownerRef.get() != null && isAdapterEmpty(ownerRef.get().getListAdapter());
		}

        @Override
		protected LoadListsResult doInBackground(Params... params) {
            // A non-appending refresh with rows already shown returns an empty result;
            // onTaskFinished then adds nothing and, since the count is above zero, shows no empty
            // view.
            if(!params[0].isAppendind && mTwitterListsAdapter.getCount() > 0) return new LoadListsResult();
			LoadListsResult rs = new LoadListsResult();
			try {
                // Gets app2 from the activity if it is missing; if that still fails, null is
                // returned and onTaskFinished shows the empty views.
                if(app2 == null) {
                    if (getActivity() != null) {
                        app2 = (BridavikApplication) getActivity().getApplication();
                    }
                    if (app2 == null) return null;
                }
				TwitterApiWrapper twitterApi = app2.getCachedApi().getTwitterApi();
				TwitterListArray lists = new TwitterListArray(twitterApi.userLists(params[0].screenname, params[0].cursor));
                // The title row is added only before the first non-empty page; the click handler
                // ignores label rows.
                if(mTwitterListsAdapter.getCount() == 0 && !lists.isEmpty()) {
                    final String listsText = CrashAvoidanceHelper.getText(UserListsFragment.this, R.string.general_Twitter_lists).toString();
                    rs.lists.add(new TwitterList(listsText));
                }
				rs.lists.addAll(lists);
			} 
			catch (Exception e) {
				// A failed request is broadcast through NetworkManager when the owner still
				// exists, and the result returned is still non-null, so the task finishes like an
				// empty page.
				UserListsFragment f = ownerRef.get();
				if(f != null) {
                    NetworkManager.broadcastError(f, e, f.getActivity());
        }			
			}
            return rs;
		}

        @Override
		protected void onTaskFinished(UserListsFragment taskOwner, LoadListsResult result) {
            super.onTaskFinished(taskOwner, result);
            // Nothing is updated once the owner is gone or has no pull-to-refresh view; otherwise
            // the pull indicator is stopped first.
            if(taskOwner != null && taskOwner.getPullToRefreshListView() != null) {
                taskOwner.getPullToRefreshListView().onRefreshComplete();
                if(result == null) {
                    taskOwner.showEmptyViews();
                    return;
                }
                // Rows are appended after the existing ones, so the last row still holds the
                // newest cursor.
                mTwitterListsAdapter.addLists(result.lists);
                // An empty page with no rows shown displays the empty-state text, which is set to
                // the "no lists" message.
                if(result.lists.isEmpty() && mTwitterListsAdapter.getCount() == 0) taskOwner.showEmptyViews();
            }
		}

	}

    /**
     * Result of one load; lists starts empty and is never null, so onTaskFinished can read it
     * without checks.
     */
    private class LoadListsResult {
        public TwitterListArray lists;

        LoadListsResult() {
            lists = new TwitterListArray();
        }
    }

    /**
     * Input for one load: the screen name, whether to append, the application and the page cursor.
     */
    private class Params {
        public boolean isAppendind;
        public String screenname;
        public long cursor;
        public BridavikApplication app;

        Params(String screenname, boolean isAppendind, BridavikApplication app, long cursor) {
            this.screenname = screenname;
            this.isAppendind = isAppendind;
            this.app = app;
            this.cursor = cursor;
        }
    }

}
