/*
 * Holds one Twitter account's credentials and per-account settings, and loads them from the
 * accounts table of a SQLite database. The database constructors run a SQLiteQueryBuilder query
 * over ALL_FIELDS with the static projection map and copy the first row through fromCursor; the
 * Cursor constructor copies whatever row the caller has positioned. Getters supply defaults for an
 * empty image quality or read-later service. The OAuth token, the secret and a transient
 * SecretKeySpec serve the OauthClient interface. equals and hashCode use only userId, so two
 * objects loaded for the same user are equal even when their settings differ.
 */
package com.bridavik.model.twitter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bridavik.BridavikApplication;
import com.solronex.helper.UCLogger;
import com.solronex.net.oauth.OauthClient;

import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

public class TwitterAccount implements BaseColumns, OauthClient {

	/**
	 * A stored registration token that starts with this prefix counts as no token, so
	 * getRegistrationToken returns null for it.
	 */
	public static final String NO_TOKEN_ASSIGNED_PREFIX = "notoken";
	public static final String TWITTER_API_ENDPOINT_11 = "api.twitter.com/1.1";

	private int accountId;
	private boolean quiet_enabled;
	private String userfullname = "", read_later_service = "", username="";

	private String oauthToken, oauthSecret, registrationToken;
	private boolean isVerified = false;
	private String syncSessionId;
	private boolean syncDesktop = false;
	private String notification_sound = "chime";
	private String image_provider = "native";
	private String image_quality = "3";
	private boolean sitestream_enabled = false;
	private String avatar_url = "";
	private boolean check_for_tweets = false;
	private boolean check_for_mentions = true;
	private boolean check_for_dm = true;
	private boolean check_follows = true;
	private boolean check_favs = true;
	private boolean check_retweets = true;
	private int quiet_from = 0;
	private int quiet_to = 0;
	private boolean isPushEnabled = false;
	/**
	 * Loaded from currently_active_account; query orders rows so that accounts with this flag set
	 * come first.
	 */
	boolean currentlyActiveAccount;
	private boolean isProtected = false;
	
	/**
	 * Maps each column name that may be requested to the same column, and is filled in the static
	 * block when the class loads, before any query can run; every name in ALL_FIELDS has an entry
	 * here.
	 */
	private static HashMap<String, String> sTwitterAccountProjectionMap;

	/**
	 * Stays -1 until it is set from the user_id column or through setUserId; equals compares
	 * accounts by this value alone.
	 */
	private long userId = -1;
	private String userIdStr = null;

	/**
	 * Sets defaults for an account that is not yet stored: no token, Instapaper as the read-later
	 * service and push enabled; all other fields keep their declared initial values.
	 */
	public TwitterAccount() {
		currentlyActiveAccount = false;
		 oauthToken = null;
		 oauthSecret = null;
		 isProtected = false;
		 syncSessionId = null;
		 username = "";
		 userfullname = "";
		 registrationToken = null;
		 read_later_service = "Instapaper";
		 isPushEnabled = true;
	}

	@Deprecated
	public TwitterAccount(SQLiteDatabase db) {
		Cursor c = null;
		try {
			// Passing an empty string makes query skip its where clause, because it needs more
			// than one character. This therefore reads all accounts, active one first, and keeps
			// only the first row; with no rows every field keeps its declared initial value, and
			// the defaults in the no-argument constructor do not apply.
			c = query(db, "");
			if (c.getCount() > 0) {
				c.moveToFirst();
				fromCursor(c);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	public TwitterAccount(SQLiteDatabase db, int id) {
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(TABLE_NAME);
			qb.setProjectionMap(sTwitterAccountProjectionMap);
			String orderBy = "";
			// The int id is written into the selection text, for example id=3; if no row matches,
			// moveToFirst returns false and the declared initial values stay in place.
			cursor = qb.query(db, ALL_FIELDS, "id=" + id, null, null, null, orderBy);
			if (cursor.moveToFirst())
				fromCursor(cursor);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	public TwitterAccount(Cursor c) {
		fromCursor(c);
	}

	/**
	 * Reads each column by name, so the cursor must hold every column that is read below. Integer
	 * flags count as true when greater than zero, except sync_desktop, which must equal exactly 1.
	 * The three name columns are trimmed, so a null in any of them throws NullPointerException.
	 */
	private void fromCursor(Cursor c) {
		setAccount_id(c.getInt(c.getColumnIndex("id")));
		
		userfullname = c.getString(c.getColumnIndex("userfullname")).trim();
		read_later_service = c.getString(c.getColumnIndex("read_later_service")).trim();
		username = c.getString(c.getColumnIndex("username")).trim();
		// user_id is read as a long, and user_id_str below keeps the same id as text.
		userId = c.getLong(c.getColumnIndex("user_id"));
		currentlyActiveAccount = c.getInt(c.getColumnIndex("currently_active_account")) > 0;
		oauthToken = c.getString(c.getColumnIndex("oauth_token"));
		oauthSecret = c.getString(c.getColumnIndex("oauth_secret"));
		isProtected = c.getInt(c.getColumnIndex("is_protected")) > 0;
		isVerified = c.getInt(c.getColumnIndex("is_verified")) > 0;
		isPushEnabled = c.getInt(c.getColumnIndex("is_push_enabled")) > 0;
		registrationToken = c.getString(c.getColumnIndex("registration_token"));
		syncSessionId = c.getString(c.getColumnIndex("sync_session_id"));
		syncDesktop = c.getInt(c.getColumnIndex("sync_desktop")) == 1;
		notification_sound = c.getString(c.getColumnIndex("notification_sound"));
		image_provider = c.getString(c.getColumnIndex("image_provider"));
		image_quality = c.getString(c.getColumnIndex("image_quality"));
		
		check_for_tweets = c.getInt(c.getColumnIndex("check_for_tweets")) > 0;
		avatar_url = c.getString(c.getColumnIndex("avatar_url"));
		check_for_mentions = c.getInt(c.getColumnIndex("check_for_mentions")) > 0;
		check_for_dm = c.getInt(c.getColumnIndex("check_for_dm")) > 0;
		check_follows = c.getInt(c.getColumnIndex("check_follows")) > 0;
		check_favs = c.getInt(c.getColumnIndex("check_favs")) > 0;
		check_retweets = c.getInt(c.getColumnIndex("check_retweets")) > 0;
		sitestream_enabled = c.getInt(c.getColumnIndex("sitestream_enabled")) > 0;
		
		// Quiet hours are stored as plain ints, with no range check in this class.
		quiet_from = c.getInt(c.getColumnIndex("quiet_from"));
		quiet_to = c.getInt(c.getColumnIndex("quiet_to"));
		quiet_enabled = c.getInt(c.getColumnIndex("quiet_enabled")) > 0;
		
		userIdStr  = c.getString(c.getColumnIndex("user_id_str"));
		
		// Logs only whether the sync session id and the push token are present, never their
		// values.
		UCLogger.i(TAG,"Sync Session ID from Account:" + (syncSessionId != null ? "set" : "none")
				+ " Push token: " + (registrationToken != null ? "set" : "none"));
		
	}

	/**
	 * A where string of length 0 or 1 is ignored. Sorting currently_active_account in descending
	 * order puts the active account (flag 1) before inactive ones (0), so callers that keep only
	 * the first row get the active one.
	 */
	private Cursor query(SQLiteDatabase db, String where) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		if (where != null && where.length() > 1)
			qb.appendWhere(where);
		String orderBy = "currently_active_account desc";
		return qb.query(db,
		    ALL_FIELDS,
		    null, null,
		    null,
		    null,
		    orderBy);
	}

	@Override
	public boolean equals(Object obj) {
		// Any non-null object of another type throws ClassCastException. Equality is by userId
		// alone, and hashCode is derived from userId to match.
		if (obj == null)
			return false;
		TwitterAccount acct = (TwitterAccount)obj;
		return this.userId == acct.userId;		
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit userId into 32 bits the same way Long.hashCode does; the default -1
		// hashes to 0, because its upper and lower halves cancel.
		return (int) (userId ^ (userId >>> 32));
	}

	/**
	 * Returns DEFAULT_PHOTO_PROVIDER in both branches, so the stored image_provider does not
	 * change the result.
	 */
	public String getImageProvider() {
    final String __defaultProvider = DEFAULT_PHOTO_PROVIDER;

    if (!TextUtils.isEmpty(image_provider)) {
    	if (image_provider.equalsIgnoreCase("lockerz")) {
    		BridavikApplication app = BridavikApplication.getApp();
    		if (app != null) {
    			app.getPrefs();
    		}
    	}
    	
      return __defaultProvider;
    } else {
    	return __defaultProvider;
    }
  }
	public int getImageQuality() {
    final String __defaultQuality = DEFAULT_PHOTO_QUALITY;
	
    // getImageQualityValue already turns a null or empty value into 3, so a stored null yields 3
    // here; a non-numeric stored value makes parseInt throw NumberFormatException.
    String qualStr = getImageQualityValue();
    if (!TextUtils.isEmpty(qualStr)) {
      return Integer.parseInt(qualStr);
    } else {
    	return Integer.parseInt(__defaultQuality);
    }
	}

	public String getRegistrationToken() {
		// Null tokens and tokens with the prefix both come back as null, so callers only need to
		// test for null.
		if (registrationToken == null || registrationToken.startsWith(NO_TOKEN_ASSIGNED_PREFIX))
			return null;
		return registrationToken;
	}

	public void setOAUTHCredentials(String token, String secret) {
		oauthToken = token;
		oauthSecret = secret;
	}
	
	@Override
	public String toString() {
		// Because serviceName returns Twitter, this gives the bare username, for example someuser
		// rather than someuser@Twitter.
		if ( serviceName().contains("Twitter")) {
			return username;
		} else {
			return username + "@" + serviceName();
		}
	}
	
	/** The name of the service this account tweets to */
	public String serviceName() {
    	return "Twitter";
    }
	
	/**
	 * The URL of the service this account tweets to
	 */
	public String getApiUrl() {
        return server("api.twitter.com") + "/1.1";
	}

	/**
	 * Base URL of one of Twitter's servers: https and the host. The system property
	 * bridavik.twitter.url points all of them at one other server.
	 */
	public static String server(String host) {
		return System.getProperty("bridavik.twitter.url", "https://" + host);
	}

	/** Returns true is this is a twitter account*/
	public boolean isTwitter() {
		return true;
	}

	/** Returns the user's ID */
	public long getUserId() {
		return userId;
	}

	public String getUserIdStr() {
		return userIdStr;
	}
	
	public long setUserId(long userId) {
		// Returns the value just assigned, so a call can be used inside an expression.
		return this.userId = userId;
	}

	public String setUserIdStr(String idStr) {
		return this.userIdStr = idStr;
	}

	@Override
	public String getOAUTHToken() {
		return oauthToken;
	}

	public void setOAUTHToken(String oauth_token) {
		this.oauthToken = oauth_token;
	}

	@Override
	public String getOAUTHSecret() {
		return oauthSecret;
	}

	public void setOAUTHSecret(String oauth_secret) {
		this.oauthSecret = oauth_secret;
	}

	/**
	 * @return the sync_session_id
	 */
	public String getSyncSessionId() {
		return syncSessionId;
	}

	public int getQuietFrom() {return quiet_from;}
	public void setQuietFrom(int quiet_from) {this.quiet_from = quiet_from;}
	public int getQuietTo() {return quiet_to;}
	public void setQuietTo(int quiet_to) {this.quiet_to = quiet_to;}

	public boolean isQuietEnabled() {
		return quiet_enabled;
	}

	public void setQuietEnabled(boolean enabled) {
		this.quiet_enabled = enabled;
	}

	public boolean isPushNotificationsEnabled() {
		// Push counts as enabled only when both the per-account flag and the app-wide prefs allow
		// it; BridavikApplication.getApp() must be non-null when this is called.
		return isPushEnabled && !BridavikApplication.getApp().getPrefs().getStreamingRetired();
	}

	public void setPushEnabled(boolean isPushEnabled) {
		this.isPushEnabled = isPushEnabled;
	}

	/**
	 * @return the isSyncDesktop
	 */
	public boolean isSyncDesktop() {
		return syncDesktop;
	}

	/**
	 * @return the notificationSoundName
	 */
	public String getNotificationSoundName() {
		return notification_sound;
	}

	public String getImageQualityValue() {
	  // A null or empty stored quality reads as 3, the same value as DEFAULT_PHOTO_QUALITY.
	  if ( TextUtils.isEmpty(image_quality)) {
	    return "3";
	  }
	  
		return image_quality;
	}
	
	/**
	 * @return the avatar_url
	 */
	public String getAvatarUrl() {
		return avatar_url;
	}

	public boolean checkTweets() {
		return check_for_tweets;
	}

	public boolean checkDm() {
		return check_for_dm;
	}

	public boolean checkFavs() {
		return check_favs;
	}

	public boolean checkMentions() {
		return check_for_mentions;
	}

	public boolean checkRetweets() {
		return check_retweets;
	}
	
	public boolean checkFollows() {
		return check_follows;
	}
	
	public boolean isSitestreamEnabled() {
		return sitestream_enabled;
	}

	/**
	 * @return the userfullname
	 */
	public String getUserFullName() {
		return userfullname;
	}
	
	/**
	 * @return the read_later_service
	 */
	public String getReadLaterService() {
		// A null or empty value falls back to Instapaper, matching the default set by the
		// no-argument constructor.
		return !TextUtils.isEmpty(read_later_service)?read_later_service : "Instapaper";
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the currentlyActiveAccount
	 */
	public boolean isCurrentlyActiveAccount() {
		return currentlyActiveAccount;
	}

	/**
	 * @return the isProtected
	 */
	public boolean isProtected() {
		return isProtected;
	}

	// ********************************* SETTER
	/**
	 * @param syncDesktop
	 *          the isSyncDesktop to set
	 */
	public void setSyncDesktop(boolean syncDesktop) {
		this.syncDesktop = syncDesktop;
	}
	
	/**
	 * @param image_provider
	 */
	public void setImageProvider(String image_provider) {
		this.image_provider = image_provider;
	}

	public void setImageQuality(String image_quality) {
		this.image_quality = image_quality;
	}
	
	/**
	 * @param userfullname
	 *          the userfullname to set
	 */
	public void setUserFullName(String userfullname) {
		// Trims on set, as fromCursor does on load; a null argument throws NullPointerException.
		this.userfullname = userfullname.trim();
	}

	/**
	 * @param read_later_service the read_later_service to set
	 */
	public void setReadLaterService(String read_later_service) {
		this.read_later_service = read_later_service;
	}
	
	/**
	 * @param username
	 *          the username to set
	 */
	public void setUsername(String username) {
		// Trimmed for the same reason as the full name; a null argument throws
		// NullPointerException.
		this.username = username.trim();
	}

	/**
	 * @param currentlyActiveAccount
	 *          the currentlyActiveAccount to set
	 */
	public void setCurrentlyActiveAccount(boolean currentlyActiveAccount) {
		this.currentlyActiveAccount = currentlyActiveAccount;
	}

	/**
	 * @param isProtected
	 *          the isProtected to set
	 */
	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public void setNotificationSoundName(String notificationSoundName) {
		notification_sound = notificationSoundName;
	}

	public void setSyncSessionID(SQLiteDatabase db, String sessionID) {
		syncSessionId = sessionID;
			}
	public boolean hasSyncSessionId() {
		// A session id counts only when it is longer than 10 characters; shorter values and null
		// both read as absent.
		return syncSessionId != null && syncSessionId.length() > 10;
	}

	public void setAvatarUrl(String avatar) {
		this.avatar_url = avatar;
	}

	public void setCheckTweets(boolean check_for_tweets) {
		this.check_for_tweets = check_for_tweets;
	}
	
	public void setCheckDm(boolean check_for_dm) {
		this.check_for_dm = check_for_dm;
	}
	public void setCheckFavs(boolean check_favs) {
		this.check_favs = check_favs;
	}
	public void setCheckMentions(boolean check_for_mentions) {
		this.check_for_mentions = check_for_mentions;
	}
	public void setCheckRetweets(boolean check_retweets) {
		this.check_retweets = check_retweets;
	}
	public void setCheckFollows(boolean check_follows) {
		this.check_follows = check_follows;
	}	
	public void setSitestreamEnabled(boolean sitestream_enabled) {
		this.sitestream_enabled = sitestream_enabled;
	}	

	/**
	 * @param account_id the accountId to set
	 */
	public void setAccount_id(long account_id) {
		// Narrows the long to int, so an id beyond the int range wraps; for example, 2^31 becomes
		// -2147483648.
		this.accountId = (int) account_id;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setRegistrationToken(String registrationToken) {
		this.registrationToken = registrationToken;
	}
	
	public boolean hasCredentials() {
		// Both username and token need at least two characters; a null oauthToken throws
		// NullPointerException instead of returning false.
		return username.length() > 1 && oauthToken.length() > 1;
	}
	
	public boolean isVerified() {
		return isVerified;
	}

	/** True when the account signs in with an OAuth token. */
	public boolean isOAUTH() {
		// Only null counts as absent, so an empty token still reports true.
		return oauthToken != null;
	}

	/**
	 * transient keeps the key out of Java serialization; the key is set only through
	 * setSecretKeySpec and is never loaded by fromCursor.
	 */
	private transient SecretKeySpec secretKeySpec;

	@Override
	public SecretKeySpec getSecretKeySpec () {
		return secretKeySpec;
	}
	@Override
	public void setSecretKeySpec(SecretKeySpec secretKeySpec) {
		this.secretKeySpec = secretKeySpec;
	}

	static final String TAG = "TwitterAccount";

	static final String TABLE_NAME = "accounts";

	/**
	 * The column list that both queries in this class select. fromCursor looks columns up by name,
	 * so the order here only affects the column positions in the cursor.
	 */
	public static final String[] ALL_FIELDS = new String[] {
	    "id",
	    "userfullname",
	    "username",
	    "enablessl",
	    "user_id", // 4
	    "currently_active_account", //5
	    "oauth_token",//6
	    "oauth_secret",//7
			"is_protected",//8
			"is_verified", //9
			"is_push_enabled", //10
			"registration_token", //11
			"sync_session_id", //12
			"sync_desktop",//13
			"notification_sound",//14
			"image_provider",//15
			"image_quality", //16
			"avatar_url", //17
			"sitestream_enabled", //18
			"check_for_tweets",//19
			"check_for_mentions",//20
			"check_for_dm",//21
			"check_follows",//22
			"check_favs",//23
			"check_retweets", //24
			"read_later_service",//25
			"quiet_from",
			"quiet_to",
			"quiet_enabled",
			 "user_id_str"


	};

	static {
		// Keys are the names a query may request and values are the SQL column expressions, each
		// identical to its key. The map also lists columns that ALL_FIELDS does not select, such
		// as password and apiurl.
		sTwitterAccountProjectionMap = new HashMap<String, String>();
		sTwitterAccountProjectionMap.put("id", "id");
		sTwitterAccountProjectionMap.put("userfullname", "userfullname");
		sTwitterAccountProjectionMap.put("username", "username");
		sTwitterAccountProjectionMap.put("password", "password");
		sTwitterAccountProjectionMap.put("apiurl", "apiurl");
		sTwitterAccountProjectionMap.put("currently_active_account", "currently_active_account");
		sTwitterAccountProjectionMap.put("enablessl", "enablessl");
		sTwitterAccountProjectionMap.put("user_id", "user_id");
		sTwitterAccountProjectionMap.put("rememberme", "rememberme");
		sTwitterAccountProjectionMap.put("oauth_token", "oauth_token");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("tweet_id", "tweet_id");
		sTwitterAccountProjectionMap.put("is_protected", "is_protected");
		sTwitterAccountProjectionMap.put("is_verified", "is_verified");
		sTwitterAccountProjectionMap.put("selectedaccount", "selectedaccount");
		sTwitterAccountProjectionMap.put("is_push_enabled", "is_push_enabled");
		sTwitterAccountProjectionMap.put("enable_notifications", "enable_notifications");
		sTwitterAccountProjectionMap.put("registration_token", "registration_token");
		sTwitterAccountProjectionMap.put("sync_session_id", "sync_session_id");
		sTwitterAccountProjectionMap.put("sync_desktop", "sync_desktop");
		sTwitterAccountProjectionMap.put("notification_sound", "notification_sound");
		sTwitterAccountProjectionMap.put("image_provider", "image_provider");
		sTwitterAccountProjectionMap.put("image_quality", "image_quality");
		sTwitterAccountProjectionMap.put("sitestream_enabled", "sitestream_enabled");
		sTwitterAccountProjectionMap.put("avatar_url", "avatar_url");
		sTwitterAccountProjectionMap.put("check_for_tweets", "check_for_tweets");
		sTwitterAccountProjectionMap.put("check_for_mentions", "check_for_mentions");
		sTwitterAccountProjectionMap.put("check_for_dm", "check_for_dm");
		sTwitterAccountProjectionMap.put("check_favs", "check_favs");
		sTwitterAccountProjectionMap.put("check_retweets", "check_retweets");
		sTwitterAccountProjectionMap.put("check_follows", "check_follows");		
		sTwitterAccountProjectionMap.put("read_later_service", "read_later_service");
		
		sTwitterAccountProjectionMap.put("quiet_from", "quiet_from");
		sTwitterAccountProjectionMap.put("quiet_to", "quiet_to");
		sTwitterAccountProjectionMap.put("quiet_enabled", "quiet_enabled");
		
		sTwitterAccountProjectionMap.put("user_id_str", "user_id_str");
	}

	/**
	 * getImageProvider always returns this provider, and the fallback 3 in getImageQualityValue
	 * equals DEFAULT_PHOTO_QUALITY.
	 */
	public static final String DEFAULT_PHOTO_PROVIDER = "native";
  public static final String DEFAULT_PHOTO_QUALITY  = "3";
}
