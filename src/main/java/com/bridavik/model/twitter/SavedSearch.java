/*
 * Keeps saved search terms in a local SQLite table and mirrors them with the remote service
 * through TwitterApiWrapper. save and the delete path first look up the local row with findExact,
 * then call the API, then change the table. syncSavedSearches and getSavedSearch turn API JSON
 * into rows or objects. Only query text and remote id come from JSON, and the account id comes
 * from the wrapper's account.
 */
package com.bridavik.model.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridavik.helper.DBHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {
	public static final String SAVEDSEARCHES_TABLE = "savedsearches";

	public static final String TAG = "SavedSearch";

	String query;
	boolean enableAlert;
	/**
	 * accountId and remoteId use -1 as "not set"; save relies on a remote id above zero meaning
	 * the term is already stored remotely.
	 */
	int accountId;
	long remoteId;
	boolean nearbySearch;

	public SavedSearch() {
		query = "";
		enableAlert = false;
		accountId = -1;
		remoteId = -1;
		nearbySearch = false;
	}

	public SavedSearch(String query, boolean enableAlert, int accountId,
			long remoteId, boolean nearbySearch) {
		this.query = query;
		this.enableAlert = enableAlert;
		this.accountId = accountId;
		this.remoteId = remoteId;
		this.nearbySearch = nearbySearch;
	}

	/**
	 * Loads the first row, ordered by search string, whose text contains the query anywhere;
	 * single quotes are doubled so the value stays inside the SQL literal.
	 */
	public SavedSearch(SQLiteDatabase db, String query) {

		Cursor c = db.query(SAVEDSEARCHES_TABLE, new String[] { "id",
				"searchstring", "enablealert", "account ", "remote_id",
				"nearbysearch" },
				"searchstring LIKE '%"+query.replace("'", "''")+"%'", null, null, null,
				"searchstring");

		// With no match the fields keep Java defaults (null query, 0 ids, false flags), not the -1
		// defaults of the no-arg constructor.
		if (c.getCount() == 0) {
			c.close();
			return;
		}
		// Column indexes start at 1 because index 0 is the selected "id" column, which is not
		// stored.
		c.moveToFirst();
		this.query = c.getString(1);
		this.enableAlert = c.getInt(2) > 0;
		this.accountId = c.getInt(3);
		this.remoteId = c.getLong(4);
		this.nearbySearch = c.getInt(5) > 0;
		c.moveToNext();
		c.close();
	}

	/**
	 * Returns false without any API call when an exact local match already has a remote id;
	 * otherwise it saves remotely, inserts the row, and returns true only if the insert reports a
	 * positive row id.
	 */
	public static boolean save(SQLiteDatabase db, TwitterApiWrapper api,
							   String searchTerm, int enablealert, boolean nearbySearch) {
		SavedSearch localSearch = findExact(db, searchTerm);
		if (localSearch.remoteId > 0) {
			return false;
		}

		SavedSearch savedSearch = api.saveSearch(searchTerm);
		boolean ok = false;
		// Any exception while building or inserting the row, including one from reading the API
		// result, is swallowed and the method returns false.
		try {

			ContentValues values = new ContentValues();
			values.put("searchstring", searchTerm);
			values.put("nearbysearch", nearbySearch);
			values.put("account", api.getAccount().getAccountId());
			values.put("enablealert", enablealert);
			values.put("remote_id", savedSearch.remoteId);

			long id = DBHelper.dbLockSafeInsert(db, SAVEDSEARCHES_TABLE, null, values);
			if (id > 0) {
				ok = true;
			}
		} catch (Exception e) {

		}
		return ok;

	}

	/**
	 * Inserts one row per element of the API array, using its "query" and "id"; enablealert and
	 * nearbysearch are not set, and rows inserted before a malformed element stay in the table.
	 */
	public static void syncSavedSearches(SQLiteDatabase db,
			TwitterApiWrapper api, String JSON) {
		try {
			JSONArray responseJSON = new JSONArray(JSON);
			for (int i = 0; i < responseJSON.length(); i++) {
				JSONObject status = responseJSON.getJSONObject(i);
				String query = status.getString("query");
				long remoteId = status.getLong("id");
				ContentValues values = new ContentValues();
				values.put("searchstring", query);
				values.put("account", api.getAccount().getAccountId());
				values.put("remote_id", remoteId);
				db.insert(SAVEDSEARCHES_TABLE, null, values);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the raw response, then reads only "query" and "id"; returns null if either is missing
	 * or the text is not an object.
	 */
	public static SavedSearch getSavedSearch(String JSON) {
        Log.i(TAG, JSON);
		try {
			JSONObject status = new JSONObject(JSON);
			SavedSearch savedSearch = new SavedSearch();
			savedSearch.query = status.getString("query");
			savedSearch.remoteId = status.getLong("id");
			return savedSearch;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * When no row matches exactly, delete runs on a default object with remote id -1 and an empty
	 * query.
	 */
	public static boolean destroySavedSearch(SQLiteDatabase db,
			TwitterApiWrapper api, String query) {
		SavedSearch s = findExact(db, query);
		return s.delete(db, api);
	}

	/**
	 * Exact, parameterized match on the search string; returns a default SavedSearch rather than
	 * null when nothing matches.
	 */
	public static SavedSearch findExact(SQLiteDatabase db, String query) {
		SavedSearch s = new SavedSearch();
		Cursor c = db.query(SAVEDSEARCHES_TABLE, new String[] { "searchstring",
				"enablealert", "account", "remote_id", "nearbysearch" },
				"searchstring = ?", new String[] { query }, null, null, null);
		if (c.moveToFirst()) {
			s = new SavedSearch(c.getString(0), c.getInt(1) > 0, c.getInt(2),
					c.getLong(3), c.getInt(4) > 0);
		}
		c.close();
		return s;
	}

	/**
	 * Deletes remotely first: a TwitterException returns false and leaves the local row in place.
	 * Once the remote delete succeeds the method returns true even if the local delete throws
	 * SQLException.
	 */
	public boolean delete(SQLiteDatabase db, TwitterApiWrapper api) {

		try {
			api.saveSearchDelete(remoteId);
		} catch (TwitterException e) {
			return false;
		}
		try {
			db.delete(SAVEDSEARCHES_TABLE,"searchstring LIKE '"+query.replace("'", "''")+"'", null);
		} catch (SQLException e) {

		}
		return true;
	}

	public int getAccountId() {
		return accountId;
	}

}
