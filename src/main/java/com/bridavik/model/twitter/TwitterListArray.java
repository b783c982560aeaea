/*
 * Holds TwitterList entries and answers account-selection queries: whether an account has a given
 * list, and lookup by URI.
 */
package com.bridavik.model.twitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TwitterListArray extends ArrayList<TwitterList> implements
		AccountSelectionInterface {

	private static final long serialVersionUID = 1L;

	static final String LOG_TAG = "TwitterListArray";

	public TwitterListArray() {
		super();
	}

	public TwitterListArray(List<TwitterList> c) {
		super(c);
	}

	/**
	 * Linear scan; true only when some entry has the same account id and is equal by owner and
	 * name.
	 */
	@Override
	public boolean is_active(TwitterAccount account, TwitterList list) {
		Iterator<TwitterList> it = this.iterator();
		while (it.hasNext()) {
			TwitterList i = it.next();
			if (account.getAccountId() == i.getAccountId()
					&& i.equals(list)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first entry whose rebuilt "/owner/name" URI matches exactly, or null when none
	 * does.
	 */
	public TwitterList getByUri(String uri) {
		Iterator<TwitterList> it = this.iterator();
		while (it.hasNext()) {
			TwitterList i = it.next();
			if (i.getUri().equals(uri)) {
				return i;
			}
		}
		return null;
	}
}
