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

public class TweetProvider extends ContentProvider {
	private static final UriMatcher sUriMatcher;

	public static final Uri CONTENT_URI = Uri.parse("content://" + TweetProvider.AUTHORITY + "/tweets");

	public static final String AUTHORITY = "com.bridavik.provider.Tweet";

	protected SQLiteDatabase db;
	protected static HashMap<String, String> projectionMap;
	protected UTDatabaseOpenHelper dbHelper;


	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.bridavik.tweet";
		case 2:
			return "vnd.android.cursor.item/vnd.bridavik.tweet";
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

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("tweetcache");
			qb.setProjectionMap(projectionMap);
			break;
		case 2:
            qb.setTables("tweetcache");
            qb.setProjectionMap(projectionMap);
            qb.appendWhere("id=" + (String) uri.getPathSegments().get(1) + " and is_public=1 and deleted=0");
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
				"com.bridavik.provider.Tweet",
				"tweets", 1);
		sUriMatcher.addURI(
				"com.bridavik.provider.Tweet",
				"tweets/#", 2);

		projectionMap = new HashMap();
		projectionMap.put("id", "id");
		projectionMap.put("message", "message");
		projectionMap.put("created_at", "created_at");
		projectionMap.put("is_public", "is_public");
		projectionMap.put("tsource", "tsource");
		projectionMap.put("favorite", "favorite");
		projectionMap.put("user_name", "user_name");
		projectionMap.put("user_screenname", "user_screenname");
		projectionMap.put("user_avatar", "user_avatar");
		projectionMap.put("sender_id", "sender_id");
		projectionMap.put("retweeted_status_id", "retweeted_status_id");
		projectionMap.put("target_user_id", "target_user_id");
	}

}
