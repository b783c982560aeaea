/*
 * Shows a dialog with one button for each account that AccountManager returns, and a cancel
 * button. Each button carries its account id as its tag. A click hands that id to the subclass's
 * onSelectListener. Buttons are built in onCreate, and the cancel handler is attached in onStart.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;

public abstract class AccountDialog extends Dialog {
	private static final String TAG = "AccountDialog";

	public interface AccountDialogCallbackListener {
		void onSuccess();
		void onCancel();
	}
	
	Activity activity;
	LinearLayout buttonContainer;

	public AccountDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_accounts);

		setTitle(activity.getText(R.string.dialog_complete_action_using));

		buttonContainer = (LinearLayout) findViewById(R.id.buttonBox);
		
		for(TwitterAccount account : AccountManager.getInstance().getAccounts()) {
			Button accountButton = new Button(activity);
			// The click handler casts the tag back to Integer, so whatever getAccountId returns is
			// stored boxed and read back as that type.
			accountButton.setTag(account.getAccountId());
			accountButton.setText(account.toString());
			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSelectListener((Integer)v.getTag());
				}
			});

			Log.i(TAG,"AccountDialog::onCreate >> " + account.toString());
			// Index 0 puts each new button in front of the earlier ones. Accounts A, B, C appear
			// as C, B, A, ahead of any children the layout already declares.
			buttonContainer.addView(accountButton, 0);
		}
	}

	@Override
	public void onStart() {

		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AccountDialog.this.dismiss();
			}
		});


	}
	
	/**
	 * Selecting an account does not dismiss the dialog, so the subclass decides what happens after
	 * the id arrives.
	 */
	public abstract void onSelectListener(int accountID);
}
