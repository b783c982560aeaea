/*
 * Shows a user's lists: onCreate passes the launching intent's extras to
 * UserListsFragment.newInstance and installs that fragment under the adpt_listed title, while
 * search text changes are ignored.
 */
package com.bridavik.activity;

import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.echofragments.UserListsFragment;

public class ListsActivity extends BridavikBaseInfoActivity {
    private final String TAG = "ListsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserListsFragment fragment = UserListsFragment.newInstance(getIntent().getExtras());
        setFragment(fragment);
    }

    @Override
    protected int getTitleResId() {
        return R.string.adpt_listed;
    }

    @Override
    protected void onSearchTextChanged(CharSequence s) {
    }
}
