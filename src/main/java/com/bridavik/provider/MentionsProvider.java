package com.bridavik.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class MentionsProvider extends TweetProvider {
	private static final UriMatcher sUriMatcher;
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + MentionsProvider.AUTHORITY + "/tweets");

	public static final String AUTHORITY = "com.bridavik.provider.Mentions";

	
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
			qb.appendWhere("type=2");
			break;

		case 2:
            qb.setTables("tweetcache");
            qb.setProjectionMap(projectionMap);
            qb.appendWhere("id=" + (String) uri.getPathSegments().get(1) + " and is_public=1 and deleted=0 and type=2");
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

	
	static {
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI(
				"com.bridavik.provider.Mentions",
				"tweets", 1);
		sUriMatcher.addURI(
				"com.bridavik.provider.Mentions",
				"tweets/#", 2);
	}
	

}
