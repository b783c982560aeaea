/*
 * Hosts SearchPeopleFragment for the term in the launching intent and shows that term as the
 * action bar title. Mode, term and saved flag are copied into the fragment on every creation.
 */
package com.bridavik.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.SearchFragment;
import com.bridavik.fragments.search.SearchPeopleFragment;
import com.bridavik.helper.ThemeHelper;

/**
 * Lists the users found for the term in "search_term"; the intent's action is the search mode
 * ("search_people").
 */
public class SearchPeopleActivity extends BridavikBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_host);

		Intent intent = getIntent();
		String term = intent.getStringExtra(SearchFragment.SEARCH_EXTRA_TERM);
		// The searched term itself is the title.
		ThemeHelper.ActionBarStyling(app, this, term, getSupportActionBar(), true);

		// A fragment restored after a configuration change is reused. The search fields are not
		// kept by the fragment, so they are set again here, before its view is created.
		SearchPeopleFragment fragment = (SearchPeopleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Only a first start adds a fragment; after recreation the restored one is reused.
		if (fragment == null) {
			fragment = new SearchPeopleFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
		fragment.mMode = intent.getAction();
		fragment.mTerm = term;
		// A missing "hide_save" extra counts as false, as for a term that is not saved yet.
		fragment.mSaved = intent.getBooleanExtra("hide_save", false);
	}
}
