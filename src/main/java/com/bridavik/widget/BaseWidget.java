/*
 * Fills a shared item container with tweets, mentions and direct messages for the active account,
 * then asks widget subclasses to redraw. Each load entry point stores the context in the static
 * appContext and registers a redraw listener for its item type. It starts a background loader only
 * when that type is not already updating. Loaders read the local database first, sync with the
 * service when the cache is empty, stale or a refresh is forced, and then reread the database. On
 * completion they store the items in the container, broadcast a counters intent, and either notify
 * listeners or redraw directly.
 */
package com.bridavik.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.ImageCache;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.List;

public class BaseWidget extends AppWidgetProvider {

    /**
     * Action of the intent sent by sendCountersBroadcast after new items are stored; receivers
     * must match this exact string.
     */
    public static final String BROADCAST_ACTION_COUNTERS = "bridavik.broadcast.update.counters";
    protected static final String TAG = "BaseWidget";
    protected static final String TIMELINE_KEY_PREFIX = "widget_timeline";

    /**
     * 1000 * 30 * 60 = 1,800,000 ms, and the long suffix makes the product a long. When the newest
     * cached tweet is at least this old, DBTweetsLoader syncs.
     */
    protected static final long CACHE_MAX_AGE_MS = 1000*30*60l; //30 minutes
    protected static final int RETRY_COUNT = 2;
    protected static final int ITEM_LIMIT = 20;
    protected static int refreshCount = 0;

    /**
     * Static, so every provider instance shares it and each entry point overwrites it. Loader
     * callbacks use it for broadcasts and listener redraws, even though their params also carry a
     * context.
     */
    protected static Context appContext;

    protected boolean widgetEnabled = false;
    protected boolean updatePending = false;

    /**
     * Item-type keys passed to the container so that listeners and updating flags are kept
     * separate for each type.
     */
    static final int TYPE_TWEETS = 0;
    static final int TYPE_DIRECT_MESSAGES = 1;
    static final int TYPE_MENTIONS = 2;
    protected SharedPreferences preferences = null;


    /**
     * Process-wide singleton, so all widget instances and loaders read and write the same item
     * lists.
     */
    WidgetsItemsContainer items = WidgetsItemsContainer.getInstance();


    /* ************************************* REMOTE ICONS MANAGEMENT **********************************************************/

    /**
     * Load remote icon into a remote view using the image cache.
     *
     * @param remoteViews
     * @param viewId
     * @param cacheKeyBase
     * @param userID
     * @param iconUrl
     */
    protected static void loadRemoteIcon(RemoteViews remoteViews, int viewId, String cacheKeyBase, long userID, String iconUrl) {

        // The name depends only on the user id and the URL's extension, so two avatar URLs for one
        // user with the same extension map to the same file name.
        String fileName = buildImageFileName(cacheKeyBase, userID, iconUrl);
        ImageCache.assignRemoteImageToIcon(fileName, iconUrl, remoteViews, viewId,0,true);
    }

    /**
     * Builds cacheKeyBase + "_" + MD5 of the user id + extension, where the extension is
     * everything from the last '.'. An extension longer than four characters is replaced by
     * ".jpg". For example, ".png" (4) is kept, while ".jpeg" (5) or a URL ending "site.com/avatar"
     * (".com/avatar", 11) becomes ".jpg". The URL must contain a '.', because lastIndexOf
     * returning -1 makes substring throw.
     */
    static String buildImageFileName(String cacheKeyBase, long userID, String iconUrl) {
        String fileName;
        // sanity check just to not create problems with avatars with "extensions" cause its weird url
        if (iconUrl.substring(iconUrl.lastIndexOf('.')).length()>4) {
            fileName = cacheKeyBase + "_" + SimpleMD5.MD5(String.valueOf(userID)) + ".jpg";
        }
        else
            fileName = cacheKeyBase + "_" + SimpleMD5.MD5(String.valueOf(userID)) + iconUrl.substring(iconUrl.lastIndexOf('.'));
        return fileName;
    }

    /* ************************************* END REMOTE ICONS MANAGEMENT *****************************************************/


    protected void loadMentions(Context context, final int widgetId, AppWidgetManager appWidgetManager, boolean forceRefresh) {

        appContext = context;
        // The listener is added before any loader starts, so this widget is redrawn on page 0 when
        // the mentions load finishes, even if the load was started by an earlier call.
        items.addUpdateListener(new WidgetOnUpdateListener() {

            @Override
            public void onUpdateFinished() {

                updateWidgetLayout(appContext, widgetId, 0);
            }

        }, TYPE_MENTIONS);

        // Only one mentions load runs at a time; a call made while one is in flight just adds its
        // listener and waits for that result.
        if (!items.isUpdating(TYPE_MENTIONS)) {
            AsyncTask<TweetLoaderParams, Void, List<Tweet>> loader = new ScrollableMentionsLoader();
            loader.execute(new TweetLoaderParams(context, appWidgetManager, widgetId, forceRefresh));
            // Marks the type busy so that later calls skip starting a second loader.
            items.setUpdatingStatus(true, TYPE_MENTIONS);
        }
    }


    protected void loadTweets(Context context, final int widgetId, AppWidgetManager appWidgetManager, boolean forceRefresh) {

        appContext = context;

        // Same pattern as loadMentions, for the home timeline.
        items.addUpdateListener(new WidgetOnUpdateListener() {

            @Override
            public void onUpdateFinished() {
                updateWidgetLayout(appContext, widgetId, 0);
            }

        }, TYPE_TWEETS);

        if (!items.isUpdating(TYPE_TWEETS)) {
            // The Scrollable variant appends to the container rather than replacing the list.
            AsyncTask<TweetLoaderParams, Void, List<Tweet>> loader = new ScrollableTweetsLoader();
            loader.execute(new TweetLoaderParams(context, appWidgetManager, widgetId, forceRefresh));
            items.setUpdatingStatus(true, TYPE_TWEETS);
        }
    }


    protected void loadDirectMessages(Context context, final int widgetId, AppWidgetManager appWidgetManager, boolean forceRefresh) {

        appContext = context;

        // Same pattern as loadMentions, for direct messages.
        items.addUpdateListener(new WidgetOnUpdateListener() {

            @Override
            public void onUpdateFinished() {
                updateWidgetLayout(appContext, widgetId, 0);
            }

        }, TYPE_DIRECT_MESSAGES);

        if (!items.isUpdating(TYPE_DIRECT_MESSAGES)) {
            AsyncTask<TweetLoaderParams, Void, List<DirectMessage>> loader = new ScrollableDMLoader();
            loader.execute(new TweetLoaderParams(context, appWidgetManager, widgetId, forceRefresh));
            items.setUpdatingStatus(true, TYPE_DIRECT_MESSAGES);
        }
    }

    /**
     * Used by loadTweets. It overrides onPostExecute, so the superclass's setTweets and direct
     * redraw are skipped; results are appended and the tweets listeners are notified instead.
     */
    class ScrollableTweetsLoader extends DBTweetsLoader {

        @Override
        protected void onPostExecute(List<Tweet> result) {

            if (result != null && result.size() > 0) {
                List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();
                items.addAll(result);
                WidgetsItemsContainer.getInstance().addTweets(items);

                //broadcast counters
                sendCountersBroadcast(appContext);
                // true tells listeners the list changed. The else branch sends false so that
                // waiting widgets are still notified when nothing arrived, including when the
                // background step returned null after an error.
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, TYPE_TWEETS);
            } else {

                //also notify for an unchanged list
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, TYPE_TWEETS);
            }
        }
    }


    /**
     * Same flow as ScrollableTweetsLoader, but it appends mentions and notifies mentions
     * listeners.
     */
    class ScrollableMentionsLoader extends MentionsLoader {

        @Override
        protected void onPostExecute(List<Tweet> result) {
            if (result != null && result.size() > 0) {
                List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();
                items.addAll(result);
                WidgetsItemsContainer.getInstance().addMentions(items);
                WidgetsItemsContainer.getInstance().getWidgetMode(params.widgetId);
                //broadcast counters
                sendCountersBroadcast(appContext);
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, TYPE_MENTIONS);
            } else {

                //also notify for an unchanged list
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, TYPE_MENTIONS);
            }
        }

    }

    /**
     * Same flow again, for direct messages.
     */
    class ScrollableDMLoader extends DMLoader {
        @Override
        protected void onPostExecute(List<DirectMessage> result) {
            if (result != null && result.size() > 0) {
                List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();
                items.addAll(result);
                WidgetsItemsContainer.getInstance().addMessages(items);
                WidgetsItemsContainer.getInstance().getWidgetMode(params.widgetId);
                //broadcast counters
                sendCountersBroadcast(appContext);
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, TYPE_DIRECT_MESSAGES);
            } else {

                //also notify for an unchanged list
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, TYPE_DIRECT_MESSAGES);
            }
        }

    }



    /**
     * The account id is appended without a separator: account id 42 gives "widget_timeline42".
     */
    protected String getTimelineKey(TwitterAccount account) {
        return TIMELINE_KEY_PREFIX + String.valueOf(account.getAccountId());
    }




    /**
     * A forced refresh first shows a long toast. Then tweets, mentions and direct messages are
     * started in that order, each loading independently in the background.
     */
    protected void refreshWidget(Context context, int appWidgetId, boolean forceRefresh) {
        if (forceRefresh == true)
        {
            Toast.makeText(context, context.getString(R.string.widget_updating), Toast.LENGTH_LONG).show();
        }


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        appContext = context;

        loadTweets(context, appWidgetId, appWidgetManager, forceRefresh);
        loadMentions(context, appWidgetId, appWidgetManager, forceRefresh);
        loadDirectMessages(context, appWidgetId, appWidgetManager, forceRefresh);
    }


    @Override
    public void onEnabled(Context context) {

        appContext = context;
        super.onEnabled(context);
    }

    /**
     * The manager argument is not used here; refreshWidget fetches its own instance.
     */
    public void updateAppWidget(Context context,
                                AppWidgetManager appWidgetManager,
                                int appWidgetId, boolean forceRefresh) {
        appContext = context;
        refreshWidget(context, appWidgetId, forceRefresh);
    }

    public void updateCounters(Context context, int[] widgetIds) {

        // Redraws each listed widget from the container's current lists without loading anything;
        // an empty array does nothing.
        for (int widgetId : widgetIds) {
            // Getting the layout of the widget
            updateWidgetLayout(context, widgetId);
        }
    }

    /**
     * Called when a load finishes. A widget without pages redraws its one layout; paged widgets
     * override this to draw the given page.
     */
    public void updateWidgetLayout(Context context, int appWidgetId, int appLayoutID) {
        // This base version ignores the page id.
        updateWidgetLayout(context, appWidgetId);
    }

    /**
     * True when a refresh is forced or the time is at least CACHE_MAX_AGE_MS in the past. For
     * example, a tweet created 31 minutes ago (1,860,000 ms) counts as old. The time must be in
     * epoch milliseconds to compare with currentTimeMillis.
     */
    private boolean oldTweet(long time, boolean forceRefresh) {
        long age = System.currentTimeMillis() - time;
        if (forceRefresh || age >= CACHE_MAX_AGE_MS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Does nothing here, so redraw requests have no visible effect unless a subclass overrides it.
     */
    public void updateWidgetLayout(Context context, int appWidgetId) {
    }


    protected void sendCountersBroadcast(Context context) {
        // A null context, as appContext is before any entry point runs, skips the broadcast with
        // no error.
        if (context != null) {
            Intent intentStart = new Intent();
            intentStart.setAction(BROADCAST_ACTION_COUNTERS);
            intentStart.putExtra("EXTRA_COUNTERS", true);
            context.sendBroadcast(intentStart);
        }
    }

    /**
     * Returns 0 here, which is not a valid layout resource id.
     */
    public int getLayoutId() {

        return 0;
    }

    /**
     * Bundles the inputs of one load. Each loader keeps the first element in its params field so
     * that onPostExecute can redraw the widget that asked.
     */
    public static class TweetLoaderParams {
        Context context;
        AppWidgetManager widgetManager;
        int widgetId;
        boolean forceRefresh;

        public TweetLoaderParams(Context context, AppWidgetManager widgetManager, int widgetId, boolean forceRefresh) {
            this.context = context;
            this.widgetManager = widgetManager;
            this.widgetId = widgetId;
            this.forceRefresh = forceRefresh;
        }
    }

    /**
     * Appends only the unread tweets to list, keeping their order; both lists must be non-null.
     */
    protected void addUnreadTweets(List<Tweet> list, List<Tweet> tweets) {
        for (Tweet tw : tweets) {
            if (!tw.isRead) list.add(tw);
        }
    }



    /**
     * Same filter for direct messages.
     */
    protected void addUnreadDirectMessages(List<DirectMessage> list, List<DirectMessage> dms) {
        for (DirectMessage m : dms) {
            if (!m.isRead) list.add(m);
        }
    }

    /**
     * Loads the active account's home timeline, preferring the database and syncing only when
     * needed.
     */
    public class DBTweetsLoader extends AsyncTask<TweetLoaderParams, Void, List<Tweet>> {

        protected TweetLoaderParams params;

        @Override
        protected ArrayList<Tweet> doInBackground(TweetLoaderParams... params) {
            try {
                this.params = params[0];
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();

                // The result is read as newest-first: index 0 supplies both the age check and the
                // sync start id.
                ArrayList<Tweet> result = TwitterApiPlus.getInstance().DBgetTimeline(account.getAccountId(), -1);
                //only refresh the db if there is no data, the newest item is older than CACHE_MAX_AGE_MS or forceRefresh
                if (result == null || result.size() == 0 || oldTweet(result.get(0).getCreatedAt(), params[0].forceRefresh)) {
                    //update the db starting from the newest known tweet
                    long max_tweet_id = 0;
                    // The sync starts from the newest database tweet, else from the first tweet in
                    // the container, else from 0.
                    if (result != null && result.size() > 0)
                        max_tweet_id = result.get(0).id;
                    else if (WidgetsItemsContainer.getInstance().getTweets().size() > 0) {
                        max_tweet_id = WidgetsItemsContainer.getInstance().getTweets().get(0).id;
                    }
                    TwitterApiPlus.getInstance().updateTweets(false, account.getUserId(), max_tweet_id, true,
                            account.getUsername(),
                            BridavikApplication.getApp().getPrefs().isEnableTwitlongerAutoExpand(), false, getTimelineKey(account), account.getAccountId());

                    //reread database
                    result = TwitterApiPlus.getInstance().DBgetTimeline(account.getAccountId(), -1);
                }

                return result;
            } catch (Exception e) {
                // Any exception is logged and the task returns null, which onPostExecute treats as
                // no new data.
                e.printStackTrace();
                UCLogger.e(TAG, "WIDGETDEBUG error updating tweets", e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Tweet> result) {
            try {
                if (result != null) {
                    List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();
                    items.addAll(result);
                    // Replaces the tweet list wholesale, so even an empty result clears it.
                    WidgetsItemsContainer.getInstance().setTweets(items);

                    sendCountersBroadcast(appContext);
                }


                // Redraws even when the load failed, so the widget shows whatever the container
                // already holds.
                updateWidgetLayout(params.context, params.widgetId);
            } catch (Exception e) {
                UCLogger.e(TAG, "WIDGETDEBUG error updating timeline", e);
            }
        }

    }


    public class MentionsLoader extends AsyncTask<TweetLoaderParams, Void, List<Tweet>> {

        protected TweetLoaderParams params;

        @Override
        protected List<Tweet> doInBackground(TweetLoaderParams... params) {

            try {
                BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
                this.params = params[0];
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();

                List<Tweet> tweets = null;
                // Accounts with a positive user id read their own mentions; otherwise the query
                // without an account argument is used.
                if(account.getUserId()>0) {
                    tweets = TwitterApiPlus.getInstance().DBMentions(account.getAccountId());
                }
                else{
                    tweets = TwitterApiPlus.getInstance().DBMentions();
                }
                // The cache is returned as-is when it is non-empty and no refresh is forced;
                // unlike the timeline, there is no age check.
                if (tweets != null && tweets.size() != 0 && !params[0].forceRefresh) {
                    return tweets;
                } else {
                    //sync mentions, then reread the database
                    TwitterApiPlus.getInstance().updateAllMentions(false, prefs, false,-1L);
                    return TwitterApiPlus.getInstance().DBMentions(account.getAccountId());
                }

            } catch (Exception e) {
                e.printStackTrace();
                UCLogger.e(TAG,"WIDGETDEBUG error updating mentions",e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<Tweet> result) {

            // Empty or failed results leave the stored mentions untouched and skip both the redraw
            // and the broadcast.
            if (result != null && result.size() > 0) {

                WidgetsItemsContainer.getInstance().setMentions(new ArrayList<CommunicationEntity>(result));

                updateWidgetLayout(params.context, params.widgetId);
                sendCountersBroadcast(appContext);
            }
        }
    }


    public class DMLoader extends AsyncTask<TweetLoaderParams, Void, List<DirectMessage>> {

        protected TweetLoaderParams params;

        @Override
        protected List<DirectMessage> doInBackground(TweetLoaderParams... params) {

            try {

                this.params = params[0];
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();

                List<DirectMessage> dms = TwitterApiPlus.getInstance().DBgetDirectMessages(account);
                if (dms != null && dms.size() != 0 && !params[0].forceRefresh) {
                    return dms;
                } else {
                    //sync direct messages, then reread the database
                    long last_direct_message_id = new BridavikPreferences(params[0].context).getLastDirectMessageCheck(TwitterApiPlus.getInstance().getDB());
                    TwitterApiPlus.getInstance().UpdateAllDirectMessages(last_direct_message_id, null);
                    return TwitterApiPlus.getInstance().DBgetDirectMessages(account);
                }

            } catch (Exception e) {
                UCLogger.e(TAG,"WIDGETDEBUG ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<DirectMessage> result) {

            // As with mentions, an empty or failed result changes nothing and sends nothing.
            if (result != null && result.size() > 0) {

                WidgetsItemsContainer.getInstance().setDMs(new ArrayList<CommunicationEntity>(result));

                updateWidgetLayout(params.context, params.widgetId);
                sendCountersBroadcast(appContext);
            }
        }
    }

}
