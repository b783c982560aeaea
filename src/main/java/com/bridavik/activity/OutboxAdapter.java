/*
 * Adapter that shows OutboxListing.items in the platform's two-line row layout. The top line holds
 * the stored message and the bottom line holds the name of the account it was queued from. Count,
 * items and ids are all read from the listing on demand, never copied.
 */
package com.bridavik.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.OutboxItem;
import com.bridavik.model.twitter.TwitterAccount;

/**
 * Rows of the outbox screen: the message, and below it the account it is to be sent from. The
 * listing's items are read on every call, since a reload replaces the list.
 */
class OutboxAdapter extends BaseAdapter {
	final OutboxListing listing;
	private final LayoutInflater inflater;

	OutboxAdapter(Context context, OutboxListing listing) {
		this.listing = listing;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listing.items.size();
	}

	@Override
	public OutboxItem getItem(int position) {
		// The cast assumes every entry in listing.items is an OutboxItem.
		return (OutboxItem) listing.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the outbox item ids, the same values deleteOutboxMessage is given.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is; both text views are overwritten below, so nothing
		// from its earlier item remains.
		if (view == null) {
			view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		OutboxItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.message);

		// An account removed since the message was stored has no name to show.
		TwitterAccount account = AccountManager.getInstance().getAccountsByAccountId(item.account_id);
		((TextView) view.findViewById(android.R.id.text2)).setText(account != null
				? listing.getString(R.string.outbox_account, account.getUsername()) : "");
		// text2 is set even when empty, so a recycled row never keeps another item's account name.
		return view;
	}
}
