/*
 * Shows one user's profile. handleIntentData resolves a username from the launching intent into
 * the inherited username field, and onCreate then uses it for both the ProfileFragment arguments
 * and the action-bar header, so it must run first. When the username matches the active account
 * ignoring case, the header reads as the user's own profile with @name below and mOwnProfile is
 * set; otherwise the title is @name. A listener on the fragment writes later title changes into
 * the subtitle, except on one's own profile, and setFragment swaps the fragment into the
 * container.
 */
package com.bridavik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.fragments.echofragments.ProfileFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.widgets.AccountDropdown;
import com.bridavik.ui.widgets.ActionBarHeaderView;

public class BridavikProfile extends BridavikBaseActivity implements BaseTweetTimelineWithAccountSelection.AccountSwitcher {

	private final String TAG = "BridavikProfile";
    private ActionBarHeaderView mTitleView;
	public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
	
	private boolean mOwnProfile;
	
	/**
	 * Sources are tried in order: a "user_id" extra, the data URI path, the action string, then
	 * the active account's username. The path and action forms drop their first character, so a
	 * path of "/alice" yields "alice".
	 */
	private void handleIntentData(Intent intent) {
		if (intent.getExtras() != null && intent.getExtras().containsKey("user_id")) {
			username = intent.getExtras().getString("user_id");
		}
		else {
			if (intent.getData() != null) {
				username = intent.getData().getPath();
				// A null or empty path is kept unchanged, because substring(1) cannot be applied
				// to it.
				username = TextUtils.isEmpty(username) ? username : username.substring(1);
			}
			else if (intent.getAction() != null) {
				username = intent.getAction();
				username = username.substring(1);
			}
			else {				
				username = AccountManager.getInstance().getActiveAccount().getUsername();
			}
			if (username != null && username.contains("//")) {
				username = Uri.parse(username).getPath();
				username = username.substring(1);
			}
		}
		// A missing username is only logged; the fragment is still created with a null username.
		if (username == null) {
			Log.i(TAG, "profile called, but no username given");
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_base_user_info);
		handleIntentData(getIntent());
        // Styles the action bar with the generic profile label first; the custom header built
        // below then replaces the visible title.
        ThemeHelper.ActionBarStyling(app, this, getProfileTitle(),null, true);


        Bundle args = new Bundle();
		
		args.putString("username", username);
		
		ProfileFragment pf = ProfileFragment.newInstance(args);


        ActionBar bar = getSupportActionBar();
        if (bar!= null) {
            bar.setTitle("");
        mTitleView = new ActionBarHeaderView(this);
        AccountManager am = AccountManager.getInstance();
        TwitterAccount ta =null;
        if (am != null) {
            ta = am.getActiveAccount();
        }
        String title = null;
        if (!TextUtils.isEmpty(username)) {
            title = username;
        }
        // Own profile is decided case-insensitively, so an active account "Alice" viewing "alice"
        // counts as its own.
        if (ta != null && !TextUtils.isEmpty(ta.getUsername()) && !TextUtils.isEmpty(title) && ta.getUsername().equalsIgnoreCase(title)){
            mTitleView.setTitle(R.string.general_profile);
            mTitleView.setSubTitle((title != null) ? "@"+title : "");
            mOwnProfile = true;
        } else {
            mTitleView.setTitle((title != null) ? "@"+title : "");

        }

        mTitleView.setTitleMode(
                ActionBarHeaderView.TitleMode.WITH_SUB_TITLE);
        bar.setCustomView(mTitleView);
        bar.setDisplayShowCustomEnabled(true);

        bar.setDisplayHomeAsUpEnabled(true);

    }
        // Title updates from the fragment go to the subtitle only for other users' profiles and
        // only once the header exists.
        ProfileFragment.OnTitleChangeListener onTitleChangeListener = new ProfileFragment.OnTitleChangeListener() {
            @Override
            public void onTitleChanged(String title) {
                if (mTitleView != null && !mOwnProfile) {
                    mTitleView.setSubTitle(title);
                }
            }
        };
        pf.setOnTitleChangeListener(onTitleChangeListener);

        setFragment(pf);
	}

    /**
     * The fragment replaces any one already in the container, such as a restored one. Timeline
     * fragments get a 5dp top ad gap.
     */
    public void setFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, f);
        ft.commit();
        // commit() only schedules the transaction, so the gap is set on the fragment object before
        // the transaction runs.
        if (f instanceof BaseTimelineFragment){
            ((BaseTimelineFragment)f).setTopAdGapInDp(5);
        }
    }

	/**
	 * Account switching is ignored; the header keeps the state worked out in onCreate.
	 */
	@Override
	public void setAccount(int accountId) {
	}

    @Override
    public AccountDropdown getAccountDropdown() {
        return null;
    }

    /**
     * Used only for the initial ThemeHelper styling in onCreate.
     */
    protected String getProfileTitle () {
        return CrashAvoidanceHelper.getString(this, R.string.general_profile);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
