/*
 * Builds, posts and cancels Android status-bar notifications for mentions, replies, tweets,
 * quotes, direct messages, favorites, retweets and follows. showNotification first drops any
 * message id already seen in the last minute, using the static shownMessageTimes map. It then
 * builds the tap target with buildContentIntent, picks a sound from the recipient account's
 * settings and quiet hours, adds action buttons, and hands the built Notification to
 * NotificationHelper.notify. notify and the clear methods share one rule for notification ids,
 * sanitizeMessageIdForNotification, which depends on the collapse preference. When collapsing is
 * on, a per-type counter in multiprocess SharedPreferences feeds the notification's number, and
 * the clear methods that take a notification type reset that counter.
 */
package com.bridavik.helper.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.SingleTweetActivity;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.service.FavoriteService;
import com.bridavik.service.RetweetService;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default INotificationHelper implementation; it holds no instance fields, so all instances share
 * the static dedupe map and the per-type counters stored in preferences.
 */
public class BaseNotificationHelper implements INotificationHelper {

    /**
     * Age limit for shownMessageTimes entries: 1000 * 60 * 1 = 60000 ms of elapsedRealtime, so a
     * repeated message id is suppressed for one minute after it was first shown.
     */
    private static final long MESSAGES_MAXLIFE = 1000 * 60 * 1;

    protected static final String TAG = "Notificationhelper";

    /**
     * Maps a message id to the elapsedRealtime at which it was shown; it is static so duplicates
     * are caught across instances, and concurrent so iterating it in cleanup does not throw while
     * other threads modify it.
     */
    protected static ConcurrentHashMap<Long, Long> shownMessageTimes = new ConcurrentHashMap();

    /**
     * Reads, increments and synchronously commits the counter stored under
     * "current_notification_count_for_type" plus the type ordinal, e.g. ordinal 3 uses key
     * "current_notification_count_for_type3"; a missing key counts as 0, so the first call returns
     * 1.
     */
    private int increaseAndGetLatestNotificationCountForType(NotificationHelper.NOTIFICATION_TYPE type, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        int latestCount = prefs.getInt("current_notification_count_for_type" + type.ordinal(), 0) + 1;
        editor.putInt("current_notification_count_for_type" + type.ordinal(), latestCount);
        editor.commit();
        return latestCount;
    }

    /**
     * Writes 0 to the same per-type key with a synchronous commit, so the next collapsed
     * notification of that type counts from 1 again.
     */
    private static void resetNotificationCountForType(NotificationHelper.NOTIFICATION_TYPE type, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_notification_count_for_type" + type.ordinal(), 0);
        editor.commit();
    }

    /**
     * Chooses the activity opened by tapping the notification from the message type; only types
     * without a case here use the intent passed in. Every PendingIntent here uses request code 0,
     * so each intent carries a data URI holding the message id and the current elapsedRealtime;
     * intents whose data differ do not match, so a new notification does not reuse the extras of
     * an earlier one.
     */
    PendingIntent buildContentIntent(Context context, CommunicationNotification message, Intent intent) {
        PendingIntent pending = null;
        switch (message.notificationType) {
            case MENTION:
            case REPLY:
            case TWEET:
                // Tweet-like messages open SingleTweetActivity on the mentions tab with the status
                // id, the sender and the recipient user id.
                Intent contentIntent = new Intent(context, SingleTweetActivity.class)
                        .putExtra("EXTRA_STATUS_ID", message.messageId)
                        .putExtra("bridavik.sender_id", message.senderId)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", message.recipientUserId)
                        .putExtra("TabName", "TAB_MENTIONS")
                        .setData(Uri.parse("foobar://" + message.messageId + "/" + SystemClock.elapsedRealtime()));

                pending = PendingIntent.getActivity(context, 0,
                        contentIntent, 0);
                break;
            case FAVORITE:
            case FOLLOW:
            case RETWEET:
                // Favorites, follows and retweets open the main screen with action "profile"; the
                // "user_id" extra carries the sender's user name, not a numeric id.
                Intent intentTmp = new Intent(context, BridavikMain.class);
                intentTmp.setAction("profile");
                intentTmp.putExtra("open_from_notification", "profile");
                intentTmp.putExtra("user_id", message.senderUserName);
                intentTmp.setData(Uri.parse("foobar://" + message.messageId + "/" + SystemClock.elapsedRealtime()));
                pending = PendingIntent.getActivity(context, 0, intentTmp, 0);
                break;
            case DM:
                // Direct messages open SingleDirectMessageActivity; building this intent also
                // broadcasts NEW_MESSAGE_RECEIVED with the same message fields, so calling this
                // method has that side effect for DMs.
                Intent directMessage = new Intent(context,
                        SingleDirectMessageActivity.class);
                directMessage.putExtra("EXTRA_MESSAGE_ID", message.messageId);
                directMessage.putExtra("bridavik.sender_id", message.senderId);
                directMessage.putExtra("EXTRA_ACTION_SCREENNAME", message.senderUserName);
                directMessage.putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", message.networkUpdateCanBeSkipped);
                directMessage.putExtra("EXTRA_USER_ID", message.senderId);
                directMessage.putExtra("EXTRA_ACTION_RECIPIENT_ID", message.recipientUserId);
                directMessage.putExtra("notification_id", 1);
                directMessage.putExtra("TabName", "TAB_DIRECT_MESSAGES");
                directMessage.setData(Uri.parse("foobar://" + message.messageId + "/" + SystemClock.elapsedRealtime()));
                pending = PendingIntent.getActivity(context, 0,
                        directMessage, 0);
                context.sendBroadcast(new Intent(
                        "NEW_MESSAGE_RECEIVED")
                        .putExtra("EXTRA_MESSAGE_ID", message.messageId)
                        .putExtra("bridavik.sender_id", message.senderId)
                        .putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", message.networkUpdateCanBeSkipped)
                        .putExtra("EXTRA_ACTION_SCREENNAME", message.senderUserName)
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", message.recipientUserId));
                break;
            case QUOTE:
                // Quotes open SingleTweetActivity like tweets do, but without a TabName extra.
                Intent quoteIntent = new Intent(context, SingleTweetActivity.class)
                        .putExtra("EXTRA_STATUS_ID", message.messageId)
                        .putExtra("bridavik.sender_id", message.senderId)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", message.recipientUserId)
                        .setData(Uri.parse("foobar://" + message.messageId + "/" + SystemClock.elapsedRealtime()));

                pending = PendingIntent.getActivity(context, 0,
                        quoteIntent, 0);
                break;
            default:
                // Fallback for any other type: wraps the intent prepared by showNotification.
                pending = PendingIntent.getActivity(context, 0,
                        intent, 0);
                break;
        }

        return pending;
    }

    /**
     * Removes ids shown more than MESSAGES_MAXLIFE ago, e.g. an entry stored at 100000 ms is
     * removed by a call at 160001 ms (difference 60001 > 60000) but kept at exactly 160000. Keys
     * are collected first and removed in a second loop, and the log line is written only when
     * something was removed.
     */
    @Override
    public void cleanupShownMessages() {
        UCLogger.d(TAG, "Cleanup in savedMessages");
        ArrayList<Long> toRemove = new ArrayList();
        long nowTime = SystemClock.elapsedRealtime();
        for (Map.Entry<Long, Long> entry : shownMessageTimes.entrySet()) {
            if (nowTime - entry.getValue() > MESSAGES_MAXLIFE) {
                toRemove.add(entry.getKey());
            }
        }
        for (Long number : toRemove) {
            shownMessageTimes.remove(number);
        }
        if (toRemove.size() > 0) {
            UCLogger.d(TAG, "removed " + toRemove.size() + " messages");
        }
    }

    /**
     * Cancels, for each notification type, the id equal to its ordinal and resets that type's
     * counter. The ordinal is passed in as the message id, and sanitizeMessageIdForNotification
     * returns the ordinal in both modes, so the same ids are cancelled whether collapsing is on or
     * off; per-message ids are not covered.
     */
    @Override
    public void clearAllCollapsedNotifications(Context context) {
        SharedPreferences prefs = BridavikPreferences
                .getMultiprocessSharedPrefs(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationHelper.NOTIFICATION_TYPE type : NotificationHelper.NOTIFICATION_TYPE.values()) {
            notificationManager.cancel(sanitizeMessageIdForNotification(type, type.ordinal(), prefs));
            resetNotificationCountForType(type, prefs);
        }
    }


    /**
     * Cancels one notification by the id that notify would have used for this type and message id,
     * then resets the type's collapse counter even when collapsing is off.
     */
    @Override
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, long messageId, Context context) {
        SharedPreferences prefs = BridavikPreferences
                .getMultiprocessSharedPrefs(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int id = sanitizeMessageIdForNotification(notificationType, messageId, prefs);
        Log.e("Notif!!! < - ", ""+id);
        notificationManager.cancel(id);
        resetNotificationCountForType(notificationType, prefs);
    }

    /**
     * Posts a notification built elsewhere. With collapsing on, the per-type count is raised and
     * written to notification.number, except that the first one of a run gets 0, e.g. counts 1, 2,
     * 3 give numbers 0, 2, 3; since the id is then the type ordinal, each post replaces the
     * previous one of that type. With collapsing off, number is left as built.
     */
    @Override
    public void notify(CommunicationNotification message, Notification notification, Context context) {
        SharedPreferences prefs = BridavikPreferences
                .getMultiprocessSharedPrefs(context);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (BridavikPreferences.isCollapseNotifications(prefs)) {
            int typeNotificationCount = increaseAndGetLatestNotificationCountForType(message.notificationType, prefs);
            if (typeNotificationCount != 1) {
                notification.number = typeNotificationCount;
            } else {
                notification.number = 0;
            }
        }
        int id = sanitizeMessageIdForNotification(message.notificationType, message.messageId, prefs);
        Log.e("Notif!!! > + ", ""+id);
        notificationManager.notify(id, notification);
    }

    /**
     * Maps a message to an int notification id. Collapsed mode returns the type ordinal, giving
     * one notification slot per type; otherwise the long id is cut to its low 32 bits, e.g.
     * 4294967301L becomes 5, and the result can be negative.
     */
    public int sanitizeMessageIdForNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, long messageId, SharedPreferences prefs) {
        if (BridavikPreferences.isCollapseNotifications(prefs)) {
            return notificationType.ordinal();
        } else {
            return new Long(messageId).intValue();
        }
    }

    /**
     * Sends counter-refresh broadcasts. It returns early only when both the given account and the
     * active account are known and their ids differ; a null on either side still sends.
     */
    @Override
    public void sendWidgetsUpdateBroadcast(TwitterAccount account, NotificationHelper.NOTIFICATION_TYPE notificationType, Context context) {
        TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();
        //check if we have message for current active account
        if (account != null && activeAccount != null && account.getAccountId() != activeAccount.getAccountId()) {
            //no need to update widgets
            return;
        }
        // Mentions and replies ask receivers to refresh counters and increment the mentions count;
        // DMs below increment the DM count instead, and other types send nothing.
        if (notificationType == NotificationHelper.NOTIFICATION_TYPE.MENTION || notificationType == NotificationHelper.NOTIFICATION_TYPE.REPLY) {
            Intent mentionIntent = new Intent();
            mentionIntent.setAction("bridavik.broadcast.update.counters");
            mentionIntent.putExtra("EXTRA_COUNTERS", true);
            mentionIntent.putExtra("EXTRA_UPDATE_COUNTERS_BY_REFRESHING", true);
            mentionIntent.putExtra("EXTRA_INCREMENT_MENTIONS", true);
            context.sendBroadcast(mentionIntent);
        }
        if (notificationType == NotificationHelper.NOTIFICATION_TYPE.DM) {
            Intent mentionIntent = new Intent();
            mentionIntent.setAction("bridavik.broadcast.update.counters");
            mentionIntent.putExtra("EXTRA_COUNTERS", true);
            mentionIntent.putExtra("EXTRA_UPDATE_COUNTERS_BY_REFRESHING", true);
            mentionIntent.putExtra("EXTRA_INCREMENT_DMS", true);
            context.sendBroadcast(mentionIntent);
        }
    }

    /**
     * True below API 20 (KITKAT_WATCH), so older releases get the dark action icons.
     */
    @Override
    public boolean needDarkIcon() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Posts the notification for one message; the overall order is dedupe check, record, cleanup,
     * intent building, sound choice, build, then hand-off to NotificationHelper.notify.
     */
    @Override
    public void showNotification(Context context, CommunicationNotification message, BridavikPreferences prefs) {
        // Duplicates are keyed only by message id, so the same id arriving with a different
        // notification type within a minute is dropped too.
        if (shownMessageTimes.containsKey(message.messageId)) {
            UCLogger.d(TAG, "This message is already shown");
            return;
        }
        // The new time is stored before cleanup runs; cleanup only drops entries older than a
        // minute, so it never removes the id just added.
        shownMessageTimes.put(message.messageId, SystemClock.elapsedRealtime());
        cleanupShownMessages();
        int replyIconId = needDarkIcon() ? R.drawable.ic_reply_dark : R.drawable.ic_reply_light ;
        int retweetIconId = needDarkIcon() ? R.drawable.ic_retweet_dark : R.drawable.ic_retweet_light ;
        int favoriteIconId = needDarkIcon() ? R.drawable.ic_favorites_dark : R.drawable.ic_favorites_light ;

        String tickerText = CrashAvoidanceHelper.getString(context, R.string.app_name);
        Intent intent2 = new Intent(context, BridavikMain.class);


        PendingIntent replyIntentSrc = null;
        PendingIntent retweetIntentSrc = null;
        PendingIntent favoriteIntentSrc = null;

        switch (message.notificationType) {
            case MENTION:
            case REPLY:
            case TWEET:
                intent2.putExtra("TabName",
                        "TAB_MENTIONS");

                String replyUsernames = com.bridavik.model.twitter.Tweet.getReplyUsernames(message.text);
                // Reply opens SendTweet in a new, cleared task, prefilled with the usernames taken
                // from the message text, or with an empty string when there are none.
                Intent replyIntent = new Intent(context, SendTweet.class)
                        .putExtra("EXTRA_REPLY_STATUS_ID", message.messageId)
                        .putExtra(Intent.EXTRA_TEXT, replyUsernames == null ? "" : replyUsernames)
                        .putExtra("EXTRA_USER_ID", message.recipientUserId)
                        .putExtra("notification_id", 1)
                        .putExtra("TabName", "TAB_MENTIONS")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // These PendingIntents use the message id as request code with FLAG_UPDATE_CURRENT,
                // so each notification keeps its own reply, retweet and favorite extras.
                replyIntentSrc = PendingIntent.getActivity(context, (int) message.messageId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                // Retweet and favorite are started as services through PendingIntent.getService
                // rather than as activities.
                retweetIntentSrc = PendingIntent.getService(context, (int) message.messageId, new Intent(context, RetweetService.class)
                        .putExtra("tweet_id", message.messageId)
                        .putExtra("EXTRA_SUER_ID", message.recipientUserId)
                        .putExtra("notification_id", 1)
                        .putExtra("TabName", "TAB_MENTIONS")
                        , PendingIntent.FLAG_UPDATE_CURRENT);
                favoriteIntentSrc = PendingIntent.getService(context, (int) message.messageId, new Intent(context, FavoriteService.class)
                        .putExtra("tweet_id", message.messageId)
                        .putExtra("EXTRA_USER_ID", message.recipientUserId)
                        .putExtra("notification_id", 1)
                        , PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case DM:
                intent2.putExtra("TabName",
                        "TAB_DIRECT_MESSAGES");
                // buildContentIntent below sends this same NEW_MESSAGE_RECEIVED broadcast again
                // for DM, so each shown DM produces two such broadcasts.
                context.sendBroadcast(new Intent(
                        "NEW_MESSAGE_RECEIVED")
                        .putExtra("EXTRA_MESSAGE_ID", message.messageId)
                        .putExtra("bridavik.sender_id", message.senderId)
                        .putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", message.networkUpdateCanBeSkipped)
                        .putExtra("EXTRA_ACTION_SCREENNAME", message.senderUserName)
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", message.recipientUserId));
                break;

            case FAVORITE:
                intent2.putExtra("TabName",
                        "TAB_FAVORITES");
                break;

            case RETWEET:
                intent2.putExtra("TabName",
                        "TAB_RETWEETS");
                break;
            case QUOTE:
                // QUOTE replaces intent2 entirely, dropping the BridavikMain target;
                // buildContentIntent builds its own quote intent anyway and ignores this one.
                intent2 = new Intent(context, SingleTweetActivity.class)
                        .putExtra("EXTRA_STATUS_ID", message.messageId)
                        .putExtra("bridavik.sender_id", message.senderId)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", message.recipientUserId)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                break;

        }
        // Only types without their own case in buildContentIntent wrap intent2; the others get an
        // intent built there.
        PendingIntent contentIntent = buildContentIntent(context, message, intent2);

        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri sound = null;
        // The recipient account, looked up by user id, supplies the sound name and quiet hours
        // used below.
        TwitterAccount account = AccountManager.getInstance()
                .getAccountByUserId(message.recipientUserId);
        final Calendar c = Calendar.getInstance();
        // Quiet hours apply only when the recipient account is found. The window is [quietFrom,
        // quietTo) in hours of the day, and a window such as 22 to 7 wraps past midnight.
        if (account != null) {
            if (!account.getNotificationSoundName().equals("none")) {
                // no sound during the account's quiet hours
                if (!account.isQuietEnabled()
                        || isOutsideQuietHours(account, c.get(Calendar.HOUR_OF_DAY))) {

                    sound = Uri.parse("android.resource://"
                            + context.getPackageName()
                            + "/raw/"
                            + account.getNotificationSoundName());
                }
            }
        } else {
            // Without a matching recipient account, the active account's sound name is used
            // instead, and "none" still means silence.
            if (!AccountManager.getInstance().getActiveAccount()
                    .getNotificationSoundName().equals("none")) {
                sound = Uri.parse("android.resource://"
                        + context.getPackageName()
                        + "/raw/"
                        + AccountManager.getInstance().getActiveAccount()
                        .getNotificationSoundName());
            }
        }
        // The channel id is the enum constant's name, e.g. "DM" for direct messages.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, message.notificationType.name());

        // Auto-cancel removes the notification when it is tapped; BigTextStyle shows the full
        // message text when the notification is expanded.
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(BridavikApplication.getApp().getResources(), R.drawable.appicon_ut))
                .setContentTitle(tickerText)
                .setTicker(message.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(message.text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message.text)
                        .setBigContentTitle(tickerText))
                .setAutoCancel(true);
        // Lights are always requested; vibration is added only when the account's sound name is
        // "vibrate".
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        // The builder gets a sound only when one was chosen above, so quiet hours or "none" leave
        // the notification with lights only.
        if (sound != null) {
            builder.setSound(sound);
            if (account != null) {
                try {
                    if (!account.getNotificationSoundName().equals("none")) {
                        if (account.getNotificationSoundName().equals("vibrate")) {
                            defaults = defaults | NotificationCompat.DEFAULT_VIBRATE;
                        } else {
                            builder.setSound(sound);
                        }
                    }
                } catch (Exception e) {
                    UCLogger.e(TAG, "cant set sound for notification", e);
                }
            }
        }

        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        // Tweet-like types get three buttons; their three PendingIntents are always created in the
        // switch above, so the contentIntent fallback does not apply to them.
        if (message.notificationType == NotificationHelper.NOTIFICATION_TYPE.MENTION
                || message.notificationType == NotificationHelper.NOTIFICATION_TYPE.REPLY
                || message.notificationType == NotificationHelper.NOTIFICATION_TYPE.TWEET) {
            builder.addAction(replyIconId, CrashAvoidanceHelper.getString(context, R.string.menu_reply),
                    replyIntentSrc != null ? replyIntentSrc : contentIntent);
            builder.addAction(retweetIconId, CrashAvoidanceHelper.getString(context, R.string.menu_retweet),
                    retweetIntentSrc != null ? retweetIntentSrc : contentIntent);
            builder.addAction(favoriteIconId, CrashAvoidanceHelper.getString(context, R.string.menu_favorite),
                    favoriteIntentSrc != null ? favoriteIntentSrc : contentIntent);
        }

        // For DMs replyIntentSrc is still null, since only the tweet branch sets it, so the reply
        // button opens the same SingleDirectMessageActivity as tapping the notification.
        if (message.notificationType == NotificationHelper.NOTIFICATION_TYPE.DM) {
            builder.addAction(replyIconId, CrashAvoidanceHelper.getString(context, R.string.menu_reply),
                    replyIntentSrc != null ? replyIntentSrc : contentIntent);
        }

        Notification notification = builder.build();
        // Lights and auto-cancel are set as flags on the built object as well as through the
        // builder.
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // Repeats the sound choice on the built Notification: "vibrate" adds vibration to its
        // defaults, and any other chosen name sets its sound field; this is skipped when no
        // recipient account was found.
        if (account != null && !account.getNotificationSoundName().equals("none")
                && sound != null) {
            if (account.getNotificationSoundName().equals("vibrate")) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.sound = sound;
            }
        }
        // Posting goes through the NotificationHelper class rather than directly through this
        // instance's notify.
        NotificationHelper.notify(message, notification, context);
    }


    /**
     * Cancels one notification per element, each cast to Tweet, so a list holding other types
     * throws ClassCastException; the type's counter is reset once per element and not at all for
     * an empty list.
     */
    @Override
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, List tweetList, FragmentActivity activity) {
        SharedPreferences prefs = BridavikPreferences
                .getMultiprocessSharedPrefs(activity);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Iterator it = tweetList.iterator(); it.hasNext();) {
            notificationManager.cancel(sanitizeMessageIdForNotification(notificationType, ((Tweet) it.next()).getId(), prefs));
            resetNotificationCountForType(notificationType, prefs);
        }
    }

    /**
     * Cancels raw notification ids as given, without mapping them through
     * sanitizeMessageIdForNotification or resetting any counter.
     */
    @Override
    public void clearNotification(Context context, int[] ids) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i : ids) {
            notificationManager.cancel(i);
        }
    }

    /**
     * True when hour lies outside the account's quiet window [quietFrom, quietTo); a window such
     * as 22 to 7 wraps past midnight and holds the hours 22 through 6.
     */
    static boolean isOutsideQuietHours(TwitterAccount account, int hour) {
        // Plain window when the start is not after the end, e.g. 9 to 17 keeps hours 9 through 16
        // quiet; equal bounds such as 9 to 9 make every hour count as outside, so quiet hours
        // never apply.
        if (account.getQuietFrom() <= account.getQuietTo()) {
            return hour < account.getQuietFrom() || hour >= account.getQuietTo();
        }
        // Wrapped window, e.g. 22 to 7: hour 12 gives 12 < 22 and 12 >= 7, so it is outside; hour
        // 23 fails 23 < 22, so it is inside.
        return hour < account.getQuietFrom() && hour >= account.getQuietTo();
    }
}
