/*
 * Button handler of AskToFollow's DIALOG_ERROR. removeDialog both closes the managed dialog and
 * forgets the instance, which dismiss alone would keep cached.
 */
package com.bridavik.activity;

import android.content.DialogInterface;

/**
 * Closes the error dialog and drops it, so the next error builds it again with its own message.
 */
class ErrorDialogClickListener implements DialogInterface.OnClickListener {
	final AskToFollow activity;

	ErrorDialogClickListener(AskToFollow activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(AskToFollow.DIALOG_ERROR);
	}
}
