/*
 * Carries out tweet actions (delete, report, favorite, unfavorite, retweet or unretweet, copy and
 * share) by running the network call on a background thread and then posting the results back to
 * the UI. Each action calls the shared api wrapper or apiPlus, updates the Tweet object's fields
 * or the local cache, and then queues Runnables through invokeOnUI. invokeOnUI posts an optional
 * first step and then any extra actions to the activity's UI thread, in that order. The ui*
 * helpers wrap the UIInteractionListener calls (loading bar, redraw, update, error dialog) and
 * skip them when the listener is null. Unfavoriting uses two nested runnable classes so the
 * background outcome reaches the UI step.
 */
package com.bridavik.net.legacytasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.activity.FavoritesActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TwitterHandler {
    /**
     * Declared before api because api is read from this instance, and static fields are
     * initialised in textual order.
     */
    static final TwitterApiPlus apiPlus = TwitterApiPlus.getInstance();

    static final String TAG = "TwitterHandler";

    static final TwitterApiWrapper api = apiPlus.getTwitterApi();

    /**
     * Used to choose which account the api acts as before a delete, and to fetch the active
     * account for the tweet dialogs.
     */
    private static final AccountManager accountManager = AccountManager.getInstance();

    /**
     * Callback for favorite actions: onError is called on the background thread with the
     * TwitterException, and onDone is called later on the UI thread.
     */
    public interface ActionListener {
        public void onError(Exception exception);
        public void onDone();
    }

    /**
     * A null context sends nothing. Otherwise it broadcasts the profile-changed action after
     * deletes, reports and favorite changes so that receivers can refresh.
     */
    public static void broadcastProfileUpdate(final Context context) {
        if (context != null) {
            Intent i = new Intent("bridavik.broadcast.profile.infochanged");
            context.sendBroadcast(i);
        }
    }

    /**
     * Removes the tweet from the local store first, then looks for the first adapter entry with
     * the same id and removes it on the UI thread before redrawing. With a null adapter only the
     * store changes, and with a null activity the adapter entry is left in place.
     */
    public static void deleteCachedTweet(
            final BridavikApplication application,
            final Activity activity,
            final Tweet tweet,
            final UIInteractionListener listener,
            final TweetAdapter adapter) {
        apiPlus.deleteTweet(new Long(tweet.id));
        if (adapter != null) {
            List<? extends CommunicationEntity> tweetList = adapter.getTweets();
            for (final CommunicationEntity t : tweetList) {
                if (t.id == tweet.id) {
                    if (activity != null) {
                        // The list change and notifyDataSetChanged are posted to the UI thread
                        // because this method is also called from the plain background thread in
                        // doReportSpam.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Removes the matched object t itself, not an index, so any
                                    // earlier change to the list does not shift which row goes.
                                    adapter.getTweets().remove(t);
                                    adapter.notifyDataSetChanged();
                                    uiRedrawTimeline(activity, listener);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    }
                    // Stops at the first match, so a second entry with the same id stays in the
                    // list; the posted Runnable has already captured t.
                    break;
                }
            }
        }
    }

    /**
     * Deletes the tweet on the server in the background. On success it removes the tweet from the
     * cache and the adapter, shows a message, redraws and broadcasts a profile update. Errors come
     * back as the task's result instead of being thrown, and onPostExecute picks the dialog text
     * from them.
     */
    public static void deleteTweet(final BridavikApplication application,
                                   final Activity activity,
                                   final Tweet tweet,
                                   final UIInteractionListener listener,
                                   final TweetAdapter adapter) {
        (new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // If setAccountByUserId reports failure for the sender's id (narrowed to int), it
                // falls back to the account stored on the tweet (account_id), mapped to its order
                // id. This must happen before destroyTweet because the shared api acts as
                // whichever account is set.
                if(!accountManager.setAccountByUserId((int) tweet.sender_id)){
                    int yourAccountId = accountManager.getAccountOrderIdFromAccountId(tweet.account_id);
                    accountManager.setAccountById(yourAccountId);
                }
                // A null return means success; any caught exception is returned so that
                // onPostExecute can report it.
                try {
                    api.destroyTweet(tweet.id);
                    return null;
                } catch (TwitterException e) {
                    try {
                        e.printStackTrace();
                        return e;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return ex;
                    }
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                        return ex;
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        return ex2;
                    }
                }
            }

            // Receives doInBackground's return value: null for success, otherwise the exception.
            protected void onPostExecute(Exception e) {
                if (e == null) {
                    deleteCachedTweet(application, activity, tweet, listener, adapter);
                    if (listener != null) {
                        listener.showMessage(R.string.info_tweet_deleted, null);
                        uiRedrawTimeline(activity, listener);
                    }
                    // Sent even when the listener is null, with the application as context.
                    broadcastProfileUpdate(application);

                } else {
                    if (listener != null) {
                        // Matches the server's error text to tell an attempt to delete another
                        // user's tweet apart from every other failure, which gets the
                        // connection-failed message. With a null listener a failure shows nothing.
                        if (e.toString().contains("You may not delete another user's status."))
                            uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
                                    R.string.alert_cant_delete_others_tweets, null);
                        else
                            uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
                                    R.string.alert_connection_failed_sentence, null);
                    }
                }
            }
        }).execute();
    }

    /**
     * Shows the loading bar on the UI thread, then runs FavoriteRemovalRunnable on a new thread.
     * The outcome reaches the UI through the runnables it queues and through actionListener.
     */
    public static void destroyFavorite(final BridavikApplication application, final Activity activity,
                                       final Tweet tweet,
                                       final UIInteractionListener listener, final TweetAdapter adapter, final ActionListener actionListener) {
        uiShowLoadingBar(activity, listener);
        Runnable r = new FavoriteRemovalRunnable(activity, tweet, actionListener, listener, adapter);
        (new Thread(r)).start();
    }

    /**
     * Reports on a background thread, then drops the tweet from the cache and the adapter and
     * posts a toast. The report call receives the sender's id, not the tweet's. A TwitterException
     * whose text contains the reporting-failed message shows an error dialog. Other failures only
     * print a stack trace.
     */
    public static void doReportSpam(final BridavikApplication application, final Activity activity,
                                    final Tweet tweet,
                                    final UIInteractionListener listener,
                                    final TweetAdapter adapter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    api.reportTweet(tweet.sender_id);
                    deleteCachedTweet(application, activity, tweet, listener, adapter);
                    // Uses the application as toast context, with no sound (false); activity must
                    // be non-null here because invokeOnUI posts through it.
                    invokeOnUI(activity, null, new ShowToastRunnable(application, R.string.info_tweet_reported, false));
                } catch (TwitterException e) {
                    try {
                        e.printStackTrace();
                        if (e.toString().contains("Reporting failed."))
                            uiShowError(activity, listener, R.string.alert_reporting_failed,
                                    R.string.alert_reporting_failed, null);
                    } catch (Exception ex) {
                        uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
                                R.string.alert_connection_failed_sentence, null);
                    }
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception ex2) {
                        uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
                                R.string.alert_connection_failed_sentence, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Builds a styled string of media display URLs that do not already appear in the tweet text,
     * each with a leading space. Example: display URLs A, A and B, with the text already
     * containing B, yield " A". It returns an empty string for a null or empty entity array.
     */
    public static CharSequence getPosibleMediaUrls(Tweet tweet, StringUrlSpan displayText) {
        MediaEntity[] mediaEntities = tweet.getMediaEntities();
        List<String> mediaDisplayUrls = new ArrayList<String>();
        CharSequence result = "";
        if (mediaEntities != null && mediaEntities.length > 0) {
            for (MediaEntity m : mediaEntities) {
                if (!mediaDisplayUrls.contains(m.getDisplayUrl()) && !displayText.toString().contains(m.getDisplayUrl())) {
                    Spannable _m = new SpannableString(" " + m.getDisplayUrl());
                    // A NORMAL style span over the whole piece, exclusive at both ends, so text
                    // inserted next to it does not pick up the style.
                    _m.setSpan(new StyleSpan(Typeface.NORMAL), 0, _m.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // TextUtils.concat keeps the spans of each piece in the combined result.
                    result = TextUtils.concat(result, _m);
                }
                // Recorded even when skipped, so a URL that was already found in the text is never
                // appended later either.
                mediaDisplayUrls.add(m.getDisplayUrl());
            }
        }

        return result;
    }

    /**
     * Returns a status link for the quoted tweet with a leading space, so it can be appended
     * straight to text. It returns an empty string when the quoted id is zero or negative.
     */
    public static String getQuoteUrl(Tweet tweet){
        if (tweet.getQuotedId() > 0) {
                return " https://twitter.com/" + tweet.getQuotedScreenName() + "/status/" + tweet.getQuotedId();
        }
        return "";
    }

    /**
     * Posts first (when non-null) and then each action through runOnUiThread. On the UI thread
     * each one runs at once; from another thread they are queued and run in posting order.
     * activity must be non-null whenever anything is posted.
     */
    static void invokeOnUI(Activity activity, Runnable first, final Runnable... actions) {
        if (first != null) {
            activity.runOnUiThread(first);
        }
        for (Runnable action : actions) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * UI-thread finishing step for an unfavorite. It tells the action listener it is done and,
     * after a successful removal, drops the tweet from the favorites list with a toast. It reads
     * activity, tweet, adapter and actionListener from the FavoriteRemovalRunnable that built it.
     */
    private static class FavoriteRemovalDoneRunnable implements Runnable {
        @Override
        public void run() {
            // onDone is called whether or not the removal succeeded.
            if (uiListener.actionListener != null) {
                uiListener.actionListener.onDone();
            }
            try {
                // Only reached on the UI thread after the removal request. A non-FavoritesActivity
                // host is cast to BridavikMain; any other host type throws here, and the catch
                // below logs it instead of crashing. The tweet leaves the adapter only when the
                // favorites list is what is showing.
                if (removed && uiListener.adapter != null && (uiListener.activity instanceof FavoritesActivity || ((BridavikMain) uiListener.activity).getCurrentFragment() instanceof FavoriteFragment)) {
                    uiListener.adapter.removeTweet(uiListener.tweet);
                    Toast.makeText(uiListener.activity, uiListener.activity.getString(R.string.info_removed_favorites), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // The message is empty; the logged exception, such as a ClassCastException from
                // the host cast, carries the detail.
                UCLogger.e(TAG, "", e);
            }
        }

        /**
         * removed is copied as a value when the finally block builds this object, so it fixes the
         * outcome of that one request.
         */
        private FavoriteRemovalDoneRunnable(FavoriteRemovalRunnable uiListener, boolean removed) {
            this.uiListener = uiListener;
            this.removed = removed;
        }

        final FavoriteRemovalRunnable uiListener;
        final boolean removed;
    }

    /**
     * Background body of destroyFavorite. It toasts progress, unfavorites for the active account,
     * clears the tweet's favorite flag and broadcasts. On a TwitterException it reports to
     * actionListener and shows an error dialog, adding a rate-limit hint when fewer than one call
     * remains.
     */
    private static class FavoriteRemovalRunnable implements Runnable {
        @Override
        public void run() {
            String rateLimitMessage = null;
            // Stays false if destroyFavorite throws, which is what stops
            // FavoriteRemovalDoneRunnable from removing the tweet.
            boolean removed = false;
            try {
                invokeOnUI(activity, null, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.info_removing_favorites), Toast.LENGTH_SHORT).show();
                    }
                });
                // Acts as the currently active account, not the account stored on the tweet.
                apiPlus.destroyFavorite(tweet.id, AccountManager.getInstance().getActiveAccount());
                // The in-memory flag changes only after the server call has returned without
                // throwing.
                tweet.favorite = false;
                removed = true;
                invokeOnUI(activity, null, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.info_removed_favorites), Toast.LENGTH_SHORT).show();
                    }
                });
                broadcastProfileUpdate(activity);
            } catch (TwitterException e) {
                if (actionListener != null) {
                    actionListener.onError(e);
                }
                e.printStackTrace();
                UCLogger.i(TAG, ": " + e.toString());
                try {
                    // A remaining-call count below one is treated as rate limiting, and the hint
                    // is passed to the error dialog. It sits in its own try so that a failure
                    // while checking does not escape the thread.
                    boolean delay = TwitterHandler.api.getRateLimitStatus() < 1;
                    if (delay) {
                        rateLimitMessage = DialogFactory.getRateLimitMessage(activity);
                    }
                    uiShowError(activity,
                                uiListener,
                                R.string.dialog_title_error,
                                R.string.alert_connection_failed_sentence,
                                rateLimitMessage);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } finally {
                // Runs after success and after a TwitterException alike, so the loading bar is
                // always hidden and the done-runnable always queued; it removes the tweet only after
                // a successful removal. Any other exception still reaches here, then propagates out
                // of the thread.
                uiRedrawTimeline(activity, uiListener, new FavoriteRemovalDoneRunnable(this, removed));
            }
        }

        FavoriteRemovalRunnable(Activity activity,
                                Tweet tweet,
                                ActionListener actionListener,
                                UIInteractionListener uiListener,
                                TweetAdapter adapter) {
            this.activity = activity;
            this.tweet = tweet;
            this.actionListener = actionListener;
            this.uiListener = uiListener;
            this.adapter = adapter;
        }
        final Activity activity;

        final Tweet tweet;

        final ActionListener actionListener;

        final UIInteractionListener uiListener;

        final TweetAdapter adapter;
    }

    /**
     * Plays the favorite sound at once, before any request is made, then delegates.
     */
    public static void makeFavorite(final BridavikApplication application, final Activity activity,
                                    final Tweet tweet,
                                    final UIInteractionListener listener,
                                    final TweetAdapter adapter, final ActionListener actionListener) {
        ThemeHelper.playFavoriteSound(activity);

        makeFavoriteReal(application, activity, tweet, listener, adapter, actionListener);
    }

    /**
     * Must be called on the UI thread because it shows a Toast directly before starting the
     * worker. The worker favorites for the active account, sets the flag, broadcasts and toasts.
     * On a TwitterException it notifies actionListener and shows an error, with a rate-limit hint
     * when fewer than one call remains. The finally step always hides the bar and redraws, but
     * onDone reaches actionListener only when the UI listener is non-null.
     */
    private static void makeFavoriteReal(final BridavikApplication application,
                                         final Activity activity,
                                         final Tweet tweet,
                                         final UIInteractionListener listener,
                                         final TweetAdapter adapter, final ActionListener actionListener) {
        uiShowLoadingBar(activity, listener);
        Toast.makeText(activity, activity.getString(R.string.info_adding_to_favorites), Toast.LENGTH_SHORT).show();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String rateLimitMessage = null;
                try {
                    apiPlus.createFavorite(tweet.id, AccountManager.getInstance().getActiveAccount());
                    tweet.favorite = true;
                    broadcastProfileUpdate(activity);
                    invokeOnUI(activity, null, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.info_added_to_favorites), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (TwitterException e) {
                    if (actionListener != null) {
                        actionListener.onError(e);
                    }
                    e.printStackTrace();
                    UCLogger.i("BridavikMain", ": " + e.toString());
                    try {
                        boolean bool = api.getRateLimitStatus() < 1;
                        if (bool) {
                            rateLimitMessage = DialogFactory.getRateLimitMessage(activity);
                        }
                        uiShowError(activity, listener, R.string.dialog_title_error,
                                R.string.alert_connection_failed_sentence, rateLimitMessage);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } finally {
                    uiRedrawTimeline(activity, listener, actionListener);
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Toggles a retweet on a worker thread. If the given or current account already retweeted this
     * tweet it undoes the retweet; otherwise it sends one. It then updates the cache mark and the
     * tweet's retweet fields so that the next call toggles back. A nearly used-up server rate
     * limit shows the rate-limit dialog instead.
     */
    public static void reTweet(final BridavikApplication application, final Activity activity,
                               final Tweet tweet,
                               final TwitterAccount account,
                               final UIInteractionListener listener) {
        uiShowLoadingBar(activity, listener, R.string.info_sending, null);
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Switches the shared api to the chosen account; with a null account it
                        // keeps the account it already has.
                        if (account != null) api.setAccount(account);
                        // Only the values 0 and 1 block the send. Example: server_rate_limit 1
                        // shows the dialog, while -1 or 2 goes on to send.
                        if (api.server_rate_limit < 2 && api.server_rate_limit > -1) {

                            uiHideLoadingBar(activity, listener, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DialogFactory.createRateLimitDialog(activity).show();
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                            // Leaves without sending; the posted step has already hidden the
                            // loading bar before showing the dialog.
                            return;
                        }
                        UCLogger.i(TAG, "rate limit ok - starting send");
                        try {
                            // The account whose username decides whether this is an unretweet; the
                            // account argument wins when it is given.
                            final TwitterAccount sender = account != null ? account : api.getAccount();
                            boolean isUnRetweet = isMyRetweet(tweet, sender);
                            int successMessageResId = isUnRetweet ? R.string.info_unretweet : R.string.info_retweet_sent;
                            if (isUnRetweet) {
                                api.unReTweet(account, tweet.id);
                                // The original's id: the tweet may be the account's retweet row.
                                apiPlus.unMarkRetweeted(tweet.retweeted_status_id);
                                // A retweet id of -1 and an empty screen name make isMyRetweet
                                // false next time, so the following call retweets again.
                                tweet.retweeted_status_id = -1L;
                                tweet.retweeted_screenname = "";
                            } else {
                                api.sendReTweet(account, tweet.id);
                                apiPlus.markAsRetweeted(tweet.id);
                                // Stores the tweet's own id, so isMyRetweet becomes true for this
                                // sender and a later unretweet unmarks this same id.
                                tweet.retweeted_status_id = tweet.id;
                                tweet.retweeted_screenname = sender.getUsername();
                                tweet.retweeted_username = sender.getUserFullName();
                            }
                            // The optional timeline update is posted before the redraw and success
                            // toast, so on the UI thread they run in that order.
                            if (application.getPrefs().isUpdateAfterTweet()) {
                                uiUpdateTimeline(activity, listener);
                            }
                            uiRedrawTimeline(activity, listener, new ShowToastRunnable(application, successMessageResId, true));
                        } catch (TwitterException e) {
                            // Reason 8 maps to the already-retweeted message and reason 10 to the
                            // protected-tweet message; every other reason gets the generic
                            // connection error.
                            if (e.getReason() == 8) {
                                TwitterHandler.uiShowError(activity, listener, R.string.dialogtitle_bridavik_error, R.string.alert_retweet_already_sent, null);
                            } else if (e.getReason() == 10) {
                                TwitterHandler.uiShowError(activity, listener, R.string.dialog_title_error, R.string.dialog_cant_retweet_protected_tweets, null);
                            } else {
                                TwitterHandler.uiShowError(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed_sentence, null);
                            }
                            UCLogger.i(TAG, "retweet throws twitterexception: " + e.toString());
                        }
                    } catch (TwitterException e) {
                        // Handles a TwitterException raised outside the inner try, that is, while
                        // setting the account or checking the rate limit.
                        UCLogger.i(TAG, "update message throws twitterexception: " + e.toString());
                        TwitterHandler.uiShowError(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed_sentence, null);
                    }
                }
            };

            (new Thread(r)).start();
        } catch (TwitterException e) {
            uiShowError(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed_sentence, null);
            UCLogger.i(TAG, "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * True only when the retweet id is positive and the recorded retweeter name equals the
     * account's username, compared case-sensitively. Example: id 5 with a matching name gives
     * true, while id -1 gives false whatever the name. retweeted_screenname must be non-null
     * whenever the id is positive.
     */
    public static boolean isMyRetweet(Tweet t, TwitterAccount account) {
        return t.retweeted_status_id > 0 && t.retweeted_screenname.equals(account.getUsername());
    }

    /**
     * Copies "@" and the screen name followed directly by the expanded text, with no separator,
     * through the legacy text ClipboardManager, then confirms with a toast. A null tweet does
     * nothing.
     */
    public static void tweetCopyToClipBoard(Context context, Tweet tweet) {
        if (tweet == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("@" + tweet.user_screenname + tweet.getDisplayText().toExpandedString());
        Toast.makeText(context, context.getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does not retweet by itself; it shows a confirmation dialog built with the active account and
     * the listener.
     */
    public static void tweetRetweet(final Activity activity, final Tweet tweet, final UIInteractionListener listener) {
        if (tweet == null) return;
        DialogFactory.createRetweetAreYouSureDialog(activity, tweet, accountManager.getActiveAccount(), listener).show();
    }

    /**
     * Builds a plain-text share intent. The body holds the author, the creation time, the full
     * text with the quote link and any media URLs missing from it, and a closing line. The extra
     * keys carry the raw parts separately, and the chooser is shown with no title.
     */
    public static void tweetShare(Context context, Tweet tweet, UIInteractionListener listener) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.dialog_button_share_title));

        Date createdAt = new Date(tweet.getCreatedAt());
        // The media part is a CharSequence; string concatenation turns it into plain text and
        // drops its spans.
        String text = tweet.getTextWithoutShrinking() + getQuoteUrl(tweet) + getPosibleMediaUrls(tweet, tweet.getDisplayText());

        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                tweet.user_name + "(@" + tweet.user_screenname + ")"
                        + " tweeted at " + android.text.format.DateFormat.format("yyyy-MM-dd kk:mm", createdAt) + ":\n"
                        + text + "\n\n"
                        + context.getString(R.string.dialog_button_share_text1)
        );
        // Holds only the composed text, without the author and time header.
        intent.putExtra("tweet", text);
        intent.putExtra("tweet_id", tweet.id);
        intent.putExtra("name", tweet.user_name);
        intent.putExtra("screenname", tweet.user_screenname);
        intent.putExtra("avatar", tweet.user_avatar);
        intent.putExtra("latitude", tweet.latitude);
        intent.putExtra("longitude", tweet.longitude);
        intent.putExtra("uri", "http://twitter.com/" + tweet.user_screenname + "/statuses/" + tweet.getId());
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Shows a long toast from a string resource using the application context, optionally followed
     * by the retweet sound. It is posted as a trailing action after the redraw step.
     */
    private static class ShowToastRunnable implements Runnable
    {
        private int stringResId;

        private BridavikApplication context;

        private boolean playTweetSound;

        public ShowToastRunnable(BridavikApplication context, int resId, boolean playTweetSound) {
            stringResId = resId;
            this.context = context;
            this.playTweetSound=playTweetSound;
        }

        @Override
        public void run() {
            Toast.makeText(context, context.getString(stringResId), Toast.LENGTH_LONG).show();
            if(playTweetSound){
                ThemeHelper.playRetweetSound(context);
            }
        }
    }

    /**
     * Hides the bar first and then runs the extra actions, all on the UI thread.
     */
    private static void uiHideLoadingBar(final Activity activity, final UIInteractionListener listener, Runnable... actions) {
        invokeOnUI(activity, new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.hideLoadingBar();
                }
            }
        }, actions);
    }

    /**
     * Overload with no action listener.
     */
    private static void uiRedrawTimeline(final Activity activity,
                                         final UIInteractionListener listener,
                                         Runnable... actions) {
        uiRedrawTimeline(activity, listener, null, actions);
    }

    /**
     * Posts hide, redraw and onDone as one step, then the extra actions. With a null UI listener
     * nothing in that step runs, onDone included.
     */
    private static void uiRedrawTimeline(final Activity activity, final UIInteractionListener listener, final ActionListener actionListener,
                                         Runnable... actions) {
        invokeOnUI(activity, new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.hideLoadingBar();
                    listener.redrawTimeline();
                    if (actionListener != null) {
                        actionListener.onDone();
                    }
                }
            }
        }, actions);
    }

    /**
     * Can be called from a worker thread: the dialog and the bar hiding happen on the UI thread,
     * followed by the extra actions. A null listener shows nothing, and optionalMessageHint may be
     * null.
     */
    static void uiShowError(final Activity activity, final UIInteractionListener listener, final int titleResId, final int messageResId, final String optionalMessageHint, Runnable... actions) {
        invokeOnUI(activity, new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.showErrorDialog(titleResId, messageResId, optionalMessageHint);
                    listener.hideLoadingBar();
                }
            }
        }, actions);
    }

    /**
     * Posts the step that shows the listener's loading bar, then the extra actions.
     */
    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener listener, final int resId, final String message, Runnable... actions) {
        invokeOnUI(activity, new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.showLoadingBar(-1, null);
                }
            }
        }, actions);
    }

    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener listener, Runnable... actions) {
        uiShowLoadingBar(activity, listener, -1, null, new Runnable[0]);
    }

    /**
     * Like uiRedrawTimeline, but it calls updateTimeline instead of redrawTimeline and has no
     * action listener.
     */
    private static void uiUpdateTimeline(final Activity activity, final UIInteractionListener listener, Runnable... actions) {
        invokeOnUI(activity, new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.hideLoadingBar();
                    listener.updateTimeline();
                }
            }
        }, actions);
    }
}
