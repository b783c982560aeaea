/*
 * Tap handler for outbox rows. It looks up the tapped message in the listing's items and offers
 * "send again", "delete" or "cancel" in a dialog.
 */
package com.bridavik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.model.OutboxItem;

/**
 * Offers what to do with the tapped message. Both choices take it out of the outbox; "send again"
 * then opens it in the compose screen, from its account and as a reply to the same tweet, which
 * stores it in the outbox anew if sending fails again.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	final OutboxListing listing;

	ItemClickListener(OutboxListing listing) {
		this.listing = listing;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes listing.items directly, the same list OutboxAdapter reads, so a row
		// always maps to the item it shows.
		final OutboxItem item = (OutboxItem) listing.items.get(position);
		new AlertDialog.Builder(listing)
				.setMessage(item.message)
				.setPositiveButton(R.string.outbox_send_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The outbox row is removed before the compose screen opens, so only the
						// new compose attempt holds the message.
						listing.app.getCachedApi().deleteOutboxMessage(item.id);
						ActivityHelper.showTweetBox(listing, item.message, item.recipientID, item.account_id, -1, null, null);
					}
				})
				.setNeutralButton(R.string.general_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listing.app.getCachedApi().deleteOutboxMessage(item.id);
						// Only the delete choice reloads the listing, so the removed row
						// disappears at once.
						listing.reloadItems();
					}
				})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}
}
