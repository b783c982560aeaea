/*
 * Start screen for searching: it holds the search box and adds one SearchFragment on first
 * creation. The box is exposed through getmSearchBox so the fragment can read the typed term.
 */
package com.bridavik.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.bridavik.R;
import com.bridavik.fragments.SearchFragment;
import com.bridavik.helper.ThemeHelper;

/**
 * Search start screen: a search box above the SearchFragment, which offers the search options for
 * the typed term, the saved searches and the trends.
 */
public class SearchActivity extends BridavikBaseActivity {

	private EditText mSearchBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search_activity);
		ThemeHelper.ActionBarStyling(app, this, R.string.search_title, getSupportActionBar(), true);

		// Looked up after setContentView, so getmSearchBox returns null until onCreate has reached
		// this line.
		mSearchBox = (EditText) findViewById(R.id.search_box);

		// After a configuration change the restored fragment is kept; it reads the box again when
		// its view is created.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new SearchFragment())
					.commit();
		}
	}

	/**
	 * The box the hosted SearchFragment watches for the search term.
	 */
	public EditText getmSearchBox() {
		// The fragment reaches the box through this getter, so the box must exist before the
		// fragment's view is created.
		return mSearchBox;
	}
}
