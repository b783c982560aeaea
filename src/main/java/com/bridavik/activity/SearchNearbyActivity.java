/*
 * Hosts SearchNearbyFragment and passes it the search mode and term from the launching intent. The
 * fields are set both on first creation and after recreation. The action bar title is set here
 * first; the fragment replaces it.
 */
package com.bridavik.activity;

import android.content.Intent;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.SearchFragment;
import com.bridavik.fragments.search.SearchNearbyFragment;
import com.bridavik.helper.ThemeHelper;

/**
 * Lists tweets around the device location. The intent's action is "search_nearby" for tweets with
 * the term in "search_term", or "search_nearby_general" for all nearby tweets.
 */
public class SearchNearbyActivity extends BridavikBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_host);
		// The fragment replaces this title with "Nearby" once it is attached.
		ThemeHelper.ActionBarStyling(app, this, R.string.general_nearby, getSupportActionBar(), true);

		// The intent's action selects the mode; the term extra is only looked at by the fragment.
		Intent intent = getIntent();

		// A fragment restored after a configuration change is reused. The search fields are not
		// kept by the fragment, so they are set again here, before its view is created.
		SearchNearbyFragment fragment = (SearchNearbyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// findFragmentById returns the restored instance after recreation, so only a first start
		// adds a new one.
		if (fragment == null) {
			fragment = new SearchNearbyFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
		// The action and term are passed as they are; a missing action or term reaches the
		// fragment as null.
		fragment.mMode = intent.getAction();
		fragment.mTerm = intent.getStringExtra(SearchFragment.SEARCH_EXTRA_TERM);
	}
}
