/*
 * Base screen for activities built around a single ListView. Each setContentView triggers
 * onContentChanged, which stores the list found under android.R.id.list and throws if the new
 * content lacks it. getListView, setListAdapter and refreshViews all use that stored list, so they
 * only work after content has been set. refreshViews redraws the rows and then hides the progress
 * views through setRefreshing.
 */
package com.bridavik.activity;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Base of the screens built around one list, in the manner of ListActivity but with the support
 * action bar. The subclass's content view must hold a ListView with the id android.R.id.list.
 * progressBar and progressText are the optional loading views; subclasses look them up.
 */
public abstract class BridavikBaseListActivity extends BridavikBaseActivity {

	protected ProgressBar progressBar;
	protected TextView progressText;

	private ListView mList;

	/**
	 * Runs after every setContentView and finds the list in the new content.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs again on every content change, so mList always belongs to the current layout. An
		// earlier list is dropped.
		mList = (ListView) findViewById(android.R.id.list);
		if (mList == null) {
			throw new RuntimeException("The content must have a ListView whose id attribute is 'android.R.id.list'");
		}
	}

	public ListView getListView() {
		return mList;
	}

	/**
	 * Must come after setContentView, because mList is only assigned in onContentChanged and is
	 * null before that.
	 */
	public void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	/**
	 * Shows the loading views while mode is true and hides them otherwise. Either view may still be
	 * unset, when this runs before the subclass has looked them up.
	 */
	protected void setRefreshing(boolean mode) {
		int visibility = mode ? View.VISIBLE : View.GONE;
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
		if (progressText != null) {
			progressText.setVisibility(visibility);
		}
	}

	/**
	 * Redraws the visible rows from the current data and ends the loading state.
	 */
	protected void refreshViews() {
		// invalidateViews rebuilds the visible rows from the adapter as it stands, without a
		// data-change notification. The loading views are then hidden.
		mList.invalidateViews();
		setRefreshing(false);
	}
}
