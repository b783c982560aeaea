/*
 * Reads queued outgoing messages through the SQLiteDatabase handed in by the caller. It keeps no
 * cache, so each getItems call runs a new query.
 */
package com.bridavik.dao.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.model.OutboxItem;

import java.util.ArrayList;

/**
 * The messages waiting in the outbox table (written by SendTweet when the connection failed),
 * oldest first.
 */
public class Outbox {

	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private final SQLiteDatabase mDb;

	public Outbox(SQLiteDatabase db) {
		mDb = db;
	}

	/**
	 * A fresh list on every call. The table keeps no recipient name, so recipient stays null.
	 */
	public ArrayList<OutboxItem> getItems() {
		ArrayList<OutboxItem> items = new ArrayList<OutboxItem>();
		Cursor c = mDb.query(UTDatabaseOpenHelper.OUTBOX_TABLE,
				new String[] { "id", "messagetype", "account", "message", "latitude", "longitude", "recipientid", "place_id" },
				null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				// The indexes follow the projection order above, so a column added or moved there
				// must be matched here.
				items.add(new OutboxItem(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getFloat(4),
						c.getFloat(5), null, c.getLong(6), c.getLong(7)));
			}
		} finally {
			// Closed in finally, so a failing row read does not leave the cursor open.
			c.close();
		}
		return items;
	}
}
