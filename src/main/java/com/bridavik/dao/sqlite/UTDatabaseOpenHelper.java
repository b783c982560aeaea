/*
 * Defines the schema of the app's local SQLite database and builds or migrates it through
 * Android's SQLiteOpenHelper. Table names and the CREATE and ALTER statements are held as string
 * constants, and private helpers each drop and recreate one table or add columns to an existing
 * one, catching most SQL errors so one failed statement does not stop the steps after it. onCreate
 * runs the full set of create helpers for a new database. onUpgrade runs version-gated steps in
 * ascending order, and each applies when the stored version is below its threshold, so a database
 * several versions behind passes through every later step in turn. Some upgrade steps recreate the
 * tweet cache and entities tables or delete all account rows, which loses their data.
 */
package com.bridavik.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridavik.helper.DBHelper;
import com.solronex.helper.UCLogger;

/**
 * SQLiteOpenHelper compares the version stored in the database file with DATABASE_VERSION when the
 * database is first opened, then calls onCreate for a new file or onUpgrade for an older one.
 */
public class UTDatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version. A new
     * migration step needs an "old_version < N" block with N equal to the new value, and the
     * matching CREATE statement needs the same column so fresh installs get the same schema.
     */
    public static final int DATABASE_VERSION = 21;
    public static final String DATABASE_NAME = "twitdroid";

    /**
     * The CREATE and DROP statements below spell table names literally instead of using these
     * constants, so changing a constant does not rename the table those statements touch.
     */
    public static final String TABLE_COUNTERS = "counters";

    public static final String ACCOUNTS_TABLE = "accounts";

    public static final String CLIENTS_TABLE = "clients";
    public static final String HASHTAGS_TABLE = "hashtags";
    public static final String LISTS_TABLE = "subscribedlists";
    public static final String SETTINGS_TABLE = "settings";
    public static final String SAVEDSEARCHES_TABLE = "savedsearches";
    public static final String MUTE_TABLE = "muted";

    public static final String TABLE_TWEETCACHE = "tweetcache";
    public static final String TABLE_FBCACHE = "fbcache";

    public static final String OUTBOX_TABLE = "outbox";

    public static final String TABLE_ENTITIES = "entities";

    /**
     * Used only by createPurchaseTable to build the two purchase tables.
     */
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    public static final String UBCONFIG_TABLE = "ubconfig";
    public static final String FOLLOWERS_TABLE = "followers";
    public static final String TABLE_COLUMNSTATE = "column_state";
    public static final String TABLE_GAPS = "gaps";
    public static final String TABLE_BLOCKED_USERS = "blocked_users";

    /**
     * In createPurchaseTable the "_id" column is a TEXT primary key, not an integer row id.
     */
    final static String HISTORY_ID_COLUMN = "_id";
    final static String HISTORY_STATE_COLUMN = "state";
    final static String HISTORY_PRODUCT_ID_COLUMN = "productId";
    final static String HISTORY_PURCHASE_TIME_COLUMN = "purchaseTime";
    final static String HISTORY_DEVELOPER_PAYLOAD_COLUMN = "developerPayload";
    private static final String[] HISTORY_COLUMNS =
            { HISTORY_ID_COLUMN, HISTORY_PRODUCT_ID_COLUMN, HISTORY_STATE_COLUMN,
                    HISTORY_PURCHASE_TIME_COLUMN, HISTORY_DEVELOPER_PAYLOAD_COLUMN };

    /**
     * Aliases the history "_id" name, so both purchase tables are keyed on a text column called
     * "_id".
     */
    final static String PURCHASED_ID_COLUMN = HISTORY_ID_COLUMN;
    final static String PURCHASED_QUANTITY_COLUMN = "quantity";
    private static final String[] PURCHASED_COLUMNS =
            { PURCHASED_ID_COLUMN, PURCHASED_QUANTITY_COLUMN };

    private static final String TAG = "UTDatabaseOpenHelper";

    /**
     * The composite primary key keeps one saved row per timeline and account pair, and a second
     * insert for the same pair fails unless the caller replaces the row.
     */
    private static final String CREATE_TABLE_COLUMNSTATE = "create table column_state (timeline text not null, account_id integer not null, message_id integer not null, timestamp integer not null, yPos integer DEFAULT 0, PRIMARY KEY (timeline,account_id));";
    /**
     * No key or uniqueness constraint, so the same user_id and blocked_user_id pair can be stored
     * more than once.
     */
    private static final String CREATE_TABLE_BLOCKED_USERS = "create table blocked_users (user_id integer default 0, blocked_user_id integer default 0);";
    private static final String CREATE_TABLE_COUNTERS = "create table counters (timeline text not null, total_new integer not null, uncached integer not null);";
    /**
     * Ids and timestamps default to -1 rather than 0, and the primary key allows one gap row per
     * timeline and account.
     */
    private static final String CREATE_TABLE_GAPS = "create table gaps (timeline text not null, account_id integer not null, prev_id integer default -1, next_id integer default -1, prev_timestamp integer default -1, next_timestamp integer default -1, PRIMARY KEY (timeline,account_id));";
    /**
     * Already includes the sync column, so add_sync_to_muted_users only changes a muted table
     * created without it and fails harmlessly on this one.
     */
    public static final String CREATE_TABLE_MUTED_USERS = "create table muted (_id integer primary key AUTOINCREMENT, term text DEFAULT '',subterm text DEFAULT '',account_id integer NOT NULL,sync integer default 0);";
    /**
     * The UNIQUE constraint on client makes inserting a name that is already present fail, unless
     * the caller asks for a conflict policy.
     */
    public static final String CREATE_TABLE_CLIENTS = "create table clients (id integer primary key AUTOINCREMENT, client text UNIQUE DEFAULT '');";
    /**
     * vkey is the primary key, so the table holds at most one row per key.
     */
    public static final String CREATE_TABLE_SETTINGS = "create table settings (vkey text primary key , valtext text DEFAULT '', valnumber integer default '0');";
    public static final String CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches (id integer primary key AUTOINCREMENT, " +
            "searchstring text DEFAULT '',  " +
            "nearbysearch integer default '0',  " +
            "enablealert integer default '0', " +
            "account int(11) DEFAULT -1, " +
            "remote_id int(11)  UNIQUE DEFAULT -1 );";

    /**
     * Already contains every column that the ALTER constants below add, so a database built by
     * onCreate never needs them, and running them on it fails with a duplicate column error.
     */
    public static final String CREATE_TABLE_ACCOUNTS = "create table accounts(id integer primary key, " +
            "userfullname text DEFAULT '', " +
            "username text DEFAULT '', " +
            "password text DEFAULT '',"     +
            "enablessl integer default '0', " +
            "user_id integer default '0', " +
            "currently_active_account integer default '0', " +
            "is_protected integer default '0', " +
            "is_activated  integer default '0', " +
            "is_verified integer default '0', " +
            "oauth_token text DEFAULT '', " +
            "oauth_secret text DEFAULT '', " +
            "is_push_enabled integer default '0'," +
            "registration_token text DEFAULT ''," +
            "sync_session_id text DEFAULT '', " +
            "sync_desktop integer default 1," +
            "notification_sound text DEFAULT 'chime'," +
            "image_provider text DEFAULT 'native'," +
            "image_quality text DEFAULT '3'," +
            "sitestream_enabled integer DEFAULT 0," +
            "avatar_url text  DEFAULT ''," +
            "check_for_tweets integer DEFAULT 0," +
            "check_for_mentions integer DEFAULT 1," +
            "check_for_dm integer DEFAULT 1," +
            "check_favs integer DEFAULT 1," +
            "check_retweets integer DEFAULT 1," +
            "read_later_service text  DEFAULT 'Instapaper'," +
            "check_follows integer DEFAULT 1," +
            "quiet_from integer DEFAULT 0, " +
            "quiet_to integer DEFAULT 0," +
            "quiet_enabled integer DEFAULT 0," +
            "user_id_str text DEFAULT ''" +
            ");";

    /**
     * Applied only by onUpgrade to bring older accounts tables up to the column set of
     * CREATE_TABLE_ACCOUNTS. The defaults match that statement, so rows added by ALTER and rows in
     * a fresh table read alike.
     */
    public static final String ADD_IMAGE_PROVIDER_TO_ACCOUNTS  = "ALTER TABLE accounts ADD COLUMN image_provider TEXT DEFAULT 'native'";
    public static final String ADD_IMAGE_QUALITY_TO_ACCOUNTS  = "ALTER TABLE accounts ADD COLUMN image_quality TEXT DEFAULT '3'";
    public static final String ADD_SOUND_TO_ACCOUNTS     = "ALTER TABLE accounts ADD COLUMN notification_sound TEXT DEFAULT 'chime'";
    public static final String ADD_AVATAR_URL_TO_ACCOUNTS     = "ALTER TABLE accounts ADD COLUMN avatar_url TEXT DEFAULT ''";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS1     = "ALTER TABLE accounts ADD COLUMN check_for_tweets integer default 0;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS2     = "ALTER TABLE accounts ADD COLUMN check_for_mentions integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS3     = "ALTER TABLE accounts ADD COLUMN check_for_dm integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS4     = "ALTER TABLE accounts ADD COLUMN check_favs integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS5     = "ALTER TABLE accounts ADD COLUMN check_retweets integer default 1;";
    public static final String ADD_POLLING_SETTING_TO_ACCOUNTS6     = "ALTER TABLE accounts ADD COLUMN check_follows integer default 1;";
    public static final String ADD_SITESTREAM_SETTING_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN sitestream_enabled integer default 0";
    public static final String ADD_QUIET_SEETING_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN quiet_enabled integer default 0;";
    public static final String ADD_QUIET_SETTINGS_TO_ACCOUNTS_FROM     = "ALTER TABLE accounts ADD COLUMN quiet_from integer default 0;";
    public static final String ADD_QUIET_SETTINGS_TO_ACCOUNTS_TO     = "ALTER TABLE accounts ADD COLUMN quiet_to integer default 0;";
    public static final String ADD_READ_LATER_SERVICE_TO_ACCOUNTS = "ALTER TABLE accounts ADD COLUMN read_later_service TEXT DEFAULT 'Instapaper'";
    public static final String ADD_USER_ID_STR = "ALTER TABLE accounts ADD COLUMN user_id_str TEXT DEFAULT ''";

    /**
     * The primary key (id, account) lets the same tweet id be cached once for each account. The
     * quoted_* columns, including quoted_span, are already here, so the ALTER steps in onUpgrade
     * that add them fail on a table created from this statement.
     */
    private static final String CREATE_TABLE_TWEETCACHE = "create table tweetcache (id integer not null, sender_id int DEFAULT 0, " +
            "message text DEFAULT '', created_at integer DEFAULT 0, " +
            "deleted int(11) DEFAULT 0, " +
            "tsource text DEFAULT '', " +
            "purge int(11) DEFAULT 0, " +
            "user_name text DEFAULT '', " +
            "user_screenname text DEFAULT '', " +
            "user_avatar text DEFAULT '', " +
            "preview_url text DEFAULT '', " +
            "account int(11) DEFAULT -1, " +
            "readflag int(11) DEFAULT 0, " +
            "type int DEFAULT 0, " +
            "favorite  integer default 0, " +
            "target_user_id  integer default 0, " +
            "target_screenname text DEFAULT '', " +
            "target_username text DEFAULT '', " +
            "in_reply_to_status_id  integer default 0, " +
            "is_public int(11) DEFAULT 1, " +
            "verified int(11) DEFAULT 0, " +
            "retweet_count int(11) DEFAULT 0, " +
            "latitude REAL DEFAULT 0, " +
            "longitude REAL default 0, " +
            "location_name text DEFAULT '', " +
            "retweeted_status_id integer default 0, " +
            "retweeted_username text DEFAULT '', " +
            "is_outbox int(11) DEFAULT 0, " +
            "target_avatar text DEFAULT '',"+
            "spans text default '', " +
            "retweeted_screenname text DEFAULT '', " +
            "quoted_id  integer default 0, " +
            "quoted_text text DEFAULT '', " +
            "quoted_username text DEFAULT '', " +
            "quoted_screenname text DEFAULT '', " +
            "quoted_picture text DEFAULT '', " +
            "quoted_video  integer default 0, " +
            "quoted_media_count  integer default 0, " +
                "quoted_span text default '', " +
            "PRIMARY KEY (id, account));";

    /**
     * These indexes are dropped along with tweetcache whenever create_tweetcache drops the table,
     * which is why they can be recreated without IF NOT EXISTS.
     */
    private static final String CREATE_INDEX1 = "CREATE INDEX tweetcache1 ON tweetcache (created_at);";
    private static final String CREATE_INDEX2 = "CREATE INDEX tweetcache2 ON tweetcache (is_public);";
    private static final String CREATE_INDEX3 = "CREATE INDEX tweetcache3 ON tweetcache (deleted);";
    private static final String CREATE_INDEX5 = "CREATE INDEX tweetcache5 ON tweetcache (account);";
    private static final String CREATE_INDEX6 = "CREATE INDEX tweetcache6 ON tweetcache (type);";

    /**
     * After a tweetcache row is deleted, removes the entities rows that point to it. For example,
     * deleting tweet id 100 of account 2 deletes entities with owner_id 100 and account 2.
     * Dropping tweetcache also drops this trigger, so it has to be recreated after each cache
     * rebuild.
     */
    private static final String CREATE_ENTITIES_TRIGGER =
            "CREATE TRIGGER entities_delete_trigger AFTER DELETE ON tweetcache FOR EACH ROW "+
                    "BEGIN delete from entities where owner_id = OLD.id AND account = OLD.account; END;";

    private static final String CREATE_ENTITIES_INDEX = "CREATE INDEX entities_index ON entities (_id);";


    /**
     * Recreated at upgrade to version 20, which discards any rows still queued in the old outbox.
     */
    public static final String CREATE_TABLE_OUTBOX =
            "create table outbox (id integer primary key AUTOINCREMENT, " +
                    "message text DEFAULT '', " +
                    "mediaurl text DEFAULT '', " +
                    "errormessage text DEFAULT '',  " +
                    "account integer default '0', " +
                    "latitude REAL DEFAULT 0, " +
                    "longitude REAL default 0, " +
                    "messagetype int DEFAULT 0, " +
                    "recipientid int DEFAULT -1, " +
                    "place_id int DEFAULT 0" +
                    ");";

    //account could be def -1
    public static final String CREATE_TABLE_FOLLOWERS = "create table followers (_id integer primary key, " +
            "name text DEFAULT '', " +
            "screenname text DEFAULT '',"   +
            "location text DEFAULT '', " +
            "description text DEFAULT '', " +
            "profileimageurl text DEFAULT '',  "	+
            "url text DEFAULT '',"   +
            "lastupdate integer default '0',"   +
            "dirty integer default '0',"   +
            "device_updates integer default '0', "+
            "account int(11) DEFAULT -1,"+
            "is_in_circle int DEFAULT 0,"+
            "isfollower int DEFAULT 0"+
            ");";

    /**
     * uri is the primary key, so each list appears once across all accounts, even though the
     * account column is stored per row.
     */
    public static final String CREATE_TABLE_LISTS = "create table subscribedlists (uri text primary key, " +
            "listowner text DEFAULT '',  " +
            "account int(11) DEFAULT -1," +
            "listname text DEFAULT '',  " +
            "imageurl text DEFAULT '',  " +
            "is_public integer default '0',  " +
            "subscriber_count int(11) DEFAULT 0," +
            "member_count int(11) DEFAULT 0," +
            "enablenotification integer default '0' );";

    /**
     * hashtag is UNIQUE, so a repeated tag is rejected on insert, while id grows through
     * AUTOINCREMENT.
     */
    public static final String CREATE_TABLE_HASHTAGS =  "create table hashtags (id integer primary key AUTOINCREMENT, hashtag text UNIQUE DEFAULT '');";

    public static final String CREATE_TABLE_UB_CONFIG = "create table ubconfig (_id integer primary key AUTOINCREMENT, " +
            "tabid integer DEFAULT -1," +
            "fixed integer DEFAULT 0," +
            "hidden integer DEFAULT 0," +
            "param string DEFAULT ''," +
            "caption string DEFAULT ''," +
            "type integer default 0," +
            "themeitem integer default 0," +
            "iconUrl text, " +
            "icon integer default 0)";

    /**
     * Rows are keyed by (_id, account) and linked to their tweet through owner_id plus account.
     * That link is what CREATE_ENTITIES_TRIGGER uses to delete a tweet's entities with it.
     */
    private static final String CREATE_TABLE_ENTITIES = "CREATE TABLE entities (" +
            "     _id             INTEGER," +
            "    owner_id       INTEGER NOT NULL," +
            "    media_id       INTEGER DEFAULT 0," +
            "    idx_start       INTEGER," +
            "    idx_end         INTEGER," +
            "    media_url       TEXT DEFAULT ''," +
            "    media_url_https TEXT DEFAULT ''," +
            "    url             TEXT DEFAULT ''," +
            "    display_url     TEXT DEFAULT ''," +
            "    expanded_url    TEXT DEFAULT ''," +
            "    type            INTEGER," +

            "    sizes           TEXT DEFAULT ''," +
            "    aspect_ratio    TEXT DEFAULT ''," +
            "    variants        TEXT DEFAULT ''," +
            "    account int(11) DEFAULT -1," +
            "     duration        INTEGER DEFAULT 0," +
            "    hashtag_text    TEXT DEFAULT ''," +
            "    name            TEXT DEFAULT ''," +
            "    screen_name     TEXT DEFAULT ''," +
            "    user_id         INTEGER DEFAULT 0," +
            "    PRIMARY KEY (_id, account)" +
            ");";

    /**
     * Builds the purchase history and purchased item tables from the column constants. Nothing
     * here catches errors, so an existing table makes execSQL throw SQLiteException to the caller.
     */
    private void createPurchaseTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                + HISTORY_ID_COLUMN + " TEXT PRIMARY KEY, "
                + HISTORY_STATE_COLUMN + " INTEGER, "
                + HISTORY_PRODUCT_ID_COLUMN + " TEXT, "
                + HISTORY_DEVELOPER_PAYLOAD_COLUMN + " TEXT, "
                + HISTORY_PURCHASE_TIME_COLUMN + " INTEGER)");
        db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                + PURCHASED_ID_COLUMN + " TEXT PRIMARY KEY, "
                + PURCHASED_QUANTITY_COLUMN + " INTEGER)");
    }

    /**
     * Same drop-then-create pattern as the other create_ helpers: any existing hashtags rows are
     * lost, and on a new database the drop fails because the table does not exist yet.
     */
    private void create_hashtags(SQLiteDatabase db) {

        try {
            // No IF EXISTS, so this throws when the table is absent, and the catch below turns
            // that into a no-op.
            db.execSQL("drop table hashtags;");
        } catch (Exception e) {
            //ignore
        }

        try {
            db.execSQL(CREATE_TABLE_HASHTAGS);
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        }
    }

    /**
     * Drops and recreates clients, discarding stored client names, with the same error handling as
     * create_hashtags.
     */
    private void create_clients(SQLiteDatabase db) {
        try {
            db.execSQL("drop table clients;");
        } catch (Exception e) {
            //ignore
        }

        try {
            db.execSQL(CREATE_TABLE_CLIENTS);
        } catch (SQLiteException sqlEx) {
            sqlEx.printStackTrace();
        }
    }

    /**
     * Drops and recreates blocked_users; errors from either statement are printed and not
     * rethrown.
     */
    private void create_blocked_users_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table blocked_users;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_BLOCKED_USERS);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other helpers, a failed drop here prints a stack trace, so a new database logs
     * one trace for the missing counters table.
     */
    private void create_counters_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table counters;");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.execSQL(CREATE_TABLE_COUNTERS);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Create errors are swallowed without any log, so if the statement fails the table is simply
     * absent, with no trace left behind.
     */
    private void create_gaps(SQLiteDatabase db) {
        try {
            db.execSQL("drop table gaps;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_GAPS);
        } catch (SQLiteException e) {
            //ignore
        }
    }

    /**
     * Drops and recreates column_state, which discards every saved position; create errors are
     * ignored silently.
     */
    private void create_columnstate(SQLiteDatabase db) {
        try {
            db.execSQL("drop table column_state;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_COLUMNSTATE);
        } catch (SQLiteException e) {
            //ignore
        }
    }

    /**
     * Drops and recreates ubconfig, losing its rows; create errors are ignored silently.
     */
    private void create_config(SQLiteDatabase db) {

        try {
            db.execSQL("drop table ubconfig ;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_UB_CONFIG);
        } catch (SQLiteException e) {
            //ignore
        }

    }

    /**
     * Drops and recreates settings, losing every stored key; create errors are ignored silently.
     */
    private void create_settings(SQLiteDatabase db) {
        try {
            db.execSQL("drop table settings ;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_SETTINGS);
        } catch (SQLiteException e) {
            //ignore
        }
    }


    /**
     * Drops and recreates muted, which loses all muted terms; create errors are ignored silently.
     */
    private void create_muted_users(SQLiteDatabase db) {
        try {
            db.execSQL("drop table muted ;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_MUTED_USERS);
        } catch (SQLiteException e) {
            //ignore
        }
    }

    /**
     * Both catches handle only SQLiteException, so any other runtime exception from execSQL leaves
     * this method, unlike the helpers that catch Exception.
     */
    private void create_followers(SQLiteDatabase db) {
        try {
            db.execSQL("drop table followers;");
        } catch (SQLiteException sqlEx) {
            //ignore
        }

        try {
            db.execSQL(CREATE_TABLE_FOLLOWERS);
        } catch (SQLiteException sqlEx) {
            //ignore
        }
    }

    /**
     * Drops and recreates subscribedlists, losing stored lists; create errors are ignored
     * silently.
     */
    private void create_lists(SQLiteDatabase db) {
        try {
            db.execSQL("drop table subscribedlists ;");
        } catch (Exception e) {
            //ignore
        }

        try{
            db.execSQL(CREATE_TABLE_LISTS);
        } catch (SQLiteException e) {
            //ignore
        }

    }

    /**
     * Drops and recreates savedsearches, losing stored searches; create errors are ignored
     * silently.
     */
    private void create_saved_searches(SQLiteDatabase db) {
        try {
            db.execSQL("drop table savedsearches;");
        } catch (Exception e) {
            //ignore
        }

        try {
            db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
        } catch (SQLiteException sqlEx) {
            //ignore
        }
    }

    /**
     * Rebuilds the tweet cache from scratch, deleting all cached rows. The drop also removes the
     * old indexes and the entities trigger.
     */
    private void create_tweetcache(SQLiteDatabase db) {
        try {
            db.execSQL("drop table tweetcache;");
        } catch (Exception e) {

        }

        try {
            // The table and its five indexes share one try, so if the create fails, no index is
            // attempted. If an index fails, the ones after it are skipped but the table stays.
            db.execSQL(CREATE_TABLE_TWEETCACHE);
            db.execSQL(CREATE_INDEX1);
            db.execSQL(CREATE_INDEX2);
            db.execSQL(CREATE_INDEX3);
            db.execSQL(CREATE_INDEX5);
            db.execSQL(CREATE_INDEX6);
        } catch (SQLiteException sqlEx) {
            //ignore
        }
    }

    /**
     * Drops and recreates accounts; onUpgrade never calls this and keeps its accounts table,
     * adding columns with ALTER instead.
     */
    private void create_accounts(SQLiteDatabase db) {
        try {
            db.execSQL("drop table accounts;");
        } catch (SQLiteException sqlEx) {
            //ignore
        }

        try {
            // Unlike most helpers, a failed create is reported through UCLogger at error level.
            db.execSQL(CREATE_TABLE_ACCOUNTS);
        } catch (SQLiteException e) {
            UCLogger.e(TAG, "error creating accounts table: ", e);
        }

    }

    /**
     * Drops and recreates outbox; onCreate and the version 20 upgrade step both use it.
     */
    private void create_outbox(SQLiteDatabase db) {
        try {
            db.execSQL("drop table outbox;");
        } catch (Exception e) {
            //ignore
        }

        try {
            db.execSQL(CREATE_TABLE_OUTBOX);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one column to an existing accounts table. If the column already exists, the
     * SQLiteException is logged at info level and the upgrade continues.
     */
    private void add_sound_column_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_SOUND_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_SOUND_TO_ACCOUNTS);
        }
    }

    /**
     * Same single-column pattern: duplicate-column errors are logged and ignored.
     */
    private void add_image_provider_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_IMAGE_PROVIDER_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_IMAGE_PROVIDER_TO_ACCOUNTS);
        }
    }

    /**
     * Same single-column pattern for the image quality column.
     */
    private void add_image_quality_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_IMAGE_QUALITY_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_IMAGE_QUALITY_TO_ACCOUNTS);
        }
    }

    /**
     * Same single-column pattern for the avatar URL column.
     */
    private void add_avatar_column_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_AVATAR_URL_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_AVATAR_URL_TO_ACCOUNTS);
        }
    }

    /**
     * Same single-column pattern for the sitestream column.
     */
    private void add_sitestream_setting_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_SITESTREAM_SETTING_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_SITESTREAM_SETTING_TO_ACCOUNTS);
        }
    }

    /**
     * Same single-column pattern for the read-later service column.
     */
    private void add_read_later_service_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_READ_LATER_SERVICE_TO_ACCOUNTS);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_READ_LATER_SERVICE_TO_ACCOUNTS);
        }
    }


    /**
     * Each ALTER has its own try, so a column that already exists only skips that one statement.
     * For example, if check_for_dm is present, the other five columns are still added.
     */
    private void add_polling_settings_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS1);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS1);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS2);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS2);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS3);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS3);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS4);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS4);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS5);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS5);
        }
        try {
            db.execSQL(ADD_POLLING_SETTING_TO_ACCOUNTS6);
        } catch (SQLiteException sqlEx) {
            UCLogger.i("DB", "error creating db stuff" + ADD_POLLING_SETTING_TO_ACCOUNTS6);
        }
    }

    /**
     * The three ALTERs share one try, so if the first fails (for example quiet_from already
     * exists), quiet_to and quiet_enabled are not attempted.
     */
    private void add_quiet_settings_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_QUIET_SETTINGS_TO_ACCOUNTS_FROM);
            db.execSQL(ADD_QUIET_SETTINGS_TO_ACCOUNTS_TO);
            db.execSQL(ADD_QUIET_SEETING_TO_ACCOUNTS);
        } catch (SQLiteException e) {
            e.printStackTrace();
            UCLogger.i("UTDatabaseOpenHelper", "error creating db stuff");
        }
    }

    /**
     * All six ALTERs share one try that catches any Exception. The first column that already
     * exists stops the sequence, and every column after it is skipped.
     */
    private void add_quoted_fietds(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_text text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_username text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_screenname text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_picture text DEFAULT '';");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_video  integer default 0;");
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_media_count  integer default 0;");

        } catch (Exception e) {
            // the colums exist. this is bad.
            UCLogger.w("UTDatabaseOpenHelper", "Tried to insert duplicated column to tweetcache.");
        }
    }

    /**
     * Adds user_id_str to accounts; a failure is printed and logged, and the upgrade continues.
     */
    private void add_user_id_str_to_accounts(SQLiteDatabase db) {
        try {
            db.execSQL(ADD_USER_ID_STR);
        } catch (SQLiteException e) {
            e.printStackTrace();
            UCLogger.i("UTDatabaseOpenHelper", "error creating db stuff");
        }
    }

    /**
     * Builds every table for a new database. The drops inside each helper fail and are ignored
     * because nothing exists yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        create_accounts(db);
        create_hashtags(db);
        create_clients(db);
        create_settings(db);
        create_saved_searches(db);
        create_lists(db);
        create_followers(db);
        create_outbox(db);
        create_muted_users(db);
        create_config(db);
        create_tweetcache(db);
        create_columnstate(db);
        create_gaps(db);
        create_counters_table(db);
        create_blocked_users_table(db);
        // The entities table and its trigger are created after create_tweetcache, because the
        // trigger is attached to tweetcache.
        add_entities_table(db);
        add_entities_trigger(db);
    }

    /**
     * Blocks are plain ifs rather than else-ifs, so an old database runs every step from its
     * version up to 21. new_version is not read. No block tests below 6, 7 or 17, so those
     * versions only move the stored number forward.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        // After this rebuild the table already has every current column. From version 1, for
        // example, the later add_quoted_id and add_quoted_fietds steps hit existing columns and
        // their errors are caught.
        if (old_version < 2) create_tweetcache(db);
        if (old_version < 3) create_blocked_users_table(db);
        if (old_version < 4) add_sound_column_to_accounts(db);
        if (old_version < 5) {
            add_sitestream_setting_to_accounts(db);
            add_polling_settings_to_accounts(db);
        }
        if (old_version < 8) {
            add_avatar_column_to_accounts(db);
        }
        if (old_version < 9) {
            add_image_provider_to_accounts(db);
            add_image_quality_to_accounts(db);
        }
        if (old_version < 10) add_read_later_service_to_accounts(db);
        if (old_version < 11) add_quiet_settings_to_accounts(db);
        if (old_version < 12) add_sync_to_muted_users(db);
        if (old_version < 13) add_quoted_id(db);
        if (old_version < 14) add_quoted_fietds(db);
        if (old_version < 15) { // recreates the tweet cache and wipes all accounts
            create_tweetcache(db);
            // The entities table is recreated with the cache, and the trigger is added again
            // because dropping tweetcache removed it.
            add_entities_table(db);
            add_entities_trigger(db);
            try {
                // Both statements delete every row of accounts, since db.delete with a null where
                // clause matches all rows. The table and its columns stay, so later ALTER steps
                // still apply, and any exception is printed while the upgrade continues.
                DBHelper.locksafeExecSQL(db, "DELETE FROM accounts");
                db.delete(ACCOUNTS_TABLE, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ( old_version < 16 ) { // removes cached rows of type 3
            try {
                // Deletes cached rows whose type column equals 3. If the entities trigger exists,
                // their entity rows are removed with them.
                db.delete(TABLE_TWEETCACHE, "type=3", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (old_version < 18) { //WARNING: THIS RECREATES THE CACHE
            // When old_version is below 15, the cache has already been rebuilt above, so it is
            // dropped and built a second time here, with the trigger restored again.
            create_tweetcache(db);
            add_entities_table(db);
            add_entities_trigger(db);
        }
        if (old_version < 19) {
            // accounts is never dropped during upgrade, so this column has to be added with ALTER.
            add_user_id_str_to_accounts(db);
        }
        if (old_version < 20) {
            // Recreates outbox with the current columns, dropping any queued messages.
            create_outbox(db);
        }
        if (old_version < 21) {
            try {
                // Needed when tweetcache was last built without quoted_span, for example a
                // database at version 20. When an earlier step in this same run rebuilt the cache,
                // the column already exists, the statement throws, and only a warning is logged.
                db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_span text DEFAULT '';");
            } catch (Exception e) {
                // the colums exist. this is bad.
                UCLogger.w("UTDatabaseOpenHelper", "Tried to insert duplicated column to tweetcache.");
            }
        }
    }

    /**
     * Passes a null CursorFactory so the default cursor is used, and opens the database file named
     * DATABASE_NAME at DATABASE_VERSION.
     */
    public UTDatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The LONG type name gives the column NUMERIC affinity under SQLite's rules, while
     * CREATE_TABLE_TWEETCACHE declares quoted_id as integer.
     */
    private void add_quoted_id(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_id LONG DEFAULT 0;");
        } catch (SQLiteException e) {
            //the colums exist. this is bad.
        }
    }

    /**
     * Adds sync to muted tables created before version 12, defaulting existing rows to 0.
     */
    private void add_sync_to_muted_users(SQLiteDatabase db) {
        try {
            db.execSQL("alter table "+MUTE_TABLE+" add column sync integer default 0;");
        } catch (SQLiteException e) {
            //the colums exist. this is bad.
        }
    }

    /**
     * Drops and recreates entities, deleting every stored entity, then adds its index.
     */
    private void add_entities_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table entities;");
        } catch (Exception e) {
            //ignore
        }
        try {
            // The index shares the try with the create, so it is only attempted when the table is
            // created; any failure is printed and not rethrown.
            db.execSQL(CREATE_TABLE_ENTITIES);
            db.execSQL(CREATE_ENTITIES_INDEX);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CREATE TRIGGER has no IF NOT EXISTS, so this succeeds only when the trigger is absent, which
     * holds right after create_tweetcache has dropped the table; otherwise the error is printed
     * and ignored.
     */
    private void add_entities_trigger(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_ENTITIES_TRIGGER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
