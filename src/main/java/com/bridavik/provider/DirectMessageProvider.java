package com.bridavik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.bridavik.dao.sqlite.UTDatabaseOpenHelper;

import java.util.HashMap;

public class DirectMessageProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DirectMessageProvider.AUTHORITY + "/directs");

	public static final String AUTHORITY = "com.bridavik.provider.DirectMessage";

	private static final UriMatcher sUriMatcher;

	private static HashMap<String, String> sTweetsProjectionMap;

	private SQLiteDatabase db;

	private UTDatabaseOpenHelper dbHelper;

	@Override
	public void finalize() {

		try {
			super.finalize();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {

		case 1:
			return "vnd.android.cursor.dir/vnd.bridavik.directmessage";

		case 2:
			return "vnd.android.cursor.item/vnd.bridavik.directmessage";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		return null;
	}

	@Override
	public boolean onCreate() {
		this.dbHelper = new UTDatabaseOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		this.db = this.dbHelper.getReadableDatabase();
		this.db.setLockingEnabled(false);

		switch (sUriMatcher.match(uri)) {

		case 1:
			qb.setTables("tweetcache");
			qb.setProjectionMap(sTweetsProjectionMap);
			qb.appendWhere("type=3");
			break;

		case 2:
            qb.setTables("tweetcache");
            qb.setProjectionMap(sTweetsProjectionMap);
            qb.appendWhere("id=" + (String) uri.getPathSegments().get(1)
                    + " and is_outbox=0 and deleted=0 and type=3");
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;

		if (TextUtils.isEmpty(sortOrder))
			orderBy = "created_at desc";
		else
			orderBy = sortOrder;

		Cursor c = qb.query(this.db, projection, selection, selectionArgs,
				null, null, orderBy);

		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	static {
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI(
				"com.bridavik.provider.DirectMessage",
				"directs", 1);
		sUriMatcher.addURI(
				"com.bridavik.provider.DirectMessage",
				"directs/#", 2);

		sTweetsProjectionMap = new HashMap();
		sTweetsProjectionMap.put("id", "id");
		sTweetsProjectionMap.put("sender_id", "sender_id");
		sTweetsProjectionMap.put("message", "message");
		sTweetsProjectionMap.put("created_at", "created_at");
		sTweetsProjectionMap.put("is_outbox", "is_outbox");
		sTweetsProjectionMap.put("deleted", "deleted");
		sTweetsProjectionMap.put("tsource", "tsource");
		sTweetsProjectionMap.put("user_name", "user_name");
		sTweetsProjectionMap.put("user_screenname", "user_screenname");
		sTweetsProjectionMap.put("user_avatar", "user_avatar");
		sTweetsProjectionMap.put("target_screenname", "target_screenname");
		sTweetsProjectionMap.put("target_user_id",
				"target_user_id");
		sTweetsProjectionMap.put("target_username", "target_username");
		sTweetsProjectionMap.put("target_avatar", "target_avatar");
	}

}
