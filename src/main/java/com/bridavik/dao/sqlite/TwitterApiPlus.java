/*
 * Keeps a local SQLite copy of a Twitter client's data and reads it back. Fetch methods such as
 * updateTweets, updateMentions, UpdateDirectMessages, UpdateFavorites and the "Before" pagers pull
 * items through the TwitterApiWrapper, drop muted ones and write rows to the tweetcache table
 * through insertTweet or insertMessage, which also store each item's entities in the entities
 * table. The DB read methods query tweetcache and reattach those entities through getEntities and
 * recreateTweetEntities. Watermarks taken from the highest cached ids steer what the next fetch
 * asks for, and other tables hold settings, mutes, followers, blocks, gaps, counters and saved
 * searches. init must run before the rest, because it creates the static open helper, the API
 * wrapper and the account manager; getDatabase then lazily reopens the shared static handle.
 */
package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.fragments.base.TimelineState;
import com.bridavik.helper.DBHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.HashtagHelper;
import com.bridavik.helper.MuteHelper;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.SavedSearch;
import com.bridavik.model.twitter.SavedSearchCompat;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;
import com.bridavik.model.twitter.User;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.oauth.BasicKeys;
import com.bridavik.net.oauth.ProKeys;
import com.bridavik.ui.StringUrlSpan;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solronex.helper.UCLogger;
import com.solronex.model.Gap;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.net.oauth.OAuthKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiPlus {
    /**
     * A string resource id exposed to callers as a constant; it is an Android resource reference,
     * not a count.
     */
    public static final int OUTBOX_NOTIFICATIONS = R.string.info_saved_into_outbox;
    /**
     * Page size used by updateTweets when currentAccountName is null, the case in which it also
     * keeps paging until a short page arrives.
     */
    private static final int MAX_TWEETLOAD_COUNT_BG_PROCESS = 250;
    /**
     * Default page size: init copies it into MAX_TWEETS, and it seeds MAX_FIRST_FETCH_TWEETS.
     */
    private static final int DEFAULT_MAXTWEETS = 80;
    /**
     * Monitor for the double-checked open in getDatabase, so two threads that both see a closed
     * handle open it only once.
     */
    private static volatile Object lock = new Object();
    /**
     * Page size for incremental timeline fetches (watermark > 0). It is static and shared by every
     * caller; init resets it to DEFAULT_MAXTWEETS and setMaxTweets overrides it.
     */
    public static int MAX_TWEETS = 200;
    /**
     * Singleton created lazily by getInstance; the constructor is private.
     */
    private static TwitterApiPlus instance;
    /**
     * Stays null until init runs; init uses that null check as its run-once guard, and getDatabase
     * dereferences it, so getDatabase before init fails.
     */
    private static UTDatabaseOpenHelper dbHelper;
    /**
     * Shared handle to the single database. Most methods reach it through getDatabase, but some
     * query this field directly and so depend on init having opened it.
     */
    private static SQLiteDatabase db;
    private static String TAG = "Bridavik::TwitterApiPlus";
    /**
     * Page size for the first fetch of a timeline, when no watermark exists yet.
     */
    private static int MAX_FIRST_FETCH_TWEETS = DEFAULT_MAXTWEETS;
    public static final Pattern USER_MATCHER = Pattern
            .compile("([^@:.])?@([a-zA-Z0-9_/-]+)");
    /**
     * Set by init; supplies the active account and the account list used by the multi-account
     * loops.
     */
    private AccountManager accountManager;
    /**
     * Remote API wrapper created by init. Several methods call setAccount on it, and that choice
     * stays in effect for every later call until the next switch.
     */
    private TwitterApiWrapper api;

    /**
     * Fetches the DMs for whatever account is currently set on the API wrapper, stores each one as
     * a type-3 row, and returns only those created after dmWaterMarkTimestamp. Rows are written
     * with REPLACE, so a message already in the cache is overwritten rather than rejected and can
     * still be returned when its timestamp passes the watermark. All inserts share one
     * transaction.
     */
    private List<DirectMessage> UpdateDirectMessages(long dmWaterMarkTimestamp, DirectMessage waterMark, boolean expandTwitlonger) {
        // Before init there is no wrapper; callers get an empty list instead of an exception.
        if (getTwitterApi() == null) {
            return Collections.emptyList();
        }

        List<DirectMessage> messages = getTwitterApi().getDirectMessages(waterMark, dmWaterMarkTimestamp, expandTwitlonger);
        List<DirectMessage> newMessages;
        try {
            newMessages = new ArrayList<DirectMessage>(messages.size());
            // One transaction for the whole batch is much faster than one implicit transaction per
            // row, and it keeps a partial batch from being committed when an exception escapes the
            // loop.
            getDatabase().beginTransaction();
            for (DirectMessage msg : messages) {
                try {
                    // only messages newer than the watermark are reported as new
                    if (insertMessage(msg, msg.outbox ? 1 : 0) && msg.getCreatedAt() > dmWaterMarkTimestamp) {
                        newMessages.add(msg);
                    } else {
                        UCLogger.i(TAG, "discard old dm");
                    }
                } catch (Exception e) {
                    UCLogger.i(TAG, "Message not added to database - already exists - notify watermark " + dmWaterMarkTimestamp);
                }
                // Briefly lets other threads that are waiting on the database run between rows
                // during a long batch.
                getDatabase().yieldIfContendedSafely();
            }
            getDatabase().setTransactionSuccessful();
        } finally {
            // endTransaction runs only if a transaction is open, so a failed beginTransaction does
            // not trigger a second error here.
            if (getDatabase().inTransaction()) {
                getDatabase().endTransaction();
            }
        }
        return newMessages;
    }

    /**
     * Copies the list into an array in the same order; an empty list gives an empty array.
     */
    public static CharSequence[] arrayList2charsequence(ArrayList<CharSequence> in) {
        CharSequence[] out = new CharSequence[in.size()];

        for (int i = 0; i < in.size(); i++) {
            out[i] = in.get(i);
        }

        return out;
    }

    /**
     * Builds the core column set of a tweetcache row. Unlike insertTweet it does not fill spans,
     * location or the quoted_* columns. created_at is stored in seconds: 1500000000123 ms becomes
     * 1500000000.
     */
    private ContentValues createTweetValues(Tweet tweet, int type, String twitlongerId) {
        ContentValues values = new ContentValues();
        values.put("id", tweet.getId());
        values.put("sender_id", tweet.sender_id);
        values.put("message", tweet.getText());
        values.put("created_at", tweet.getCreatedAt() / 1000);
        values.put("target_user_id", tweet.in_reply_to_user_id);
        values.put("in_reply_to_status_id", tweet.in_reply_to_status_id);
        values.put("target_username", tweet.reply_user);
        values.put("verified", tweet.verified);
        values.put("is_public", tweet.is_public ? 1 : 0);

        // tweets from a regular timeline (-1) keep their mention flag,
        // everything else is stored as mention
        if (type == -1) {
            values.put("type", tweet.isMention ? 2 : 0);
        } else {
            values.put("type", 2);
        }

        values.put("latitude", (double) tweet.latitude);
        values.put("longitude", (double) tweet.longitude);
        values.put("deleted", 0);
        values.put("retweeted_username", tweet.retweeted_username);
        values.put("retweeted_status_id", tweet.retweeted_status_id);
        values.put("retweet_count", (long) tweet.retweet_count);
        values.put("tsource", tweet.source);
        values.put("user_name", tweet.user_name);
        values.put("user_screenname", tweet.user_screenname);
        values.put("user_avatar", tweet.user_avatar);
        values.put("favorite", tweet.favorite ? 1 : 0);
        values.put("account", tweet.account_id);
        return values;
    }

    /**
     * Runs DBHelper.checkMainThread first, then the update. An SQLException is swallowed and
     * reported as 0 rows, which the put* methods read as "no row yet" and answer with an insert.
     */
    public static int dbLockSafeUpdate(SQLiteDatabase db, String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        DBHelper.checkMainThread();
        try {
            return db.update(tableName, values, whereClause, whereArgs);
        } catch (SQLException e) {

        }

        return 0;
    }

    /**
     * Joins the message ids into the comma-separated text used inside an SQL IN list; ids 5 and 7
     * give "5, 7". A null or empty list gives "".
     */
    private String extractDMIds(List<DirectMessage> entities) {
        String ids = "";

        if (entities == null || entities.isEmpty())
            return "";
        for (DirectMessage te : entities) {
            if (ids.length() > 0) {
                ids = ids + ", ";
            }

            ids = ids + te.getId();
        }
        return ids;
    }

    /**
     * Same join as extractDMIds for any CommunicationEntity list; it feeds getEntities' "owner_id
     * IN (...)" filter.
     */
    private String extractIds(ArrayList<? extends CommunicationEntity> data) {
        String ids = "";

        if (data == null || data.isEmpty())
            return "";
        for (CommunicationEntity te : data) {
            if (ids.length() > 0) {
                ids = ids + ", ";
            }

            ids = ids + te.getId();
        }
        return ids;
    }

    /**
     * Reads one key of the settings key/value table: valnumber holds numbers and booleans, valtext
     * holds strings. The stored number is true when greater than 0, so 2 reads as true and 0 as
     * false. A missing key returns defValue unchanged.
     */
    public static boolean getBoolean(SQLiteDatabase db, String key, boolean defValue) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select valnumber from settings where vkey='" + key + "'",
                    null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                long i = cursor.getLong(0);
                defValue = i > 0;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return defValue;
    }

    /**
     * Synchronized lazy singleton. The instance is only usable after init(Context) has been called
     * on it.
     */
    public static synchronized TwitterApiPlus getInstance() {
        if (instance == null) {
            instance = new TwitterApiPlus();
        }
        return instance;
    }

    /**
     * Integer variant of the settings lookup; it returns defValue when the key has no row.
     */
    public static int getInt(SQLiteDatabase db, String key, int defValue) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select valnumber from settings where vkey='" + key + "'",
                    null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                defValue = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return defValue;
    }

    /**
     * Long variant of the settings lookup on the same valnumber column.
     */
    public static long getLong(SQLiteDatabase db, String key, long defValue) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select valnumber from settings where vkey='" + key + "'",
                    null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                defValue = cursor.getLong(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return defValue;
    }

    /**
     * Text variant; it reads valtext, which the put* methods fill only through putString.
     */
    public static String getString(SQLiteDatabase db, String key, String defValue) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select valtext from settings where vkey='" + key + "'",
                    null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                defValue = cursor.getString(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return defValue;
    }

    /**
     * Central tweetcache reader used by every Tweet query. The caller's where clause, order and
     * optional limit go straight into the query. Each row becomes a Tweet, and the entities are
     * then attached in batches for the active account. The result is empty when there is no active
     * account or when entity loading throws.
     */
    private ArrayList<Tweet> getTweets(String sql, String orderBy, String limit) {
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();

        Cursor cursor = null;
        try {
            cursor = getDatabase().query("tweetcache", Tweet.TWEET_PROJECTION, sql,
                    null, null, null, orderBy, limit);
            int count = cursor.getCount();

            UCLogger.i(TAG, "Tweets read from database: " + count);

            cursor.moveToFirst();

            // Iterates by the precomputed count instead of moveToNext, so the cursor is moved once
            // per row at the end of each pass.
            for (int i = 0; i < count; i++) {
                StringUrlSpan text = new StringUrlSpan(
                        cursor.getString(cursor.getColumnIndex("message")),
                        cursor.getString(cursor.getColumnIndex("spans")));

                // created_at is stored in seconds and multiplied by 1000 back to milliseconds; for
                // example 1500000000 becomes 1500000000000. A type of 2 sets the mention flag, the
                // reverse of the mapping insertTweet uses when writing.
                Tweet newTweet = new Tweet(cursor.getLong(cursor.getColumnIndex("id")),
                        cursor.getLong(cursor.getColumnIndex("sender_id")),
                        text,
                        cursor.getLong(cursor.getColumnIndex("created_at")) * 1000,
                        cursor.getInt(cursor.getColumnIndex("is_public")) != 0,
                        cursor.getString(cursor.getColumnIndex("tsource")),
                        cursor.getInt(cursor.getColumnIndex("favorite")) > 0,
                        cursor.getString(cursor.getColumnIndex("user_name")),
                        cursor.getString(cursor.getColumnIndex("user_screenname")),
                        cursor.getString(cursor.getColumnIndex("user_avatar")),
                        cursor.getString(cursor.getColumnIndex("target_username")),
                        cursor.getInt(cursor.getColumnIndex("account")),
                        cursor.getInt(cursor.getColumnIndex("readflag")) == 1,
                        cursor.getLong(cursor.getColumnIndex("retweeted_status_id")), cursor
                                .getString(cursor.getColumnIndex("retweeted_username")),
                        cursor.getFloat(cursor.getColumnIndex("latitude")), cursor
                                .getFloat(cursor.getColumnIndex("longitude")), cursor
                                .getLong(cursor.getColumnIndex("in_reply_to_status_id")),
                        cursor.getInt(cursor.getColumnIndex("type")) == 2,
                        cursor.getInt(cursor.getColumnIndex("verified")) > 0,
                        cursor.getInt(cursor.getColumnIndex("retweet_count")),
                        cursor.getString(cursor.getColumnIndex("location_name")),
                        cursor.getString(cursor.getColumnIndex("retweeted_screenname")),
                        cursor.getLong(cursor.getColumnIndex("quoted_id"))
                );
                newTweet.setQuotedText(cursor.getString(cursor.getColumnIndex("quoted_text")));
                newTweet.setQuotedScreenName(cursor.getString(cursor.getColumnIndex("quoted_screenname")));
                newTweet.setQuotedUserName(cursor.getString(cursor.getColumnIndex("quoted_username")));
                newTweet.setQuotedPicture(cursor.getString(cursor.getColumnIndex("quoted_picture")));
                newTweet.setIsQuotedVideo(cursor.getInt(cursor.getColumnIndex("quoted_video")) > 0);
                newTweet.setQuotedMediaCount(cursor.getInt(cursor.getColumnIndex("quoted_media_count")));

                // The quoted span data is offsets into the quoted text, so it is rebuilt only when
                // both the text and the span data exist.
                if (newTweet.getQuotedText() != null) {
                    String quotedSpanData = cursor.getString(cursor.getColumnIndex("quoted_span"));
                    if (quotedSpanData != null) {
                        StringUrlSpan quotedSpan = new StringUrlSpan(newTweet.getQuotedText(), quotedSpanData);
                        newTweet.setQuotedSpan(quotedSpan);
                    }
                }

                tweets.add(newTweet);
                cursor.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
            UCLogger.printStackTrace(e);
        } catch (IllegalStateException e) {
            UCLogger.e(TAG, e.toString());
            UCLogger.printStackTrace(e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Splits the entity lookup into batches of 20 ids, which keeps each generated "owner_id IN
        // (...)" list short. With 45 tweets, the 21st and 41st tweets each flush the 20 collected
        // before them, and the last 5 are flushed after the loop.
        ArrayList<Tweet> tweetsToLoad = new ArrayList<>();

        // Entities are looked up by the active account's id, so without an active account the
        // tweets cannot be completed and an empty list is returned.
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        if (account != null) {
            try {
                if (!tweets.isEmpty()) {
                    // load entities in batches of 20 tweets
                    int count = 0;
                    for (Tweet current : tweets) {
                        if (count == 20) {
                            loadEntitiesForTweets(tweetsToLoad, account.getAccountId());
                            tweetsToLoad = new ArrayList<>();
                            count = 0;
                        }

                        tweetsToLoad.add(current);
                        count++;
                    }
                }

                if (!tweetsToLoad.isEmpty()) {
                    loadEntitiesForTweets(tweetsToLoad, account.getAccountId());
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while attaching entities discards the whole result, not just the
                // current batch.
                tweets = new ArrayList<>();
            }
        } else {
            tweets = new ArrayList<>();
        }

        return tweets;
    }

    /**
     * Muted clients are stored with a leading '%'. This adds it when missing, so "Foo" and "%Foo"
     * both check the row "%Foo".
     */
    private boolean isClientMutedBefore(String filterTerm, int accountId) {
        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '%') {
            filterTerm = "%" + filterTerm;
        }

        return isTermMuted(filterTerm, accountId);
    }

    private boolean isDirectMessageMuted(DirectMessage msg, String mutedUsers, ArrayList<String> mutedKeywordList) {
        if (msg == null) {
            return false;
        } else {
            String from = "";
            if (msg.user_screenname != null) {
                from = "@" + msg.user_screenname.toLowerCase();
            }

            String to = "";
            if (msg.recipient_userscreenname != null) {
                to = "@" + msg.recipient_userscreenname.toLowerCase();
            }

            // Lowercases both sides, so "@Bob" in the mute list matches a sender "bob".
            mutedUsers = mutedUsers.toLowerCase();
            String text = msg.getText();

            return mutedUsers.contains(from + ",") || mutedUsers.contains(to + ",") || hasMutedKeywords(text, mutedKeywordList);
        }
    }

    /**
     * Hashtag mutes are stored with a leading '#'; the term is normalised to that form before the
     * exact lookup.
     */
    private boolean isHashtagMutedBefore(String filterTerm, int accountId) {
        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '#') {
            filterTerm = "#" + filterTerm;
        }

        return isTermMuted(filterTerm, accountId);
    }

    /**
     * Exact, case-insensitive lookup of a stored mute term for one account. Single quotes are
     * doubled so a term like "it's" stays inside the SQL literal. Empty input and any query error
     * both count as not muted.
     */
    private boolean isTermMuted(String term, int accountId) {
        if (TextUtils.isEmpty(term)) {
            return false;
        }

        Cursor c = null;
        try {
            c = getDatabase().rawQuery("select term from muted where term='" + term.replace("'", "''") + "' and account_id=" + accountId + " COLLATE NOCASE;", null);

            if (c.getCount() == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return false;
    }

    /**
     * A tweet is hidden when its author, or the original author of a retweet, is in the muted
     * users string, when its text contains a muted '#' term, or when its source exactly matches a
     * muted '%' client. The retweet check runs only when a retweeted name exists, because an empty
     * name would reduce the search to a bare ",".
     */
    private boolean isTweetMuted(Tweet tweet, String mutedUsers, ArrayList<String> mutedKeywordList, ArrayList<String> mutedClients) {
        if (tweet == null) {
            return false;
        } else {
            String from = "";
            if (tweet.user_screenname != null) {
                from = "@" + tweet.user_screenname.toLowerCase();
            }

            String fromRetweet = "";
            if (tweet.retweeted_username != null) {
                fromRetweet = "@" + tweet.retweeted_username.toLowerCase();
            }

            String client = "";
            if (tweet.source != null) {
                // Prefixes '%' so the source compares directly against the stored client terms in
                // isSourceMuted.
                client = "%" + tweet.source;
            }

            mutedUsers = mutedUsers.toLowerCase();
            String text = tweet.getText();

            return mutedUsers.contains(from + ",") || (fromRetweet.length() > 0 && mutedUsers.contains(fromRetweet + ",")) || hasMutedKeywords(text, mutedKeywordList) || isSourceMuted(client, mutedClients);
        }
    }

    /**
     * User mutes are stored with a leading '@'; the term is normalised to that form before the
     * exact lookup.
     */
    private boolean isUserMutedBefore(String filterTerm, int accountId) {
        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '@') {
            filterTerm = "@" + filterTerm;
        }

        return isTermMuted(filterTerm, accountId);
    }

    /*
        Load entities from db and attach to tweets
     */
    private void loadEntitiesForTweets(ArrayList<? extends CommunicationEntity> tweets, long accountId) {
        Long tsLong2 = System.currentTimeMillis();

        // Fetches every entity whose owner_id is one of these items' ids for the given account in
        // one query.
        ArrayList<TweetEntity> entities = getEntities(tweets, accountId);

        if (FirebaseCrashlytics.getInstance() != null)
            FirebaseCrashlytics.getInstance().log(TAG + ": Entities read from database: " + entities.size());
        Long tsLong3 = System.currentTimeMillis();
        // Timing is logged only for diagnostics and does not affect the result.
        Log.d(TAG, "getentities took " + ((tsLong3 - tsLong2)) + " mSecs");

        // Sorts the fetched entities back onto their owning items.
        recreateTweetEntities(tweets, entities);
    }

    /**
     * Upsert: it tries an update on the key first and inserts a new row, with vkey added, only
     * when no row changed. It returns the value that was passed in, not the stored one.
     */
    public static boolean putBoolean(SQLiteDatabase db, String key, boolean value) {
        ContentValues cv = new ContentValues();
        cv.put("valnumber", value ? 1 : 0);

        // A failed update also returns 0 through dbLockSafeUpdate, so an error leads to an insert
        // attempt.
        int count = dbLockSafeUpdate(db, "settings", cv, "vkey='" + key + "'", null);
        if (count == 0) {
            cv.put("vkey", key);
            DBHelper.dbLockSafeInsert(db, "settings", null, cv);
        }
        return value;
    }

    /**
     * Same update-then-insert pattern as putBoolean, writing the number column.
     */
    public static void putLong(SQLiteDatabase db, String key, long value) {
        ContentValues cv = new ContentValues();
        cv.put("valnumber", value);

        int count = dbLockSafeUpdate(db, "settings", cv, "vkey='" + key + "'", null);
        if (count == 0) {
            cv.put("vkey", key);
            DBHelper.dbLockSafeInsert(db, "settings", null, cv);
        }
    }

    /**
     * Same update-then-insert pattern, writing valtext; getString reads it back.
     */
    public static void putString(SQLiteDatabase db, String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("valtext", value);

        int count = dbLockSafeUpdate(db, "settings", cv, "vkey='" + key + "'", null);
        if (count == 0) {
            cv.put("vkey", key);
            DBHelper.dbLockSafeInsert(db, "settings", null, cv);
        }
    }

    /**
     * Groups the entities by owner id in a map, then for each item splits that item's entities by
     * type into the hashtag, mention, URL and media arrays. Types 3, 4 and 5 all go into the media
     * array. Items with no entities are skipped and keep whatever arrays they already had.
     */
    private void recreateTweetEntities(ArrayList<? extends CommunicationEntity> tweets, ArrayList<TweetEntity> entities) {
        ArrayList<MentionEntity> mentionEntities = new ArrayList<>();
        ArrayList<HashtagEntity> hashtagEntities = new ArrayList<>();
        ArrayList<UrlEntity> urlEntities = new ArrayList<>();
        ArrayList<MediaEntity> mediaEntities = new ArrayList<>();
        Map<Long, ArrayList<TweetEntity>> mappedEntities = new HashMap<>();

        ArrayList<TweetEntity> array;
        for (TweetEntity e : entities) {
            array = mappedEntities.get(e.getOwnerId());
            if (array == null) {
                array = new ArrayList<>();
                mappedEntities.put(e.getOwnerId(), array);
            }

            array.add(e);
        }

        // The four scratch lists are reused across items, so they are cleared after each item's
        // arrays are set; without that, one tweet's entities would leak into the next.
        for (CommunicationEntity item : tweets) {
            Collection<TweetEntity> tweetEntities = mappedEntities.get(item.getId());
            if (tweetEntities == null || tweetEntities.size() == 0) continue;

            for (TweetEntity te : tweetEntities) {
                switch (te.getType()) {
                    case 0:
                        hashtagEntities.add((HashtagEntity) te);
                        break;
                    case 1:
                        mentionEntities.add((MentionEntity) te);
                        break;
                    case 2:
                        urlEntities.add((UrlEntity) te);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        mediaEntities.add((MediaEntity) te);
                        break;
                }
            }

            item.setHashtags(hashtagEntities.toArray(new HashtagEntity[hashtagEntities.size()]));
            item.setMentions(mentionEntities.toArray(new MentionEntity[mentionEntities.size()]));
            item.setUrls(urlEntities.toArray(new UrlEntity[urlEntities.size()]));
            item.setMediaEntities(mediaEntities.toArray(new MediaEntity[mediaEntities.size()]));
            hashtagEntities.clear();
            mentionEntities.clear();
            urlEntities.clear();
            mediaEntities.clear();
        }
    }

    /**
     * Stores all four entity kinds under the tweet's account id; saveEntities skips null arrays.
     */
    private void saveTweetEntities(Tweet tweet) {
        saveEntities(tweet.getMentions(), tweet.account_id);
        saveEntities(tweet.getHashtags(), tweet.account_id);
        saveEntities(tweet.getUrls(), tweet.account_id);
        saveEntities(tweet.getMediaEntities(), tweet.account_id);
    }

    /**
     * Fetches mentions newer than waterMark (a plain fetch when there is none), skips the
     * account's own tweets and muted ones, and stores the rest as mentions unless skip_db is set.
     * Stored tweets that insertTweet reports as already known are left out of the result, so it
     * holds only new mentions. With skip_db the database is not touched and every unmuted foreign
     * mention is returned.
     */
    private List<Tweet> updateMentions(boolean checkBlock, long userId, long waterMark, String accountStr, boolean twitlonger, boolean skip_db) {
        List<Tweet> filtered = new ArrayList<Tweet>(10);

        if (getTwitterApi() == null) {
            return filtered;
        }

        List<Tweet> tweets;
        if (waterMark > 0) {
            tweets = getTwitterApi().getMentions(waterMark, false, twitlonger);
        } else {
            tweets = getTwitterApi().getMentions(twitlonger);
        }

        // get mutes list
        long ownUserId = getTwitterApi().getAccount().getUserId();
        // The mute lists are read once, before the loop, and not once per tweet.
        int account_id = getTwitterApi().getAccount().getAccountId();
        String mutedUsers = getMutedUsersString(account_id);
        ArrayList<String> mutedKeywordList = getMutedKeywordList(account_id);
        ArrayList<String> mutedClientsList = getMutedClientsList(account_id);

        // Without a transaction when skip_db is set; the matching commit and end below use the
        // same flag.
        if (!skip_db) {
            getDatabase().beginTransaction();
        }

        try {
            for (Tweet tweet : tweets) {
                // don't save tweets that should be muted
                if (tweet.sender_id != ownUserId) {
                    if (!isTweetMuted(tweet, mutedUsers, mutedKeywordList, mutedClientsList)) {
                        if (!skip_db) {
                            // Passing type 1 makes insertTweet store the row as a mention (type 2)
                            // and replace a timeline copy of the same id.
                            long ret = insertTweet(tweet, 1, twitlonger);
                            if (ret > 0) {
                                // successfully updated
                                getDatabase().yieldIfContendedSafely();
                            } else {
                                // already exists
                                continue;
                            }
                        }

                        // checkBlock drops tweets whose author's screen name occurs anywhere in
                        // accountStr, a plain substring test on the account's toString text.
                        if (checkBlock) {
                            try {
                                if (!accountStr.contains(tweet.user_screenname))
                                    filtered.add(tweet);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            filtered.add(tweet);
                        }
                    }
                }
            }

            if (!skip_db) {
                getDatabase().setTransactionSuccessful();
            }
        } finally {
            if (!skip_db) {
                getDatabase().endTransaction();
            }
        }

        return filtered;
    }

    /**
     * All non-deleted mention rows of every account, newest first.
     */
    public ArrayList<Tweet> DBMentions() {
        UCLogger.i(TAG, "Tweets for Mentions");
        return getTweets("deleted=0 and  type=2", "created_at desc");
    }

    /**
     * A conversation with one user: messages in either direction, oldest first. DM rows keep the
     * account's user id in the account column (see insertMessage), so this filter uses getUserId
     * and not getAccountId.
     */
    public ArrayList<DirectMessage> DBgetDirectMessagesThread(TwitterAccount account, long userId) {
        if (account == null) {
            return new ArrayList<>();
        }

        return getDirectMessages("(sender_id=" + userId + " or target_user_id=" + userId
                + ") and deleted=0 and account=" + account.getUserId(), "id asc");
    }

    /**
     * Favourited rows of every account, excluding DMs (type 3), newest first.
     */
    public ArrayList<Tweet> DBgetFavorites() {
        UCLogger.i(TAG, "Tweets for Favorites");
        return getTweets("deleted=0 and favorite=1 and type<>3", "created_at desc");
    }

    /**
     * Looks a follower up by screen name through a bound parameter and returns the first match or
     * null. The User constructor takes the columns by position: id, name, screen name, location,
     * image URL, website.
     */
    public User DBgetFollower(String screenname) {
        Cursor cur = null;
        User u = null;

        try {
            cur = getDatabase().query("followers",
                    new String[]{"_id",
                            "name",
                            "screenname",
                            "location",
                            "profileimageurl",
                            "url",
                            "lastupdate",
                            "dirty",
                            "is_in_circle"},
                    "screenname=?",
                    new String[]{screenname}, null, null, null);

            if (cur.moveToFirst()) {
                u = new User(cur.getLong(0),
                        cur.getString(1),
                        cur.getString(2),
                        cur.getString(3),
                        null,
                        cur.getString(4),
                        cur.getString(5),
                        false,
                        false,
                        null);
                // is_in_circle is read by name; any non-zero value counts as in the circle.
                int is_in_circle = cur.getInt(cur.getColumnIndex("is_in_circle"));
                u.setInCircle(is_in_circle != 0);
            }
        } catch (SQLException e) {
            UCLogger.e("Bridavik", e.toString());
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return u;
    }

    /**
     * Reads every cached follower row; getFollowerListCursor's column order fixes the indexes used
     * here.
     */
    public List<User> DBgetFollowers() {
        ArrayList<User> users = new ArrayList<User>();

        Cursor cur = null;
        try {
            cur = getFollowerListCursor();
            int count = cur.getCount();
            cur.moveToFirst();
            for (int i = 0; i < count; i++) {
                User u = new User(cur.getLong(0), cur.getString(1), cur
                        .getString(2), cur.getString(3), null, cur
                        .getString(4), cur.getString(5), false, false, null);
                int is_in_circle = cur.getInt(cur.getColumnIndex("is_in_circle"));
                u.setInCircle(is_in_circle != 0);

                users.add(u);
                cur.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e("Bridavik", e.toString());
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return users;
    }

    /*
     * Return subscribed lists from other accounts.
     */
    public TwitterListArray DBgetSubscribedTwitterLists() {
        // Lists from my accounts
        String myAccountsList = accountManager.getAccountsNamesListasString();
        TwitterListArray twitterListArray = new TwitterListArray();

        Cursor cur = null;
        try {
            cur = getDatabase()
                    .query("subscribedlists",
                            new String[]{"uri",
                                    "listowner",
                                    "listname",
                                    "is_public",
                                    "enablenotification",
                                    "account",
                                    "imageurl",
                                    "subscriber_count",
                                    "member_count",},
                            null, null, null, null,
                            "listname");

            int count = cur.getCount();
            cur.moveToFirst();
            for (int i = 0; i < count; i++) {

                // The constructor takes the owner, name, public flag (1 means public), account,
                // image URL, subscriber count and member count; uri and enablenotification are
                // read but not passed on.
                TwitterList l = new TwitterList(
                        cur.getString(1), // listowner
                        cur.getString(2),
                        cur.getInt(3) == 1,
                        cur.getInt(5),
                        cur.getString(6),
                        cur.getInt(7),
                        cur.getInt(8)
                );

                // only add list from other accounts, no need to subscribe list of own account owner
                if (!myAccountsList.contains(l.getListowner()))
                    twitterListArray.add(l);
                cur.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, "getSubscribedTwitterLists: " + e.toString());
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return twitterListArray;
    }

    public ArrayList<Tweet> DBgetTimeline(int account_id, int filter) {
        String filterConstraint = "";
        if (filter == 1) {
            filterConstraint = filterConstraint + " and  message LIKE '%http://%' ";
        }

        if (filter == 2) {
            filterConstraint = filterConstraint + " and message NOT LIKE '%http://%' ";
        }

        if (filter == 3) {
            filterConstraint = filterConstraint + " ";
        }

        if (account_id > 0) {
            filterConstraint = filterConstraint + " and account=" + account_id;
        }

        // Returns 0 when no plain tweets are cached, and then the bound does not exclude any row.
        long tweetTimestamp = getLastPlainTweetTimestampFromCache(account_id);

        UCLogger.i(TAG, "Tweets for timeline");

        ArrayList<Tweet> tweets = getTweets("deleted=0 " + filterConstraint +
                        " and created_at>= " + tweetTimestamp +
                        " and type<>3",
                "created_at desc");

        UCLogger.i(TAG, "Tweets read from database(2): " + (tweets != null ? String.valueOf(tweets.size()) : "0"));
        return tweets;
    }

    /**
     * Keeps TwiLonger expansion off.
     */
    public List<DirectMessage> UpdateAllDirectMessages(long dmWaterMarkTimestamp, DirectMessage waterMark) {
        return UpdateAllDirectMessages(dmWaterMarkTimestamp, waterMark, false);
    }

    /**
     * Switches the shared API wrapper to the given account before fetching; that switch stays in
     * effect for later calls.
     */
    public List<DirectMessage> UpdateDirectMessagesForAccount(TwitterAccount account, long dmWaterMarkTimestamp, DirectMessage waterMark) {
        List<DirectMessage> newMessages = new ArrayList<DirectMessage>();
        UCLogger.i(TAG, "Check direct messages for account " + account.getUsername());
        getTwitterApi().setAccount(account);
        newMessages.addAll(UpdateDirectMessages(dmWaterMarkTimestamp, waterMark, false));
        return newMessages;
    }

    /**
     * Fetches the favourites (at most maxCount when maxCount is positive) and caches them with
     * type -1, so each keeps its mention flag. A favourite already cached keeps its stored type
     * and only has favorite set to 1. The full fetched list is returned, old entries included.
     */
    public List<Tweet> UpdateFavorites(int maxCount, boolean twitlonger) {
        List<Tweet> tweets = new ArrayList<Tweet>(0);

        if (getTwitterApi() == null) {
            return tweets;
        }

        if (maxCount > 0) {
            tweets = getTwitterApi().getFavorites(maxCount);
        } else {
            tweets = getTwitterApi().getFavorites();
        }
        for (Tweet tweet : tweets) {
            // try to save as tweet. If it already exists, mark it as favorite only
            long ret = insertTweet(tweet, -1, twitlonger);
            if (ret > 0) {
                // successfully updated
            } else {
                // already exists: leave old type but mark as favorite!
                String stmt = "update tweetcache set favorite=1 where id=" + tweet.id;
                DBHelper.locksafeExecSQL(getDatabase(), stmt);
            }
        }

        return tweets;
    }

    /**
     * Adds to the per-timeline counters: total_new counts tweets that were stored, uncached counts
     * tweets that were fetched without room in the cache. An existing row of 3/1 plus (5, 0)
     * becomes 8/1; a missing row is created with the given numbers. A call with both numbers at 0
     * is a no-op.
     */
    public void addCounterValues(String timeline, int numberOfTweets, int numberOfUncachedTweets) {
        if (numberOfTweets == 0 && numberOfUncachedTweets == 0)
            return;

        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("timeline", timeline);

        Cursor c = null;
        try {
            c = db.query("counters", new String[]{"timeline",
                            "total_new", "uncached"}, "timeline='" + timeline + "'",
                    null, null, null, null);
            // This is a read-modify-write without a transaction, so two concurrent callers can
            // each add to the same old values.
            if (c.moveToNext()) {
                // update counters
                int total_new = c.getInt(1);
                int uncached = c.getInt(2);
                values.put("total_new", total_new + numberOfTweets);
                values.put("uncached", uncached + numberOfUncachedTweets);
                db.update("counters", values, "timeline='" + timeline + "'", null);
            } else {
                // insert new
                values.put("total_new", numberOfTweets);
                values.put("uncached", numberOfUncachedTweets);
                db.insert("counters", null, values);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Counters table NOT FOUND");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Copies the cached favourite flag onto a freshly fetched tweet, because the server copy may
     * not reflect a local change. It uses the active account's row and leaves the tweet unchanged
     * when the tweet is not cached.
     */
    public void adjustFavoriteSettingInTweet(Tweet currentTweet) {
        // get the current setting for the favorite in the database
        Tweet oldTweet = getTweet(currentTweet.id);
        if (oldTweet != null) {
            currentTweet.favorite = oldTweet.favorite;
        }
    }

    /**
     * Follows a user remotely, then caches them as followed. The follower check runs before the
     * follow so the cached row keeps the right isfollower flag once REPLACE overwrites it.
     * TwitterException from the API propagates; a NullPointerException is swallowed and whatever
     * user was already obtained is returned.
     */
    public User befriendAndCache(String screenName) throws TwitterException {
        User u = null;
        try {
            if (getTwitterApi() == null || getTwitterApi().getAccount() == null) {
                return u;
            }
            // check if already user
            boolean isAlreadyFollower = hasFollower(getTwitterApi().getAccount().getAccountId(), screenName);
            // befriend user
            u = getTwitterApi().befriend(screenName);
            // insert or update new follower
            insertOrUpdateFollower(u, getTwitterApi().getAccount().getAccountId(), isAlreadyFollower);
        } catch (NullPointerException ignored) {
        }
        return u;
    }

    /**
     * Records a local block. REPLACE turns a repeated block of the same pair into an overwrite
     * instead of an error, and invalid ids are ignored.
     */
    public void blockUser(TwitterAccount account, long blockedUsersId) {
        try {
            if (account != null && account.getUserId() > 0 && blockedUsersId > 0) {
                ContentValues cv = new ContentValues();
                cv.put("user_id", account.getUserId());
                cv.put("blocked_user_id", blockedUsersId);
                getDatabase().insertWithOnConflict("blocked_users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unfollows remotely, then deletes the cached "following" row (isfollower=0) for that user.
     */
    public User breakFriendshipExcludeFromCache(String screenName) throws TwitterException {
        User u = null;
        try {
            if (getTwitterApi() == null || getTwitterApi().getAccount() == null) {
                return u;
            }
            // unfollow user
            u = getTwitterApi().breakFriendship(screenName);
            // remove from cached followings
            removeFromFollowing(u, getTwitterApi().getAccount().getAccountId());
        } catch (NullPointerException ignored) {
        }
        return u;
    }

    /**
     * Computes how many more rows of a type the cache may hold for an account. It finds the
     * message saved as the reading position for that type, counts the cached rows with a higher
     * id, and subtracts the count from maxTweets. With maxTweets 200 and 50 rows above the
     * position, it returns 150. With no saved position the count stays 0 and maxTweets is
     * returned, and the result goes negative when the backlog exceeds the limit.
     */
    public int cacheSpaceAvailable(TwitterAccount account, int type, int maxTweets) {
        Cursor cur = null;
        try {
            cur = db.rawQuery("select message_id from column_state join tweetcache on column_state.message_id = tweetcache.id " +
                    "where type=" + type + " and account_id = " + account.getAccountId(), null);
            long lastId = 0;
            if (cur.moveToNext()) {
                lastId = cur.getLong(0);
            }
            // The first cursor is closed and the variable cleared before it is reused, so the
            // finally block only closes the second cursor.
            if (!cur.isClosed()) {
                cur.close();
                cur = null;
            }
            int count = 0;
            if (lastId > 0) {
                cur = getDatabase().rawQuery("select count(*) from tweetcache where type=" + type + " and id>" + lastId, null);
                cur.moveToFirst();
                count = cur.getInt(0);
            }
            UCLogger.d(TAG, "Cache size: " + count + ", free: " + (maxTweets - count));
            return maxTweets - count;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Removes an account's cached tweets, followers, outbox items, saved searches and mutes. An
     * error in any step stops the remaining steps and is only printed.
     */
    public void cleanupDbByAccountId(long account_id) {
        try {
            String stmt = "delete from tweetcache where account=" + account_id;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);

            stmt = "delete from followers where account=" + account_id;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);

            stmt = "delete from outbox where account=" + account_id;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);

            stmt = "delete from savedsearches where account=" + account_id;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);

            //remove mutes
            MuteHelper.removeAllMutesForAccount(account_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims the cache per account: it keeps the newest maxTweets/2 mentions and the newest
     * maxTweets timeline rows. Nothing runs while the type-0 row count over all accounts is below
     * maxTweets.
     */
    public void cleanupdb(int maxTweets) {
        if (getTweetsCount() < maxTweets) {
            UCLogger.i(TAG, "::cleanupdb - no need to run cleanup");
            return;
        }
        try {
            ArrayList<TwitterAccount> accounts = accountManager.getAccounts();

            for (int i = 0; i < accounts.size(); i++) {
                TwitterAccount account = accounts.get(i);
                // Mentions are trimmed only when cacheSpaceAvailable reports room, meaning the
                // rows above the saved reading position fit within the limit.
                int freeSpace = cacheSpaceAvailable(account, 2, maxTweets / 2);
                if (freeSpace <= 0) {
                    UCLogger.d(TAG, "Mention cache full for account " + account.getUsername() + ". Skipping cleanup.");
                } else {
                    Cursor c = null;
                    try {
                        c = db.rawQuery("select id from tweetcache where type=2 and account=" + account.getAccountId()
                                + "  order by id desc LIMIT " + (maxTweets / 2), null);
                        // The LIMIT query lists ids from newest to oldest, so the last row is the
                        // n-th newest id. With maxTweets 200 it is the 100th newest mention, and
                        // every mention with a lower id is deleted. Fewer rows than the limit
                        // means the last row is the oldest, so nothing is deleted.
                        if (c.moveToLast()) {
                            long latestId = c.getLong(0);
                            DBHelper.locksafeExecSQL(db, "delete from tweetcache where type=2 and account="
                                    + account.getAccountId() + " and " + " id< " + latestId);
                        }
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }

                // Same trim for timeline rows, keeping the newest maxTweets ids.
                freeSpace = cacheSpaceAvailable(account, 0, maxTweets);
                if (freeSpace <= 0) {
                    UCLogger.d(TAG, "Tweet cache full for account " + account.getUsername() + ". Skipping cleanup.");
                } else {
                    Cursor c = null;
                    try {
                        c = db.rawQuery("select id from tweetcache where type=0 and account=" + account.getAccountId()
                                + "  order by id desc LIMIT " + maxTweets, null);
                        if (c.moveToLast()) {
                            long latestId = c.getLong(0);
                            DBHelper.locksafeExecSQL(db, "delete from tweetcache where type=0 and account="
                                    + account.getAccountId() + " and " + " id< " + latestId);
                        }
                    } finally {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            UCLogger.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Empties the blocks, mutes, followers and tweet cache for every account; settings, outbox,
     * gaps and entities are kept.
     */
    public void clearall() {
        String stmt = "delete from blocked_users;";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);

        stmt = "delete from muted;";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);

        stmt = "delete from followers;";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);

        stmt = "delete from tweetcache;";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);
    }

    /**
     * Favourites remotely first; the local row is updated only when status_exists finds exactly
     * one row for this account.
     */
    public void createFavorite(long tweetid, TwitterAccount account) {
        getTwitterApi().createFavorite(tweetid);

        // mark tweet as favorite
        if (status_exists(tweetid, account)) {
            String stmt = "update tweetcache set  favorite=1 where account=" + account.getAccountId()
                    + " and id=" + tweetid;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);
        }
    }

    /**
     * Followers in the circle, returned as Users with only id and screen name filled.
     */
    public List<User> dbGetFromCircleFollowersIds() {
        Cursor c = null;
        List<User> ids = new ArrayList<User>();

        try {
            c = getDatabase().query("followers",
                    new String[]{"_id",
                            "screenname",},
                    "is_in_circle>0", null, null, null, null);

            while (c.moveToNext()) {
                User u = new User(c.getLong(0), null, c.getString(1), null, null, null, null, false, false, null);
                ids.add(u);
            }

        } catch (SQLException e) {
            UCLogger.e("Bridavik", e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ids;
    }

    /**
     * Removes the stored gap of one timeline for an account.
     */
    public void deleteGap(String timeline, long account_id) {
        getDatabase().delete("gaps", "account_id=" + account_id + " and timeline='" + timeline + "'", null);
    }

    /**
     * Removes every gap of an account whose prev_id is below the given value, on all timelines.
     */
    public void deleteGapsBeforeId(long timestamp, long account_id) {
        getDatabase().delete("gaps", "account_id=" + account_id + " and prev_id<" + timestamp, null);
    }

    /**
     * Returns false only when the delete throws; a missing id still returns true.
     */
    public boolean deleteOutboxMessage(long id) {
        try {
            DBHelper.locksafeExecSQL(getDatabase(), "delete from outbox where id=" + id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unfavourites remotely first, then clears the flag on the cached row if it exists.
     */
    public void destroyFavorite(long tweetid, TwitterAccount account) {
        getTwitterApi().destroyFavorite(tweetid);

        // mark tweet as not favorite, if still existing
        if (status_exists(tweetid, account)) {
            String stmt = "update tweetcache set favorite=0 " +
                    " where account=" + account.getAccountId() + " and id=" + tweetid;
            DBHelper.locksafeExecSQL(getDatabase(), stmt);
        } else {
            UCLogger.i(TAG, "destroyFavorite " + tweetid + " does not exist in database");
        }
    }

    /**
     * Returns a new list holding the items that are not muted and clears the input list, so
     * callers must use the return value. Tweets and DMs are checked against the account's mutes;
     * items of any other type pass through. A null or empty input is returned as it is.
     */
    public List filterMutedItems(List items, int accountId) {
        if (items == null || items.size() == 0) {
            return items;
        }

        List mutedEntries = new ArrayList();

        String mutedUsers = getMutedUsersString(accountId);
        ArrayList<String> mutedKeywordList = getMutedKeywordList(accountId);
        ArrayList<String> mutedClientsList = getMutedClientsList(accountId);

        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof Tweet) {
                Tweet current = (Tweet) item;
                if (!isTweetMuted(current, mutedUsers, mutedKeywordList, mutedClientsList)) {
                    mutedEntries.add(item);
                }
            } else if (item instanceof DirectMessage) {
                DirectMessage current = (DirectMessage) item;
                if (!isDirectMessageMuted(current, mutedUsers, mutedKeywordList)) {
                    mutedEntries.add(item);
                }
            } else {
                mutedEntries.add(item);
            }
        }

        items.clear();
        return mutedEntries;
    }

    /**
     * Rebuilds the saved searches from the server: the table is emptied first, then each Twitter
     * account is fetched and synced in turn. The API wrapper is left set to the last Twitter
     * account.
     */
    public void getAllSavedSearches() {
        ArrayList<TwitterAccount> accounts = accountManager.getAccounts();

        int count = accounts.size();
        String stmt = "delete from savedsearches";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);

        for (int i = 0; i < count; i++) {
            if (accounts.get(i).isTwitter()) {
                getTwitterApi().setAccount(accounts.get(i));
                String you = getTwitterApi().getSavedSearches();
                SavedSearch.syncSavedSearches(getDatabase(), getTwitterApi(), you);
            }
        }
    }

    /**
     * Needs an account with a positive user id; otherwise an empty list.
     */
    public List<Long> getBlocks(TwitterAccount account) {
        if (account != null && account.getUserId() > 0) {
            return getBlocks(account.getUserId());
        }
        return Collections.emptyList();
    }

    /**
     * Returns {total_new, uncached} for the timeline, or {0, 0} when there is no row or no
     * counters table.
     */
    public int[] getCounterValues(String timeline) {
        int[] counters = {0, 0};
        Cursor c = null;
        try {
            c = db.query("counters", new String[]{"timeline",
                            "total_new", "uncached"}, "timeline='" + timeline + "'",
                    null, null, null, null);
            if (c.moveToNext()) {
                counters[0] = c.getInt(1);
                counters[1] = c.getInt(2);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Counters table NOT FOUND");
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return counters;
    }

    /**
     * Builds the owner-id and account filter for the DMs' entities. A null list leaves only the
     * account filter, and a non-positive account leaves only the owner filter.
     */
    public ArrayList<TweetEntity> getDMEntities(List<DirectMessage> data, long accountId) {
        String sql = null;
        if (data != null) {
            sql = "owner_id IN (" + extractDMIds(data) + ")";
        }

        if (accountId > 0) {
            if (sql == null) {
                sql = "account=" + accountId;
            } else {
                sql += " AND account=" + accountId;
            }
        }

        return getEntities(sql);
    }

    /**
     * Returns a reference to the used database, opening it if needed.
     */
    public SQLiteDatabase getDatabase() {
        if (db == null || !db.isOpen()) {
            synchronized (lock) {
                if (db == null || !db.isOpen()) {
                    db = dbHelper.getWritableDatabase();
                }
            }
        }
        return db;
    }

    /**
     * Most recent incoming, non-deleted DM from that screen name, or null. Quotes in the name are
     * doubled so they stay inside the SQL literal.
     */
    public DirectMessage getDirectMessage(String screenname) {
        List<DirectMessage> messages = getDirectMessages("is_outbox=0 and deleted=0 and user_screenname='"
                + (screenname == null ? null : screenname.replace("'", "''")) + "'", "id desc");
        if (messages != null && messages.size() > 0) {
            UCLogger.i(TAG, "found message:  " + screenname);
            return messages.get(0);
        } else {
            UCLogger.i(TAG, "Direct Message not found in database");
        }
        return null;
    }

    /**
     * Most recent incoming, non-deleted DM from that sender id, or null.
     */
    public DirectMessage getDirectMessageForSenderId(long senderId) {
        List<DirectMessage> messages = getDirectMessages("is_outbox=0 and deleted=0 and sender_id=" + senderId,
                "id desc");

        if (messages != null && messages.size() > 0) {
            UCLogger.i(TAG, "found message:  " + senderId);
            return messages.get(0);
        }

        UCLogger.i(TAG, "Direct Message not found in database");
        return null;
    }

    /**
     * DM reader. The caller's condition is joined with " and type=3", so sql must be a non-empty
     * condition. Rows become DirectMessages with times turned back into milliseconds; entities for
     * all rows are then loaded in one query for the active account, without the 20-id batching
     * used for tweets.
     */
    public ArrayList<DirectMessage> getDirectMessages(String sql, String orderBy) {

        ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();

        Cursor cursor = null;
        try {
            cursor = getDatabase().query("tweetcache", DirectMessage.DIRECTMESSAGE_PROJECTION,
                    sql + " and type=3", null, null, null,
                    orderBy);
            int count = cursor.getCount();

            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {

                StringUrlSpan text = new StringUrlSpan(
                        cursor.getString(cursor.getColumnIndex("message")),
                        cursor.getString(cursor.getColumnIndex("spans")));

                messages.add(new DirectMessage(cursor.getLong(cursor
                        .getColumnIndex("id")), text
                        , cursor.getLong(cursor
                        .getColumnIndex("created_at")) * 1000, cursor
                        .getString(cursor.getColumnIndex("user_name")), cursor
                        .getString(cursor.getColumnIndex("user_screenname")),
                        cursor.getString(cursor.getColumnIndex("user_avatar")),
                        cursor.getLong(cursor.getColumnIndex("sender_id")),
                        cursor.getInt(cursor.getColumnIndex("account")), cursor
                        .getInt(cursor.getColumnIndex("readflag")) == 1, cursor
                        .getInt(cursor.getColumnIndex("is_outbox")) == 1,
                        cursor.getString(cursor.getColumnIndex("target_screenname")),
                        cursor.getLong(cursor.getColumnIndex("target_user_id")),
                        cursor.getString(cursor.getColumnIndex("target_username")),
                        cursor.getString(cursor.getColumnIndex("target_avatar"))
                ));
                cursor.moveToNext();
            }

            Long tsLong2 = System.currentTimeMillis();

            // Without an active account the messages are returned without entities.
            if (AccountManager.getInstance().getActiveAccount() != null) {
                ArrayList<TweetEntity> entities = getDMEntities(messages, AccountManager.getInstance().getActiveAccount().getAccountId());

                if (FirebaseCrashlytics.getInstance() != null)
                    FirebaseCrashlytics.getInstance().log(TAG + ": Entities read from database: " + entities.size());
                Long tsLong = System.currentTimeMillis();
                Log.d(TAG, "getentities took " + ((tsLong - tsLong2)) + " mSecs");
                recreateTweetEntities(messages, entities);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            UCLogger.e(TAG, e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * All stored entities of an account; -1 turns the owner filter off.
     */
    public ArrayList<TweetEntity> getEntities(long accountId) {
        return getEntities(-1L, accountId);
    }

    /**
     * Combines the user's flags with the local follower cache and picks one status. Following
     * takes precedence: following plus being followed gives FOLLOWING_EACH_OTHER, following alone
     * gives FOLLOWING. Otherwise a pending request together with being followed gives the combined
     * pending status, and so on down to NONE. A null account checks with id -1, which hasFollower
     * treats as not followed.
     */
    public FriendshipStatus getFriendshipStatus(TwitterAccount account, User other) {

        boolean following = other.isFollowing();
        boolean follower = hasFollower(account != null ? account.getAccountId() : -1, other.getScreenName());
        boolean pending = other.isFollowRequestSent();

        if (following && follower) {
            return FriendshipStatus.FOLLOWING_EACH_OTHER;
        } else if (following) {
            return FriendshipStatus.FOLLOWING;
        } else if (follower && pending) {
            return FriendshipStatus.PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY;
        } else if (follower) {
            return FriendshipStatus.FOLLOWING_BY;
        } else if (pending) {
            return FriendshipStatus.PENDING_FRIENDSHIP_REQUEST;
        } else {
            return FriendshipStatus.NONE;
        }
    }

    /**
     * At most one gap per account and timeline (limit 1); null when none is stored.
     */
    public Gap getGap(String timeline, long accountId) {
        SQLiteDatabase database = getDatabase();
        Gap gap = null;

        Cursor c = null;
        try {
            c = database.query("gaps", Gap.GAP_PROJECTION,
                    "account_id=" + accountId + " and timeline='" + timeline + "'", null, null, null, null, "1");

            if (c.moveToNext()) {
                gap = new Gap(c.getString(c.getColumnIndex("timeline")),
                        c.getLong(c.getColumnIndex("account_id")),
                        c.getLong(c.getColumnIndex("next_id")),
                        c.getLong(c.getColumnIndex("prev_id")),
                        c.getLong(c.getColumnIndex("next_timestamp")),
                        c.getLong(c.getColumnIndex("prev_timestamp"))
                );
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return gap;
    }

    public ArrayList<Gap> getGaps(long account_id) {
        ArrayList<Gap> arrayList = new ArrayList<>();

        getDatabase();

        throw new NullPointerException();
    }

    /*
     * return the oldest creation timestamp of the cached plain tweets
     */
    public long getLastPlainTweetTimestampFromCache(int account_id) {
        Cursor c = null;

        String accountConstraint = "";
        if (account_id > 0) {
            accountConstraint = " and account=" + account_id;
        }

        try {
            c = getDatabase().rawQuery("select created_at from tweetcache where deleted=0 and favorite=0 and type=0 "
                    + accountConstraint + " order by created_at asc limit 1", null);
            if (c.getCount() == 0) {
                return 0;
            }

            c.moveToLast();
            long ret = c.getLong(0);
            UCLogger.i(TAG, "::getLastPlainTweetIdFromCache" + ret);
            return ret;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Newest non-deleted DM for the account, matching the account column against its user id as DM
     * rows store it.
     */
    public DirectMessage getLatestDbForAccount(TwitterAccount account) {
        if (account == null) {
            return null;
        }
        List<DirectMessage> messages = getDirectMessages("deleted=0 and account=" + account.getUserId(),
                "id desc");

        if (messages != null && messages.size() > 0) {
            return messages.get(0);
        }

        return null;
    }

    /**
     * Loads mentions older than the given id and caches them.
     */
    public List<Tweet> getMentionsBefore(int maxtweets, long maxWaterMark, boolean expandTwitlonger) {
        List<Tweet> tweets = getTwitterApi().getMentionsBefore(BridavikBaseActivity.MAX_LOAD_MORE, maxWaterMark, expandTwitlonger);
        getDatabase().beginTransaction();
        try {
            for (Tweet t : tweets) {
                t.isMention = true;
                insertTweet(t, 1, expandTwitlonger);
                getDatabase().yieldIfContendedSafely();
            }

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }

        return tweets;
    }

    /**
     * Returns the id (column 0) of the account's newest mention by created_at, or 0 when none
     * exist; updateAllMentions uses it as the since-id.
     */
    public long getMentionsWaterMark(TwitterAccount account) {
        Cursor cur = null;

        try {
            cur = getDatabase().query("tweetcache",
                    new String[]{"id", "created_at"},
                    "account=" + account.getAccountId() + " and deleted=0 and type=2",
                    null, null, null,
                    "created_at desc", "1");

            if (cur.getCount() == 0) {
                return 0;
            }

            cur.moveToFirst();
            return cur.getLong(0);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Returns the lowest id of all timeline messages of the given account.
     *
     * @param account the account
     */
    public long getMinId(TwitterAccount account) {
        Cursor cur = null;

        try {
            cur = getDatabase().rawQuery("select min(id) from tweetcache where type=0 and deleted=0 and account=" + account.getAccountId(), null);
            if (cur.getCount() == 0) {
                return 0;
            }

            cur.moveToFirst();

            return cur.getLong(0);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Client mutes are the terms that start with neither '@' nor '#', so in practice the
     * '%'-prefixed terms that isClientMutedBefore stores.
     */
    public ArrayList<String> getMutedClientsList(int accountId) {
        ArrayList<String> mutedList = new ArrayList<String>();

        Cursor c = null;
        try {
            c = getDatabase().query("muted", new String[]{"term"}, "term NOT LIKE '@%' AND term NOT LIKE '#%' and account_id=" + accountId, null, null, null, "term asc", null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                String term = c.getString(0);
                mutedList.add(term);
                c.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mutedList;
    }

    /**
     * Keyword mutes are the '#'-prefixed terms. hasMutedKeywords matches them as substrings
     * including the '#', so "#foo" also hides text containing "#foobar".
     */
    public ArrayList<String> getMutedKeywordList(int accountId) {
        ArrayList<String> mutedList = new ArrayList<String>();

        Cursor c = null;
        try {
            c = getDatabase().query("muted", new String[]{"term"}, "term LIKE '#%' and account_id=" + accountId, null, null, null, "term asc", null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                String term = c.getString(0);
                mutedList.add(term);
                c.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mutedList;
    }

    public ArrayList<MutedUser> getMutedUsersList(int accountId) {
        ArrayList<MutedUser> mutedUsers = new ArrayList<>();
        Cursor c = null;
        try {
            c = getDatabase().query("muted", new String[]{"term", "subterm"}, "term is not null", null, null, null, "term asc", null);

            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                c.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
            return mutedUsers;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        try {
            // Builds one MutedUser per '@' term of the account from its subterm, term and sync
            // flag; a sync value above 0 counts as true.
            c = getDatabase().query("muted", new String[]{"subterm", "term", "sync"}, "term LIKE '@%' and account_id=" + accountId, null, null, null, "term asc", null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                String term1 = c.getString(0);
                String term2 = c.getString(1);
                boolean sync = c.getInt(2) > 0;
                mutedUsers.add(new MutedUser(term1, term2, sync));
                c.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mutedUsers;
    }

    public String getMutedUsersString(int accountId) {
        StringBuffer mutedList = new StringBuffer();

        Cursor c = null;
        try {
            c = getDatabase().query("muted", new String[]{"term"}, "term LIKE '@%' and account_id=" + accountId, null, null, null, "term asc", null);
            int count = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                String term = c.getString(0);
                mutedList.append(term + ",");
                c.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return mutedList.toString();
    }

    /**
     * Returns the current number of user mutes, or of all other mutes if includeHashtags is set.
     *
     * @return The number of mutes
     */
    public int getMutesCount(boolean includeHashtags) {
        int count = 0;
        String sql = "select * from muted where term" + (includeHashtags ? " NOT" : "") + " LIKE '@%';";
        Cursor cursor = getDatabase().rawQuery(sql, null);

        if (cursor != null) {
            count = cursor.getCount();
        }

        return count;
    }

    /**
     * Reverse-geocodes through a geonames web service fetched with the API wrapper and formats
     * "street1 & street2, placename, adminCode1". Missing JSON keys throw JSONException to the
     * caller.
     */
    public String getNearestIntersection(Double latitude, Double longitude)
            throws JSONException {
        String jsonRespone = getTwitterApi().twitterGet("http://ws.geonames.org/findNearestIntersectionJSON?lat=" + latitude
                + "&lng=" + longitude, null, false);
        JSONObject json = new JSONObject(jsonRespone).getJSONObject("intersection");
        String ret = json.getString("street1") + " & " + json.getString("street2")
                + ", " + json.getString("placename") + ", " + json.getString("adminCode1");
        return ret;
    }

    /**
     * Asks the same geonames service for up to 5 populated places near the point and formats the
     * first as "name, countryName". Any failure, including an empty result, is rethrown as a
     * TwitterException.
     */
    public String getNearestPlaceName(Double latitude, Double longitude)
            throws JSONException {
        String jsonRespone = null;

        try {
            jsonRespone = getTwitterApi().twitterGet("http://ws.geonames.org/findNearbyJSON?"
                    + "featureClass=P&featureCode=PPLA"
                    + "&featureCode=PPL"
                    + "&featureCode=PPLC&" + "lat=" + latitude + "&lng="
                    + longitude + "&maxRows=5", null, false);

            JSONObject json = new JSONObject(jsonRespone).getJSONArray("geonames").getJSONObject(0);
            String ret = json.getString("name") + ", " + json.getString("countryName");
            return ret;
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /*
     * return cached replies to the given tweet that were created after it
     */
    public List<Tweet> getNewestTweetsFromConversation(Tweet tweet) {
        ArrayList<Tweet> tweets = getTweets("deleted=0 and created_at >" + tweet.createdAt +
                " and in_reply_to_status_id = " + tweet.getId(), "created_at asc");

        if (tweets != null && tweets.size() > 0) {
            return tweets;
        }

        UCLogger.e(TAG, "No tweet found with created_at > " + tweet.createdAt);
        return null;
    }

    /**
     * Retweets whose retweeted_screenname does not equal the account's username. NOT LIKE without
     * wildcards acts as a case-insensitive inequality for ASCII text.
     */
    public ArrayList<Tweet> getRetweetsToMe(TwitterAccount account) {
        String constraint = "";
        if (account.getAccountId() > 0) {
            constraint = " and account=" + account.getAccountId();
        }

        return getTweets("deleted=0 " + constraint
                        + " and type<>3 and retweeted_status_id>0 and (retweeted_screenname NOT LIKE '"
                        + (account.getUsername() == null ? null : account.getUsername().replace("'", "''")) + "')",
                "created_at desc");
    }

    /**
     * Wraps each non-empty saved search string of the account in a SavedSearchCompat with
     * placeholder user fields. Ids count only the kept entries from 0, so "a", "", "b" get ids 0
     * and 1. The timestamp is the current time in seconds.
     */
    public List<SavedSearchCompat> getSavedSearches(int account_id) {

        List<SavedSearchCompat> savedSearches = new ArrayList<SavedSearchCompat>();

        ArrayList<CharSequence> savedsearch = listSavedSearch(account_id);
        int id = 0;
        for (int i = 0; i < savedsearch.size(); i++) {
            String term = savedsearch.get(i).toString();
            if (term.length() > 0) {
                StringUrlSpan stringUrlSpan = new StringUrlSpan(term, null);
                savedSearches.add(new SavedSearchCompat(id, -1L, stringUrlSpan, (new Date().getTime()) / 1000, true,
                        "savedsearches", false,
                        "user_name",
                        "user_screenname",
                        "user_avatar",
                        "reply_user",
                        -1, false, (long) 0, "", (float) 0,
                        (float) 0, 0L, false, false, 0, ""));
                id++;
            }
        }
        return savedSearches;
    }

    /**
     * Uses the active account; it throws when there is none.
     */
    public Tweet getTweet(long tweetId) {
        return getTweet(tweetId, AccountManager.getInstance().getActiveAccount().getAccountId());
    }

    /**
     * Timeline rows over all accounts; cleanupdb compares this against its limit. Errors count as
     * 0.
     */
    public int getTweetsCount() {
        Cursor cur = null;
        int count = 0;

        try {
            cur = getDatabase().rawQuery("select count(*) from tweetcache where type=0", null);
            cur.moveToFirst();
            count = cur.getInt(0);
        } catch (Exception ignored) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * Fetches older tweets of the user's timeline and caches them as type -1, so each keeps its
     * mention flag. It returns everything fetched.
     */
    public List getUserTimelineBefore(String username, int maxtweets, long maxWaterMark, boolean expandTwitlonger) {
        List<Tweet> tweets = getTwitterApi().getUserTimelineBefore(username, maxtweets, maxWaterMark, expandTwitlonger);
        getDatabase().beginTransaction();
        try {
            for (Tweet t : tweets) {
                insertTweet(t, -1, expandTwitlonger);
                getDatabase().yieldIfContendedSafely();
            }

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
        return tweets;
    }

    /**
     * Timeline-only watermark (mentions excluded).
     */
    public long getWaterMark(TwitterAccount account) {
        return getWaterMark(account, false);
    }

    /**
     * Newest created_at (column 1, in seconds) of the account's timeline rows, or 0 when the query
     * yields nothing.
     */
    public long getWaterMarkTimestamp(TwitterAccount account) {
        Cursor cur = null;

        try {
            cur = getDatabase().rawQuery("select max(id),max(created_at) from tweetcache where " +
                    "type=0 and deleted=0 and account=" + account.getAccountId(), null);

            if (cur.getCount() == 0) {
                return 0;
            } else {
                cur.moveToFirst();
                return cur.getLong(1);
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * True when the cache holds a row for this account marking the name as a follower
     * (isfollower=1). The name is trimmed and compared case-insensitively. Empty names and
     * non-positive accounts return false without a query.
     */
    public boolean hasFollower(int account_id, String name) {
        boolean exists = false;
        if (name == null || name.equals("") || account_id <= 0) {
            return exists;
        }
        Cursor c = null;
        try {
            c = getDatabase().query("followers",
                    new String[]{"account",
                            "isfollower",
                            "screenname"
                    },
                    "account=" + account_id + " AND isfollower=1 AND screenname=? COLLATE NOCASE",
                    new String[]{name.trim()}, null, null, null);

            if (c != null && c.getCount() > 0) {
                exists = true;
            }
        } catch (SQLException e) {
            UCLogger.e("Bridavik", e.toString());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return exists;
    }

    /**
     * Case-insensitive substring test of the text against every keyword; the first hit returns
     * true. A null text is never muted.
     */
    public boolean hasMutedKeywords(String text, ArrayList<String> mutedKeywordList) {
        if (text != null) {
            String txt = text.toLowerCase();

            for (String keyword : mutedKeywordList) {
                if (txt.contains(keyword.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Initializes the database, load API keys
     *
     * @param context The context to use
     */
    public void init(Context context) {
        //get db helper
        if (dbHelper == null) {
            dbHelper = new UTDatabaseOpenHelper(context);
            db = getDatabase();
            OAuthKeys keys;
            // The OAuth key set is chosen by the build's pro flag.
            if (BridavikCustomization.IS_BRIDAVIK_PRO) {
                keys = new ProKeys();
            } else {
                keys = new BasicKeys();
            }

            api = new TwitterApiWrapper(keys);
            MAX_TWEETS = DEFAULT_MAXTWEETS;

            accountManager = AccountManager.getInstance();

            if (accountManager.getActiveAccount() != null) {
                api.setAccount(accountManager.getActiveAccount());
            }
        }
    }

    /**
     * INSERT OR IGNORE makes a repeated client name a no-op; quotes are doubled for the SQL
     * literal and errors are swallowed.
     */
    public void insertClient(String client) {
        try {
            ContentValues val = new ContentValues();
            val.put("client", client);

            String sql = "INSERT OR IGNORE INTO clients (client) values ('" + client.replace("'", "''") + "')";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the user as followed (isfollower false) through the 5-argument overload.
     */
    public boolean insertFollower(User user, int accountId) {
        return insertOrUpdateFollower(user.getId(), user.getName(), user.getScreenName(), accountId,
                user.getProfileImageUrl());
    }

    /**
     * Binds the text as a parameter, and INSERT OR IGNORE skips duplicates.
     */
    public void insertHashTag(String text) {
        try {
            ContentValues val = new ContentValues();
            val.put("hashtag", text);

            String sql = "INSERT OR IGNORE INTO hashtags (hashtag) values (?)";
            getDatabase().execSQL(sql, new Object[]{text});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* save direct message */
    public boolean insertMessage(DirectMessage msg, int isOutbox) {
        ContentValues values = new ContentValues();
        values.put("id", msg.getId());
        values.put("message", msg.getText());
        values.put("created_at", msg.getCreatedAt() / 1000);
        values.put("is_outbox", isOutbox);
        values.put("type", 3);
        values.put("account", (long) msg.account_user_id);
        values.put("spans", msg.getDisplayText().getSpanData());

        // For received messages the target name is the active account's username; for outbox
        // messages the recipient's own fields, avatar included, are stored.
        if (isOutbox == 0) {
            values.put("sender_id", msg.sender_id);
            values.put("user_name", msg.user_name);
            values.put("user_screenname", msg.user_screenname);
            values.put("user_avatar", msg.user_avatar);
            values.put("target_screenname", msg.recipient_userscreenname);
            values.put("target_user_id", msg.recipient_id);
            values.put("target_username", getAccount().getUsername());
        } else {
            values.put("sender_id", msg.sender_id);
            values.put("user_name", msg.user_name);
            values.put("user_screenname", msg.user_screenname);
            values.put("user_avatar", msg.user_avatar);
            values.put("target_screenname", msg.recipient_userscreenname);
            values.put("target_username", msg.recipient_username);
            values.put("target_user_id", msg.recipient_id);
            values.put("target_avatar", msg.recipient_avatar);
        }

        long result = getDatabase().insertWithOnConflict("tweetcache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (result > 0) {
            try {
                saveTweetEntities(msg);
            } catch (SQLException e) {
                UCLogger.e(TAG, "database error, cant save DM", e);
            }
        }

        return result > 0;
    }

    /**
     * Turns a push notification into a cached DM by copying the most recent DM from the same
     * sender and overwriting its id, text, time and account. Returns false when no earlier DM from
     * that sender is cached, since there is then nothing to take the sender details from.
     */
    public boolean insertNotificationAsDirectMessage(CommunicationNotification com) {
        DirectMessage msg = getDirectMessageForSenderId(com.senderId);
        if (msg == null) return false;

        msg.id = com.messageId;

        // On a notification - there is a message as content
        // On a direct message retrieved in api - there is no
        // prefix with the user's name before the text content

        // To correct the text, we always remove everything from
        // the first occurence of ":" to the end of the string.
        if (com.text.contains(":")) {
            // For "sender: hi: there" the text after the first colon, trimmed, is stored: "hi:
            // there".
            String text = com.text;
            String newBody = text.substring(text.indexOf(":") + 1).trim();

            msg.text = new StringUrlSpan(newBody, null);
        } else {
            msg.text = new StringUrlSpan(com.text, null);
        }

        msg.createdAt = System.currentTimeMillis();
        msg.account_user_id = com.recipientUserId;

        insertMessage(msg, 0);

        return true;
    }

    /**
     * Stores the user with isfollower false.
     */
    public boolean insertOrUpdateFollower(long user_id, String name, String screenname,
                                          int account_id, String profileImageUrl) {
        return insertOrUpdateFollower(user_id, name, screenname, account_id, profileImageUrl, false);
    }

    /* save tweet */
    public long insertTweet(Tweet tweet, int type, boolean twitlonger) {
        ContentValues values = new ContentValues();
        values.put("id", tweet.getId());
        values.put("sender_id", tweet.sender_id);
        values.put("message", tweet.getText());
        values.put("created_at", tweet.getCreatedAt() / 1000);
        values.put("target_user_id", tweet.in_reply_to_user_id);
        values.put("in_reply_to_status_id", tweet.in_reply_to_status_id);
        values.put("target_username", tweet.reply_user);
        values.put("verified", tweet.verified);
        values.put("location_name", tweet.location_name);
        values.put("is_public", tweet.is_public ? 1 : 0);

        // tweets from a regular timeline (-1) keep their mention flag,
        // everything else is stored as mention
        if (type == -1) {
            values.put("type", tweet.isMention ? 2 : 0);
        } else {
            values.put("type", 2);
        }

        values.put("latitude", (double) tweet.latitude);
        values.put("longitude", (double) tweet.longitude);
        values.put("deleted", 0);
        values.put("retweeted_username", tweet.retweeted_username);
        values.put("retweeted_status_id", tweet.retweeted_status_id);
        values.put("retweet_count", (long) tweet.retweet_count);
        values.put("tsource", tweet.source);
        values.put("user_name", tweet.user_name);
        values.put("user_screenname", tweet.user_screenname);
        values.put("user_avatar", tweet.user_avatar);
        values.put("favorite", tweet.favorite ? 1 : 0);
        values.put("account", tweet.account_id);
        // Span data stores the link positions of the display text, which getTweets uses to rebuild
        // the StringUrlSpan.
        values.put("spans", tweet.getDisplayText().getSpanData());

        values.put("retweeted_screenname", tweet.retweeted_screenname);
        values.put("quoted_id", tweet.getQuotedId());
        values.put("quoted_text", tweet.getQuotedText());
        values.put("quoted_screenname", tweet.getQuotedScreenName());
        values.put("quoted_username", tweet.getQuotedUserName());
        values.put("quoted_picture", tweet.getQuotedPicture());
        values.put("quoted_video", tweet.isQuotedVideo() ? 1 : 0);
        values.put("quoted_media_count", tweet.getQuotedMediaCount());
        if (tweet.getQuotedSpan() != null)
            values.put("quoted_span", tweet.getQuotedSpan().getSpanData());

        try {
            // insertOrThrow raises on a rejected row instead of returning -1, sending duplicates
            // into the catch block.
            long result = getDatabase().insertOrThrow("tweetcache", null, values);
            if (result > 0) {
                saveTweetEntities(tweet);
            } else
                result = 0;
            return result;
        } catch (SQLException e) {
            // EXISTING ONE WILL BE UPDATED!
            // => mentions must remain, so check type before delete and insert!
            // A mention insert only refreshes an existing mention row; a non-mention copy is left
            // for the delete and re-insert below.
            if (type == -1 && !tweet.isMention) {
                // a timeline copy of a stored mention leaves it a mention
                values.remove("type");
            }
            // For type 1 only an existing mention row is updated here; otherwise the update
            // matches the row of the same id and account whatever its type.
            getDatabase().update("tweetcache", values, "id=" + tweet.id + " and account=" + tweet.account_id + (type == 1 ? " and type=2" : ""), null);

            if (type == 1) {
                // delete all non-mentions...
                try {
                    String stmt = "delete from tweetcache where type<>2 and id=" + tweet.getId()
                            + " and account=" + tweet.account_id;
                    DBHelper.locksafeExecSQL(getDatabase(), stmt);
                } catch (SQLiteException e1) {
                    UCLogger.i(TAG, "database is locked. can't update tweets");
                    return 0;
                }
                try {
                    getDatabase().insertOrThrow("tweetcache", null, values);
                } catch (Exception e1) {
                    UCLogger.i(TAG, "Mention Update exception - already exists - handling case: two accounts mentioned in single tweet: " + e1.toString());
                    return 0;
                }
                return tweet.getId();
            }
            return 0;
        }
    }

    /**
     * Case-insensitive exact match of "%client" against the account's client mutes; empty names
     * are not muted.
     */
    public boolean isClientMuted(String clientName, int accountId) {
        if (TextUtils.isEmpty(clientName)) {
            return false;
        }

        String filterTerm = clientName;
        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '%') {
            filterTerm = "%" + filterTerm;
        }

        return isSourceMuted(filterTerm, getMutedClientsList(accountId));
    }

    /**
     * Exact lookup of "#tag" through isTermMuted, so unlike hasMutedKeywords a longer tag does not
     * match.
     */
    public boolean isHashtagMuted(String hashtag, int accountId) {
        if (TextUtils.isEmpty(hashtag)) {
            return false;
        }

        String filterTerm = hashtag;
        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '#') {
            filterTerm = "#" + filterTerm;
        }

        return isTermMuted(filterTerm, accountId);
    }

    /**
     * The client string must carry the same '%' prefix as the stored terms; the comparison ignores
     * case.
     */
    public boolean isSourceMuted(String client, ArrayList<String> mutedList) {
        for (String mutedClient : mutedList) {
            if (client.equalsIgnoreCase(mutedClient))
                return true;
        }

        return false;
    }

    /**
     * True when any cached row, whatever its account or deleted flag, replies to this tweet.
     */
    public boolean isTweetHasConversation(Tweet tweet) {
        Cursor cur = null;
        long inReplyToTweetId = 0l;

        try {
            cur = db.rawQuery("select id from tweetcache where in_reply_to_status_id=" + tweet.id, null);
            if (cur.moveToNext()) {
                inReplyToTweetId = cur.getLong(cur.getColumnIndex("id"));
            }
            if (!cur.isClosed()) {
                cur.close();
                cur = null;
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        if (cur != null && !cur.isClosed()) {
            cur.close();
        }

        return inReplyToTweetId != 0;
    }

    public boolean isUserMuted(String filterTerm, int accountId) {
        if (TextUtils.isEmpty(filterTerm)) {
            return false;
        }

        if (filterTerm != null && filterTerm.length() > 0 && filterTerm.charAt(0) != '@') {
            filterTerm = "@" + filterTerm;
        }

        filterTerm = filterTerm.toLowerCase();
        String mutedUser = getMutedUsersString(accountId).toLowerCase();

        return mutedUser.contains(filterTerm + ",");
    }

    /**
     * Search strings in alphabetical order, limited to one account when account_id is positive.
     */
    public ArrayList<CharSequence> listSavedSearch(int account_id) {
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        Cursor cursor = null;
        try {
            cursor = getDatabase().query("savedsearches",
                            new String[]{"id", "searchstring",
                                    "enablealert", "account ",
                                    "remote_id"},
                            account_id > 0 ? "account=" + account_id
                                    : "", null, null, null,
                            "searchstring"
                    );
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                String searchstring = cursor.getString(1);
                items.add(searchstring);
                cursor.moveToNext();
            }
        } catch (SQLException e) {
            UCLogger.e(TAG, "TwitterApiPlus.listSavedSearch" + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Loads the active account's tweets older than its lowest cached timeline id and caches them
     * through getUserTimelineBefore.
     */
    public List<Tweet> loadMoreTweets(BridavikPreferences prefs) {
        List<Tweet> allTweets = new ArrayList<Tweet>();
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();

        long lastTweetId;

        lastTweetId = getMinId(account);
        UCLogger.i(TAG, "check tweets for account: " + account.getUsername());
        List<Tweet> tweets = getUserTimelineBefore(account.getUsername(),
                BridavikBaseActivity.MAX_LOAD_MORE, lastTweetId, prefs.isEnableTwitlongerAutoExpand());

        allTweets.addAll(tweets);

        UCLogger.i(TAG, "total number of new messages: " + allTweets.size());
        return allTweets;
    }

    /**
     * Marks the cached row as retweeted by the API wrapper's current account. id is written with
     * its own value, so it does not change the row's key.
     */
    public void markAsRetweeted(long tweetid) {
        try {
            ContentValues newValues = new ContentValues();

            newValues.put("id", tweetid);
            newValues.put("retweeted_status_id", tweetid);
            newValues.put("retweeted_screenname", getTwitterApi()
                    .getAccount().getUsername());
            newValues.put("retweeted_username", getTwitterApi().getAccount()
                    .getUserFullName());

            getDatabase().update("tweetcache", newValues, "id=" + tweetid, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void muteTerm(String term, String subterm, int accountId, boolean needsSync) {
        if (!isMutedBefore(term, accountId)) {
            ContentValues values = new ContentValues();

            values.put("term", (term == null) ? "" : term);
            values.put("subterm", (subterm == null) ? "" : subterm);
            values.put("account_id", accountId);
            values.put("sync", needsSync ? 1 : 0);

            DBHelper.dbLockSafeInsert(getDatabase(), "muted", null, values);
        } else {
            // Update subterm when term already exists
            if (subterm != null) {
                String sql = "update muted set subterm='" + subterm.replace("'", "''") + "' where term='"
                        + (term == null ? null : term.replace("'", "''")) + "' COLLATE NOCASE;";

                DBHelper.locksafeExecSQL(getDatabase(), sql);
            }
        }
    }

    /**
     * Number of queued outbox items over all accounts; errors count as 0.
     */
    public int outboxCount() {
        Cursor cur = null;
        int count = 0;

        try {
            cur = getDatabase().rawQuery("select count(*) from outbox", null);
            cur.moveToFirst();
            count = cur.getInt(0);
        } catch (Exception ignored) {
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return count;
    }

    /**
     * Stores every hashtag match in the text. It stops at the first match whose trimmed length is
     * 1 or less, such as a bare '#', so later matches are not stored.
     */
    public void parseAndInsertHashTags(String text) {
        Matcher matcher = HashtagHelper.HASHTAG_MATCHER.matcher(text);
        while (matcher != null && matcher.find()) {
            String hashTag = matcher.group();
            if (hashTag != null && hashTag.trim().length() > 1) {
                insertHashTag(matcher.group());
            } else {
                return;
            }
        }
    }

    /**
     * The followers table holds both directions: isfollower=1 rows are people following the
     * account, and only those are removed here.
     */
    public void removeFromFollowers(User u, int account_id) {
        if (u == null || u.getScreenName() == null
                || u.getScreenName().equals("") || account_id <= 0) {
            return;
        }
        String stmt = "delete from followers WHERE account=" + account_id
                + " AND isfollower=1 AND screenname='" + u.getScreenName().replace("'", "''")
                + "' COLLATE NOCASE";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);
    }

    /**
     * Removes the isfollower=0 row, the "account follows this user" direction.
     */
    public void removeFromFollowing(User u, int account_id) {
        if (u == null || u.getScreenName() == null
                || u.getScreenName().equals("") || account_id <= 0) {
            return;
        }
        String stmt = "delete from followers WHERE account=" + account_id
                + " AND isfollower=0 AND screenname='" + u.getScreenName().replace("'", "''")
                + "' COLLATE NOCASE";
        DBHelper.locksafeExecSQL(getDatabase(), stmt);
    }

    /**
     * A null array is a no-op.
     */
    public void saveEntities(TweetEntity[] entities, long accountId) {
        if (entities != null) {
            for (TweetEntity te : entities) {
                saveEntity(te, accountId);
            }
        }
    }

    /**
     * Writes one entities row. The shared columns are owner, span and account, and the type then
     * picks the extra columns. Mentions keep the mentioned user's id in the media_id column, and
     * getEntities reads it back from there. Types 4 and 5 get the media columns and also the video
     * columns below.
     */
    public void saveEntity(@NonNull TweetEntity entity, long accountId) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("owner_id", entity.getOwnerId());
        cv.put("idx_start", entity.getStart());
        cv.put("idx_end", entity.getEnd());
        cv.put("account", accountId);

        int type = entity.getType();
        cv.put("type", entity.getType());
        switch (type) {
            case 0:
                cv.put("hashtag_text", ((HashtagEntity) entity).getText());
                break;
            case 1:
                MentionEntity men = (MentionEntity) entity;
                cv.put("name", men.getName());
                cv.put("screen_name", men.getScreenName());
                cv.put("media_id", men.getId());
                break;
            case 2:
                UrlEntity url = (UrlEntity) entity;
                cv.put("url", url.getUrl());
                cv.put("display_url", url.getDisplayUrl());
                cv.put("expanded_url", url.getExpandedUrl());
                break;
            case 3:
            case 4:
            case 5:
                MediaEntity me = (MediaEntity) entity;
                String mediaUrl = me.getMediaUrl();
                cv.put("media_url", mediaUrl);
                cv.put("media_url_https", me.getMediaUrlHttps());
                cv.put("display_url", me.getDisplayUrl());
                cv.put("expanded_url", me.getExpandedUrl());
                cv.put("url", me.getUrl());
                cv.put("media_id", me.getId());
                cv.put("sizes", me.getSizes());

                break;
        }

        // videos and animated gifs
        if ((type == 4) || (type == 5)) {
            VideoEntity video = (VideoEntity) entity;
            cv.put("variants", video.getVariants());
            cv.put("duration", (long) video.getDuration());
            cv.put("aspect_ratio", video.getAspectRatio());
        }

        DBHelper.dbLockSafeInsert(db, "entities", null, cv);
    }

    /**
     * Upsert keyed on account and timeline, so each timeline of an account keeps at most one gap
     * row.
     */
    public void saveGap(Gap gap) {
        SQLiteDatabase db = getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("timeline", gap.getTimeline());
        cv.put("account_id", gap.getAccountId());
        cv.put("next_id", gap.getNextId());
        cv.put("prev_id", gap.getPrevId());
        cv.put("next_timestamp", gap.getNextTimestamp());
        cv.put("prev_timestamp", gap.getPrevTimestamp());

        Cursor cur = null;
        try {
            cur = db.query("gaps", Gap.GAP_PROJECTION,
                    "account_id=" + gap.getAccountId() + " and timeline='" + gap.getTimeline() + "'", null, null, null, null);

            if (cur.getCount() > 0) {
                db.update("gaps", cv, "account_id=" + gap.getAccountId() + " and timeline='" + gap.getTimeline() + "'", null);
            } else {
                db.insert("gaps", null, cv);
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Marks the rows with these ids read, on all accounts. Ids 1, 2, 3 become "IN (1,2,3)". An
     * empty list returns true without a query, and any error returns false.
     */
    public boolean setDirectsRead(ArrayList<Long> ids) {
        if (ids.size() == 0)
            return true;

        try {
            StringBuilder builder = new StringBuilder();
            for (Long id : ids) {
                builder.append(id);
                builder.append(",");
            }

            // remove last ","

            builder.deleteCharAt(builder.length() - 1);

            String sql = "update tweetcache set readflag=1 where id IN (" + builder.toString() + ")";

            DBHelper.locksafeExecSQL(getDatabase(), sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same read-marking as setDirectsRead, with logging of the ids.
     */
    public boolean setTweetRead(ArrayList<Long> todelete) {
        if (todelete.size() == 0)
            return true;

        try {
            StringBuilder builder = new StringBuilder();
            for (Long id : todelete) {
                builder.append(id);
                builder.append(",");
            }

            // remove last ","

            builder.deleteCharAt(builder.length() - 1);

            UCLogger.i(TAG, "Set unread markers for: " + builder.toString());

            String sql = "update tweetcache set readflag=1 where id IN (" + builder.toString() + ")";

            DBHelper.locksafeExecSQL(getDatabase(), sql);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when exactly one row has this id for the account.
     */
    public boolean status_exists(long id, TwitterAccount account) {
        boolean ret = false;
        Cursor cur = null;
        try {
            cur = getDatabase().rawQuery("select message from tweetcache where id=" + id + " and account="
                            + account.getAccountId(),
                    null);
            int rows = cur.getCount();
            if (rows == 1) {
                ret = true;
            } else {
                ret = false;
            }
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Clears the retweet fields of the row with this id, using -1 and empty names as the "not
     * retweeted" values.
     */
    public void unMarkRetweeted(long tweetid) {
        try {
            ContentValues newValues = new ContentValues();

            newValues.put("retweeted_status_id", -1);
            newValues.put("retweeted_username", "");
            newValues.put("retweeted_screenname", "");

            getDatabase().update("tweetcache", newValues, "id=" + tweetid, null);
            // The account's own retweet of the tweet, which the server has removed, goes too.
            getDatabase().execSQL("update tweetcache set deleted=1 where retweeted_status_id=? and retweeted_screenname=?",
                    new Object[] { tweetid, getTwitterApi().getAccount().getUsername() });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one blocker/blocked pair; invalid ids are ignored.
     */
    public void unblockUser(TwitterAccount account, long blockedUsersId) {
        try {
            if (account != null && account.getUserId() > 0 && blockedUsersId > 0) {

                String stmt = "delete from blocked_users where user_id=" + account.getUserId() +
                        " and blocked_user_id=" + blockedUsersId;
                DBHelper.locksafeExecSQL(getDatabase(), stmt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the active account's mentions. The watermark is staticWaterMarkTimestamp unless
     * that is -1, in which case the newest cached mention id is used. When checkCacheSpace is set
     * and the mention cache has no room, the mentions are fetched without storing them and counted
     * as uncached; otherwise the new ones count as total_new. The first returned tweet's id is
     * saved in the preferences. Any exception, including a missing active account, is rethrown as
     * a TwitterException.
     */
    public List<Tweet> updateAllMentions(boolean skipSelf, BridavikPreferences prefs, boolean checkCacheSpace, long staticWaterMarkTimestamp) {
        List<Tweet> allTweets = new ArrayList<Tweet>();
        long waterMark = 0;
        boolean twitlonger = prefs.isEnableTwitlongerAutoExpand();
        List<Tweet> tweets = null;
        try {
            TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            String accountStr = account.toString();

            waterMark = staticWaterMarkTimestamp != -1 ? staticWaterMarkTimestamp : getMentionsWaterMark(account);

            boolean skip_db = false;
            if (checkCacheSpace) {
                skip_db = cacheSpaceAvailable(account, 2, prefs.getCacheSizeForTweets()) <= 0;
                if (skip_db) {
                    UCLogger.d(TAG, "Mentions cache full for account " + account.getUsername());
                }
            }
            tweets = updateMentions(skipSelf, account.getUserId(), waterMark, accountStr,
                    twitlonger, skip_db);
            if (checkCacheSpace) {
                if (skip_db) {
                    addCounterValues("MentionsTimeline", 0, tweets.size());
                } else {
                    addCounterValues("MentionsTimeline", tweets.size(), 0);
                }
            }
            allTweets.addAll(tweets);
        } catch (Exception e) {
            throw new TwitterException(e);
        }
        if (allTweets.size() > 0) {
            prefs.setLastTweetId("mentions.timestamp", allTweets.get(0).getId());
        }

        return allTweets;
    }

    /**
     * Same flow as updateAllMentions for the home timeline. It also switches the API wrapper to
     * the active account, uses getWaterMark unless staticWaterMark is given, and records counters
     * under "HomeTimeline".
     */
    public List<Tweet> updateAllMessages(boolean skipSelf, BridavikPreferences prefs, boolean checkCacheSpace, long staticWaterMark, String currentAccountName) {
        List<Tweet> allTweets = new ArrayList<Tweet>();
        long waterMark = 0;
        boolean twitlonger = prefs.isEnableTwitlongerAutoExpand();
        int accountId;

        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        String accountStr = account.toString();
        getTwitterApi().setAccount(account);
        waterMark = getWaterMark(account);

        waterMark = staticWaterMark == -1 ? waterMark : staticWaterMark;
        accountId = account.getAccountId();

        boolean skip_db = false;
        if (checkCacheSpace) {
            skip_db = cacheSpaceAvailable(account, 0, prefs.getCacheSizeForTweets()) <= 0;
            if (skip_db) {
                UCLogger.d(TAG, "Tweet cache full for account " + account.getUsername());
            }
        }
        UCLogger.i(TAG, "check tweets for account: " + account.getUsername());

        List<Tweet> tweets = updateTweets(skipSelf, account.getUserId(), waterMark, false,
                accountStr, twitlonger, skip_db, currentAccountName, accountId);
        allTweets.addAll(tweets);

        UCLogger.i(TAG, "total number of new messages: " + allTweets.size());

        if (checkCacheSpace) {
            if (skip_db) {
                addCounterValues("HomeTimeline", 0, tweets.size());
            } else {
                addCounterValues("HomeTimeline", tweets.size(), 0);
            }
        }
        if (allTweets.size() > 0) {
            prefs.setLastTweetId("timeline.timestamp", allTweets.get(0).getId());
        }

        return allTweets;
    }

    public boolean updateFollower(User user, int accountId) {
        return updateFollower(user, accountId, false);
    }

    /*
     persist tweets from home timeline
     also used for background polling

     skipSelf: removes own tweets from returned array if true

     returns array of the new tweets
     */
    public List<Tweet> updateTweets(boolean skipSelf, long userId, long waterMark, boolean isAutoPolledTweet, String accountStr, boolean twitlonger, boolean skip_db, String currentAccountName, int accountId) {
        List<Tweet> filtered = new ArrayList<Tweet>(10);

        if (getTwitterApi() == null) {
            return filtered;
        }

        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        getWaterMark(account);
        getWaterMarkTimestamp(account);

        int tweetInterval;
        if (waterMark > 0) {
            tweetInterval = MAX_TWEETS;
        } else {
            tweetInterval = MAX_FIRST_FETCH_TWEETS;
        }

        if (currentAccountName == null) {
            tweetInterval = MAX_TWEETLOAD_COUNT_BG_PROCESS;
        }

        List<Tweet> tweets = null;
        try {
            if (waterMark > 0) {
                tweets = getTwitterApi().getUserTimeline(account.getUsername(), tweetInterval, waterMark, twitlonger);
            } else {
                tweets = getTwitterApi().getUserTimeline(account.getUsername(), tweetInterval, 0L, twitlonger);
            }

            // a full page means there may be more; background loads and
            // auto polls keep paging until a page comes back short
            if (tweets.size() == tweetInterval) {
                boolean hasMore = true;
                while (hasMore && (currentAccountName == null || isAutoPolledTweet)) {
                    UCLogger.d(TAG, "Has more tweets?");
                    long tweetId = tweets.get((tweets.size() - 1)).getId();
                    List<Tweet> moreTweets = getTwitterApi().getUserTimeline(account.getUsername(), tweetInterval, waterMark, tweetId, twitlonger);
                    UCLogger.d(TAG, "Loaded " + moreTweets.size() + " tweets");

                    tweets.addAll(moreTweets);

                    hasMore = moreTweets.size() == tweetInterval;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

            return filtered;
        }

        // get mutes list
        String mutedUsers = getMutedUsersString(accountId);
        ArrayList<String> mutedKeywordList = getMutedKeywordList(accountId);
        ArrayList<String> mutedClientsList = getMutedClientsList(accountId);

        if (!skip_db) {
            getDatabase().beginTransaction();
        }
        try {
            for (Tweet tweet : tweets) {
                // don't save tweets that should be muted
                if (!isTweetMuted(tweet, mutedUsers, mutedKeywordList, mutedClientsList)) {
                    if (!skip_db) {
                        long ret = insertTweet(tweet, -1, twitlonger);
                        if (ret > 0) {
                            // successfully updated
                            getDatabase().yieldIfContendedSafely();
                        } else {
                            // already exists
                            continue;
                        }
                    }

                    // skipSelf drops tweets whose author's screen name occurs in accountStr, the
                    // account's toString text; a null screen name is skipped quietly.
                    if (skipSelf) {
                        try {
                            if (!accountStr.contains(tweet.user_screenname))
                                filtered.add(tweet);
                        } catch (NullPointerException e) {
                        }
                    } else {
                        filtered.add(tweet);
                    }
                }
            }
            if (!skip_db) {
                getDatabase().setTransactionSuccessful();
            }
        } finally {
            if (!skip_db) {
                getDatabase().endTransaction();
            }
        }

        return filtered;
    }

    /**
     * Fetches DMs for every account in turn against the same watermark; the API wrapper is left on
     * the last account.
     */
    public List<DirectMessage> UpdateAllDirectMessages(long dmWaterMarkTimestamp, DirectMessage waterMark, boolean expandTwitlonger) {
        List<DirectMessage> newMessages = new ArrayList<DirectMessage>();
        ArrayList<TwitterAccount> accounts = AccountManager.getInstance().getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            TwitterAccount account = accounts.get(i);
            UCLogger.i(TAG, "Check direct messages for account " + account.getUsername());
            getTwitterApi().setAccount(account);
            newMessages.addAll(UpdateDirectMessages(dmWaterMarkTimestamp, waterMark, expandTwitlonger));
        }
        return newMessages;
    }

    /**
     * Owner and account filter for any list of items; a null list leaves only the account filter.
     */
    public ArrayList<TweetEntity> getEntities(ArrayList<? extends CommunicationEntity> data, long accountId) {
        String sql = null;
        if (data != null) {
            sql = "owner_id IN (" + extractIds(data) + ")";
        }

        if (accountId > 0) {
            if (sql == null) {
                sql = "account=" + accountId;
            } else {
                sql += " AND account=" + accountId;
            }
        }

        return getEntities(sql);
    }

    /**
     * At most one non-deleted row of that id and account, or null.
     */
    public Tweet getTweet(long tweetId, int accountId) {
        ArrayList<Tweet> tweets = getTweets("deleted=0 and id=" + tweetId + " and account=" + accountId, "created_at desc", "1");
        if (tweets != null && tweets.size() > 0) {
            return tweets.get(0);
        }

        UCLogger.e(TAG, "No tweet found with id = " + tweetId);
        return null;
    }

    /**
     * Highest cached id (column 0) of the account's timeline rows, optionally including mentions;
     * it serves as the since-id for the next fetch. When nothing is cached the value read is
     * expected to be 0.
     */
    public long getWaterMark(TwitterAccount account, boolean includeMentions) {
        StringBuilder builder = new StringBuilder();
        builder.append("select max(id),max(created_at) from tweetcache where ");
        if (includeMentions) {
            builder.append("(type=0 OR type=2)");
        } else {
            builder.append("type=0");
        }
        builder.append(" and deleted=0 and account=").append(account.getAccountId());

        Cursor cur = null;
        try {
            cur = getDatabase().rawQuery(builder.toString(), null);
            if (cur.getCount() == 0) {
                return 0;
            }

            cur.moveToFirst();
            return cur.getLong(0);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * REPLACE writes a new row or overwrites an existing one. Null names become "", lastupdate is
     * in seconds and dirty is cleared. True when a row id is returned.
     */
    public boolean insertOrUpdateFollower(long user_id, String name, String screenname,
                                          int account_id, String profileImageUrl, boolean isFollower) {
        ContentValues values = new ContentValues();
        values.put("_id", user_id);
        values.put("name", nullify(name));
        values.put("screenname", nullify(screenname));
        values.put("lastupdate", new Date().getTime() / 1000);
        values.put("account", account_id);
        values.put("profileimageurl", profileImageUrl);
        values.put("isfollower", isFollower);
        values.put("dirty", 0);
        return getDatabase().insertWithOnConflict("followers", null, values, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    /**
     * Refreshes the cached profile of an existing follower row by user id; the website is written
     * only when present. False when no row matched or the update threw.
     */
    public boolean updateFollower(User user, int accountId, boolean isFollower) {
        ContentValues values = new ContentValues();
        values.put("name", nullify(user.getName()));
        values.put("screenname", nullify(user.getScreenName()));
        values.put("location", nullify(user.getLocation()));
        values.put("description", nullify(user.getDescription()));
        values.put("dirty", 0);
        values.put("profileimageurl", user.getProfileImageUrl().toString());
        if (user.getWebsite() != null) {
            values.put("url", user.getWebsite().toString());
        }
        values.put("lastupdate", new Date().getTime() / 1000);
        values.put("account", accountId);
        values.put("isfollower", isFollower);
        try {
            return getDatabase().update("followers", values, "_id=" + user.getId(), null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mentions of one account, newest first.
     */
    public ArrayList<Tweet> DBMentions(int accountId) {
        UCLogger.i(TAG, "Tweets for Mentions");
        return getTweets("deleted=0 and account=" + accountId + " and  type=2", "created_at desc");
    }

    /**
     * Favourites of one account, excluding DMs, newest first.
     */
    public ArrayList<Tweet> DBgetFavorites(int accountId) {
        UCLogger.i(TAG, "Tweets for Favorites");
        return getTweets("deleted=0 and favorite=1 and account=" + accountId + " and type<>3", "created_at desc");
    }

    /**
     * Ids the user has blocked locally; a non-positive id or any error gives an empty list.
     */
    public List<Long> getBlocks(long userId) {
        try {
            if (userId <= 0) {
                return Collections.emptyList();
            }

            ArrayList<Long> blocks = new ArrayList<Long>();
            Cursor cur = null;
            try {
                cur = getDatabase().query("blocked_users", new String[]{"blocked_user_id"}, "user_id=" + userId, null, null, null, null);
                int count = cur.getCount();
                cur.moveToFirst();
                for (int i = 0; i < count; i++) {
                    blocks.add(cur.getLong(cur.getColumnIndex("blocked_user_id")));
                    cur.moveToNext();
                }
            } finally {
                if (cur != null && !cur.isClosed()) {
                    cur.close();
                }
            }
            return blocks;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * DM entities are stored under the wrapper's static current account id, not the id carried by
     * the message.
     */
    private void saveTweetEntities(DirectMessage msg) {
        saveEntities(msg.getMentions(), TwitterApiWrapper.account.getAccountId());
        saveEntities(msg.getHashtags(), TwitterApiWrapper.account.getAccountId());
        saveEntities(msg.getUrls(), TwitterApiWrapper.account.getAccountId());
        saveEntities(msg.getMediaEntities(), TwitterApiWrapper.account.getAccountId());
    }

    /**
     * A non-positive ownerId drops the owner filter, and a non-positive accountId drops the
     * account filter; with both dropped the selection is null and every entity is returned.
     */
    public ArrayList<TweetEntity> getEntities(long ownerId, long accountId) {
        String sql = null;
        if (ownerId > 0) {
            sql = "owner_id = " + ownerId;
        }

        if (accountId > 0) {
            if (sql == null) {
                sql = "account=" + accountId;
            } else {
                sql += " AND account=" + accountId;
            }
        }

        return getEntities(sql);
    }

    /**
     * Delegates to the account-only cleanup.
     */
    public void cleanupDbByAccountId(int account_id, long user_id) {
        cleanupDbByAccountId(account_id);
    }

    /**
     * Mutes the term with no subterm.
     */
    public void muteTerm(String term, int accountId, boolean needsSync) {
        muteTerm(term, null, accountId, needsSync);
    }

    /**
     * Turns entities rows into typed objects: 0 hashtag, 1 mention, 2 URL, 3 plain media, 4 and 5
     * video. Rows of any other type are skipped. The owner id is set after construction, because
     * recreateTweetEntities groups by it. Any exception returns null instead of a list.
     */
    public ArrayList<TweetEntity> getEntities(String sql) {
        SQLiteDatabase database = getDatabase();
        Cursor cur = null;
        try {
            cur = database.query("entities", TweetEntity.ENTITY_PROJECTION, sql, null, null, null, null);

            ArrayList<TweetEntity> entities = new ArrayList<TweetEntity>();
            while (cur.moveToNext()) {
                int type = cur.getInt(cur.getColumnIndex("type"));
                int start = cur.getInt(cur.getColumnIndex("idx_start"));
                int end = cur.getInt(cur.getColumnIndex("idx_end"));
                long ownerId = cur.getLong(cur.getColumnIndex("owner_id"));
                cur.getLong(cur.getColumnIndex("account"));

                TweetEntity entity;
                switch (type) {
                    case 0:
                        entity = new HashtagEntity(cur.getString(cur.getColumnIndex("hashtag_text")), start, end);
                        break;
                    case 1:
                        entity = new MentionEntity(cur.getString(cur.getColumnIndex("screen_name")),
                                cur.getString(cur.getColumnIndex("name")), start, end,
                                cur.getLong(cur.getColumnIndex("media_id")));
                        break;
                    case 2:
                        entity = new UrlEntity(cur.getString(cur.getColumnIndex("url")),
                                cur.getString(cur.getColumnIndex("display_url")),
                                cur.getString(cur.getColumnIndex("expanded_url")), start, end);
                        break;
                    case 3:
                        entity = new MediaEntity(cur.getString(cur.getColumnIndex("url")),
                                cur.getString(cur.getColumnIndex("media_url")),
                                cur.getString(cur.getColumnIndex("media_url_https")),
                                cur.getString(cur.getColumnIndex("display_url")),
                                cur.getString(cur.getColumnIndex("expanded_url")), 3,
                                start, end, cur.getLong(cur.getColumnIndex("media_id")),
                                cur.getString(cur.getColumnIndex("sizes")));
                        break;
                    case 4:
                    case 5:
                        entity = new VideoEntity(cur.getString(cur.getColumnIndex("url")),
                                cur.getString(cur.getColumnIndex("media_url")),
                                cur.getString(cur.getColumnIndex("media_url_https")),
                                cur.getString(cur.getColumnIndex("display_url")),
                                cur.getString(cur.getColumnIndex("expanded_url")),
                                type == 4 ? 4 : 5, start, end,
                                cur.getInt(cur.getColumnIndex("duration")),
                                cur.getLong(cur.getColumnIndex("media_id")),
                                cur.getString(cur.getColumnIndex("sizes")),
                                cur.getString(cur.getColumnIndex("aspect_ratio")),
                                cur.getString(cur.getColumnIndex("variants")));
                        break;
                    default:
                        entity = null;
                        break;
                }

                if (entity != null) {
                    entity.setOwnerId(ownerId);
                    entities.add(entity);
                }
            }
            return entities;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Stores the user with an explicit follower flag.
     */
    public boolean insertOrUpdateFollower(User user, int accountId, boolean isFollower) {
        return insertOrUpdateFollower(user.getId(), user.getName(), user.getScreenName(), accountId,
                user.getProfileImageUrl(), isFollower);
    }

    /**
     * Looks a cached follower up by user id, bound as a string parameter; null when absent.
     */
    public User DBgetFollower(long userId) {
        Cursor cur = null;
        User u = null;

        try {
            cur = getDatabase().query("followers",
                    new String[]{"_id",
                            "name",
                            "screenname",
                            "location",
                            "profileimageurl",
                            "url",
                            "lastupdate",
                            "dirty",
                            "is_in_circle"},
                    "_id=?",
                    new String[]{String.valueOf(userId)}, null, null, null);

            if (cur.moveToFirst()) {
                u = new User(cur.getLong(0),
                        cur.getString(1),
                        cur.getString(2),
                        cur.getString(3),
                        null,
                        cur.getString(4),
                        cur.getString(5),
                        false,
                        false,
                        null);
                int is_in_circle = cur.getInt(cur.getColumnIndex("is_in_circle"));
                u.setInCircle(is_in_circle != 0);
            }
        } catch (SQLException e) {
            UCLogger.e("Bridavik", e.toString());
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return u;
    }

    /**
     * No row limit.
     */
    public ArrayList<Tweet> getTweets(String sql, String orderBy) {
        return getTweets(sql, orderBy, null);
    }

    /**
     * Private so that the only instance comes from getInstance.
     */
    private TwitterApiPlus() {
    }

    /**
     * Deletes an account's favourite rows of every type.
     */
    private void cleanupFavorites(int accountId) {
        DBHelper.locksafeExecSQL(getDatabase(), "delete from tweetcache where favorite=1 and account=" + accountId + ";");
    }

    /**
     * Every non-deleted DM of all accounts, newest first.
     */
    public ArrayList<DirectMessage> DBgetAllDirectMessages() {
        return getDirectMessages("deleted=0", "id desc");
    }

    /**
     * DMs of one account, filtered by its user id as DM rows store it.
     */
    public ArrayList<DirectMessage> DBgetDirectMessages(TwitterAccount account) {
        return getDirectMessages("deleted=0 and account=" + account.getUserId(), "id desc");
    }

    /**
     * Empties the outbox for all accounts.
     */
    public void cleanUpOutbox() {
        DBHelper.locksafeExecSQL(getDatabase(), "delete from outbox;");
    }

    public void clearClients() {
        DBHelper.locksafeExecSQL(getDatabase(), "delete from clients;");
    }

    public void clearHashTags() {
        DBHelper.locksafeExecSQL(getDatabase(), "delete from hashtags;");
    }

    /**
     * Soft delete: the row stays but deleted=1 hides it from every reader that filters on
     * deleted=0.
     */
    public boolean deleteMessage(Long id) {
        try {
            DBHelper.locksafeExecSQL(getDatabase(), "update tweetcache set deleted=1 where id=" + id.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteTimelineState(String timeline, long accountId) {
        TimelineStateManager.getInstance().deleteTimelineState(timeline, accountId);
    }

    /**
     * Same soft delete as deleteMessage.
     */
    public boolean deleteTweet(Long id) {
        try {
            DBHelper.locksafeExecSQL(getDatabase(), "update tweetcache set deleted=1 where id=" + id.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Deprecated
    public TwitterAccount getAccount() {
        return accountManager.getActiveAccount();
    }

    public SQLiteDatabase getDB() {
        return getDatabase();
    }

    /**
     * Raw cursor over every follower row; the caller must close it. DBgetFollowers reads its
     * columns by these positions.
     */
    public Cursor getFollowerListCursor() {
        return getDatabase().query("followers",
                new String[]{"_id", "name", "screenname", "location", "profileimageurl", "url", "lastupdate", "dirty",
                        "is_in_circle"}, null, null, null, null, null);
    }

    public TimelineState getTimelineState(String timeline, long accountId) {
        return TimelineStateManager.getInstance().getTimelineState(timeline, accountId);
    }

    public TwitterApiWrapper getTwitterApi() {
        return api;
    }

    /**
     * True if the term is stored with an '@', '#' or '%' prefix added where missing.
     */
    public boolean isMutedBefore(String term, int accountId) {
        return isUserMutedBefore(term, accountId) || isHashtagMutedBefore(term, accountId) || isClientMutedBefore(term, accountId);
    }

    /**
     * Turns null into "" so text columns receive empty strings.
     */
    public String nullify(String value) {
        if (value != null) {
            return value;
        }
        return "";
    }

    public void removeAllTweetsByUsername(String screenname) {
        DBHelper.locksafeExecSQL(getDatabase(), "delete from tweetcache where user_screenname LIKE '"
                + (screenname == null ? null : screenname.replace("'", "''")) + "'");
    }

    public void resetCounter(String timeline) {
        getDatabase().delete("counters", "timeline='" + timeline + "'", null);
    }

    public void saveTimelineState(String timeline, long accountId, long messageId, long timestamp, int position, long offset) {
        TimelineStateManager.getInstance().saveTimelineState(timeline, accountId, messageId, timestamp, position, offset);
    }

    /**
     * Changes the page size shared by all callers until the next init or call.
     */
    public void setMaxTweets(int maxTweets) {
        MAX_TWEETS = maxTweets;
    }

    /**
     * Sets the sync flag of the mutes matching the screen name, ignoring case.
     */
    public void setMuteSyncFlag(String screenName, boolean needsSync) throws SQLiteException {
        DBHelper.locksafeExecSQL(getDatabase(),
                "update muted set sync=" + (needsSync ? 1 : 0) + " where screen_name='"
                        + (screenName == null ? null : screenName.replace("'", "''")) + "' COLLATE NOCASE;");
    }

    /**
     * Deletes the exact stored term, prefix included, ignoring case and on every account.
     */
    public void unMuteTerm(String term) {
        DBHelper.locksafeExecSQL(getDatabase(),
                "delete from muted where term='" + term.replace("'", "''") + "' COLLATE NOCASE;");
    }

    /**
     * Relationship states that getFriendshipStatus computes from the follow flags and the follower
     * cache.
     */
    public enum FriendshipStatus {
        NONE,
        FOLLOWING,
        FOLLOWING_BY,
        FOLLOWING_EACH_OTHER,
        PENDING_FRIENDSHIP_REQUEST,
        PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY
    }
}
