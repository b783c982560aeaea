/*
 * Builds a one-fragment screen for a single list. It reads the TwitterList from the launching
 * intent, titles the action bar with the list's name, and hands the active account and the list to
 * a new SingleListFragment placed in the layout's container.
 */
package com.bridavik.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.echofragments.SingleListFragment;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterList;

/**
 * Shows the tweets of the list passed in EXTRA_LIST, titled with the list's name.
 */
public class SingleListActivity extends BridavikBaseActivity {
	private final String TAG = "SingleListActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_single_fragment);

		// Requires EXTRA_LIST. Without it, list is null and reading its name on the next line
		// throws.
		TwitterList list = (TwitterList) getIntent().getSerializableExtra("EXTRA_LIST");
		ThemeHelper.ActionBarStyling(app, this, list.getListname(), getSupportActionBar(), true);

		SingleListFragment fragment = new SingleListFragment();
		// The values are set before the transaction, so the fragment has its account and list when
		// it is attached.
		fragment.setValues(AccountManager.getInstance().getActiveAccount(), list);

		// Replaced rather than added, so a recreated screen does not keep the restored fragment,
		// which has lost its list.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
	}
}
