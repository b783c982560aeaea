/*
 * Stores, in a database of its own, the saved position of each timeline for each account, as one
 * row per (timeline, account_id) pair. getInstance returns the single instance, but init(Context)
 * must be called before any read or write; otherwise getDatabase throws IllegalStateException.
 * saveTimelineState looks for an existing row, then updates it or inserts a new one, and
 * getTimelineState turns that row back into a TimelineState.
 */
package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bridavik.fragments.base.TimelineState;

public class TimelineStateManager {

	/**
	 * Creates the column_state table when the database is first created. At version 1 onUpgrade
	 * does nothing.
	 */
	public class TSMOpenHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "TimelineState.db";
		private static final int DB_VERSION = 1;
		public static final String TABLE_COLUMNSTATE = "column_state";

		/**
		 * The composite primary key allows one row per timeline and account. message_id and
		 * timestamp are NOT NULL with no default, so inserts must supply values for them.
		 */
		private static final String CREATE_TABLE_COLUMNSTATE = "create table " + TABLE_COLUMNSTATE + " ("
				+ "timeline text not null, " + "account_id integer not null, message_id integer not null, timestamp integer not null, "
				+ "yPos integer DEFAULT 0, last_remote_message_id integer DEFAULT 0," 
				+ "PRIMARY KEY (timeline,account_id));";

		public TSMOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);

		}

		private void create_columnstate(SQLiteDatabase db) {
			try {
				// The drop fails when the table does not exist yet; that failure is ignored so the
				// create still runs.
				db.execSQL("drop table " + TABLE_COLUMNSTATE + ";");
			} catch (Exception ex) {
			}
			try {
				// A failed create is ignored as well, leaving the database without the table.
				db.execSQL(CREATE_TABLE_COLUMNSTATE);
			} catch (SQLiteException ex) {
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			create_columnstate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	private static TimelineStateManager instance;

	private SQLiteDatabase db;

	/**
	 * Every read and write goes through here, which enforces calling init first.
	 */
	private SQLiteDatabase getDatabase() {
		if (db == null) {
			throw new IllegalStateException("Must call init() first to use instance");
		}
		return db;
	}

	/**
	 * Creates the instance but opens no database; init does that.
	 */
	public synchronized static TimelineStateManager getInstance() {

		if (instance == null) {
			instance = new TimelineStateManager();
		}
		return instance;
	}

	public void deleteTimelineState(String timeline, long account_id) {
		// Removes the saved state for one timeline of one account.
		getDatabase().delete(TSMOpenHelper.TABLE_COLUMNSTATE,
				"account_id=" + account_id + " and timeline=?",
				new String[] { timeline });
	}

	public TimelineState getTimelineState(String timeline, long accountId) {
		Log.e("Timeline", "getting timeline for " +timeline);
		// Limited to one row, which the primary key already guarantees.
		Cursor c = getDatabase().query(
				TSMOpenHelper.TABLE_COLUMNSTATE, 
				TimelineState.TIMELINE_POS_PROJECTION, 
				"account_id=" + accountId + " and timeline=?",
				new String[] { timeline }, null, null, null, "1");

		// Any error while reading the columns returns null, the same as a missing row; the cursor
		// is closed either way.
		try {
			if (c.moveToNext()) {
				final int timelineIndex = c.getColumnIndex("timeline");
				final int accountIdIndex = c.getColumnIndex("account_id");
				final int timestampIndex = c.getColumnIndex("timestamp");
				final int msgIdIndex = c.getColumnIndex("message_id");
				final int yPosIndex = c.getColumnIndex("yPos");
				final int lastRemoteMsgIdIndex = c.getColumnIndex("last_remote_message_id");
				final String timelineName = c.getString(timelineIndex);
				final long tmAccountId = c.getLong(accountIdIndex);
				final long timestamp = c.getLong(timestampIndex);
				final long msgId = c.getLong(msgIdIndex);
				final int yPos = c.getInt(yPosIndex);
				final long lastRemoteMsgId = c.getLong(lastRemoteMsgIdIndex);
				return new TimelineState(timelineName, tmAccountId, timestamp, msgId, yPos, lastRemoteMsgId);
			}
			else {
				Log.e("Timeline", "no timeline saved");
				return null;
			}
		} catch (Exception ex) {
			Log.e("Timeline", "", ex);
			return null;
		} finally {
			c.close();
		}
	}
	
	/**
	 * Only the first call opens the database; later calls, even with another Context, keep it.
	 */
	public void init(Context context) {
		if (db == null) {
			db = (new TSMOpenHelper(context)).getWritableDatabase();
		}
	}

	/**
	 * A non-positive id or timestamp, or a negative yPos, counts as "not given" and is left out,
	 * so an update keeps the stored value. For example, tweetId 0 and yPos 5 update only yPos.
	 */
	public void saveTimelineState(String timeline, long timestamp, long tweetId, long accountId, int yPos, long lastRemoteMessageId) {
		Log.e("ECHOSYNC", "ECHOSYNC saveTimelineState for "+ timeline + " tweetid: "+tweetId + " timestamp: " + timestamp +" remoteLastMesssageId: "+lastRemoteMessageId);
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		long result = 0;
		values.put("timeline", timeline);
		values.put("account_id", accountId);
		if(tweetId > 0) values.put("message_id", tweetId);
		if(timestamp > 0) values.put("timestamp", timestamp);
		if(yPos >= 0) values.put("yPos", yPos);		
		if(lastRemoteMessageId > 0) values.put("last_remote_message_id", lastRemoteMessageId);
		
		Cursor res = db.query(
				TSMOpenHelper.TABLE_COLUMNSTATE, 
				TimelineState.TIMELINE_POS_PROJECTION, 
				"account_id=" + accountId + " and timeline=?",
				new String[] { timeline }, null, null, null);
		
		// The query is used only to learn whether a row exists, choosing update over insert.
		if (res.getCount() > 0) {
			result = db.update(TSMOpenHelper.TABLE_COLUMNSTATE, values,
					"account_id=" + accountId + " and timeline=?", new String[] { timeline });
		}
		else {
			// A new row is inserted only when a message id or a last remote id was given;
			// otherwise nothing is written and result stays 0.
			if(values.containsKey("message_id")){
				result = db.insert(TSMOpenHelper.TABLE_COLUMNSTATE, null, values);
			}
			else if(values.containsKey("last_remote_message_id")){
				// Without a message id, the last remote message id is also written as the
				// timestamp.
				values.put("timestamp", lastRemoteMessageId);
				result = db.insert(TSMOpenHelper.TABLE_COLUMNSTATE, null, values);
			}
			
			
		}
		// result is the number of rows updated, or the inserted row id, or -1 if the insert
		// failed.
		Log.e("ECHOSYNC", "result: " +result);
		res.close();
		
	}

	/**
	 * Private so that instances come only from getInstance.
	 */
	private TimelineStateManager() {
		super();
	}

}
