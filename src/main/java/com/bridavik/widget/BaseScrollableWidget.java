/*
 * Drives a home-screen widget that shows the timeline, mentions or direct messages of the active
 * account. Broadcasts carrying this class's action strings come back through onReceive, which
 * switches the mode held in the shared items container, clears that mode's new-item counter and
 * rebuilds the layout. onUpdate loads all three feeds for each widget id before drawing.
 * updateWidgetLayout builds the RemoteViews with tab and toolbar buttons that broadcast back here,
 * and either binds a scrolling list backed by WidgetScrollService or fills fixed row slots through
 * populateEntryView one page at a time. When no account exists, both onUpdate and
 * updateWidgetLayout draw the logged-out layout instead.
 */
package com.bridavik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.replies.ReplyRecieversController;
import com.bridavik.helper.replies.ReplyRecieversViewController;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.ui.ImageCache;
import com.solronex.helper.util.TimeFormatUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BaseScrollableWidget extends BaseWidget {
    public static final String EXTRA_LIST_VIEW_ROW_NUMBER = "extra_row_number";

    /**
     * Mode and ACTION_ values are used as intent actions on broadcasts sent back to this same
     * class and matched in onReceive; EXTRA_PAGE carries the zero-based page to show.
     */
    public static final String MODE_TIMELINE = "mode_timeline";
    public static final String MODE_MENTIONS = "mode_mentions";
    public static final String MODE_DM = "mode_dm";
    public static final String ACTION_UP = "action_up";
    public static final String ACTION_DOWN = "action_down";
    public static final String ACTION_REFRESH = "action_refresh";
    public static final String ACTION_SEARCH = "action_search";
    public static final String ACTION_TWEET = "action_tweet";
    public static final String ACTION_MENU = "action_menu";
    public static final String EXTRA_PAGE = "extra_page";

    /**
     * Set to true at the start of each updateWidgetLayout call, before the branch that reads it.
     */
    private static boolean useRemoteAdapter;

    /**
     * Draws a minimal layout that opens the main screen when tapped, with text tinted in the
     * current theme's primary colour.
     */
    protected void showLoggedOutLayout(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x3_clear);
        final Intent launchIntent = new Intent(context, BridavikMain.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every logged-out widget shares one
        // PendingIntent for the launch intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tweetholder, pendingIntent);

        final BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
        remoteViews.setTextColor(R.id.text_title, theme.getPrimaryColor());
        remoteViews.setTextColor(R.id.text_content, theme.getPrimaryColor());

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents without a widget id fall back to INVALID_APPWIDGET_ID, which is then passed on
        // unchanged to the mode and layout calls.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (action != null) {
            if (action.equals(MODE_TIMELINE)) {
                // Mode numbers follow the comment in updateWidgetLayout: 0 timeline, 1 direct
                // messages, 2 mentions; switching always shows page 0 and clears that tab's
                // new-item badge.
                items.setWidgetMode(appWidgetId, 0);
                WidgetsItemsContainer.getInstance().newTweetsCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                // A refresh runs only when the newly selected mode has no items yet, so switching
                // back to an already loaded tab just redraws it.
                if (items.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId, false);
                }
            } else if (action.equals(MODE_MENTIONS)) {
                items.setWidgetMode(appWidgetId, 2);
                WidgetsItemsContainer.getInstance().newMentionsCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                if (items.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId, false);
                }
            } else if (action.equals(MODE_DM)) {
                items.setWidgetMode(appWidgetId, 1);
                WidgetsItemsContainer.getInstance().newDMCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                if (items.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId, false);
                }
            } else if (action.equals(ACTION_DOWN)) {
                // The target page was worked out and stored in the intent when the layout was
                // drawn, so no bounds check is needed here.
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                updateWidgetLayout(context, appWidgetId, page);
            } else if (action.equals(ACTION_UP)) {
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                updateWidgetLayout(context, appWidgetId, page);
                // Reaching page 0 by scrolling up also triggers a refresh, so newer items load
                // once the user is back at the top.
                if (page == 0) {
                    refreshWidget(context, appWidgetId, true);
                }
            } else if (action.equals(ACTION_REFRESH)) {
                refreshWidget(context, appWidgetId, true);
            } else if (action.equals(ACTION_SEARCH)) {
                ActivityHelper.showSearch(context);
            } else if (action.equals("widget_tweet_menu_action")) {
                // Reached from a row click in the scrolling list: the row's fill-in intent arrives
                // here through the template set in updateWidgetLayout.
                Intent menuIntent = WidgetsContextMenu.getIntent(context);
                // fillIn merges the clicked row's extras into the context-menu intent before the
                // activity starts.
                menuIntent.fillIn(intent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle extras = menuIntent.getExtras();
                if (extras != null) {
                    // Each extra's key, value and class name is written to the error log before
                    // the activity starts.
                    Set<String> keys = extras.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object obj = extras.get(key);
                        Log.e("BaseWidget", String.format("!!!!! %s %s (%s)", key,
                                obj.toString(), obj.getClass().getName()));
                    }
                }
                context.startActivity(menuIntent);
            }
        }
        // Runs for every intent, including the custom actions already handled above, so the base
        // class still sees standard widget broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // With no accounts, every widget id gets the logged-out layout and no feed is loaded.
        if (AccountManager.getInstance().getAccounts().size() == 0) {
            for (int appWidgetId : appWidgetIds) {
                showLoggedOutLayout(context, appWidgetId);
            }
        } else {
            for (int appWidgetId : appWidgetIds) {
                // All three feeds load for each widget, whatever its current mode, so switching
                // tabs later can show data without waiting.
                loadTweets(context, appWidgetId, appWidgetManager, false);
                loadMentions(context, appWidgetId, appWidgetManager, false);
                loadDirectMessages(context, appWidgetId, appWidgetManager, false);
                updateWidgetLayout(context, appWidgetId);
            }
        }
    }

    /**
     * Fills one of four fixed row slots: entityNumber 0 to 3 picks the slot's view ids, a null
     * entity hides the row, and otherwise the sender, avatar, text, time, retweet or reply info
     * and theme colours are set. A click on the text, sender or avatar opens the context menu for
     * that entity. Any entity that is not a Tweet is cast to DirectMessage.
     */
    public void populateEntryView(RemoteViews updateViews, CommunicationEntity entity, int entityNumber, Context context, Bundle extras) {
        final BaseThemeParameters additionalThemeParameters = ThemeHelper.getAdditionalThemeParameters();
        int viewId0 = 0;
        int viewId1 = 0;
        int viewId2 = 0;
        int viewId3 = 0;
        int viewId4 = 0;
        int viewId5 = 0;
        int viewId6 = 0;
        int viewId7 = 0;
        // For entityNumber outside 0 to 3 every id stays 0, so there is no valid slot to write
        // into.
        switch (entityNumber) {
            case 0:
                viewId0 = R.id.TextReplyTo0;
                viewId1 = R.id.TextTouitFrom0;
                viewId2 = R.id.ImageFromTouit0;
                viewId3 = R.id.TextTouitTime0;
                viewId4 = R.id.LinearLayoutTweet1;
                viewId5 = R.id.TextTouitSender0;
                viewId6 = R.id.TextTouitText0;
                viewId7 = R.id.ImageRetweet0;
                break;
            case 1:
                viewId0 = R.id.TextReplyTo1;
                viewId1 = R.id.TextTouitFrom1;
                viewId2 = R.id.ImageFromTouit1;
                viewId3 = R.id.TextTouitTime1;
                viewId4 = R.id.LinearLayoutTweet2;
                viewId5 = R.id.TextTouitSender1;
                viewId6 = R.id.TextTouitText1;
                viewId7 = R.id.ImageRetweet1;
                break;
            case 2:
                viewId0 = R.id.TextReplyTo2;
                viewId1 = R.id.TextTouitFrom2;
                viewId2 = R.id.ImageFromTouit2;
                viewId3 = R.id.TextTouitTime2;
                viewId4 = R.id.LinearLayoutTweet3;
                viewId5 = R.id.TextTouitSender2;
                viewId6 = R.id.TextTouitText2;
                viewId7 = R.id.ImageRetweet2;
                break;
            case 3:
                viewId0 = R.id.TextReplyTo3;
                viewId1 = R.id.TextTouitFrom3;
                viewId2 = R.id.ImageFromTouit3;
                viewId3 = R.id.TextTouitTime3;
                viewId4 = R.id.LinearLayoutTweet4;
                viewId5 = R.id.TextTouitSender3;
                viewId6 = R.id.TextTouitText3;
                viewId7 = R.id.ImageRetweet3;
                break;
        }
        if (entity == null) {
            // INVISIBLE keeps the row's space, so the rows below stay in place when a page holds
            // fewer than four items.
            updateViews.setViewVisibility(viewId4, View.INVISIBLE);
            return;
        } else {
            updateViews.setViewVisibility(viewId4, View.VISIBLE);
        }
        updateViews.setTextViewText(viewId5, entity.user_name + " @" + entity.user_screenname);

        boolean showRetweet = false;
        if (entity instanceof Tweet) {
            Tweet tweet = (Tweet) entity;
            // A positive retweeted_status_id marks a retweet, which shows the "retweeted by" line
            // with the retweeter's name.
            if (tweet.retweeted_status_id > 0) {
                showRetweet = true;
            }
            updateViews.setViewVisibility(viewId7, showRetweet ? View.VISIBLE : View.INVISIBLE);
            String userAvatar = tweet.getUser_avatar();
            String hash = tweet.getAvatarHash();
            // The avatar is looked up by its hash and URL at size 72 and written straight into the
            // row's image view.
            ImageCache.assignRemoteImageToIcon(hash, userAvatar, updateViews, viewId2, 72, false);
            if (tweet.retweeted_status_id > 0) {
                updateViews.setTextViewText(viewId1, CrashAvoidanceHelper.getString(context, R.string.general_retweeted_by) + " " + tweet.retweeted_username);
                updateViews.setViewVisibility(viewId7, View.VISIBLE);
                updateViews.setViewVisibility(viewId1, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(viewId7, View.GONE);
                updateViews.setViewVisibility(viewId1, View.GONE);
            }
            // Any in_reply_to_status_id of 0 or more counts as a reply. The reply user is put back
            // in front of the text so the extractor sees the full list of addressed users, those
            // users are filtered out of the text shown in the row, and the reply-to label is
            // filled through the controller's callback.
            if (tweet.in_reply_to_status_id > -1) {
                updateViews.setViewVisibility(viewId7, View.VISIBLE);
                ReplyRecieversController recController = new ReplyRecieversViewController(BridavikApplication.getApp().getApplicationContext());
                ReplyToExtractor replyExtractor = new ReplyToExtractor();
                replyExtractor.extract("@" + tweet.reply_user + " " + tweet.getText());
                List users = replyExtractor.getReplyToUsers();
                updateViews.setTextViewText(viewId6, ReplyToExtractor.filterSpannable(entity.text, users));
                // The lambda needs a final copy of the slot's reply-to view id.
                final int replyToViewId = viewId0;
                recController.init(BridavikApplication.getApp().getApplicationContext(), "@" + tweet.reply_user + " " + tweet.getText(), users, (usersL, message, links) -> updateViews.setTextViewText(replyToViewId, message));
            } else {
                updateViews.setTextViewText(viewId6, entity.text);
                updateViews.setViewVisibility(viewId7, View.GONE);
            }
        } else {
            // Direct messages have no retweet or reply data, so both of those views are removed
            // and only the avatar is set.
            DirectMessage tweet = (DirectMessage) entity;
            ImageCache.assignRemoteImageToIcon(tweet.getAvatarHash(), tweet.getUser_avatar(), updateViews, viewId2, 72, false);
            updateViews.setViewVisibility(viewId7, View.GONE);
            updateViews.setViewVisibility(viewId1, View.GONE);
        }

        // Shows the creation time as a relative distance rather than a timestamp.
        updateViews.setTextViewText(viewId3, TimeFormatUtils.getCreatedAsDistance(entity.createdAt));

        updateViews.setTextColor(viewId5, additionalThemeParameters.getTweetNameColor());
        updateViews.setTextColor(viewId6, additionalThemeParameters.getPrimaryColor());
        updateViews.setTextColor(viewId5, additionalThemeParameters.getTweetNameColor());

        // Any theme whose module name is not "dark" (case ignored) gets an opaque white row; the
        // dark theme gets near-black at alpha 0x80, about half transparent.
        if (!additionalThemeParameters.moduleName.equalsIgnoreCase("dark")) {
            updateViews.setInt(viewId4, "setBackgroundColor", Color.argb(0xff, 0xff, 0xff, 0xff));
            updateViews.setTextColor(viewId1, additionalThemeParameters.getSecondaryColor());
            updateViews.setTextColor(viewId3, additionalThemeParameters.getSmallTextColor());
        } else {
            updateViews.setInt(viewId4, "setBackgroundColor", Color.argb(0x80, 0x11, 0x11, 0x11));
            updateViews.setTextColor(viewId1, additionalThemeParameters.getSmallTextColor());
            updateViews.setTextColor(viewId3, additionalThemeParameters.getSmallTextColor());
        }

        Intent intent = WidgetsContextMenu.getIntent(context);
        // PendingIntents are matched on action, data and component but not extras, so a random
        // action keeps each row's intent separate; without it every row would share one
        // PendingIntent and open the last row's entity.
        intent.setAction("" + Math.random());
        if (entity instanceof Tweet) {
            intent.putExtra("EXTRA_STATUS_ID", entity.id);
            intent.putExtra("EXTRA_TWEET", entity);
            intent.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.TWEET);
        }
        if (entity instanceof DirectMessage) {
            intent.putExtra("EXTRA_MESSAGE", entity);
            intent.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.DM);
        }
        // Caller extras such as the TabName set in updateWidgetLayout are added on top of the
        // entity extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Request code 0 is shared by all rows; the unique action set above is what keeps their
        // PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(viewId6, pendingIntent);
        updateViews.setOnClickPendingIntent(viewId5, pendingIntent);
        updateViews.setOnClickPendingIntent(viewId2, pendingIntent);

    }

    /**
     * Number of row slots filled per page in the paged layout; populateEntryView has slots for at
     * most four.
     */
    protected int getItemsPerPage() {
        return 4;
    }

    @Override
    public void updateWidgetLayout(Context context, int appWidgetId) {
        // The base class runs its own update first; this class then redraws from page 0.
        super.updateWidgetLayout(context, appWidgetId);
        updateWidgetLayout(context, appWidgetId, 0);
    }

    @Override
    public void updateWidgetLayout(Context context, int appWidgetId, int page) {
        // Checked on every redraw, so removing the last account turns the next redraw into the
        // logged-out layout.
        if (AccountManager.getInstance().getAccounts().size() == 0) {
            showLoggedOutLayout(context, appWidgetId);
            return;
        }
        final BaseThemeParameters additionalThemeParameters = ThemeHelper.getAdditionalThemeParameters();

        // Reset here, so the list branch below is the one this method takes.
        useRemoteAdapter = true;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_new);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Using this.getClass() routes the tab broadcasts to whichever subclass is running, not to
        // this base class.
        Intent timelineIntent = new Intent(context, this.getClass());
        timelineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        timelineIntent.setAction(MODE_TIMELINE);
        // The widget id is both an extra and the request code, so two widgets get separate
        // PendingIntents and each tab switches only its own widget.
        remoteViews.setOnClickPendingIntent(R.id.ButtonTimeline,
                PendingIntent.getBroadcast(context, appWidgetId, timelineIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        Intent mentionsIntent = new Intent(context, this.getClass());
        mentionsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        mentionsIntent.setAction(MODE_MENTIONS);
        remoteViews.setOnClickPendingIntent(R.id.ButtonMentions,
                PendingIntent.getBroadcast(context, appWidgetId, mentionsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        Intent dmIntent = new Intent(context, this.getClass());
        dmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dmIntent.setAction(MODE_DM);
        remoteViews.setOnClickPendingIntent(R.id.ButtonMessages,
                PendingIntent.getBroadcast(context, appWidgetId, dmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        Intent refreshIntent = new Intent(context, this.getClass());
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Built with flags 0, unlike the tab buttons, which use FLAG_UPDATE_CURRENT.
        remoteViews.setOnClickPendingIntent(R.id.ButtonRefresh,
                PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, 0));

        Intent tweetIntent = new Intent(context, SendTweet.class);
        tweetIntent.setAction(ACTION_TWEET);
        remoteViews.setOnClickPendingIntent(R.id.ButtonNewTweet,
                PendingIntent.getActivity(context, appWidgetId, tweetIntent, 0));
        Intent searchIntent = new Intent(context, this.getClass());
        searchIntent.setAction(ACTION_SEARCH);
        searchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        remoteViews.setOnClickPendingIntent(R.id.ButtonSearch,
                PendingIntent.getBroadcast(context, appWidgetId, searchIntent, 0));

        Intent launchIntent = new Intent(context, BridavikMain.class);
        remoteViews.setOnClickPendingIntent(R.id.ButtonLogo,
                PendingIntent.getActivity(context, appWidgetId, launchIntent, 0));

        String title = "";
        // Carries the TabName of the current mode into each row's click intent through
        // populateEntryView.
        Bundle extras = new Bundle();
        // widget modes: 0 timeline, 1 direct messages, 2 mentions
        switch (items.getWidgetMode(appWidgetId)) {
            case 0:
                title = CrashAvoidanceHelper.getString(context, R.string.general_timeline);
                remoteViews.setInt(R.id.ButtonTimeline, "setBackgroundResource",
                        R.drawable.widget_tab_active);
                remoteViews.setInt(R.id.ButtonMentions, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                remoteViews.setInt(R.id.ButtonMessages, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                extras.putString("TabName", "TAB_TIMELINE");
                break;
            case 2:
                title = CrashAvoidanceHelper.getString(context, R.string.general_mentions);
                remoteViews.setInt(R.id.ButtonTimeline, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                remoteViews.setInt(R.id.ButtonMentions, "setBackgroundResource",
                        R.drawable.widget_tab_active);
                remoteViews.setInt(R.id.ButtonMessages, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                extras.putString("TabName", "TAB_MENTIONS");
                break;
            case 1:
                title = CrashAvoidanceHelper.getString(context, R.string.general_directs);
                remoteViews.setInt(R.id.ButtonTimeline, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                remoteViews.setInt(R.id.ButtonMentions, "setBackgroundResource",
                        R.drawable.widget_tab_inactive);
                remoteViews.setInt(R.id.ButtonMessages, "setBackgroundResource",
                        R.drawable.widget_tab_active);
                extras.putString("TabName", "TAB_DIRECT_MESSAGES");
                break;
        }
        remoteViews.setTextViewText(R.id.widget_mode_label, title);

        remoteViews.setTextColor(R.id.widget_mode_label, additionalThemeParameters.getPrimaryColor());
        remoteViews.setTextColor(R.id.widget_account_label, additionalThemeParameters.getSecondaryColor());
        // The active account is turned into a string and shown with an "@" in front.
        remoteViews.setTextViewText(R.id.widget_account_label,
                "@" + AccountManager.getInstance().getActiveAccount());

        remoteViews.setTextViewText(R.id.tweetcount, Integer.toString(items.newTweetsCount));
        remoteViews.setTextViewText(R.id.mentioncount, Integer.toString(items.newMentionsCount));
        remoteViews.setTextViewText(R.id.dmscount, Integer.toString(items.newDMCount));
        // A badge is shown only while its counter is above zero; INVISIBLE keeps its space in the
        // tab.
        remoteViews.setViewVisibility(R.id.tweetcount, items.newTweetsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.mentioncount, items.newMentionsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.dmscount, items.newDMCount > 0 ? View.VISIBLE : View.INVISIBLE);

        remoteViews.setInt(R.id.LinearLayoutTop, "setBackgroundResource",
                additionalThemeParameters.getWidgetRoundedCornersTop());
        remoteViews.setInt(R.id.LinearLayoutBottom, "setBackgroundResource",
                additionalThemeParameters.getWidgetRoundedCornersBottom());

        remoteViews.setImageViewResource(R.id.ButtonNewTweet, additionalThemeParameters.getComposeDrawableResourceId());
        remoteViews.setImageViewResource(R.id.ButtonSearch, additionalThemeParameters.getSearchDrawableResourceId());
        remoteViews.setImageViewResource(R.id.ButtonTimelineImage, additionalThemeParameters.getHomeDrawableResourceId());
        remoteViews.setImageViewResource(R.id.ButtonMentionsImage, additionalThemeParameters.getMentionsDrawableResourceId());
        remoteViews.setImageViewResource(R.id.ButtonMessagesImage, additionalThemeParameters.getDirectDrawableResourceId());
        // List mode: a RemoteViewsService supplies the rows and the widget scrolls by itself.
        if (useRemoteAdapter) {
            // hide the messages tab when the widget sits on the lock screen
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            boolean keyguard = false;
            // The host category is read only when present; without it the widget is treated as a
            // home-screen widget and keeps the messages tab.
            if (options.containsKey("appWidgetCategory")) {
                int category = options.getInt("appWidgetCategory", -1);
                keyguard = (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
            }
            if (keyguard) {
                remoteViews.setViewVisibility(R.id.ButtonMessages, View.GONE);
            }

            remoteViews.setImageViewResource(R.id.ButtonRefresh,
                    additionalThemeParameters.getRefreshDrawableResourceId());

            // The manual scroll buttons are removed here because the list scrolls on its own.
            remoteViews.setViewVisibility(R.id.ButtonScrollDown, View.GONE);
            remoteViews.setViewVisibility(R.id.ButtonScrollUp, View.GONE);
            remoteViews.setViewVisibility(R.id.LinearLayoutBottomInfo, View.VISIBLE);

            Intent adapter = new Intent(context, WidgetScrollService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras compare as equal, so putting the intent's own URI
            // form into its data makes it unique per widget id; without that, widgets could share
            // one list factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setViewVisibility(R.id.list_scrollable, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_list_noscroll, View.GONE);
            remoteViews.setRemoteAdapter(R.id.list_scrollable, adapter);

            Intent toastIntent = new Intent(context, this.getClass());
            toastIntent.setAction("widget_tweet_menu_action");
            // Rows supply only fill-in intents; clicks are merged into this template and arrive in
            // onReceive as widget_tweet_menu_action.
            remoteViews.setPendingIntentTemplate(R.id.list_scrollable, PendingIntent.getBroadcast(context, 0, toastIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Tells the host the list data changed so the service's factory reloads its rows.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_scrollable);

        } else {

            remoteViews.setImageViewResource(R.id.ButtonScrollUp,
                    additionalThemeParameters.getWidgetScrollUpDrawableResourceId());
            remoteViews.setImageViewResource(R.id.ButtonScrollDown,
                    additionalThemeParameters.getWidgetScrollDownDrawableResourceId());

            remoteViews.setViewVisibility(R.id.widget_list_noscroll, View.VISIBLE);
            // The row index is page * getItemsPerPage() + entityNumber. With 10 items and page 2,
            // slots 0 and 1 show items 8 and 9, and slot 2 asks for item 10, which throws and is
            // caught.
            for (int entityNumber = 0; entityNumber < getItemsPerPage(); entityNumber++) {
                try {
                    populateEntryView(remoteViews, items.getItems(appWidgetId).get(
                            page * getItemsPerPage() + entityNumber), entityNumber,
                            context, extras);
                } catch (Exception e) {
                    // Any exception while filling a slot, including an index past the end, hides
                    // that row.
                    populateEntryView(remoteViews, null, entityNumber, context, extras);
                }
            }
            remoteViews.setViewVisibility(R.id.widget_list_msgs_layout, View.GONE);
            // Subclasses that show 1 or 3 rows per page remove the unused slots so they take no
            // space.
            if (getItemsPerPage() == 1) {
                remoteViews.setViewVisibility(R.id.LinearLayoutTweet2, View.GONE);
                remoteViews.setViewVisibility(R.id.LinearLayoutTweet3, View.GONE);
                remoteViews.setViewVisibility(R.id.LinearLayoutTweet4, View.GONE);
            } else if (getItemsPerPage() == 3) {
                remoteViews.setViewVisibility(R.id.LinearLayoutTweet4, View.GONE);
            }

            Intent intentDown = new Intent(context, this.getClass());
            intentDown.setAction(ACTION_DOWN);
            intentDown.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The down button stays on the current page when the last item's index is below the
            // next page's first index. With 10 items and 4 per page: page 1 gives 9 < 8, false, so
            // next page 2; page 2 gives 9 < 12, so it stays on 2.
            int realPage = items.getItems(appWidgetId).size() - 1 < (page + 1) * getItemsPerPage() ? page : page + 1;
            intentDown.putExtra(EXTRA_PAGE, realPage);
            remoteViews.setOnClickPendingIntent(R.id.ButtonScrollDown,
                    PendingIntent.getBroadcast(context, appWidgetId, intentDown,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            Intent intentUp = new Intent(context, this.getClass());
            intentUp.setAction(ACTION_UP);
            intentUp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The up target never goes below 0, and reaching page 0 triggers a refresh in
            // onReceive.
            realPage = page > 0 ? page - 1 : 0;
            intentUp.putExtra(EXTRA_PAGE, realPage);

            remoteViews.setOnClickPendingIntent(R.id.ButtonScrollUp,
                    PendingIntent.getBroadcast(context, appWidgetId, intentUp,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Sends the complete layout, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean refresh) {
        // Only stores the context in the static BaseWidget.appContext; nothing is drawn here, and
        // the refresh flag is not read.
        BaseWidget.appContext = context;
    }

}
