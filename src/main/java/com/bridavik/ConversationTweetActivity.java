package com.bridavik;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.fragments.ConversationTweetFragment;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.Tweet;

/**
 * Shows a tweet with the conversation it belongs to. It takes the same extras as
 * SingleTweetActivity: the tweet from EXTRA_TWEET, or loaded by EXTRA_STATUS_ID, and EXTRA_CAN_DM.
 */
public class ConversationTweetActivity extends BridavikBaseActivity {
	private final String TAG = "ConversationTweetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_single_fragment);
		ThemeHelper.ActionBarStyling(app, this, R.string.general_tweet, getSupportActionBar(), true);

		Intent intent = getIntent();
		ConversationTweetFragment fragment = new ConversationTweetFragment();
		fragment.setCanDM(intent.getBooleanExtra("EXTRA_CAN_DM", true));

		// Replaced rather than added, so a recreated screen does not keep the restored fragment,
		// which has lost its tweet.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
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
