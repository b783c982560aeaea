/*
 * Builds and posts app notifications through NotificationCompat, and on API 26 and later keeps one
 * notification channel per notification type, with each channel's id set to the type's name. The
 * constructor creates any channels that are missing, with the active account's sound.
 * reCreateChannels replaces every channel when that sound has to change. showNotification drops
 * message ids already recorded in shownMessageTimes. It then picks a tap target and service-backed
 * actions by type, chooses the recipient account's sound subject to quiet hours, and may post a
 * per-type group summary through tryGroupMessages. The finished Notification goes to
 * NotificationHelper.notify together with the source model.
 */
package com.bridavik.helper.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleTweetActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.service.FavoriteService;
import com.bridavik.service.ReplyService;
import com.bridavik.service.RetweetService;
import com.solronex.helper.UCLogger;

import java.util.Calendar;

/**
 * Relies on members inherited from BaseNotificationHelper: shownMessageTimes,
 * cleanupShownMessages, needDarkIcon, isOutsideQuietHours and buildContentIntent.
 */
public class NotificationHelperNougat extends BaseNotificationHelper {
    /**
     * Result key of the inline reply field. The tweet/mention reply action and the DM reply action
     * share it, so whoever reads the typed text uses one key for both.
     */
    public static final String TWEET_KEY_REPLY = "TWEET_KEY_REPLY";

    /**
     * Runs channel creation at construction, so the channels exist before the first builder names
     * one of them. It reads the application object, so that object must already be available.
     */
    public NotificationHelperNougat() {
        createChannels(BridavikApplication.getApp().getApplicationContext());
    }

    /**
     * Unlike createChannels, this deletes each existing type channel and creates it again. Android
     * keeps the sound a channel was created with, so recreating the channel is how a changed
     * account sound reaches it. Below API 26 the method does nothing.
     */
    public void reCreateChannels(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) BridavikApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            for (NOTIFICATION_TYPE
                     mNotificationType : NOTIFICATION_TYPE.values()) {
                // ERROR gets no channel, in this method or in createChannels.
                if (!mNotificationType.equals(NOTIFICATION_TYPE.ERROR)) {
                    // The channel id is the enum constant's name, the same id the builders in
                    // showNotification and tryGroupMessages pass, so the two must stay in step.
                    NotificationChannel mNotificationChannel = mNotificationManager.getNotificationChannel(mNotificationType.name());
                    if (mNotificationChannel != null) {
                        mNotificationManager.deleteNotificationChannel(mNotificationChannel.getId());
                    }
                    mNotificationChannel = new NotificationChannel(mNotificationType.name(), mNotificationType.getType(context), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    // API 26 and later play the channel's sound, not the notification's, so the
                    // channels carry the active account's sound.
                    setSound(mNotificationChannel, getChannelSound(context));
                    mNotificationManager.createNotificationChannel(mNotificationChannel);
                }


            }
        }
    }

    /**
     * Creates only the channels that are missing and leaves existing ones untouched, including
     * their sound. Below API 26 it does nothing.
     */
    public void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) BridavikApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            for (NOTIFICATION_TYPE
                    mNotificationType : NOTIFICATION_TYPE.values()) {
                if (!mNotificationType.equals(NOTIFICATION_TYPE.ERROR)) {
                    NotificationChannel mNotificationChannel = mNotificationManager.getNotificationChannel(mNotificationType.name());
                    if (mNotificationChannel == null) {
                        mNotificationChannel = new NotificationChannel(mNotificationType.name(), mNotificationType.getType(context), NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                        setSound(mNotificationChannel, getChannelSound(context));
                        mNotificationManager.createNotificationChannel(mNotificationChannel);
                    }


                }
            }
        }
    }

    /**
     * The active account's sound as showNotification builds it, or null for none.
     */
    private static Uri getChannelSound(Context context) {
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        // The sound name none disables sound, and a missing active account also gives null, so the
        // channels are then created without sound.
        if (account == null || account.getNotificationSoundName().equals("none")) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + account.getNotificationSoundName());
    }

    /**
     * Attaches the URI with notification-ringtone usage attributes. A null URI leaves the channel
     * with no sound. Below API 26 the method does nothing.
     */
    public static void setSound(NotificationChannel channel, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
    }

    /**
     * Delegates with no media image.
     */
    @Override
    public void showNotification(Context context, CommunicationNotification notification, BridavikPreferences prefs) {
        showNotification(context, notification, prefs, null);
    }

    /**
     * Posts at most one notification per message id while that id stays in shownMessageTimes. The
     * steps run in order: skip duplicates, choose intents by type, choose the sound, configure the
     * builder, patch the built Notification's flags, defaults and sound, then notify.
     */
    public void showNotification(Context context, CommunicationNotification notification, BridavikPreferences prefs, Bitmap mediaImage) {
        PendingIntent contentIntent;
        PendingIntent favIntent = null;
        PendingIntent tweetIntent = null;
        PendingIntent replyIntent = null;
        Intent intent = new Intent(context, BridavikMain.class);
        String title = CrashAvoidanceHelper.getString(context, R.string.app_name);

        NotificationManager mNotificationManager = (NotificationManager) BridavikApplication.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is recorded with the current elapsed-realtime stamp before anything is built.
        // cleanupShownMessages is reached only for ids not already recorded, because the early
        // return skips it.
        if (shownMessageTimes.containsKey(notification.messageId)) {
            UCLogger.d("Notificationhelper", "This message is already shown");
            return;
        } else {
            shownMessageTimes.put(notification.messageId, SystemClock.elapsedRealtime());
        }
        cleanupShownMessages();

        // Each action icon has a dark and a light variant, chosen through needDarkIcon.
        int replyIcon = needDarkIcon() ? R.drawable.ic_reply_dark : R.drawable.ic_reply_light;
        int retweetIcon = needDarkIcon() ? R.drawable.ic_retweet_dark : R.drawable.ic_retweet_light;
        int favIcon = needDarkIcon() ? R.drawable.ic_favorites_dark : R.drawable.ic_favorites_light;
        BridavikPreferences.getMultiprocessSharedPrefs(context);
        // Each case sets the TabName extra on the intent that opens BridavikMain. QUOTE instead
        // replaces that intent with one that opens SingleTweetActivity. Types with no case, such
        // as FOLLOW, open the main activity with no tab extra.
        switch (notification.notificationType) {
            case TWEET:
            case MENTION:
            case REPLY:
                // TWEET, MENTION and REPLY all land on the mentions tab.
                intent.putExtra("TabName", "TAB_MENTIONS");
                Tweet.getReplyUsernames(notification.text);
                // All three action intents use request code 0 with FLAG_UPDATE_CURRENT, and the
                // data URI, which holds the message id, is what keeps them distinct. Without it, a
                // newer notification would overwrite the extras of earlier pending actions, even
                // when posted in the same millisecond. setData is called twice here, and the
                // second call wins.
                replyIntent = PendingIntent.getService(BridavikApplication.getApp().getApplicationContext(), 0, new Intent(BridavikApplication.getApp().getApplicationContext(),
                        ReplyService.class).putExtra("extra_action", "reply_tweet").putExtra("EXTRA_REPLY_STATUS_ID", notification.messageId)
                        .putExtra(Intent.EXTRA_TEXT, "")
                        .putExtra("notification_id", notification.messageId)
                        .putExtra("TabName", "TAB_MENTIONS")
                        .putExtra("notification_type", notification.notificationType.getValue())
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
                        .putExtra("EXTRA_USER_ID", notification.recipientUserId).setData(Uri.parse("foobar://" + notification.messageId + "/" + SystemClock.elapsedRealtime())),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The retweet action passes the message id as tweet_id. Its data URI holds the
                // message id and the time, for the same reason as the reply intent above.
                tweetIntent = PendingIntent.getService(context, 0, new Intent(context, RetweetService.class).putExtra("tweet_id", notification.messageId)
                        .putExtra("EXTRA_SUER_ID", notification.recipientUserId)
                        .putExtra("notification_type", notification.notificationType.getValue())
                        .setData(Uri.parse("foobar://" + notification.messageId + "/" + SystemClock.elapsedRealtime()))
                        .putExtra("notification_id", notification.messageId).putExtra("TabName", "TAB_MENTIONS"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Log.e("Notif!!! > + ", notification.messageId + "");
                // Built the same way as the retweet action, but aimed at FavoriteService.
                favIntent = PendingIntent.getService(context, 0, new Intent(context, FavoriteService.class).putExtra("tweet_id", notification.messageId)
                        .putExtra("EXTRA_USER_ID", notification.recipientUserId)
                        .putExtra("notification_type", notification.notificationType.getValue())
                        .setData(Uri.parse("foobar://" + notification.messageId + "/" + SystemClock.elapsedRealtime()))
                        .putExtra("notification_id", notification.messageId), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case DM:
                intent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
                // The DM case first broadcasts NEW_MESSAGE_RECEIVED with the sender and recipient
                // details, limited by setPackage to this app's receivers, before any notification
                // is built.
                context.sendBroadcast(new Intent("NEW_MESSAGE_RECEIVED").setPackage(context.getPackageName())
                        .putExtra("EXTRA_MESSAGE_ID", notification.messageId)
                        .putExtra("bridavik.sender_id", notification.senderId)
                        .putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", notification.networkUpdateCanBeSkipped)
                        .putExtra("EXTRA_ACTION_SCREENNAME", notification.senderUserName)
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", notification.recipientUserId));
                // The DM reply passes the sender's id as EXTRA_ACTION_RECIPIENT_ID, so the reply
                // is addressed back to whoever sent the message.
                replyIntent = PendingIntent.getService(BridavikApplication.getApp().getApplicationContext(), 0, new Intent(BridavikApplication.getApp().getApplicationContext().getApplicationContext(), ReplyService.class).putExtra("extra_action", "reply_dm")
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", Long.valueOf(notification.senderId))
                        .putExtra("notification_id", notification.messageId)
                        .putExtra("notification_type", notification.notificationType.getValue())
                        .putExtra("TabName", "TAB_DIRECT_MESSAGES").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .setData(Uri.parse("foobar://" + notification.messageId + "/" + SystemClock.elapsedRealtime())),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case RETWEET:
                intent.putExtra("TabName", "TAB_RETWEETS");
                break;
            case FAVORITE:
                intent.putExtra("TabName", "TAB_FAVORITES");
                break;
            case QUOTE:
                // The data URI holds only the elapsed time, which makes each quote's intent
                // distinct.
                intent = new Intent(context, SingleTweetActivity.class).putExtra("EXTRA_STATUS_ID", notification.messageId)
                        .putExtra("bridavik.sender_id", notification.senderId)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", notification.recipientUserId)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                break;
            default:
                break;
        }

        contentIntent = buildContentIntent(context, notification, intent);

        // The fallback calls to buildContentIntent for the action buttons further down receive the
        // intent carrying these flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Uri sound = null;

        // Check if a special notification sound is set for the
        // account/all accounts
        TwitterAccount account = AccountManager.getInstance().getAccountByUserId(notification.recipientUserId);
        Calendar cal = Calendar.getInstance();
        // When the account is known, its quiet hours suppress sound within [quietFrom, quietTo) by
        // hour of day. A range such as from=22 and to=7 wraps midnight and silences the hours
        // from 22 through 6.
        if (account != null) {
            if (!account.getNotificationSoundName().equals("none")) {
                if (!account.isQuietEnabled() || isOutsideQuietHours(account, cal.get(Calendar.HOUR_OF_DAY))) {
                    sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + account.getNotificationSoundName());
                }
            }
        } else {
            // When no account matches the recipient, the active account's sound is used, with no
            // quiet-hours check.
            if (!AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("none")) {
                sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/"
                        + AccountManager.getInstance().getActiveAccount().getNotificationSoundName());
            }
        }
        BridavikApplication mBridavikApp = BridavikApplication.getApp();
        // The channel id is the type's name, which matches the channels created above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.notificationType.name());

        // Runs before the content is set. When grouping is active it posts the type's summary
        // first and places this builder in the same group.
        tryGroupMessages(mNotificationManager, builder, notification.notificationType, mBridavikApp);
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setTicker(notification.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(notification.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.text)
                        .setBigContentTitle(title))
                .setAutoCancel(true);

        // TWEET and MENTION get an inline reply field keyed by TWEET_KEY_REPLY. When an action
        // intent is null, a fresh content intent stands in for it.
        if ((notification.notificationType == NOTIFICATION_TYPE.TWEET || notification.notificationType == NOTIFICATION_TYPE.MENTION)) {
            RemoteInput remoteInput = new RemoteInput.Builder(TWEET_KEY_REPLY)
                    .setLabel(CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_reply)).build();
            builder.addAction(new NotificationCompat.Action.Builder(
                    replyIcon, CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_reply),
                    replyIntent == null ? buildContentIntent(mBridavikApp.getApplicationContext(), notification, intent) : replyIntent)
                    .addRemoteInput(remoteInput)
                    .build());

            builder.addAction(retweetIcon, CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_retweet),
                    tweetIntent == null ? buildContentIntent(mBridavikApp.getApplicationContext(), notification, intent) : tweetIntent);

            builder.addAction(favIcon, CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_favorite),
                    favIntent == null ? buildContentIntent(mBridavikApp.getApplicationContext(), notification, intent) : favIntent);
        }

        // A DM gets only the inline reply action, which shares the same input key.
        if (notification.notificationType == NOTIFICATION_TYPE.DM) {
            RemoteInput remoteInput = new RemoteInput.Builder(TWEET_KEY_REPLY)
                    .setLabel(CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_reply)).build();
            builder.addAction(new NotificationCompat.Action.Builder(
                    replyIcon, CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.menu_reply),
                    replyIntent == null ? buildContentIntent(mBridavikApp.getApplicationContext(), notification, intent) : replyIntent)
                    .addRemoteInput(remoteInput)
                    .build());
        }
        // For example, a vibrate account with a sound URI ends with defaults equal to
        // DEFAULT_VIBRATE | DEFAULT_LIGHTS. Every other path ends with DEFAULT_LIGHTS alone, so
        // setDefaults is always called.
        int defaults = 0;
        if (sound != null) {
            builder.setSound(sound);
            try {
                if (account != null) {
                    if (!account.getNotificationSoundName().equals("none")) {
                        // Vibrate?
                        if (account.getNotificationSoundName().equals("vibrate")) {
                            defaults = Notification.DEFAULT_VIBRATE;
                        } else {
                            builder.setSound(sound);
                        }
                    }
                }
            } catch (Exception e) {
                UCLogger.e("Notificationhelper", "cant set sound for notification", e);
            }
        } else {
            // No sound (none, or quiet hours) also holds back the channel's sound.
            builder.setNotificationSilent();
        }
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        if (defaults != 0) {
            builder.setDefaults(defaults);
        }
        // These are plain buttons without remote input, and they fall back to contentIntent when
        // an intent is null. REPLY gets its buttons only here.
        if (notification.notificationType == NOTIFICATION_TYPE.MENTION
                || notification.notificationType == NOTIFICATION_TYPE.REPLY
                || notification.notificationType == NOTIFICATION_TYPE.TWEET) {
            builder.addAction(replyIcon, CrashAvoidanceHelper.getString(context, R.string.menu_reply), replyIntent == null ? contentIntent : replyIntent);
            builder.addAction(retweetIcon, CrashAvoidanceHelper.getString(context, R.string.menu_retweet), tweetIntent == null ? contentIntent : tweetIntent);
            builder.addAction(favIcon, CrashAvoidanceHelper.getString(context, R.string.menu_favorite), favIntent == null ? contentIntent : favIntent);
        }
        // With collapsing off, GROUP_ALERT_SUMMARY lets only the group summary alert, so children
        // posted into a group stay quiet.
        if (!BridavikApplication.getApp().getPrefs().isCollapseNotifications()) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }

        // The flags are ORed into the built Notification, so they are added on top of whatever the
        // builder already set.
        Notification postNotification = builder.build();
        postNotification.flags = postNotification.flags | Notification.FLAG_AUTO_CANCEL;
        postNotification.flags = postNotification.flags | Notification.FLAG_SHOW_LIGHTS;
        // Vibrate?
        if (account != null) {
            if (!account.getNotificationSoundName().equals("none")) {
                if (sound != null) {
                    if (account.getNotificationSoundName().equals("vibrate")) {
                        // Vibrate-only notifications keep the default vibration.
                        postNotification.defaults = postNotification.defaults | Notification.DEFAULT_VIBRATE;
                    } else {
                        postNotification.sound = sound;
                    }
                }
            }
        }

        // Posting is left to NotificationHelper.notify, which receives the model as well as the
        // built Notification.
        NotificationHelper.notify(notification, postNotification, context);
    }

    /**
     * Builds a group summary on the given channel: the group name shows as subtext, no timestamp
     * is shown, and tapping clears it.
     */
    private NotificationCompat.Builder createHeaderBuilder(Context context, String groupName, String channelName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName)
                .setSubText(groupName)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setShowWhen(false)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(groupName);
        return builder;
    }

    /**
     * Returns without grouping unless full notifications are enabled and collapsing is off.
     * Otherwise it maps the type to a localized group name, posts the summary under id
     * type.ordinal() on that type's channel, and puts the child builder into the group. Because
     * the id is fixed per type, each later notification of that type reposts, and so replaces, the
     * single summary.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void tryGroupMessages(NotificationManager mNotificationManager, NotificationCompat.Builder builder, NOTIFICATION_TYPE type, BridavikApplication mBridavikApp) {
        if (!BridavikApplication.getApp().getPrefs().isEnableFullNotification()) {
            return;
        }
        if (BridavikApplication.getApp().getPrefs().isCollapseNotifications()) {
            return;
        }
        String groupName = null;
        switch (type) {
            case TWEET: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_tweets);
                break;
            }
            case MENTION: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_mentions);
                break;
            }
            case REPLY: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_replies);
                break;
            }
            case DM: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_dms);
                break;
            }
            case FAVORITE: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_likes);
                break;
            }
            case QUOTE: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_quotes);
                break;
            }
            case RETWEET: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_retweets);
                break;
            }
            case FOLLOW: {
                groupName = CrashAvoidanceHelper.getString(mBridavikApp.getApplicationContext(), R.string.notification_group_follows);
                break;
            }
            default:
                break;
        }
        mNotificationManager.notify(type.ordinal(), createHeaderBuilder(mBridavikApp.getApplicationContext(), groupName, type.name()).build());
        builder.setGroup(groupName);

    }


}
