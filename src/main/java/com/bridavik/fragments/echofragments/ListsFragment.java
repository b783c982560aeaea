/*
 * Shows the signed-in account's Twitter lists in a pull-to-refresh list, with subscribed lists and
 * owned lists grouped under their own heading entries. Each refresh cancels any unfinished
 * LoadListsTask and starts a new one. The task fetches the lists off the main thread, and its
 * onTaskFinished swaps the result into mListsAdapter or shows the empty view. Picking a list opens
 * it in the side pane when the activity has one, or in SingleListActivity otherwise. On first
 * fill, the top real list is opened in that pane automatically.
 */
package com.bridavik.fragments.echofragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.activity.SingleListActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TwitterListAdapter;
import com.solronex.async.AsyncTask;

public class ListsFragment extends 
		BaseTweetTimelineWithAccountSelection {
	
	private static final String TAG = "ListsFragment";

	public static ListsFragment newInstance(Bundle bundle)
	{
		ListsFragment fragment = new ListsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private class Params {
		public BridavikApplication app;
		public TwitterAccount account;
		public boolean isAppendind;
		public Params(TwitterAccount account,boolean isAppend,BridavikApplication app)
		{
			this.account = account;
			this.isAppendind = isAppend;
			this.app = app;
		}
	}
	
	private class LoadListsResult
	{
		public TwitterListArray lists = new TwitterListArray();
	}
	
	/**
	 * Holds the fragment through ownerRef, so callbacks check it for null.
	 */
	private class LoadListsTask extends AbsAsyncTask<ListsFragment, Params, Void, LoadListsResult> {
		
		
		public LoadListsTask(ListsFragment f)
		{
			super(f);
		}

		@Override
		protected boolean isProgressEnabled()
		{
			// The spinner is only wanted while the adapter has nothing to show, so a reload over
			// existing rows stays quiet.
			return ownerRef.get() != null
					&& AbsAsyncTask.isAdapterEmpty(((ListsFragment)ownerRef.get()).getListAdapter());
		}
		
		@Override
		protected LoadListsResult doInBackground(Params... params) {
			// Missing params, account or username all give an empty result, which onTaskFinished
			// treats as "no lists".
			LoadListsResult result = new LoadListsResult();
			if (params == null || params.length == 0)
			{
				return result;
			}
			if ( params[0].account == null ) 
			{
				return result;
			}
			String username = params[0].account.getUsername();
			if ( TextUtils.isEmpty(username) )
			{
				return result;
			}
			try
			{
				if ( app2 == null )
				{
					if ( getActivity() != null )
					{
						app2 = (BridavikApplication) getActivity().getApplication();
					}
					// Null, unlike the empty result above, tells onTaskFinished to show the empty
					// view straight away.
					if ( app2 == null )
					{
						return null;
					}
				}
				TwitterApiWrapper twitter = app2.getCachedApi().getTwitterApi();
				twitter.setAccount(params[0].account);
				TwitterListArray lists = new TwitterListArray(twitter.getUserLists(username));
				TwitterListArray listsSub = new TwitterListArray();
				TwitterListArray listsOwned = new TwitterListArray();
				// Lists with no owner are dropped. Owner names are matched case-insensitively, so
				// for username "alice" a list owned by "Alice" counts as owned and one owned by
				// "bob" as subscribed.
				for(TwitterList list : lists)
				{
					if ( list == null || TextUtils.isEmpty(list.getListowner()) )
					{
						continue;
					}
					if ( list.getListowner().equalsIgnoreCase(username) )
					{
						listsOwned.add(list);
					} else {
						listsSub.add(list);
					}
				}
				// Each group gets an upper-cased heading entry at index 0, and the subscribed
				// group goes first. So the example above yields heading, bob's list, heading,
				// Alice's list, and an empty group gets no heading.
				if ( listsSub.size() > 0 )
				{
					listsSub.add(0, new TwitterList(CrashAvoidanceHelper.getString(ListsFragment.this, R.string.lists_subscribed_to).toUpperCase()));
					result.lists.addAll(listsSub);
				}
				if ( listsOwned.size() > 0 )
				{
					listsOwned.add(0, new TwitterList(CrashAvoidanceHelper.getString(ListsFragment.this, R.string.lists_my_lists).toUpperCase()));
					result.lists.addAll(listsOwned);
				}
			}
			catch (Exception e)
			{
				// Failures are broadcast through the owning fragment, and whatever reached
				// result.lists before the throw is still returned.
				Fragment frag = (ListsFragment) ownerRef.get();
				if(frag != null)
				{
					NetworkManager.broadcastError(frag, e, frag.getActivity());
				}
			}
			return result;
		}
		
		@Override
		protected void showProgressIfEnabled(ListsFragment fragment) {
			super.showProgressIfEnabled(fragment);
			if(mListsProgress != null)
			{
				mListsProgress.setVisibility(View.VISIBLE);
			}
			// Removes the empty view while loading, so it does not show under the spinner.
			ListsFragment lf = (ownerRef != null && ownerRef.get() != null) ? ownerRef.get() : null; 
			if(lf != null)
			{
				lf.hideListsEmptyView();
			}
		}

		@Override
		protected void onTaskFinished(ListsFragment fragment, LoadListsResult result) {
			super.onTaskFinished(fragment, result);
			
			if (mListsProgress != null) {
				mListsProgress.setVisibility(View.GONE);
			}
			// Without the pull-to-refresh view there is nothing to update. The spinner was already
			// hidden above, so it cannot stay stuck.
			if (fragment == null || fragment.getPullToRefreshListView() == null) {
				return;
			}
			
			fragment.getPullToRefreshListView().onRefreshComplete();

			if (result == null) {
				fragment.showListsEmptyView();
				return;
			}
			// True only when the adapter was empty and now gets rows, i.e. the first fill after
			// creation or an account change.
			boolean isAlreadyLoaded = false;
			if(mListsAdapter.getCount() == 0 && result.lists != null && result.lists.size() > 0)
			{
				isAlreadyLoaded = true;
			}
			mListsAdapter.setTwitterListArray(result.lists);
			// The adapter is attached again after its data is replaced.
			fragment.getPullToRefreshListView().getRefreshableView().setAdapter(mListsAdapter);
			if(result.lists.isEmpty())
			{
				fragment.showListsEmptyView();
				resetSingleTweetPane();
			} else if(isAlreadyLoaded) {
				Fragment singleFragment = getFragmentManager().findFragmentById(R.id.single_tweet_fragment);
				if(singleFragment != null && ListsFragment.this.getUserVisibleHint() && singleFragment.isVisible())
				{
					onTimelineVisible();
				}
			}
		}
	}
	
	private TwitterListAdapter mListsAdapter;
	private ViewGroup        mMainView;
	private LoadListsTask   mListsTask;
	private ProgressBar    mListsProgress;
	private RelativeLayout mEmptyListsView;
	
	private void cancelTask(AbsAsyncTask task)
	{
		// Only unfinished tasks are cancelled, so a stale load cannot overwrite the newer one's
		// result.
		if ( task != null && task.getStatus() != AsyncTask.Status.FINISHED )
		{
			task.cancel(true);
		}
	}
	
	private RelativeLayout createEmptyViewWithRetryButton(View.OnClickListener l)
	{
		RelativeLayout emptyView = new RelativeLayout(getActivity());
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button retry = new Button(getActivity());
		retry.setOnClickListener(l);
		retry.setText(R.string.general_retry);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		retry.setLayoutParams(layoutParams);
		emptyView.addView(retry);
		return emptyView;
	}
	
	private void hideListsEmptyView() {
		if(getPullToRefreshListView() != null)
		{
			getPullToRefreshListView().setEmptyView(null);
		}
	}
	
	/**
	 * The task is kept in mListsTask so that onRefresh and the retry button can cancel it. With no
	 * account no task runs, and the empty view is shown at once.
	 */
	private void loadLists(boolean appending) {
		TwitterAccount acount = getTwitterAccount();
		if(acount != null)
		{
			LoadListsTask task = new LoadListsTask(this);
			Params params = new Params(acount, appending, app2);
			mListsTask = (LoadListsTask) task.execute(params);
		} else {
			showListsEmptyView();
		}
	}
	
	private void showListsEmptyView() {
		if(getPullToRefreshListView() != null)
		{
			getPullToRefreshListView().setEmptyView(emptyView);
			showEmptyViews();
		}
	}
	
	@Override
	protected void onAccountChanged(TwitterAccount acc)
	{
		// Dropping the adapter on a real account switch keeps the old account's lists from
		// showing. initContent then builds a fresh one when an activity is attached.
		TwitterAccount oldClass = account;
		if(oldClass != null && !oldClass.equals(acc))
		{
			mListsAdapter = null;

		}
		
		super.onAccountChanged(acc);
		if(getActivity() != null)
		{
			initContent();
			updateContent();
		}
	}
	
	protected void openList(TwitterList list)
	{
		// The side pane is detected by the single_tweet_fragment view being in the activity
		// layout.
		boolean isTablet = getActivity() == null ? false : getActivity().findViewById(R.id.single_tweet_fragment) != null;
		if(isTablet)
		{
			// Heading entries are not lists and open nothing.
			if(list.isLabel)
			{
				return;
			}
			SingleListFragment statusFragment = new SingleListFragment();
			statusFragment.setValues(null, list);
			getFragmentManager().beginTransaction().replace(R.id.single_tweet_fragment, statusFragment).commit();
			return;
		}
		if(getActivity() == null)
		{
			return;
		}
		Intent i = null;
		if(list.isLabel)
		{
			return;
		} else {
			i = new Intent(getActivity(), SingleListActivity.class);
		}
		// The list is handed over under the "EXTRA_LIST" key.
		i.putExtra("EXTRA_LIST", list);
		startActivity(i);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mMainView = (ViewGroup) inflater.inflate(R.layout.fragment_lists_layout, null);
		mListsProgress = (ProgressBar) mMainView.findViewById(R.id.progress1);

		return mMainView;
	}
	
	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		cancelTask(mListsTask);
		loadLists(isAppending);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Pull is switched off here, so reloads come from showContent, updateContent, account
		// changes or the retry button.
		getPullToRefreshListView().setPullEnabled(false);
		emptyTextView = (TextView) view.findViewById(R.id.empty);
		emptyTextView.setText(R.string.no_lists);

		retryButton = (Button) view.findViewById(R.id.retry);
		emptyView = (LinearLayout) view.findViewById(R.id.center_holder);
		if(retryButton != null)
		{
			// Retry always does a fresh, non-appending load.
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					cancelTask(mListsTask);
					loadLists(false);
				}
			});
		}
	}

	@Override
	protected void onTimelineVisible()
	{
		ListView list = getListView();
		if(list == null)
		{
			return;
		}
		// Scans from the first visible row for the first non-heading item. If row 0 is a heading
		// and row 1 a list, row 1 is opened and checked at 1 plus the header count, since ListView
		// positions include header views.
		int position = getListView().getFirstVisiblePosition();
		if(mListsAdapter == null || mListsAdapter.getCount() <= 0)
		{
			resetSingleTweetPane();
			return;
		}
		TwitterList selectedList = null;
		for(int i = position; i < mListsAdapter.getCount(); i++)
		{
			TwitterList item = mListsAdapter.getItem(i);
			if(!item.isLabel)
			{
				position = i;
				selectedList = item;
				break;
			}
		}
		if(selectedList == null)
		{
			return;
		}
		openList(selectedList);
		if(list != null && list.getChoiceMode() == ListView.CHOICE_MODE_SINGLE)
		{
			int pos = position + list.getHeaderViewsCount();
			list.setItemChecked(pos, true);
		}
	}
	
	@Override
	protected void onItemClicked(Object item)
	{
		super.onItemClicked(item);
		if(item instanceof TwitterList)
		{
			openList((TwitterList)item);
		}
	}
	
	@Override
	protected void initContent()
	{
		if (getActivity() == null) 
		{
			return;
		}
		mListsAdapter = new TwitterListAdapter(getActivity());
		this.setListAdapter(mListsAdapter);
	}
	@Override
	protected boolean isJumpToTopEnabled()
	{
		return false;
	}

	@Override
	public boolean canHaveAdvertismentUnitOnTop() {
		return false;
	}

	@Override
	public String getCaption() {
		return uiListener.getTxt(R.string.general_lists).toString();
	}

	@Override
	public void showContent() {
		onRefresh(false);
		
	}

	@Override
	public void updateContent() {
		onRefresh(false);
		
	}
}
