package com.bridavik.helper.notification;

import android.app.Notification;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.TwitterAccount;

import java.util.List;

/**
 * Contract for showing, posting and clearing app notifications, including the collapsed mode that
 * keeps one notification per type.
 */
public interface INotificationHelper {

    /**
     * Declares to delete all old elements from list with history of showen notifications
     */
    public void cleanupShownMessages();

    /**
     * Clear all notifications shown under one common category, ie one notification
     * per notification type.
     *
     * @param context
     */
    public void clearAllCollapsedNotifications(Context context);

    /**
     * Clear one notification with category:messageId combination
     *
     * @param notificationType
     * @param messageId
     */
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, long messageId, Context context);

    /**
     * Clear multiply notifications with same category and different records ids
     */
    public void clearNotification(NotificationHelper.NOTIFICATION_TYPE notificationType, List tweetList, FragmentActivity context);


    /**
     * Clear multiply notifications
     */
    public void clearNotification(Context context, int[] ids);


    /**
     * Perform show of {@link CommunicationNotification} object using OS requirements and {@link BridavikPreferences}
     * @param context - context to maintain resourses
     * @param message - object which contains all important info for showing notification
     * @param prefs - preferences for getting specific application settings
     */
    public void showNotification(Context context, CommunicationNotification message, BridavikPreferences prefs);

    /**
     * Depend on found in options notification would be shown in collapsed mode,
     * this method do notify entry to notification manager
     * @param message
     * @param notification
     * @param context
     */
    public void notify(CommunicationNotification message, Notification notification, Context context);

    /**
     * Declares if icons for notifications must be dark  
     * @return true if icons for notifications must be dark, otherwise false  
     */
    boolean needDarkIcon();

    /**
     * Send requsts for update widgets
     * @param account
     * @param notificationType
     * @param context
     */
    public void sendWidgetsUpdateBroadcast(TwitterAccount account, NotificationHelper.NOTIFICATION_TYPE notificationType, Context context);
}
