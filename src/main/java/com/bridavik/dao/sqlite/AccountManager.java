/*
 * Keeps the Twitter accounts and the active one in static fields, loads them from the "accounts"
 * table and writes them back. getInstance builds the single instance, and init takes the API
 * wrapper and database from TwitterApiPlus before reloadAccounts fills the list, so every other
 * method depends on getInstance having run. The set* methods switch the active account by flipping
 * the currently-active flags on the in-memory objects and handing the account to the API wrapper.
 * They do not write those flags back; updateAccount or saveAccounts does that. Bulk writes go
 * through DbOperationRunner, optionally inside a transaction, while single-account saves run on
 * the calling thread and retry up to five times.
 */
package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.Random;

/**
 * Manages the account objects, both in memory and in the database.
 */
@SuppressWarnings("unused")
public class AccountManager {
	
	/**
	 * Runs one DatabaseRunnable through execute(). When a transaction is asked for, it tries
	 * beginTransaction up to three times, 15 ms apart; if all three fail, the task still runs
	 * without one. A task that throws is run once more after 100 ms. If that also fails the
	 * exception is only printed, and nothing is reported back because doInBackground always
	 * returns null.
	 */
	private class DbOperationRunner extends AsyncTask<Void, Void, Void>{
		
		private SQLiteDatabase mDb;
		private DatabaseRunnable mTask;
		/**
		 * False by default, so the two-argument constructor runs the task without an explicit
		 * transaction.
		 */
		private boolean mNeedsTransaction = false;
		
		public DbOperationRunner(SQLiteDatabase db, DatabaseRunnable task){
			super();
			mTask = task;
			mDb = db;
		}
		public DbOperationRunner(SQLiteDatabase db, DatabaseRunnable task, boolean needsExplicitTransaction){
			super();
			mTask = task;
			mNeedsTransaction = needsExplicitTransaction;
			mDb = db;
		}
		@Override
		protected Void doInBackground(Void... params) {
			UCLogger.d("DbOperationRunner", "Running DB task");
			// Records whether beginTransaction really succeeded, so setTransactionSuccessful and
			// endTransaction are only called on a transaction that exists.
			boolean hasTransaction = false;
			if (mTask != null){
				
				if (mNeedsTransaction){
					int tries = 3;
					while (tries > 0){
						try{
							mDb.beginTransaction();
							hasTransaction = true;
							break;
						}catch (Exception ex){
							ex.printStackTrace();
							tries--;
							try{
								Thread.sleep(15);
							}catch (InterruptedException e1){
								e1.printStackTrace();
							}
						}
					}
				}
				try {
					mTask.run(mDb);
					
					// Marking the transaction successful is what makes endTransaction commit;
					// without it the task's writes are rolled back.
					if (mNeedsTransaction && hasTransaction){
						mDb.setTransactionSuccessful();
					}
				
				}catch (Exception ex){
					try{
						Thread.sleep(100);
					}catch (InterruptedException e1){
						e1.printStackTrace();
					}
					try{
						
						// Second and last attempt, inside the same transaction if one was opened.
						mTask.run(mDb);
						if (mNeedsTransaction && hasTransaction){
							mDb.setTransactionSuccessful();
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				// An opened transaction is always ended, even after both attempts failed; it then
				// rolls back because it was never marked successful.
				if (mNeedsTransaction && hasTransaction){
					try{
						mDb.endTransaction();
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				UCLogger.d("DbOperationRunner", " DB task completed");
			}
			
			
			return null;
		}
	};
	
	private static final String TAG = "AccountManager";
  /**
   * Static and reused: reloadAccounts clears and refills this same list instead of replacing it,
   * so the object returned by getAccounts stays current.
   */
  private static ArrayList<TwitterAccount> mAccounts;
  /**
   * Either an element of mAccounts or null; it can be set without that account's currently-active
   * flag being true (see reloadAccounts).
   */
  private static TwitterAccount mActiveAccount;
  private TwitterApiWrapper mApiWrapper;
  private TwitterApiPlus mTwitterApi;
  private SQLiteDatabase mDb;
  private static AccountManager instance;

  /**
   * Unit of work handed to DbOperationRunner, which calls run with its own database.
   */
  private interface DatabaseRunnable{
	  public void run(SQLiteDatabase db ) throws SQLiteDatabaseLockedException;

  }
  
  /**
   * Synchronized so two threads cannot both create an instance; init has finished before the
   * instance is returned.
   */
  public static synchronized AccountManager getInstance() {
    if (instance == null) {
      instance = new AccountManager();
      instance.init();
    }
    return instance;
  }

  /**
   * Order matters: reloadAccounts reads the database through mTwitterApi and passes the active
   * account to mApiWrapper, so both must be set first.
   */
  private void init () {
    mTwitterApi = TwitterApiPlus.getInstance();
    mApiWrapper = mTwitterApi.getTwitterApi();
    mDb = mTwitterApi.getDatabase();
    reloadAccounts();
  }

  /**
   * An id of 0 or less means the account has no row yet, so it is inserted and the generated row
   * id is stored on it; later saves then update that row. Returns false on an SQLiteException,
   * such as a locked database, so the caller can retry.
   */
  private boolean insertOrUpdate(TwitterAccount account, ContentValues values) {
		try {
			if (account.getAccountId() <= 0) {
				long accountId = mDb.insertOrThrow("accounts", null, values);
				account.setAccount_id(accountId);

			} else {
				mDb.update("accounts", values, "id = ?",
						new String[] { String.valueOf(account.getAccountId()) });
			}
			return true;
		} catch (SQLiteException e) {
		}
		return false;
	}
  /**
   * Copies every persisted field into its column and saves through insertOrUpdate, with up to five
   * attempts 100 ms apart. After the last failure it only logs, so callers cannot tell that the
   * save failed.
   */
  private void saveAccountToDb(TwitterAccount account) {

		ContentValues values = new ContentValues();
		values.put("username", account.getUsername());
		values.put("user_id", account.getUserId());
		values.put("oauth_token", account.getOAUTHToken());
		values.put("oauth_secret", account.getOAUTHSecret());
		values.put("sync_session_id", account.getSyncSessionId());
		values.put("is_push_enabled", account.isPushNotificationsEnabled());
		values.put("registration_token", account.getRegistrationToken());
		values.put("is_protected", account.isProtected());
		values.put("sync_desktop", account.isSyncDesktop());
		values.put("notification_sound", account.getNotificationSoundName());
		values.put("image_provider", account.getImageProvider());
		values.put("image_quality", account.getImageQualityValue());
		values.put("avatar_url", account.getAvatarUrl());
		values.put("check_for_tweets", account.checkTweets());
		values.put("check_for_mentions", account.checkMentions());
		values.put("check_for_dm", account.checkDm());
		values.put("check_favs", account.checkFavs());
		values.put("check_retweets", account.checkRetweets());
		values.put("check_follows", account.checkFollows());
		values.put("sitestream_enabled", account.isSitestreamEnabled());
		values.put("read_later_service", account.getReadLaterService());
		values.put("quiet_from", account.getQuietFrom());
		values.put("quiet_to", account.getQuietTo());
		values.put("quiet_enabled", account.isQuietEnabled());
		values.put("user_id_str", account.getUserIdStr());
		
		
		UCLogger.i(TAG, "SAVE!!! Sync Session ID from Account:"
				+ account.getSyncSessionId() + " Push token: " + account.getRegistrationToken());
		values.put("currently_active_account", account.isCurrentlyActiveAccount());
    
		int tries = 5;
		while (tries > 0) {
			if (insertOrUpdate(account, values)) {
				return;
			}

			tries--;
			UCLogger.d(TAG, "Retrying operation in 100 ms because DB was locked;");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		// ok so we tried and failed
		if (tries == 0) {
			// Reached only after all five attempts failed, about 5 x 100 ms of sleeping.
			UCLogger
					.e(TAG, "Account saving FAILED! Db was locked more than 500 ms!");
		}
	}
  /**
   * The list is updated before the row is written; a new account gets its row id during the save.
   * An account flagged active becomes mActiveAccount, but the API wrapper is not switched here.
   */
  public void addAccount(TwitterAccount account) {
		mAccounts.add(account);

		if (account.isCurrentlyActiveAccount()) {
			AccountManager.mActiveAccount = account;
		}
		saveAccountToDb(account);
	}

	// remove all cached messages
	public void cleanupAccountData(long account_id) {
		// Deletes every tweetcache row for the account. Errors are logged and swallowed, so
		// removeAccount goes on to delete the account row anyway.
		try {
			mDb.delete("tweetcache", "account=" + account_id, null);
		} catch (Exception ex) {
			Log.i(TAG, "Exception while cleaning cached tweet/messages: " + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the account for a given user_id
	 * @param userId
	 * @return
	 */
	public TwitterAccount getAccountByUserId(long userId) {
		// Linear scan; returns the first match by Twitter user id.
		for ( TwitterAccount account : mAccounts) {
			if ( account.getUserId() == userId ) {
				return account;
			}
		}
		return null;
	}

 
	
	/**
	* Returns the position in the account list of the account with the given account id,
	* or 0 if none matches.
	*/
	public int getAccountOrderIdFromAccountId(int account_user_id) {
		// Matches on getAccountId, the local row id. For example, with ids [7, 3], passing 3
		// returns 1. A miss also returns 0, just like a match at index 0.
		for ( int i=0; i<mAccounts.size();i++ ) {
			TwitterAccount account = mAccounts.get(i);
			if ( account.getAccountId() == account_user_id) {
				UCLogger.i(TAG, "Found Account with order id: " + i + " for account_user_id: " + account_user_id);
				return i;
			}
		}
		UCLogger.i(TAG, "!!!NOT Found!!!!! ::getAccountOrderIdFromAccountId for account_user_id: " + account_user_id);
		return 0;
	}
	
	
	/**
	 * Matches on the local row id, not the Twitter user id; returns the first hit or null.
	 */
	public TwitterAccount getAccountsByAccountId(int account_id) {
		for ( TwitterAccount account : mAccounts) {
			if ( account.getAccountId() == account_id ) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Returns the shared list itself, so changes made by the caller and later reloads show through
	 * it.
	 */
	public ArrayList<TwitterAccount> getAccounts() {
		return mAccounts;
	}
	/**
	 * Each name is followed by a comma, including the last, e.g. "alice,bob,".
	 */
	public String getAccountsNamesListasString() {
		StringBuffer sb = new StringBuffer();
		ArrayList<TwitterAccount> accounts = mAccounts;
		for (int i=0; i<accounts.size();i++) {
			sb.append(accounts.get(i).getUsername()+",");
		}
		return sb.toString();
	}

	public TwitterAccount getActiveAccount() {
	  
		return mActiveAccount;
	}

	/**
	 * Looks at the per-account flags, not mActiveAccount. It can therefore be false while
	 * getActiveAccount returns an account, after reloadAccounts has fallen back to the first
	 * account.
	 */
	public boolean hasActiveAccount() {
		for (TwitterAccount account : mAccounts) {
			if (account.isCurrentlyActiveAccount())
				return true;
		}
		return false;
	}

	/**
	 * True when any loaded account has this Twitter user id.
	 */
	public boolean isMyUserId(long userId) {
		for ( TwitterAccount account : mAccounts) {
			if ( account.getUserId() == userId ) {
				return true;
			}
		}
		return false;
	}

	// reload accounts from DB
	public synchronized void reloadAccounts() {
    SQLiteDatabase db = mTwitterApi.getDatabase();
		// The list is cleared in place rather than replaced (see mAccounts).
		if (mAccounts == null) {
			mAccounts = new ArrayList<TwitterAccount>();
		} else {
			mAccounts.clear();
		}

		Cursor c = null;
		try {
			// No selection, so every row is read, one TwitterAccount per row.
			c = db.query("accounts", TwitterAccount.ALL_FIELDS, null, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				while (true) {
					mAccounts.add(new TwitterAccount(c));
					if (!c.moveToNext())
						break;
				}
			}
		} catch (Exception e) {
			// A failed query is only printed, leaving the list empty or partly filled rather than
			// throwing.
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
		
		// The first row flagged active wins. Failing that, the first account is used without
		// setting its flag. With no accounts the active account stays null and the API wrapper is
		// left unchanged.
		mActiveAccount = null;
		for (TwitterAccount account : mAccounts) {
			if (account.isCurrentlyActiveAccount()) {
				mActiveAccount = account;
				break;
			}
		}
		if (mActiveAccount == null && mAccounts.size() > 0)
			mActiveAccount = mAccounts.get(0);

		if (mActiveAccount != null)
			mApiWrapper.setAccount(mActiveAccount);
	}

	public void removeAccount(long account_id) {

	}

	/**
	 * Deletes the cached tweets and the account row, then drops the account from memory. When the
	 * removed account was the active one, the first remaining account becomes active and is saved
	 * so; with none left there is no active account.
	 */
	public void removeAccount(TwitterAccount account) {
		// clean up our local DB
		cleanupAccountData(account.getAccountId());

		// delete the account
		mDb.delete("accounts", "id=" + account.getAccountId(), null);
		// The cache rows and the account row are already deleted by this point.
		mAccounts.remove(account);

		// Both checks are needed because an account picked by the reloadAccounts fallback is
		// active without its flag being set.
		if (account.isCurrentlyActiveAccount() || account == mActiveAccount) {
			if (mAccounts.size() > 0) {
				mActiveAccount = mAccounts.get(0);
				mActiveAccount.setCurrentlyActiveAccount(true);
				// Saving the flag makes the next reloadAccounts choose this same account.
				saveAccountToDb(mActiveAccount);
				mApiWrapper.setAccount(mActiveAccount);
			} else {
				// The API wrapper takes no null account, so it keeps the removed one until an
				// account is added.
				mActiveAccount = null;
			}
		}
	}
  

	// Use this with care!
	public void removeAccounts() {
		// Clears memory only; the database rows remain, so the next reloadAccounts brings the
		// accounts back.
		mAccounts.clear();
		mApiWrapper.setAccount(null);
		mActiveAccount = null;
		
	}
	
	/**
	 * Replaces the registration token of the given account with a random placeholder token.
	 */
	public void resetAllSyncTokenForAccount(final TwitterAccount account){
		final ContentValues values = new ContentValues();
		
		// The token is "notoken" followed by the MD5 of a random long.
		final String tokenMD5 = "notoken"+SimpleMD5.MD5(String.valueOf(new Random().nextLong()));
		values.put("registration_token", tokenMD5);
		

		// Rows are matched by the Twitter user id, so every row with that user id gets the new
		// token.
		DbOperationRunner dbOperationRunner = new DbOperationRunner(mDb, new DatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db)throws SQLiteDatabaseLockedException {
				mDb.update("accounts", values, "user_id=?",
						new String[] { String.valueOf(account.getUserId()) });
			}

		}, true);
		dbOperationRunner.execute();
		// The in-memory token is set whether or not the database update succeeds, since the runner
		// reports no result.
		account.setRegistrationToken(tokenMD5);
	}
	
	/**
	 * The reset all tokes of all the accounts
	 * This method will generate a random token based on a MD5 hash
	 * of a random number.
	 */
	public void resetAllSyncTokens(){
		final ContentValues values = new ContentValues();
		// One token is generated and shared by all accounts.
		final String tokenMD5 = "notoken"+SimpleMD5.MD5(String.valueOf(new Random().nextLong()));
		values.put("registration_token", tokenMD5);
		
		DbOperationRunner dbOperationRunner = new DbOperationRunner(mDb, new DatabaseRunnable() {
			@Override
			public void run(SQLiteDatabase db)throws SQLiteDatabaseLockedException {
				// A null where clause updates every row in the table.
				mDb.update("accounts", values, null, null);
			}
			
		},true);
		dbOperationRunner.execute();
		for (TwitterAccount account: mAccounts){
			account.setRegistrationToken(tokenMD5);
		}
		
	}

	public void saveAccounts() {
		// Saves every account inside one transaction. If the runner repeats the task after a
		// failure, accounts inserted on the first pass already carry their row ids, so they are
		// updated rather than inserted again.
		DatabaseRunnable r = new DatabaseRunnable() {

			@Override
			public void run(SQLiteDatabase db) {
				for (int i = 0; i < mAccounts.size(); i++) {
					TwitterAccount account = mAccounts.get(i);
					saveAccountToDb(account);
					// When another thread is waiting, yieldIfContendedSafely commits the work done
					// so far and starts a new transaction, so a failure later in the loop does not
					// roll back earlier accounts.
					if (mDb.inTransaction()) {
						mDb.yieldIfContendedSafely();
					}
				}
			}

		};
		DbOperationRunner dbOperationRunner = new DbOperationRunner(mDb, r, true);
		dbOperationRunner.execute();

	}

	public boolean setAccountById(int account_id) {
		// The old active account loses its flag before the search, even if no account matches the
		// id. Nothing is written to the database.
		if (mAccounts.size() == 0)
			return false;
		if ( mActiveAccount != null ) {
			mActiveAccount.setCurrentlyActiveAccount(false);
		}
		for ( TwitterAccount account : mAccounts) {
			if ( account.getAccountId() == account_id) {
				mApiWrapper.setAccount(account);
				mActiveAccount = account;
				account.setCurrentlyActiveAccount(true);
			}
		}
		return false;

	}
	/**
	 * Choose a new account by User ID
	 * @param userId
	 * @return
	 */
	public boolean setAccountByUserId(long userId) {
		// The old account's flag is cleared only once a match is found, and true is returned for
		// that match.
		for ( TwitterAccount account : mAccounts) {
			if ( account.getUserId() == userId) {
				if ( mActiveAccount != null ) {
					mActiveAccount.setCurrentlyActiveAccount(false);
				}
				mApiWrapper.setAccount(account);
				mActiveAccount = account;
				account.setCurrentlyActiveAccount(true);
				return true;
			}
		}
		return false;
	}
	public boolean setAccountByUserName(String username) {
		for ( TwitterAccount account : mAccounts) {
			// Exact, case-sensitive match through String.equals.
			if ( account.getUsername().equals(username)) {
				if ( mActiveAccount != null ) {
					mActiveAccount.setCurrentlyActiveAccount(false);
				}
				mActiveAccount = account;
				account.setCurrentlyActiveAccount(true);
				mApiWrapper.setAccount(mActiveAccount);
				return true;
			}
		}
		return false;
	}
	public void setActiveAccount(TwitterAccount account) {
		// Does nothing for null, for the current active account, or for an account not in the
		// list; otherwise it switches by local row id.
		if (account == null) {
			UCLogger.e(TAG, "Account is null!");
			return;
		}

		if (account.equals(mActiveAccount)) {
			UCLogger.i(TAG, "Account is the same, no need to process.");
			return;
		}
		
		if (!mAccounts.contains(account)) {
			UCLogger.e(TAG, "Account is not in account list!");
			return;
		}

		// We need to set the last one to "false", and the new one to "true"
		setAccountById(account.getAccountId());
	}

	/**
	 * Fetches and sets the avatar url for an account
	 * @param account
	 * @return true for success
	 */
	public boolean updateAvatarUrl(final TwitterAccount account) {
		try {
			// Makes an API call with the username, then saves the whole account. Any exception
			// from either step returns false.
			account.setAvatarUrl(mApiWrapper.show(account.getUsername()).getProfileImageUrl());
			updateAccount(account);
			return true;
		} catch (Exception ex) {
			UCLogger.e(TAG, "error updating avatar: ", ex);
		}
		return false;
	}
	
	public void updateAccount(TwitterAccount account) {
		// A full write of every column; an account with no row id yet is inserted.
		saveAccountToDb(account);
	}

	public void updateProtectionStatus(final TwitterAccount account) {
		// Writes only is_protected, as 1 or 0, for the account's row.
		String s = "update accounts set is_protected="
				+ ((account.isProtected()) ? "1" : "0") + " where id=" + account.getAccountId()
				+ ";";
		mDb.execSQL(s);
	}
	// adding full name to the account - text label
	public void updateUserFullName(final TwitterAccount account) {
		// userfullname is not among the columns saveAccountToDb writes, so it is stored only here
		// and full saves leave it unchanged.
		ContentValues values = new ContentValues();
		values.put("userfullname", account.getUserFullName());
		mDb.update("accounts", values, "id=?",
				new String[] { String.valueOf(account.getAccountId()) });
	}

  /**
   * Private so that instances come only from getInstance.
   */
  private AccountManager() { }

}
