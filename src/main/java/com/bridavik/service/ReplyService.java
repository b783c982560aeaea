/*
 * Sends a reply typed into a notification, either as a direct message or as a reply to a tweet, on
 * the IntentService worker thread. onHandleIntent clears the notification it came from, takes the
 * text from the inline-reply bundle or the extra_text extra, and dispatches on extra_action to
 * replyDM or replyTweet. Both check the length with validate and may switch the API's current
 * account for the send, putting the old one back in a finally block. They report success or
 * failure through toasts posted to the handler created in onCreate.
 */
package com.bridavik.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ReplyService  extends IntentService {

    private static final String TAG = "ReplyService";
    public static final String EXTRA_TWEET_ID = "EXTRA_REPLY_STATUS_ID";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACTION_REPLY_DM = "reply_dm";
    public static final String EXTRA_ACTION_REPLY_TWEET = "reply_tweet";
    /**
     * Negative sentinel used when no account id is given; replyDM and replyTweet only switch
     * accounts for ids above -1, so this keeps the API's current account.
     */
    private static final int FOR_DEFAULT_ACCOUNT = -12345;
    private Handler handler;


    private void handleSendDMErrors(Exception ex,
            String szForUser) {
        if (ex instanceof TwitterException) {

            if (NetworkManager.getInstance().isNetworkAvailable()) {
                if (((TwitterException) ex)
                        .getReason() == 14) {
                    try {
                        final String text = getString(R.string.dm_message_cantsend1)
                                + " "
                                + szForUser
                                + " "
                                + getString(R.string.dm_message_cantsend2);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                final Toast t = Toast
                                        .makeText(
                                                getApplication(),
                                                text,
                                                Toast.LENGTH_LONG);
                            }

                        });
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends stringExtra as a direct message to the recipient in the EXTRA_ACTION_RECIPIENT_ID
     * extra, stores the sent message locally and toasts the outcome; a missing or non-positive
     * recipient id returns without any toast.
     */
    private void replyDM(Intent intent, String stringExtra, int accountId) {
        // Direct messages may be up to 10000 characters: 10000 passes, while 10001 makes validate
        // show toast_long_reply and the method stops here.
        boolean valid = validate(stringExtra, 10000);
        if (!valid) {
            return;
        }

        final long recpId = intent.getLongExtra("EXTRA_ACTION_RECIPIENT_ID", -1);

        if (recpId > 0) {
            TwitterAccount currentAccount = null;
            try {
                // Remember the current account so the finally block can restore it after sending
                // from the requested one; this keeps the swap from leaking into later intents.
                if (accountId > -1) {
                    currentAccount = TwitterApiPlus.getInstance().getTwitterApi().getAccount();
                    TwitterApiPlus.getInstance().getTwitterApi().setAccount(AccountManager.getInstance().getAccountByUserId(accountId));
                }
                try {
                    TwitterApiPlus instance = TwitterApiPlus.getInstance();
                    DirectMessage message = instance.getTwitterApi().sendDirectMessage(TwitterApiPlus.getInstance().getAccount(), recpId, stringExtra, null);
                    // The stored message is tagged with the user id of the account that actually
                    // sent it, which after the swap above is the requested account.
                    message.account_user_id = instance.getTwitterApi().getAccount().getUserId();
                    instance.insertMessage(message, 1);
                    // The sent text is also passed to parseAndInsertHashTags, only after the send
                    // and the insert succeeded.
                    instance.parseAndInsertHashTags(stringExtra);
                    handler.post(() -> {
                        final Toast t = Toast.makeText(getApplication(), getString(R.string.info_reply_sent), Toast.LENGTH_LONG);
                        t.show();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // aborted connections and unverified peers are dropped silently
                    if (ex.getMessage().contains("Request aborted") || ex.getMessage().contains("Connection already shutdown") || ex instanceof SSLPeerUnverifiedException) {
                        return;
                    }
                    // Every other failure, including one already raised by the API call, is
                    // wrapped so the outer TwitterException branch picks the toast; the finally
                    // block restores the account before that branch runs.
                    throw new TwitterException(ex);

                } finally {
                    if (currentAccount != null) {
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(currentAccount);
                    }
                }
            } catch (TwitterException e) {
                UCLogger.e(TAG, "", e);
                // Reason 14 shows the dm_message_cantsend text built around the numeric recipient
                // id, for example cantsend1 + " 42 " + cantsend2; every other reason shows
                // alert_connection_failed.
                if (e.getReason() == 14) {
                    try {
                        final String text = getString(R.string.dm_message_cantsend1)
                                + " "
                                + recpId
                                + " "
                                + getString(R.string.dm_message_cantsend2);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                final Toast t = Toast
                                        .makeText(
                                                getApplication(),
                                                text,
                                                Toast.LENGTH_LONG);
                        t.show();
                            }

                        });
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }

                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            final Toast t = Toast
                                    .makeText(
                                            getApplication(),
                                            getString(R.string.alert_connection_failed),
                                            Toast.LENGTH_LONG);
                    t.show();
                        }

                    });
                }
            } catch (Exception ex) {
                // Reached by failures outside the inner try, such as looking up or setting the
                // account, and shows the longer connection-failed sentence.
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

    /**
     * Posts a reply to the tweet in the EXTRA_REPLY_STATUS_ID extra (the same key as
     * EXTRA_TWEET_ID). The reply text is prefixed with the intent's standard Intent.EXTRA_TEXT,
     * which is a different key from this class's extra_text.
     */
    private void replyTweet(Intent intent, String stringExtra, int accountId) {
        String extraTextStatus = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A missing prefix becomes empty, so the posted text then starts with the joining space.
        if (extraTextStatus == null) {
            extraTextStatus = "";
        }
        // The limit counts the prefix and the joining space: with no prefix, a 280-character reply
        // becomes 281 characters and is rejected.
        boolean valid = validate(extraTextStatus + " " + stringExtra, 280);
        if (!valid) {
            return;
        }

        final long id = intent.getLongExtra("EXTRA_REPLY_STATUS_ID", -1);

        // Both a missing extra (-1) and 0 end here without any toast.
        if (id < 1) {
            return;
        }
        TwitterAccount currentAccount = null;
        try {
            if (accountId > -1) {
                currentAccount = TwitterApiPlus.getInstance().getTwitterApi().getAccount();
                // The account is looked up by account id here, while replyDM looks it up by user
                // id.
                TwitterApiPlus.getInstance().getTwitterApi().setAccount(AccountManager.getInstance().getAccountsByAccountId(accountId));
            }
            Tweet t = null;
            try {
                t = sendTweetOrReply(id, extraTextStatus + " " + stringExtra, TwitterApiPlus.getInstance().getAccount(), null);
                // sendTweetOrReply returns null when it sent nothing, and then no success toast is
                // shown.
                if (t != null) {
                    handler.post(() -> {
                        Toast.makeText(getApplication(), getString(R.string.info_reply_sent), Toast.LENGTH_LONG).show();
                    });
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // aborted connections and unverified peers are dropped silently
                if (ex.getMessage().contains("Request aborted") || ex.getMessage().contains("Connection already shutdown") || ex instanceof SSLPeerUnverifiedException) {
                    return;
                }
                // Other I/O failures become a TwitterException; exceptions of any other type from
                // the send go unchanged to the outer catches.
                throw new TwitterException(ex);
            } finally {
                if (currentAccount != null) {
                    TwitterApiPlus.getInstance().getTwitterApi().setAccount(currentAccount);
                }
            }
        } catch (TwitterException e) {
            // This toast shows the exception's own message, not a fixed string resource.
            UCLogger.e(TAG, "", e);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    final Toast t = Toast
                            .makeText(
                                    getApplication(),
                                    e.getMessage(),
                                    Toast.LENGTH_LONG);
            t.show();
                }

            });
        } catch (Exception ex) {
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

    /**
     * Sends message as a reply to tweet id from the given account, through the application's
     * cached API rather than TwitterApiPlus.getInstance(), and returns the created tweet. For an
     * id of -1 or below it sends nothing and returns null.
     */
    private Tweet sendTweetOrReply(long id, String message, TwitterAccount account, String placeId) throws Exception {
        Tweet t = null;

        if (id > -1) {
            final TwitterApiPlus api = BridavikApplication.getApp().getCachedApi();
            t = api.getTwitterApi().sendReply(account, message, id, false, 0.0, 0.0, null, placeId, null, null);
        }

        return t;
    }

    @SuppressLint("StringFormatMatches")
    private boolean validate(String string, int max) {
        boolean result = true;
        if (string.length() > max) {
            result = false;
            // show message
            handler.post(() -> {
                final Toast toast = Toast.makeText(
                        BridavikApplication.getApp(),
                        String.format(BridavikApplication.getApp().getResources()
                                        .getString(R.string.toast_long_reply),
                                max), Toast.LENGTH_LONG);
                toast.show();

            });
        }

        return result;
    }

    /**
     * IntentService needs a name for its worker thread; the platform creates the service through
     * this no-argument form.
     */
    public ReplyService() {
        super("ReplyService");
    }

    public ReplyService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler() binds to the looper of the calling thread, and onCreate runs on the main
        // thread, so toasts posted from the worker thread are shown on the main thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("ReplyService", "onHandleIntent");
        final String action = intent.getStringExtra(EXTRA_ACTION);
        int type;

        // When the reply came from a notification, clear that notification first, using the
        // notification_type and notification_id extras (both default to 0).
        if (intent.hasExtra("notification_id")) {
            type = intent.getIntExtra("notification_type", 0);
            NotificationHelper.NOTIFICATION_TYPE notificationTypeForCount = NotificationHelper.NOTIFICATION_TYPE.build(type);
            long id = intent.getLongExtra("notification_id", 0);
            NotificationHelper.clearNotification(notificationTypeForCount, id, this);
        }
        String stringExtra = "";
        // Text typed into the notification's inline reply arrives under the TWEET_KEY_REPLY
        // remote-input key; without it stringExtra stays empty.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence replyText = remoteInput.getCharSequence("TWEET_KEY_REPLY");

            if (replyText != null) {
                stringExtra = replyText.toString();
            }
        }

        final long id = intent.getLongExtra(EXTRA_TWEET_ID, -1);

        int accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, -1);

        // -1 means the account extra is missing; it is turned into the sentinel so that no account
        // switch happens.
        if (accountId == -1) {
            accountId = FOR_DEFAULT_ACCOUNT;
        }

        String text = intent.getStringExtra(EXTRA_TEXT);

        // A non-empty extra_text overrides the inline-reply text; an empty or missing one keeps
        // it.
        if (text != null && text.length() > 0) {
            stringExtra = text;
        }

        // Any other action value matches no case, and the intent ends after the notification is
        // cleared.
        switch (action) {
            case EXTRA_ACTION_REPLY_DM:
                replyDM(intent, stringExtra, accountId);
                break;
            case EXTRA_ACTION_REPLY_TWEET:
                replyTweet(intent, stringExtra, accountId);
                break;
        }

    }
}
