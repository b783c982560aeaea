package com.bridavik;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.SingleTweetFragment;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.Tweet;

/**
 * Shows one tweet, or its conversation when EXTRA_CONVERSATION is set. The tweet comes from
 * EXTRA_TWEET, or is loaded by EXTRA_STATUS_ID. The fragment sits in the single_tweet_fragment
 * pane, so a direct message started from it opens in the same pane.
 */
public class SingleTweetActivity extends BridavikBaseActivity {
	private final String TAG = "SingleTweetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_single_tweet);
		ThemeHelper.ActionBarStyling(app, this, R.string.general_tweet, getSupportActionBar(), true);

		Intent intent = getIntent();
		// Notifications name the account they were for; it becomes the active one so the tweet
		// is loaded with it.
		long recipientUserId = intent.getLongExtra("EXTRA_RECIPIENT_USER_ID", -1);
		if (recipientUserId > 0) {
			AccountManager.getInstance().setAccountByUserId(recipientUserId);
		}

		SingleTweetFragment fragment = new SingleTweetFragment();
		fragment.setCanDM(intent.getBooleanExtra("EXTRA_CAN_DM", true));
		if (intent.getBooleanExtra("EXTRA_CONVERSATION", false)) {
			fragment.enableConversationViewMode();
		}

		// Replaced rather than added, so a recreated screen does not keep the restored fragment,
		// which has lost its tweet.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.single_tweet_fragment, fragment);
		ft.commit();

		Tweet tweet = intent.getParcelableExtra("EXTRA_TWEET");
		if (tweet != null) {
			fragment.updateTweet(tweet);
		} else {
			long statusId = intent.getLongExtra("EXTRA_STATUS_ID", -1);
			if (statusId > 0) {
				fragment.updateTweet(statusId);
			}
		}
	}
}
