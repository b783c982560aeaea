/*
 * Chooses between two fragments from the launching intent. A category extra gives a
 * SuggestedUsersFragment for that category. Otherwise all intent extras go to
 * SuggestedGroupsFragment.newInstance. Both are hosted in the same container under one shared
 * title.
 */
package com.bridavik.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bridavik.R;
import com.bridavik.fragments.whatshotfragments.SuggestedGroupsFragment;
import com.bridavik.fragments.whatshotfragments.SuggestedUsersFragment;
import com.bridavik.helper.ThemeHelper;

/**
 * Shows the suggested users of the category in EXTRA_CATEGORY; without a category it shows the
 * list of suggestion categories, whose entries open this screen again with one.
 */
public class SuggestedUsersActivity extends BridavikBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_host);
		ThemeHelper.ActionBarStyling(app, this, R.string.title_suggestedUsers, getSupportActionBar(), true);

		// The users fragment retains itself across configuration changes, and the groups fragment
		// is restored from its arguments, so a fragment is only added on the first creation.
		if (savedInstanceState == null) {
			String category = getIntent().getStringExtra("EXTRA_CATEGORY");
			Fragment fragment;
			if (category != null) {
				// This constructor takes the app object along with the category, unlike the groups
				// fragment, which is built from a Bundle.
				fragment = new SuggestedUsersFragment(category, app);
			} else {
				// getExtras may be null when the intent carries no extras, and it is passed
				// through as it is.
				fragment = SuggestedGroupsFragment.newInstance(getIntent().getExtras());
			}
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
	}
}
