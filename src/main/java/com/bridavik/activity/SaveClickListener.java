/*
 * Click handler of AskToFollow's save button. It matches the typed name against the stored
 * accounts, then sends a follow request from that account on a new thread. The outcome is posted
 * back through the activity's handler: success records the follow in the settings, shows a toast
 * and finishes the activity. Failure re-enables the button and passes the message to the error
 * dialog through activity.message.
 */
package com.bridavik.activity;

import android.view.View;
import android.widget.Toast;

import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.oauth.BasicKeys;
import com.bridavik.net.oauth.ProKeys;
import com.solronex.helper.UCLogger;

/**
 * Follows the app's own Twitter account from the signed-in account named in the field (with or
 * without "@", any case). The request runs on a worker thread; success stores the choice and
 * closes the screen, a failure shows its message in the error dialog.
 */
class SaveClickListener implements View.OnClickListener {
	final AskToFollow activity;

	SaveClickListener(AskToFollow activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Only one leading "@" is removed. For example, "  @Alice " becomes "Alice", and the loop
		// below matches it to a stored "alice" because case is ignored.
		String username = activity.usernameField.getText().toString().trim();
		if (username.startsWith("@")) {
			username = username.substring(1);
		}

		TwitterAccount follower = null;
		// The first account whose name matches wins; an empty name finds none unless an account
		// has an empty username.
		for (TwitterAccount account : AccountManager.getInstance().getAccounts()) {
			if (account.getUsername().equalsIgnoreCase(username)) {
				follower = account;
				break;
			}
		}
		if (follower == null) {
			// An unknown name shows the error dialog without starting any request.
			showError(activity.getString(R.string.asktofollow_no_account, username));
			return;
		}

		final TwitterAccount account = follower;
		final View button = v;
		// The button stays disabled for the whole request, so a second tap cannot start another
		// thread. Only the failure path enables it again, since success closes the screen.
		button.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A fresh wrapper per request, set to the matched account, so the follow is
					// signed for that account alone.
					TwitterApiWrapper api = new TwitterApiWrapper(BridavikCustomization.IS_BRIDAVIK_PRO ? new ProKeys() : new BasicKeys());
					api.setAccount(account);
					// The app's account name is kept with its "@".
					api.befriend(BridavikCustomization.BRIDAVIK_TWITTER_NAME.substring(1));
					// Settings, toast and finish go through the activity's handler rather than
					// being run on this worker thread.
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.settings.setDoFollow(true);
							Toast.makeText(activity, activity.getString(R.string.asktofollow_done, BridavikCustomization.BRIDAVIK_TWITTER_NAME), Toast.LENGTH_SHORT).show();
							activity.finish();
						}
					});
				} catch (final Exception e) {
					UCLogger.e(AskToFollow.TAG, "Follow failed", e);
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							button.setEnabled(true);
							// The exception's own message is preferred; the generic
							// connection-failure text is used only when it has none.
							showError(e.getMessage() != null ? e.getMessage() : activity.getString(R.string.alert_connection_failed_sentence));
						}
					});
				}
			}
		}).start();
	}

	private void showError(String message) {
		// The message is stored on the activity before showDialog, since the error dialog takes
		// its text from there.
		activity.message = message;
		activity.showDialog(AskToFollow.DIALOG_ERROR);
	}
}
