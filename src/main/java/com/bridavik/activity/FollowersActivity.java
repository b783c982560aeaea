/*
 * Hosts FollowersFragment under the general_followers title and forwards search text to it.
 * Intents with ACTION_SEND get EXTRA_QUICK_SEARCH and new_dm extras, on create and on new intents,
 * and onCreate then shows or hides quick search from isQuickSearchEnabled.
 */
package com.bridavik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.bridavik.R;
import com.bridavik.fragments.twitterprofile.FollowersFragment;

public class FollowersActivity extends BridavikBaseInfoActivity {
    private final String TAG = "FollowersActivity";

    private FollowersFragment mFragment;

    @Override
    protected void onSearchTextChanged(CharSequence s) {
        // Search text that arrives before onCreate has built the fragment is dropped.
        if (mFragment != null) mFragment.performSearch(s);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        // Applies the same ACTION_SEND tagging for the persistable-state overload, here after the
        // superclass call.
        super.onCreate(savedInstanceState, persistentState);

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                intent.putExtra("EXTRA_QUICK_SEARCH", true);
                intent.putExtra("new_dm", true);
            }
        }
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            intent.putExtra("EXTRA_QUICK_SEARCH", true);
            intent.putExtra("new_dm", true);
        }

        // The extras are added first so the superclass receives the already tagged intent.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The keyboard is hidden for the home button before the superclass handles the item.
            hideSoftKeyboard();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tagging before super.onCreate and before getExtras means the fragment's arguments
        // already carry both flags.
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                intent.putExtra("EXTRA_QUICK_SEARCH", true);
                intent.putExtra("new_dm", true);
            }
        }

        super.onCreate(savedInstanceState);

        mFragment = FollowersFragment.newInstance(getIntent().getExtras());

        if (isQuickSearchEnabled()) {
            this.showQuickSearch();
        } else {
            this.hideQuickSearch();
        }

        if (mFragment != null) {
            setFragment(mFragment);
        } else {
            // Without a fragment there is nothing to show, so the activity closes.
            finish();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.general_followers;
    }
}
