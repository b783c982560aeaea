/*
 * Hosts a MutedFragment under a custom action-bar header titled with the mute string and the
 * active account's @username. onCreate builds the header, creates the fragment from the launching
 * intent's extras and shows it, or finishes the activity if no fragment was produced. Quick search
 * is shown or hidden according to isQuickSearchEnabled. onStart and onStop open and close an
 * analytics session around the visible period. Account switching and search text are accepted but
 * ignored.
 */
package com.bridavik.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.fragments.echofragments.MutedFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.ui.widgets.AccountDropdown;
import com.bridavik.ui.widgets.ActionBarHeaderView;

public class BridavikMuted extends BridavikBaseInfoActivity implements BaseTweetTimelineWithAccountSelection.AccountSwitcher {
	private final String TAG = "BridavikMuted";
    private ActionBarHeaderView mTitleView;

    private MutedFragment mFragment;
	
	public BridavikMuted() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The header is built only when an action bar exists; without one the fragment is still
        // created and shown.
        if (getSupportActionBar() != null) {


            getSupportActionBar().setTitle("");
            mTitleView = new ActionBarHeaderView(this);
            AccountManager am = AccountManager.getInstance();
            TwitterAccount ta =null;
            // A missing AccountManager leaves ta null, which falls through to an empty subtitle.
            if (am != null) {
                ta = am.getActiveAccount();
            }
            TextUtils.isEmpty(pendingTitle);
            mTitleView.setTitle(R.string.general_mute);
            // The subtitle gets an @ prefix only for a non-empty username, so "alice" becomes
            // "@alice"; otherwise it is blanked rather than left unset.
            if (ta != null && !TextUtils.isEmpty(ta.getUsername())){
                mTitleView.setSubTitle("@"+ta.getUsername());
            } else {
                mTitleView.setSubTitle("");
            }
            mTitleView.setTitleMode(
                    ActionBarHeaderView.TitleMode.WITH_SUB_TITLE);
            getSupportActionBar().setCustomView(mTitleView);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

        }
		// Extras are passed as they are and are null when the intent carries none.
		mFragment = MutedFragment.newInstance(getIntent().getExtras());
        if (isQuickSearchEnabled()){
            showQuickSearch();
        } else {
            hideQuickSearch();
        }
        // Without a fragment the screen would be empty, so the activity closes instead.
        if (mFragment != null) {
            setFragment(mFragment);
        } else {
            finish();
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes the soft keyboard first, then the base class handles the item.
        if (id == android.R.id.home){
            hideSoftKeyboard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // starts the analytics session
        AnalyticsHelper.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ends the analytics session
        AnalyticsHelper.getInstance().endSession(this);
    }

	/**
	 * Account switch requests are ignored here; the subtitle keeps the account read in onCreate.
	 */
	@Override
	public void setAccount(int accountId) {
	}

    @Override
    public AccountDropdown getAccountDropdown() {
        // No account dropdown is offered on this screen.
        return null;
    }

    @Override
	protected int getTitleResId() {
		return R.string.general_mute;
	}
	
	@Override
	protected void onSearchTextChanged(CharSequence s) {
	}
}
