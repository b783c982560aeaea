/*
 * Retweets a tweet in the background and reports the outcome in a toast. onHandleIntent clears the
 * notification it came from and, when given a positive user id, selects that account. It then
 * sends the retweet from the active account, marks the tweet as retweeted locally, and turns known
 * TwitterException reasons into specific messages. Toasts are posted to a handler created on the
 * main thread in onCreate, because onHandleIntent runs on the worker thread.
 */
package com.bridavik.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.NotificationHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

public class RetweetService extends IntentService{
    private static final String TAG = "RetweetService";
    public static final String EXTRA_TWEET_ID = "tweet_id";
    public static final String EXTRA_USER_ID = "EXTRA_SUER_ID";
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    public RetweetService(String name) {
        super(name);
    }
    public RetweetService() {
        super("RetweetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type;
        // When launched from a notification, clear it using the notification_type and
        // notification_id extras, both defaulting to 0.
        if (intent.hasExtra("notification_id")) {
            type = intent.getIntExtra("notification_type", 0);

            NotificationHelper.NOTIFICATION_TYPE notificationTypeForCount = NotificationHelper.NOTIFICATION_TYPE.build(type);
            long id = intent.getLongExtra("notification_id", 0);
            NotificationHelper.clearNotification(notificationTypeForCount, id, this);
        }
        // Only a positive user id changes the account. It is applied before getActiveAccount() is
        // read below, so the retweet is sent from it, and nothing here switches back afterwards.
        if(intent.hasExtra(EXTRA_USER_ID) && intent.getLongExtra(EXTRA_USER_ID, -1) > 0) {
            AccountManager.getInstance().setAccountByUserId(intent.getLongExtra(EXTRA_USER_ID, -1));
        }
        final long id = intent.getLongExtra(EXTRA_TWEET_ID, -1);
        // A missing tweet id (-1) or 0 ends the intent without any toast.
        if (id > 0) {
            try {
                TwitterApiPlus.getInstance().getTwitterApi().sendReTweet(AccountManager.getInstance().getActiveAccount(), id);
                // The local mark happens only after sendReTweet returns, so a failed send leaves
                // the tweet unmarked.
                TwitterApiPlus.getInstance().markAsRetweeted(id);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final Toast t = Toast
                                .makeText(
                                        getApplication(),
                                        getString(R.string.info_retweet_sent),
                                        Toast.LENGTH_LONG);
                t.show();
                    }

                });

            } catch (final TwitterException e) {
                UCLogger.e(TAG, "", e);
                // Reason codes pick the message: 8 shows alert_retweet_already_sent, 10 the
                // protected-tweet dialog text, 17 toast_retweet_deleted, and any other reason
                // alert_connection_failed.
                int m = R.string.alert_connection_failed;
                if (e.getReason() == 8) {
                    m = R.string.alert_retweet_already_sent;
                } else if (e.getReason() == 10) {
                    m = R.string.dialog_cant_retweet_protected_tweets;
                } else if (e.getReason() == 17) {
                    m = R.string.toast_retweet_deleted;
                }
                // m is reassigned above, so it is copied into a final local that the anonymous
                // Runnable can capture.
                final int message = m;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final Toast t = Toast
                                .makeText(
                                        getApplication(),
                                        getString(message),
                                        Toast.LENGTH_LONG);
                t.show();
                    }

                });

            } catch (Exception ex) {
                // Failures that are not a TwitterException show the longer connection-failed
                // sentence.
                UCLogger.e(TAG, "", ex);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast t = Toast
                                .makeText(
                                        getApplication(),
                                        getString(R.string.alert_connection_failed_sentence),
                                        Toast.LENGTH_LONG);
                        t.show();
                    }

                });
            }
        }
    }

}
