package com.bridavik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.ui.ChoosePhoto;

/**
 * Shows the direct message conversation with one user and lets the user write to them. The
 * conversation partner comes from a message in EXTRA_MESSAGE, or from EXTRA_ACTION_SCREENNAME and
 * EXTRA_USER_ID. All other extras, such as shared text or media, go to the fragment unchanged.
 */
public class SingleDirectMessageActivity extends BridavikBaseActivity {
	private final String TAG = "SingleDirectMessageActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_single_fragment);

		Intent intent = getIntent();
		// Notifications name the account the message was for; it becomes the active one, so the
		// conversation is read and answered with it.
		long recipientId = intent.getLongExtra("EXTRA_ACTION_RECIPIENT_ID", -1);
		if (recipientId > 0) {
			AccountManager.getInstance().setAccountByUserId(recipientId);
		}

		Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
		DirectMessage message = intent.getParcelableExtra("EXTRA_MESSAGE");
		if (message != null) {
			args.putString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME, message.getDisplayTitle(false));
			args.putLong(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_ID, message.getFilterUserId());
		} else {
			args.putString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME, intent.getStringExtra("EXTRA_ACTION_SCREENNAME"));
			// Without an id the fragment looks the user up by screen name.
			args.putLong(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_ID, intent.getLongExtra("EXTRA_USER_ID", 0));
		}

		String screenName = args.getString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME);
		if (!TextUtils.isEmpty(screenName)) {
			ThemeHelper.ActionBarStyling(app, this, String.format(CrashAvoidanceHelper.getString(this, R.string.conversation_with), screenName), getSupportActionBar(), true);
		} else {
			ThemeHelper.ActionBarStyling(app, this, R.string.general_send_direct_message, getSupportActionBar(), true);
		}

		SingleDirectMessageFragment fragment = SingleDirectMessageFragment.newInstance(args);
		fragment.setCloseAfterSendFlag(intent.getBooleanExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", false));

		// Replaced rather than added, so a recreated screen shows one fragment with the flag set.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment starts the media pickers and the video recorder from this activity with
		// request code 84, so their results arrive here and are handed on to it.
		if (requestCode == 84 && resultCode == RESULT_OK && data != null) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment instanceof SingleDirectMessageFragment) {
				ChoosePhoto.processActivityResultData(this, data, app.getPrefs(), (SingleDirectMessageFragment) fragment);
			}
		}
	}
}
