/*
 * Shows the following list: onCreate passes the launching intent's extras to
 * FollowingFragment.newInstance and installs that fragment under the general_following title,
 * while search text changes are ignored.
 */
package com.bridavik.activity;

import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.twitterprofile.FollowingFragment;

public class FollowingActivity extends BridavikBaseInfoActivity {
    private final String TAG = "FollowingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FollowingFragment fragment = FollowingFragment.newInstance(getIntent().getExtras());
        setFragment(fragment);
    }

    @Override
    protected int getTitleResId() {
        return R.string.general_following;
    }

    @Override
    protected void onSearchTextChanged(CharSequence s) {
    }
}
