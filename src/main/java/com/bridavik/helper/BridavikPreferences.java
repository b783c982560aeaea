/*
 * Reads and writes the app's user and internal settings through one SharedPreferences instance,
 * turning stored strings into typed values and using fixed defaults for keys never written.
 * Instance getters and setters go straight to that file, and every write is committed
 * synchronously. Per-timeline and per-account values are stored under a fixed prefix joined to the
 * caller's key or the account's user id. Static helpers reach the same file through the
 * application object, so they also work where no instance exists. Widget counters go through
 * content resolver queries and inserts on the settings URI, and two service timestamps go through
 * the caller's open database.
 */
package com.bridavik.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.bridavik.net.api.ReadabilityAPI;
import com.bridavik.provider.SettingsProvider;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings over the default shared preferences file, opened in multi-process mode so
 * the background service and the UI see the same values. The settings screen writes the same
 * file, so its keys are the ones read here. The new tweet, mention and DM counters live in
 * SettingsProvider, and a few service timestamps in the database settings table.
 */
public class BridavikPreferences {

	/**
	 * getThemeName only ever returns DARK or LIGHT; this class never produces UNDEFINED.
	 */
	public enum ThemeName {
		UNDEFINED, DARK, LIGHT
	}

	/**
	 * How user names are shown in lists; the "show_name" list preference stores the constant's
	 * name.
	 */
	public enum ShowNameType {
		NAME_ONLY, SCREENNAME_ONLY, NAME_AND_SCREENNAME
	}

	// Keys written by the settings screen
	private static final String KEY_UPDATE_INTERVAL = "notif_update_interval";
	private static final String KEY_SHOW_NAME = "show_name";
	/**
	 * Font size, update interval, cache size, load size and image quality are list preferences
	 * stored as strings, so they are read through getIntFromString; writing one of them with
	 * putInt would make the later getString call throw ClassCastException.
	 */
	private static final String KEY_FONT_SIZE = "ui_fontsize";
	private static final String KEY_ITALIC_STYLE = "use_italic_style";
	private static final String KEY_BOLD_STYLE = "use_bold_style";
	private static final String KEY_THEME = "apk.theme";
	private static final String KEY_READ_LATER_SERVICE = "read_later_service";
	private static final String KEY_IMAGE_QUALITY = "acc_pref_image_quality";
	private static final String KEY_IMAGE_PROVIDER = "acc_pref_image_provider";
	private static final String KEY_UNREAD_OPTIONS = "unread_options";
	private static final String KEY_CACHE_SIZE = "cache_size";
	private static final String KEY_MAX_LOAD_SIZE = "max_load_size";
	private static final String KEY_AUTO_REFRESH = "auto_refresh";
	private static final String KEY_REMEMBER_TIMELINE = "remember_timeline_position";
	private static final String KEY_TWITLONGER_AUTO_EXPAND = "twitlonger_auto_expand";
	private static final String KEY_AUTOCOMPLETE = "enable_autocomplete";
	private static final String KEY_DISABLE_PULL_TO_REFRESH = "disable_pull_to_refresh";
	private static final String KEY_INVERTED_CONTEXT_CLICK = "inverted_context_click";
	private static final String KEY_UPDATE_AFTER_TWEET = "update_after_tweet";
	private static final String KEY_SOUND_EFFECTS = "play_sound_effects";
	private static final String KEY_HIGH_RES_AVATARS = "high_res_avatars";
	private static final String KEY_COLLAPSE_NOTIFICATIONS = "collapse_notifications";
	private static final String KEY_FULL_NOTIFICATIONS = "full_notifications";
	private static final String KEY_SHOW_NOTIFICATION_ICON = "show_notification_icon";

	// Values the app keeps for itself
	private static final String KEY_SHOW_PHOTO_EDIT_DIALOG = "show_photo_edit_dialog";
	private static final String KEY_USE_PHOTO_EDITING = "use_photo_editing";
	private static final String KEY_CHAR_LIMIT = "char_limit";
	private static final String KEY_ENABLE_PREMIUM = "enable_premium";
	private static final String KEY_NATIVE_IMAGE_URL_LENGTH = "native_image_url_length";
	private static final String KEY_STREAMING_RETIRED = "streaming_retired";
	private static final String KEY_AD_MEDIATION_TYPE = "ad_mediation_type";
	private static final String KEY_AD_MAX_POSITION = "max_position";
	private static final String KEY_AD_ADMOB_POS = "admob_position";
	private static final String KEY_AD_MOPUB_POS = "mopub_position";
	private static final String KEY_AD_LINGER_TIME = "ad_linger_time_ms";
	private static final String KEY_LAST_AD_CHECK = "last_ad_check";
	private static final String KEY_LAST_LOCATION_LAT = "last_location_lat";
	private static final String KEY_LAST_LOCATION_LON = "last_location_lon";
	private static final String KEY_LOCATION_COUNTRY = "location_country";
	private static final String KEY_POSTAL_CODE = "postal_code";
	private static final String KEY_GDPR_ALLOWED = "gdpr_user_allowed_data_collection";
	private static final String KEY_GDPR_DIALOG_SHOWN = "gdpr_dialog_shown";
	private static final String KEY_GDPR_CONSENT_SENT = "gdpr_consent_sent";
	private static final String KEY_LICENSE_CHECKED = "license_checked";
	private static final String KEY_LICENSED_VERSION = "licensed_version";
	private static final String KEY_SETUP_COMPLETE = "setup_complete";
	private static final String KEY_DO_FOLLOW = "do_follow";
	private static final String KEY_FLICKR_TOKEN = "flickr_token";
	private static final String KEY_TRENDS_WOEID = "trends_location_woeid";
	private static final String KEY_TRENDS_NAME = "trends_location_name";
	private static final String KEY_LAST_DM_MESSAGE = "last_dm_message";
	private static final String KEY_LAST_DM_SENT = "last_dm_sent_timestamp";
	/**
	 * The prefix keys are joined with a timeline key or a user id, e.g. "last_read_" plus
	 * "mentions" gives "last_read_mentions", so each timeline or account gets its own entry.
	 */
	private static final String KEY_PREFIX_LAST_READ = "last_read_";
	private static final String KEY_PREFIX_AUTO_UPDATE = "auto_update_";
	private static final String KEY_PREFIX_FRIENDS_SYNC = "last_friends_sync_";
	private static final String KEY_PREFIX_BLOCK_SYNC = "last_block_sync_";

	// Keys of the database settings table
	private static final String DB_KEY_LAST_DM_CHECK = "last_direct_message_check";
	/**
	 * These two keys live in the database settings table, not in the preferences file, and are
	 * only used through TwitterApiPlus with a database the caller passes in.
	 */
	private static final String DB_KEY_LAST_CLEANUP = "last_cleanup_check";

	private static final String SETTINGS_AUTHORITY = "com.bridavik.provider.Settings";
	/**
	 * The authority must match the one SettingsProvider is registered under; otherwise the count
	 * queries return no cursor and every count reads as 0.
	 */
	private static final Uri SETTINGS_URI = Uri.parse("content://" + SETTINGS_AUTHORITY + "/settings");

	/**
	 * Used when "ui_fontsize" is unset or empty; the small, header and live preview sizes are
	 * fixed offsets from whichever base size is in effect.
	 */
	private static final int DEFAULT_FONT_SIZE = 15;

	/**
	 * EU and EEA countries plus the UK, as ISO 3166 codes.
	 */
	private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
			"EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
			"SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

	/**
	 * Shared by all instances and computed at most once per process, under the class lock in
	 * getImageCachePath.
	 */
	private static String sImageCachePath;

	/**
	 * Application context, so the object does not hold on to an Activity passed in; it is needed
	 * to resolve the shortener key resource.
	 */
	private final Context mContext;
	private final SharedPreferences mPrefs;

	public BridavikPreferences(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = getMultiprocessSharedPrefs(context);
	}

	/**
	 * The default preferences file (the one a PreferenceActivity writes), opened so that changes
	 * made in another process are picked up.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getMultiprocessSharedPrefs(Context context) {
		// The package name plus "_preferences" is the file name Android uses for default
		// preferences, which is how this class and the settings screen share values.
		// MODE_MULTI_PROCESS is deprecated, hence the suppression; it makes a new
		// getSharedPreferences call reload the file when another process has changed it.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * The SharedPreferences this object reads; the read later APIs keep their credentials there.
	 */
	public SharedPreferences getOriginPreferences() {
		// Callers that write through this instance change the same object this class reads, so its
		// getters see those changes at once.
		return mPrefs;
	}

	/**
	 * Null or empty gives defValue, and surrounding spaces are trimmed, so " 20 " gives 20. A
	 * non-numeric string makes Integer.parseInt throw NumberFormatException, which is not caught
	 * here.
	 */
	private int getIntFromString(String key, int defValue) {
		String value = mPrefs.getString(key, null);
		if (TextUtils.isEmpty(value)) {
			return defValue;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * commit writes to disk on the calling thread before it returns, and its boolean result is
	 * ignored. Each put helper opens and commits its own editor, so two calls mean two separate
	 * writes.
	 */
	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	private void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	private void putString(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	// ------------------------------------------------------------------
	// Static helpers
	// ------------------------------------------------------------------

	/**
	 * Directory for cached avatars and images, ending with a separator so file names can be
	 * appended. The external cache is used unless storage is removed; the directory is created on
	 * first use.
	 */
	public static synchronized String getImageCachePath() {
		if (sImageCachePath == null) {
			Context context = BridavikApplication.getApp();
			File dir;
			// External storage is used only when it is not removed and the platform returns a
			// cache directory, because getExternalCacheDir can return null when external storage
			// is unavailable.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) && context.getExternalCacheDir() != null) {
				dir = new File(context.getExternalCacheDir(), "ImageCache");
			} else {
				dir = new File(context.getCacheDir(), "ImageCache");
			}
			// The result of mkdirs is ignored; the path is cached even when the directory could
			// not be created.
			dir.mkdirs();
			// The trailing "/" lets callers append a file name directly, as in the cache path plus
			// "avatar.png".
			sImageCachePath = dir.getAbsolutePath() + "/";
		}
		return sImageCachePath;
	}

	/**
	 * True for users in the EU, the EEA or the UK. The country found for the last location is
	 * used when known, otherwise the device locale's country.
	 */
	public static boolean isEUCitizen() {
		// A stored country wins over the locale: a device set to en_US whose last geocoded address
		// was in France reads "FR" and counts as EU.
		String country = null;
		Context context = BridavikApplication.getApp();
		// Without the application object the stored country is skipped and only the locale
		// decides.
		if (context != null) {
			country = getMultiprocessSharedPrefs(context).getString(KEY_LOCATION_COUNTRY, null);
		}
		if (TextUtils.isEmpty(country)) {
			// getCountry returns an empty string when the locale has no country; that matches no
			// entry, so the result is false.
			country = Locale.getDefault().getCountry();
		}
		// Upper-casing with Locale.US keeps the match independent of the device language, for
		// example Turkish casing rules for "i".
		return country != null && EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
	}

	/**
	 * Static so code that holds only a SharedPreferences can read the flag; the instance method
	 * below delegates here, so both share one key and one default.
	 */
	public static boolean isCollapseNotifications(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_COLLAPSE_NOTIFICATIONS, false);
	}

	// ------------------------------------------------------------------
	// New item counters, kept by SettingsProvider
	// ------------------------------------------------------------------

	private static int getProviderCount(Context context, String key) {
		// The counter key is passed as the query's selection, and the answer is read from column 0
		// of the first row. A null or empty cursor leaves the count at 0, and the cursor is closed
		// in finally even if getInt throws.
		int count = 0;
		Cursor cursor = context.getContentResolver().query(SETTINGS_URI, null, key, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	private static void setProviderCount(Context context, String key, int value, boolean add) {
		// The number is stored under both the counter's own key and SettingsProvider.VALUE.
		// ADD_VALUE is put only for add calls, and that flag is the only thing that distinguishes
		// an add from a reset, which sends 0 without it.
		ContentValues values = new ContentValues();
		values.put(key, value);
		values.put(SettingsProvider.VALUE, value);
		if (add) {
			values.put(SettingsProvider.ADD_VALUE, true);
		}
		context.getContentResolver().insert(SETTINGS_URI, values);
	}

	public static int getTweetsCount(Context context) {
		return getProviderCount(context, SettingsProvider.NEW_TWEETS);
	}

	public static int getMentionsCount(Context context) {
		return getProviderCount(context, SettingsProvider.NEW_MENTIONS);
	}

	public static int getDirectCount(Context context) {
		return getProviderCount(context, SettingsProvider.NEW_DIRECT);
	}

	/**
	 * Uses the context passed in, not mContext; tweets, mentions and direct messages share this
	 * add path and differ only in their key.
	 */
	public void addTweetsCount(Context context, int count) {
		setProviderCount(context, SettingsProvider.NEW_TWEETS, count, true);
	}

	public void addMentionsCount(Context context, int count) {
		setProviderCount(context, SettingsProvider.NEW_MENTIONS, count, true);
	}

	public void addDirectCount(Context context, int count) {
		setProviderCount(context, SettingsProvider.NEW_DIRECT, count, true);
	}

	public void resetTweetCounters(Context context) {
		setProviderCount(context, SettingsProvider.NEW_TWEETS, 0, false);
	}

	public void resetMentionCounters(Context context) {
		setProviderCount(context, SettingsProvider.NEW_MENTIONS, 0, false);
	}

	/**
	 * Returns true when there were unread direct messages to reset.
	 */
	public boolean resetDirectMessageCount(Context context) {
		// The count is read before the reset, so the result describes the value just cleared: a
		// stored 3 is reset to 0 and returns true, a stored 0 returns false.
		int count = getDirectCount(context);
		setProviderCount(context, SettingsProvider.NEW_DIRECT, 0, false);
		return count > 0;
	}

	/**
	 * Stores the text of the newest item for the widgets' preview.
	 */
	public void setLastTweet(Context context, String text) {
		// Only NEW_TEXT is put, with no counter key or VALUE, so this insert carries nothing but
		// the preview text.
		ContentValues values = new ContentValues();
		values.put(SettingsProvider.NEW_TEXT, text);
		context.getContentResolver().insert(SETTINGS_URI, values);
	}

	// ------------------------------------------------------------------
	// Values kept in the database settings table
	// ------------------------------------------------------------------

	public long getLastDirectMessageCheck(SQLiteDatabase db) {
		// 0 is passed as the default, so a check that was never stored reads as 0.
		return TwitterApiPlus.getLong(db, DB_KEY_LAST_DM_CHECK, 0);
	}

	public void setLastDirectMessageCheck(SQLiteDatabase db, long timestamp) {
		TwitterApiPlus.putLong(db, DB_KEY_LAST_DM_CHECK, timestamp);
	}

	public long getLastCleanupCheck(SQLiteDatabase db) {
		return TwitterApiPlus.getLong(db, DB_KEY_LAST_CLEANUP, 0);
	}

	public void setLastCleanupCheck(SQLiteDatabase db, long timestamp) {
		TwitterApiPlus.putLong(db, DB_KEY_LAST_CLEANUP, timestamp);
	}

	// ------------------------------------------------------------------
	// Appearance
	// ------------------------------------------------------------------

	/**
	 * "apk.theme" holds the theme module name, "dark" or "light".
	 */
	public ThemeName getThemeName() {
		// An unset key reads as "light". Any value other than "dark" gives LIGHT, and matching
		// ignores case, so "Dark" gives DARK.
		return "dark".equalsIgnoreCase(mPrefs.getString(KEY_THEME, "light")) ? ThemeName.DARK : ThemeName.LIGHT;
	}

	public int getSelectedTheme() {
		return getThemeName() == ThemeName.DARK ? R.style.ThemeSherlockCustom : R.style.ThemeSherlockLightCustom;
	}

	public void setSelectedTheme(int theme) {
		// Only the dark style id writes "dark"; every other id, including unknown ones, is stored
		// as "light", so a round trip through getSelectedTheme turns it into the light style.
		putString(KEY_THEME, theme == R.style.ThemeSherlockCustom ? "dark" : "light");
	}

	public ShowNameType getEnabledNameType() {
		// An unset key gives null, which equalsIgnoreCase never matches, so the loop falls through
		// to NAME_AND_SCREENNAME, as any unrecognised value does. Matching ignores case, so
		// "name_only" selects NAME_ONLY.
		String value = mPrefs.getString(KEY_SHOW_NAME, null);
		for (ShowNameType type : ShowNameType.values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return ShowNameType.NAME_AND_SCREENNAME;
	}

	/**
	 * Tweet text size in dip; the other sizes follow from it.
	 */
	public int getFontSize() {
		return getIntFromString(KEY_FONT_SIZE, DEFAULT_FONT_SIZE);
	}

	public int getSmallFontSize() {
		// With the default of 15 the sizes are 12 small, 15 display name, 17 header and 19 live
		// preview, and all of them shift together when another base size is picked.
		return getFontSize() - 3;
	}

	public int getDisplayNameFontSize() {
		return getFontSize();
	}

	public int getHeaderFontSize() {
		return getFontSize() + 2;
	}

	public int getLivePreviewFontSize() {
		return getFontSize() + 4;
	}

	public boolean isItalicStyleSelectedForLivePreview() {
		return mPrefs.getBoolean(KEY_ITALIC_STYLE, false);
	}

	public boolean isBoldStyleSelectedForLivePreview() {
		return mPrefs.getBoolean(KEY_BOLD_STYLE, false);
	}

	public boolean useHighResAvatars() {
		return mPrefs.getBoolean(KEY_HIGH_RES_AVATARS, false);
	}

	public boolean getPlaySoundEffects() {
		return mPrefs.getBoolean(KEY_SOUND_EFFECTS, true);
	}

	// ------------------------------------------------------------------
	// Timelines
	// ------------------------------------------------------------------

	/**
	 * Minutes between background checks; 10000 or more means background checks are off.
	 */
	public int getUpdateInterval() {
		// Default of 15 minutes while the list preference is unset.
		return getIntFromString(KEY_UPDATE_INTERVAL, 15);
	}

	public int getCacheSizeForTweets() {
		// Defaults of 200 cached tweets and 80 per load apply while these preferences are unset.
		return getIntFromString(KEY_CACHE_SIZE, 200);
	}

	public int getMaxLoadSize() {
		return getIntFromString(KEY_MAX_LOAD_SIZE, 80);
	}

	/**
	 * "none", "manual" or "auto".
	 */
	public String getUnreadOptions() {
		return mPrefs.getString(KEY_UNREAD_OPTIONS, "auto");
	}

	/**
	 * Only the exact lowercase "auto" counts; "none", "manual" or any other value turns off
	 * automatic unread handling.
	 */
	public boolean isUnreadAutomanaged() {
		return "auto".equals(getUnreadOptions());
	}

	public boolean isAutoRefresh() {
		return mPrefs.getBoolean(KEY_AUTO_REFRESH, true);
	}

	public boolean isEnableRememberTimeline() {
		return mPrefs.getBoolean(KEY_REMEMBER_TIMELINE, true);
	}

	public boolean isEnableTwitlongerAutoExpand() {
		return mPrefs.getBoolean(KEY_TWITLONGER_AUTO_EXPAND, false);
	}

	public boolean isPullToRefreshDisabled() {
		return mPrefs.getBoolean(KEY_DISABLE_PULL_TO_REFRESH, false);
	}

	public boolean isInvertedContextClick() {
		return mPrefs.getBoolean(KEY_INVERTED_CONTEXT_CLICK, false);
	}

	public boolean isUpdateAfterTweet() {
		return mPrefs.getBoolean(KEY_UPDATE_AFTER_TWEET, true);
	}

	/**
	 * Keys such as "timeline.timestamp" and "mentions.timestamp"; 0 when nothing was seen yet.
	 */
	public long getLastTweetId(String key) {
		// Takes the full key as given, unlike the prefixed getters below, so callers must pass
		// keys that do not collide with the constants above.
		return mPrefs.getLong(key, 0);
	}

	public void setLastTweetId(String key, long id) {
		putLong(key, id);
	}

	public long getLastReadMessageTimestamp(String timelineKey) {
		// Timelines keep separate read marks, and a timeline with no stored mark reads 0.
		return mPrefs.getLong(KEY_PREFIX_LAST_READ + timelineKey, 0);
	}

	public void setLastReadMessageTimestamp(String timelineKey, long timestamp) {
		putLong(KEY_PREFIX_LAST_READ + timelineKey, timestamp);
	}

	public long getFragmentAutoUpdateTag(String timelineKey) {
		// Same scheme with the "auto_update_" prefix, so each timeline fragment keeps its own
		// value.
		return mPrefs.getLong(KEY_PREFIX_AUTO_UPDATE + timelineKey, 0);
	}

	public void setFragmentAutoUpdateTag(String timelineKey, long timestamp) {
		putLong(KEY_PREFIX_AUTO_UPDATE + timelineKey, timestamp);
	}

	// ------------------------------------------------------------------
	// Notifications
	// ------------------------------------------------------------------

	public boolean isCollapseNotifications() {
		return isCollapseNotifications(mPrefs);
	}

	public boolean isEnableFullNotification() {
		return mPrefs.getBoolean(KEY_FULL_NOTIFICATIONS, true);
	}

	public boolean isShow_notification_icon() {
		return mPrefs.getBoolean(KEY_SHOW_NOTIFICATION_ICON, false);
	}

	public boolean getStreamingRetired() {
		// Defaults to true, so streaming counts as retired until something stores false.
		return mPrefs.getBoolean(KEY_STREAMING_RETIRED, true);
	}

	public void setStreamingRetired(boolean retired) {
		putBoolean(KEY_STREAMING_RETIRED, retired);
	}

	// ------------------------------------------------------------------
	// Composing
	// ------------------------------------------------------------------

	public int getCharLimit() {
		// 280 is used until setCharLimit stores another value.
		return mPrefs.getInt(KEY_CHAR_LIMIT, 280);
	}

	public void setCharLimit(int limit) {
		putInt(KEY_CHAR_LIMIT, limit);
	}

	public boolean isEnableAutocomplete() {
		return mPrefs.getBoolean(KEY_AUTOCOMPLETE, true);
	}

	/**
	 * The check box key is itself a string resource, as on the settings screen.
	 */
	public boolean getTweetShortener() {
		// Reads the key from resources through mContext on every call, which is why the
		// constructor keeps a context.
		return mPrefs.getBoolean(mContext.getString(R.string.pref_tweet_shortener), false);
	}

	public String getImageProvider() {
		return mPrefs.getString(KEY_IMAGE_PROVIDER, TwitterAccount.DEFAULT_PHOTO_PROVIDER);
	}

	public int getImageQuality() {
		// The default is a string constant that is parsed on every call, even when a stored value
		// exists, so it must be numeric.
		return getIntFromString(KEY_IMAGE_QUALITY, Integer.parseInt(TwitterAccount.DEFAULT_PHOTO_QUALITY));
	}

	/**
	 * Length a link to a natively uploaded image takes in a message.
	 */
	public int getNativeImageUrlLength() {
		// 23 is used until another length is stored.
		return mPrefs.getInt(KEY_NATIVE_IMAGE_URL_LENGTH, 23);
	}

	/**
	 * Whether to ask before editing a picked photo; false once the user has answered.
	 */
	public boolean showPhotoEditDialog() {
		return mPrefs.getBoolean(KEY_SHOW_PHOTO_EDIT_DIALOG, true);
	}

	public boolean usePhotoEditing() {
		return mPrefs.getBoolean(KEY_USE_PHOTO_EDITING, false);
	}

	public void setPhotoEditing(boolean enabled) {
		// Both keys go into one commit, so after this call showPhotoEditDialog returns false
		// whichever mode was chosen.
		mPrefs.edit().putBoolean(KEY_USE_PHOTO_EDITING, enabled)
				.putBoolean(KEY_SHOW_PHOTO_EDIT_DIALOG, false).commit();
	}

	public long getLastDMSentTimestamp() {
		return mPrefs.getLong(KEY_LAST_DM_SENT, 0);
	}

	/**
	 * The timestamp and setLastDMMessage are separate commits; nothing here ties the two values
	 * together.
	 */
	public void setLastDMSentTimestamp(long timestamp) {
		putLong(KEY_LAST_DM_SENT, timestamp);
	}

	public String getLastDMMessage() {
		return mPrefs.getString(KEY_LAST_DM_MESSAGE, null);
	}

	public void setLastDMMessage(String message) {
		putString(KEY_LAST_DM_MESSAGE, message);
	}

	public void storeFlickrKey(String token) {
		putString(KEY_FLICKR_TOKEN, token);
	}

	// ------------------------------------------------------------------
	// Read later
	// ------------------------------------------------------------------

	/**
	 * "Instapaper", "Pocket" or "Readability"; null when none is chosen.
	 */
	public String getReadLaterService() {
		return mPrefs.getString(KEY_READ_LATER_SERVICE, null);
	}

	/**
	 * The credentials are looked up under the given key prefix (an account's "userId_" or "").
	 */
	public boolean isReadLaterServiceHasCredentials(String prefix, String service) {
		// Service names match case-insensitively, and null or any other name returns false. For
		// each service the prefix is set on the API class first and the credential check runs
		// against this object's preferences second, so the two calls must stay in this order.
		if ("Instapaper".equalsIgnoreCase(service)) {
			InstapaperAPI.prefPrefix(prefix);
			return InstapaperAPI.hasCredentials(mPrefs);
		} else if ("Pocket".equalsIgnoreCase(service)) {
			PocketAPI.prefPrefix(prefix);
			return PocketAPI.hasCredentials(mPrefs);
		} else if ("Readability".equalsIgnoreCase(service)) {
			ReadabilityAPI.prefPrefix(prefix);
			return ReadabilityAPI.hasCredentials(mPrefs);
		}
		return false;
	}

	// ------------------------------------------------------------------
	// Search and sync
	// ------------------------------------------------------------------

	/**
	 * 1 is the worldwide location.
	 */
	public long getTrendsLocationWoeid() {
		// The default id 1 pairs with the default name "Worldwide" below; the id and the name are
		// stored by separate setters and commits.
		return mPrefs.getLong(KEY_TRENDS_WOEID, 1);
	}

	public void setTrendsLocationWoeid(long woeid) {
		putLong(KEY_TRENDS_WOEID, woeid);
	}

	public String getTrendsLocationName() {
		return mPrefs.getString(KEY_TRENDS_NAME, "Worldwide");
	}

	public void setTrendsLocationName(String name) {
		putString(KEY_TRENDS_NAME, name);
	}

	public long getLastSyncFriendsSyncTimestamp(TwitterAccount account) {
		// Keyed by user id, so each account has its own sync time; an account that was never
		// synced reads 0.
		return mPrefs.getLong(KEY_PREFIX_FRIENDS_SYNC + account.getUserId(), 0);
	}

	public void setLastFriendsSyncTimestamp(TwitterAccount account, long timestamp) {
		putLong(KEY_PREFIX_FRIENDS_SYNC + account.getUserId(), timestamp);
	}

	public void setlastBlockSyncTimestamp(TwitterAccount account, long timestamp) {
		putLong(KEY_PREFIX_BLOCK_SYNC + account.getUserId(), timestamp);
	}

	// ------------------------------------------------------------------
	// Setup, licence and premium
	// ------------------------------------------------------------------

	/**
	 * A remote switch; until the check-in server has answered, the pro build counts as premium.
	 */
	public boolean isEnablePremium() {
		// The build flag is only the default, so any value stored through setEnablePremium takes
		// its place.
		return mPrefs.getBoolean(KEY_ENABLE_PREMIUM, BridavikCustomization.IS_BRIDAVIK_PRO);
	}

	public void setEnablePremium(boolean enabled) {
		putBoolean(KEY_ENABLE_PREMIUM, enabled);
	}

	public boolean isLicenseAlreadyChecked() {
		// The license check and the licensed flag are separate keys, and both default to false on
		// a fresh install.
		return mPrefs.getBoolean(KEY_LICENSE_CHECKED, false);
	}

	public void setLicenseAlreadyChecked(boolean checked) {
		putBoolean(KEY_LICENSE_CHECKED, checked);
	}

	public boolean isLicensedVersion() {
		return mPrefs.getBoolean(KEY_LICENSED_VERSION, false);
	}

	public void setLicensedVersion(boolean licensed) {
		putBoolean(KEY_LICENSED_VERSION, licensed);
	}

	public boolean isSetupComplete() {
		return mPrefs.getBoolean(KEY_SETUP_COMPLETE, false);
	}

	public void setSetupComplete() {
		// This class only ever writes true here, so setup stays complete once set.
		putBoolean(KEY_SETUP_COMPLETE, true);
	}

	public void setDoFollow(boolean follow) {
		putBoolean(KEY_DO_FOLLOW, follow);
	}

	// ------------------------------------------------------------------
	// Privacy
	// ------------------------------------------------------------------

	/**
	 * Users outside the EU count as allowing data collection until they decline; EU users must
	 * accept first.
	 */
	public boolean userHasAllowedDataCollection() {
		// The default is computed on every call and a stored answer always wins. With nothing
		// stored, a device whose last geocoded country is "US" gets true and one in "DE" gets
		// false.
		return mPrefs.getBoolean(KEY_GDPR_ALLOWED, !isEUCitizen());
	}

	public void setUserHasAllowedDataCollection(boolean allowed) {
		putBoolean(KEY_GDPR_ALLOWED, allowed);
	}

	public boolean getGdprDialogWasShown() {
		return mPrefs.getBoolean(KEY_GDPR_DIALOG_SHOWN, false);
	}

	public void setGdprDialogWasShown() {
		// Like setSetupComplete, this only ever writes true.
		putBoolean(KEY_GDPR_DIALOG_SHOWN, true);
	}

	public void setGdprDataConsentWasSent() {
		putBoolean(KEY_GDPR_CONSENT_SENT, true);
	}

	// ------------------------------------------------------------------
	// Advertising
	// ------------------------------------------------------------------

	/**
	 * 0 is waterfall, 1 round robin.
	 */
	public int getAdMediationType() {
		// Stored as given; the value is not checked against 0 or 1.
		return mPrefs.getInt(KEY_AD_MEDIATION_TYPE, 0);
	}

	public void setAdMediationType(int type) {
		putInt(KEY_AD_MEDIATION_TYPE, type);
	}

	/**
	 * Highest mediation position; positions run from 0.
	 */
	public int getMaxPosition() {
		// With the defaults, max position 1, AdMob 0 and MoPub 1, the two networks fill positions
		// 0 and 1.
		return mPrefs.getInt(KEY_AD_MAX_POSITION, 1);
	}

	public void setMaxPosition(int position) {
		putInt(KEY_AD_MAX_POSITION, position);
	}

	public int getAdMobPos() {
		return mPrefs.getInt(KEY_AD_ADMOB_POS, 0);
	}

	public void setAdMobPos(int position) {
		putInt(KEY_AD_ADMOB_POS, position);
	}

	public int getMoPubPos() {
		return mPrefs.getInt(KEY_AD_MOPUB_POS, 1);
	}

	public void setMoPubPos(int position) {
		putInt(KEY_AD_MOPUB_POS, position);
	}

	public long getAdLingerTimeInMilliseconds() {
		// Default 60 * 1000 = 60000 ms, one minute.
		return mPrefs.getLong(KEY_AD_LINGER_TIME, 60 * 1000);
	}

	public void setAdLingerTimeInMilliseconds(long time) {
		putLong(KEY_AD_LINGER_TIME, time);
	}

	public void setLastAdCheck(long timestamp) {
		putLong(KEY_LAST_AD_CHECK, timestamp);
	}

	/**
	 * Never null; 0,0 until a location has been stored.
	 */
	public Location getLastLocation() {
		// The coordinates are stored as floats and widened back to double, so they keep only about
		// seven significant digits. An unset location reads as latitude 0, longitude 0, which
		// cannot be told apart from a real point there.
		Location location = new Location("network");
		location.setLatitude(mPrefs.getFloat(KEY_LAST_LOCATION_LAT, 0));
		location.setLongitude(mPrefs.getFloat(KEY_LAST_LOCATION_LON, 0));
		return location;
	}

	public void setLastLocation(Address address) {
		// Both coordinates go into one commit, so a reader never sees a new latitude paired with
		// an old longitude; the cast to float drops precision.
		mPrefs.edit().putFloat(KEY_LAST_LOCATION_LAT, (float) address.getLatitude())
				.putFloat(KEY_LAST_LOCATION_LON, (float) address.getLongitude()).commit();
	}

	/**
	 * Keeps the country code and postal code of a geocoded address.
	 */
	public void setLocationCountry(Address address) {
		// Both values go into one commit. A null country or postal code passed to putString
		// removes that key, so isEUCitizen then falls back to the locale.
		mPrefs.edit().putString(KEY_LOCATION_COUNTRY, address.getCountryCode())
				.putString(KEY_POSTAL_CODE, address.getPostalCode()).commit();
	}

	public String getPostalCode() {
		// The default is returned when no address was stored or the last one had no postal code.
		return mPrefs.getString(KEY_POSTAL_CODE, "");
	}
}
