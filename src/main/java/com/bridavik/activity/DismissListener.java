/*
 * Button handler for the outbox screen's connection-failure dialog; it only closes that dialog and
 * leaves the listing as it was.
 */
package com.bridavik.activity;

import android.content.DialogInterface;

/**
 * Closes the outbox screen's connection-failure dialog.
 */
class DismissListener implements DialogInterface.OnClickListener {
	final OutboxListing listing;

	DismissListener(OutboxListing listing) {
		this.listing = listing;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
