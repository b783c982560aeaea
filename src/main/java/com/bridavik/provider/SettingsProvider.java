package com.bridavik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SettingsProvider extends ContentProvider {
	public static final String NEW_MENTIONS = "new.mentions";

	public static final String NEW_TWEETS = "new.tweets";

	public static final String NEW_DIRECT = "new.direct";

	public static final String NEW_TEXT = "new.text";

	public static final String NEW_INNERCIRCLE = "new.innercircle";
	
	public static final String JUMP_TO_TWEET = "jump_to_tweet";

	public static final String VALUE = "value";

	public static final String ADD_VALUE = "addvalue";

	private static int new_mentions;

	private static int new_tweets;

	private static int new_direct;

	private static String new_text = "";
	
	private static long jump_to_tweet = -1;

	private static int new_innercircle;

	public SettingsProvider() {
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (values.containsKey(NEW_TEXT)) {

			new_text = (String) values.get(NEW_TEXT);

		}

		if (values.containsKey(NEW_TWEETS)) {

			if (values.containsKey(ADD_VALUE))
				new_tweets += new Integer(values.get(VALUE).toString())
						.intValue();
			else
				new_tweets = new Integer(values.get(VALUE).toString())
						.intValue();
		}

		if (values.containsKey(NEW_DIRECT)) {

			if (values.containsKey(ADD_VALUE))
				new_direct += new Integer(values.get(VALUE).toString())
						.intValue();
			else
				new_direct = new Integer(values.get(VALUE).toString())
						.intValue();
		}
		
		
		if (values.containsKey(NEW_INNERCIRCLE)) {

			if (values.containsKey(ADD_VALUE))
				new_innercircle += new Integer(values.get(VALUE).toString())
						.intValue();
			else
				new_innercircle = new Integer(values.get(VALUE).toString())
						.intValue();
		}

		if (values.containsKey(NEW_MENTIONS)) {

			if (values.containsKey(ADD_VALUE))
				new_mentions += new Integer(values.get(VALUE).toString())
						.intValue();
			else
				new_mentions = new Integer(values.get(VALUE).toString())
						.intValue();

		}
		
		
		if (values.containsKey(JUMP_TO_TWEET)) {

			jump_to_tweet = new Long(values.get(VALUE).toString())
						.longValue();
			Log.i("SettingsProvider", "Remember TweetID: " + jump_to_tweet);
			

		}
		return uri;
	}

	@Override
	public void finalize() {

		try {
			super.finalize();
		} catch (Throwable t) {
		}

	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {

		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		return new MyCursor(selection);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private static class MyCursor extends AbstractCursor {
		int settingInt;

		long settingLong;
		
		String settingString;

		public MyCursor(String which) {

			if (which.equals(NEW_MENTIONS))
				this.settingInt = SettingsProvider.new_mentions;

			if (which.equals(NEW_TWEETS))
				this.settingInt = SettingsProvider.new_tweets;

			if (which.equals(NEW_DIRECT))
				this.settingInt = SettingsProvider.new_direct;

			if (which.equals(NEW_INNERCIRCLE))
				this.settingInt = SettingsProvider.new_innercircle;

			if (which.equals(JUMP_TO_TWEET))
				this.settingLong = SettingsProvider.jump_to_tweet;

			
			if (which.equals(NEW_MENTIONS) || which.equals(NEW_TWEETS)
					|| which.equals(NEW_DIRECT) || which.equals(NEW_INNERCIRCLE))
				this.settingString = new Integer(this.settingInt).toString();

			if (which.equals(NEW_TEXT))
				this.settingString = SettingsProvider.new_text;
		}

		@Override
		public void close() {
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String[] getColumnNames() {

			return new String[] { "test", "test2" };
		}

		@Override
		public int getCount() {

			return 1;
		}

		@Override
		public double getDouble(int arg0) {

			return 0;
		}

		@Override
		public float getFloat(int arg0) {

			return 0;
		}

		@Override
		public int getInt(int arg0) {

			return settingInt;
		}

		@Override
		public long getLong(int arg0) {
			return this.settingLong;
		}

		@Override
		public short getShort(int arg0) {
			return 0;
		}

		@Override
		public String getString(int arg0) {

			return this.settingString;
		}

		@Override
		public boolean isNull(int arg0) {

			return false;
		}
	}
}
