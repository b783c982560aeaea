/*
 * Static front for notification work: each static method forwards unchanged to one
 * INotificationHelper, created lazily by getInstance. getInstance picks the Nougat implementation
 * on API 24 or higher and the pre-Nougat one below that. The choice is made once per process and
 * then reused by every call. The nested NOTIFICATION_TYPE enum ties each notification kind to a
 * fixed number and a display group label, and two string constants name the intent extras for
 * cancelling a notification.
 */
package com.bridavik.helper;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.bridavik.R;
import com.bridavik.helper.notification.INotificationHelper;
import com.bridavik.helper.notification.NotificationHelperNougat;
import com.bridavik.helper.notification.NotificationHelperPreNougat;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.TwitterAccount;

import java.util.List;

public class NotificationHelper {

    /**
     * Holds the chosen implementation after the first getInstance call; stays null until then.
     */
    static INotificationHelper helperInstance;
    /**
     * Monitor used only to serialize creation of helperInstance.
     */
    static Object instanceLock = new Object();

    public static void notify(CommunicationNotification commNot, Notification notification, Context context) {
        getInstance().notify(commNot, notification, context);
    }

    public static void showNotification(Context context, CommunicationNotification commNot, BridavikPreferences prefs) {
        getInstance().showNotification(context,commNot, prefs);
    }

    public static void clearAllCollapsedNotifications(Context context) {
        getInstance().clearAllCollapsedNotifications(context);
    }

    public static void clearNotification(NOTIFICATION_TYPE type, long acctId, Context context) {
        getInstance().clearNotification(type, acctId, context);
    }

    public static void clearNotification(NOTIFICATION_TYPE type, List<TwitterAccount> accounts, FragmentActivity fragmentActivity) {
        getInstance().clearNotification(type, accounts, fragmentActivity);
    }

    public static void sendWidgetsUpdateBroadcast(TwitterAccount account, NOTIFICATION_TYPE type, Context context) {
        getInstance().sendWidgetsUpdateBroadcast(account, type, context);
    }
            
    /**
     * Each constant's number equals its declaration position, 0 to 8, which build relies on;
     * adding or reordering constants must keep the two in step.
     */
    public enum NOTIFICATION_TYPE {
	TWEET (0),
	MENTION(1),
	DM (2),
	REPLY(3),
	RETWEET (4),
    FOLLOW(5),
    FAVORITE(6),
    ERROR(7),
    QUOTE(8);
	
	private final int value;
	
	private NOTIFICATION_TYPE(int value) {
	    this.value = value;
	}
	
	/**
	 * Returns the localized group label for this type; ERROR uses the fixed text "errors" and any
	 * unmatched value falls back to "Bridavik".
	 */
	public String getType(Context context) {
	    String type = "Bridavik";
	    
	    switch (value) {
	    case 0:
	        type = CrashAvoidanceHelper.getString(context, R.string.notification_group_tweets);
	    	break;
	    case 1:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_mentions);
	    	break;
	    case 2:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_dms);
	    	break;
	    case 3:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_replies);
	    	break;
	    case 4:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_retweets);
	    	break;
	    case 5:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_follows);
	    	break;
	    case 6:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_likes);
	    	break;
	    case 7:
	        // The error group label is a fixed string that is not looked up in resources, so it is
	        // not localized.
	        type = "errors";
	        break;
	    case 8:
	    	type = CrashAvoidanceHelper.getString(context, R.string.notification_group_quotes);
	    	break;
	    }
	    
	    return type;
	}
	
	/**
	 * Looks up by array position, not by the stored number: build(2) returns DM, and any value
	 * below 0 or above 8 throws ArrayIndexOutOfBoundsException.
	 */
	public static NOTIFICATION_TYPE build(int value) {
	    return NOTIFICATION_TYPE.values()[value];
	}
	
    	public int getValue() { return value; }
    }
    
    public static final String EXTRA_NOTIFICATION_TO_CANCEL = "notification_id";
    public static final String EXTRA_NOTIFICATION_TYPE_TO_CANCEL = "notification_type";


    private static void cleanupShownMessages() {
        getInstance().cleanupShownMessages();
    }

    private static boolean needDarkIcon() {
        return getInstance().needDarkIcon();
    }

    public static void clearNotification(Context context, int[] notificationIds) {
        getInstance().clearNotification(context, notificationIds);
    }

    /**
     * Double-checked creation: the outer null test skips the lock once an instance exists, and the
     * inner test stops a second thread that waited on the lock from building another one. Example:
     * SDK_INT 24 yields NotificationHelperNougat, SDK_INT 23 yields NotificationHelperPreNougat.
     */
    public static INotificationHelper getInstance(){
        if(helperInstance == null){
            synchronized (instanceLock) {
                if (helperInstance == null) {
                    //Return the OS appropriate implementation of the notification helper
                    boolean isNougatOrHigher = Build.VERSION.SDK_INT >= 24;
                    helperInstance = isNougatOrHigher ? new NotificationHelperNougat() : new NotificationHelperPreNougat();
                }
            }
        }
        return helperInstance;
    }
}
