/*
 * Static helpers that build intents and start the app's screens: tweet detail, the compose screen,
 * search, profiles, the muted list and direct messages. They also switch the theme, request a
 * launcher shortcut and measure the screen. Many public methods are overload chains that fill in
 * defaults and end in one method that builds and starts the intent: -1 for "no reply" or "no
 * selection", null for absent strings, and true for the DM link. Compose requests mostly go
 * through prepareIntentForSendTweet, which adds optional extras only when their values are
 * present. The only shared state is the cached status-bar height, derived from the two screen-size
 * measurements.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.SingleTweetActivity;
import com.bridavik.activity.BridavikMuted;
import com.bridavik.activity.BridavikProfile;
import com.bridavik.activity.SearchActivity;
import com.bridavik.activity.SearchResultActivity;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.User;
import com.solronex.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

public class ActivityHelper
{
    private static final String TAG = "ActivityHelper";
    /**
     * Cached status-bar height in pixels, shared by every activity for the life of the process; 0
     * means not yet measured, so a zero result is measured again on the next call.
     */
    private static int mStatusBarHeight = 0;

    /**
     * Stores the theme, then recreates the current screen. Nothing happens for a null activity or
     * when the application is not an BridavikApplication.
     */
    public static void applyTheme(Activity activity, int theme)
    {
        if (activity != null)
        {
            Application app = activity.getApplication();
            if (app instanceof BridavikApplication)
            {
                ((BridavikApplication) app).getPrefs().setSelectedTheme(theme);
                // The theme preference is written before the new instance starts, and the current
                // one is finished so the user returns to a single copy of the screen.
                activity.finish();
                activity.startActivity(new Intent(activity, activity.getClass()));
            }
        }
    }

    /**
     * Asks the launcher, through its install-shortcut broadcast, to add a home-screen icon that
     * opens the app's main activity in the app's own package.
     */
    public static void createApplicationShortcut(final Activity activity)
    {
        Intent shortcutIntent = new Intent();

        shortcutIntent.setComponent(new ComponentName(activity.getPackageName(), activity.getPackageName() + ".BridavikMain"));
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK together with CLEAR_TOP makes the shortcut reuse an existing task and clear the
        // activities above the main screen instead of stacking a second one.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // Asks the launcher not to add a second icon if one already exists.
        result.putExtra("duplicate", false);

        String appName = CrashAvoidanceHelper.getString(activity, R.string.app_name);
        // The name extra is left out when the string lookup yields nothing, so the launcher picks
        // its own label.
        if (!TextUtils.isEmpty(appName)) {
            result.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        }

        Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(activity, R.drawable.appicon_ut);

        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, res);
        result.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.sendBroadcast(result);
    }

    /**
     * Measures the window's visible display frame, which leaves out system decorations such as the
     * status bar, so it can be smaller than getScreenSize.
     */
    public static int[] getAvailableScreenSize(Activity activity)
    {
        int[] size = new int[2];
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        size[0] = frame.right - frame.left;
        size[1] = frame.bottom - frame.top;

        return size;
    }

    public static void performSearch(Context context, String query)
    {
        performSearch(context, query, false);
    }

    /**
     * The hide flag only ever adds the extra with value true; when false the extra is simply
     * absent.
     */
    public static void performSearch(Context context, String query, boolean hide)
    {
        Intent i = new Intent(context, SearchResultActivity.class);

        i.setAction("search_tweets");
        i.putExtra("search_term", query);
        if (hide) {
            i.putExtra("hide_save", true);
        }

        context.startActivity(i);
    }

    public static int[] getScreenSize(Activity activity)
    {
        int[] size = new int[2];

        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        size[0] = outMetrics.widthPixels;
        size[1] = outMetrics.heightPixels;

        return size;
    }

    /**
     * Derives the status-bar height as full display height minus visible frame height; for
     * example, 1920 minus 1845 gives 75. The value is cached after the first nonzero result.
     */
    public static int getStatusBarHeight(Activity activity)
    {
        if (mStatusBarHeight == 0)
        {
            final int[] availableScreenSize = getAvailableScreenSize(activity);
            final int[] screenSize = getScreenSize(activity);

            mStatusBarHeight = screenSize[1] - availableScreenSize[1];
        }

        return mStatusBarHeight;
    }

    /**
     * This lands in the selection overload with both selection values at -1, so replyToUserInfo is
     * sent as EXTRA_ORIGINAL_TEXT and no selection is set.
     */
    public static void showTweetBox(final Context context, CharSequence text, long id, String replyToUserInfo)
    {
        showTweetBox(context, text, id, -1, -1, replyToUserInfo);
    }

    /**
     * Same measurement as the Activity overload, but it reaches the window manager through a
     * system service, so any Context works.
     */
    public static int[] getScreenSize(Context context)
    {
        int[] size = new int[2];

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        size[0] = outMetrics.widthPixels;
        size[1] = outMetrics.heightPixels;

        return size;
    }

    public static void showProfile(final Context context, User user, int accountId)
    {
        // The int account id widens to the long overload.
        showProfile(context, user.screenName, accountId);
    }

    public static void openList(Context context, String pathSegment)
    {
        //not implemented
    }

    public static void openTweet(final Context context, Tweet tweet, long id)
    {
        openTweet(context, tweet, id, true);
    }

    public static void openTweet(final Context context, Tweet tweet, long id, boolean showDmLink)
    {
        openTweet(context, tweet, id, showDmLink, null);
    }

    public static void openTweet(final Context context, Tweet tweet, long id, String tabName)
    {
        openTweet(context, tweet, id, true, tabName);
    }

    /**
     * The tweet extra is optional; the activity always gets the status id, and it gets the tab
     * name only when one is given.
     */
    public static void openTweet(final Context context, Tweet tweet, long id, boolean showDmLink, String tabName)
    {
        Intent i = new Intent(context, SingleTweetActivity.class);
        i.setAction("android.intent.action.VIEW");
        i.putExtra("EXTRA_STATUS_ID", id);
        if (tweet != null)
        {
            i.putExtra("EXTRA_TWEET", tweet);
        }
        i.putExtra("EXTRA_CAN_DM", showDmLink);
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tabName != null)
        {
            i.putExtra("TabName", tabName);
        }
        context.startActivity(i);

        // A slide-in transition can only be set on an Activity; -1 is passed as the exit
        // animation.
        if (context instanceof Activity)
        {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, -1);
        }
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatus, int accountId, int placeId,
            String originalText, String excludeReplyUserIds)
    {
        context.startActivity(prepareIntentForSendTweet(context, text, replyToStatus, accountId, placeId, originalText,
                excludeReplyUserIds));
    }

    /**
     * The context must be an Activity, because the metadata parser is given it by cast. The
     * preview metadata extra is added only when the parser produces some.
     */
    public static void showTweetBoxQuoted(Context context, Tweet tweet)
    {
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra("EXTRA_QUOTE_ID", tweet.getId());
        i.putExtra("EXTRA_QUOTE_SCREENNAME", tweet.getUser_screenname());
        i.putExtra("EXTRA_QUOTE_TEXT", tweet.getText());
        final TweetMetadata.PreviewMetaData metaData = new TweetMetadata().parse((Activity) context, tweet)
                .getPreviewMetadada();
        if (metaData != null)
        {
            i.putExtra("EXTRA_PREVIEW_METADATA", metaData);
        }
        i.putExtra("EXTRA_QUOTE_USERNAME", tweet.user_screenname);
        context.startActivity(i);
    }

    public static void showTweetBox(final Context context, Tweet tweet)
    {
        if (tweet == null)
        {
            return;
        }
        StringBuilder usernames = new StringBuilder();
        ArrayList<String> usernameList = new ArrayList<String>();

        String reply_name = tweet.user_screenname;

        int replyStart = -1;
        if (!CommunicationEntity.isMyUserName(reply_name, false))
        {
            usernames.append("@" + reply_name);
            usernameList.add("@" + reply_name);
            // The selection starts just after "@author". For author "alice" and text "hi @bob",
            // the reply text is "@alice @bob", replyStart is 6 and replyEnd is 11, so " @bob" is
            // preselected. When the author is the user, replyStart stays -1 and no selection is
            // sent.
            replyStart = reply_name.length() + 1;
        }
        final Matcher usersMatcher = TwitterApiPlus.USER_MATCHER.matcher(tweet.getText());
        // The loop stops at the first match whose trimmed text is one character or shorter, so
        // mentions after such a match are not collected.
        while (usersMatcher.find() && usersMatcher.group().trim().length() > 1)
        {
            final String userWithAt = usersMatcher.group().trim();
            // usernameList keeps the reply free of duplicates; the StringBuilder alone could not
            // be checked by whole names.
            if (!usernameList.contains(userWithAt) && !CommunicationEntity.isMyUserName(userWithAt, false))
            {
                if (usernames.length() > 0)
                {
                    usernames.append(' ');
                }
                usernames.append(userWithAt);
                usernameList.add(userWithAt);
            }
        }

        final int replyEnd = usernames.toString().length();

        if (usernames.length() > 0)
        {
            showTweetBox(context, usernames.toString(), tweet.id, replyStart, replyEnd, "@" + tweet.user_screenname
                    + ": " + tweet.getText());
        }
        else
        {
            Toast.makeText(context, R.string.dialog_no_users_to_reply, Toast.LENGTH_SHORT).show();
        }
    }

    public static void quoteTweet(final Context context, Tweet tweet)
    {
        // The quote is sent as hint text followed by the tweet's web URL. Passing -1 for the reply
        // id and both selection bounds means no reply extras and no selection.
        showTweetBox(context, context.getString(R.string.quote_hint) + " https://twitter.com/"
                + tweet.getUser_screenname() + "/statuses/" + tweet.getId(), -1, -1, -1, null);
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatus, Bundle extraData,
            String originalText)
    {
        Intent i = prepareIntentForSendTweet(context, text, replyToStatus, -1, -1, originalText, null);
        if (extraData != null)
        {
            // The extra bundle is merged last, so any key it shares with the prepared extras
            // overrides them.
            i.putExtras(extraData);
        }
        context.startActivity(i);
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatus, int selectionStart,
            int selectionEnd, String originalText)
    {
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra("EXTRA_REPLY_STATUS_ID", replyToStatus);
        i.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        // A selection is sent only when both bounds are set; one -1 drops it.
        if (selectionStart != -1 && selectionEnd != -1)
        {
            i.putExtra("EXTRA_SELECTION", new int[] { selectionStart, selectionEnd });
        }
        context.startActivity(i);
    }

    public static void openDMComposer(Context context, User user)
    {
        sendDirectMessage(context, user.screenName, user.getId());
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatus, int accountId, int placeId,
            String originalText, String excludeReplyUserIds, MentionEntity[] mentions)
    {
        context.startActivity(prepareIntentForSendTweet(context, text, null, replyToStatus, accountId, placeId,
                originalText, excludeReplyUserIds, mentions, -1, -1));
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatus, int accountId, int placeId,
            String originalText, String excludeReplyUserIds, MentionEntity[] mentions, int selectionStart,
            int selectionEnd)
    {
        context.startActivity(prepareIntentForSendTweet(context, text, null, replyToStatus, accountId, placeId,
                originalText, excludeReplyUserIds, mentions, selectionStart, selectionEnd));
    }

    public static void showTweetBox(Context context, CharSequence text, String replyToUserInfo, long replyToStatus,
            int accountId, int placeId, String originalText, String excludeReplyUserIds, MentionEntity[] mentions,
            int selectionStart, int selectionEnd)
    {
        context.startActivity(prepareIntentForSendTweet(context, text, replyToUserInfo, replyToStatus, accountId,
                placeId, originalText, excludeReplyUserIds, mentions, selectionStart, selectionEnd));
    }

    /**
     * Short form for callers without reply user info or mentions: both are null, and the selection
     * is -1, -1, which adds no selection extra.
     */
    private static Intent prepareIntentForSendTweet(final Context context, final CharSequence text,
            final long replyToStatus, final int accountId, final int placeId, final String originalText,
            final String excludeReplyUserIds)
    {
        return prepareIntentForSendTweet(context, text, null, replyToStatus, accountId, placeId, originalText,
                excludeReplyUserIds, null, -1, -1);
    }

    /**
     * Builds the compose intent that every prepareIntentForSendTweet caller uses. Extras for
     * place, account, reply id, original text and excluded user ids are always set, even when null
     * or -1.
     */
    private static Intent prepareIntentForSendTweet(final Context context, final CharSequence text,
            final String replyToUserInfo, final long replyToStatus, final int accountId, final int placeId,
            final String originalText, final String excludeReplyUserIds, final MentionEntity[] mentions,
            final int selectionStart, final int selectionEnd)
    {
        final Intent intent = new Intent(context, SendTweet.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra("EXTRA_PLACE_ID", placeId);
        intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("EXTRA_REPLY_STATUS_ID", replyToStatus);
        // Any reply id above -1, including 0, counts as a reply, and then the compose text is also
        // sent as the reply text along with the replied user's info.
        if (replyToStatus > -1)
        {
            intent.putExtra("REPLY_TO_TEXT", text);
            intent.putExtra("REPLY_TO_USER", replyToUserInfo);
        }
        intent.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        intent.putExtra("EXTRA_EXCLUDE_REPLY_USER_IDS", excludeReplyUserIds);
        if (selectionStart != -1 && selectionEnd != -1)
        {
            intent.putExtra("EXTRA_SELECTION", new int[] { selectionStart, selectionEnd });
        }
        if (mentions != null && mentions.length > 0)
        {
            // putParcelableArrayListExtra needs an ArrayList, so the array is copied into one;
            // null or empty arrays add no extra.
            intent.putParcelableArrayListExtra("EXTRA_MENTIONS", new ArrayList<MentionEntity>(Arrays.asList(mentions)));
        }
        return intent;
    }

    public static void showSearch(Context context)
    {
        Intent searchIntent = new Intent(context, SearchActivity.class);
        // CLEAR_TOP brings back an existing search screen and removes what sits above it, instead
        // of stacking another copy.
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(searchIntent);
    }

    public static void showMuted(final Context context)
    {
        if (context == null)
        {
            return;
        }

        Intent muted = new Intent(context, BridavikMuted.class);
        context.startActivity(muted);
    }

    public static void showProfile(final Context context, String username)
    {
        showProfile(context, username, 0);
    }

    public static void showProfile(final Context context, String username, long accountId)
    {
        if (context == null)
        {
            return;
        }

        Intent profile = new Intent(context, BridavikProfile.class);
        profile.putExtra("EXTRA_ACCOUNT_ID", accountId);
        // Only a leading "@" triggers stripping, but replace removes every "@" in the name; for
        // example, "@bob" becomes twitter.com/bob. Other names are used unchanged.
        if (username.indexOf("@") == 0) {
            profile.setData(Uri.parse("http://twitter.com/" + username.replace("@", "")));
        } else {
            profile.setData(Uri.parse("http://twitter.com/" + username));
        }
        context.startActivity(profile);
    }

    public static void sendDirectMessage(final Context context, String screenname, long id)
    {
        sendDirectMessage(context, screenname, id, true);
    }

    public static void sendDirectMessage(final Context context, String screenname, long id, boolean isCloseAfterSend)
    {
        sendDirectMessage(context, screenname, id, isCloseAfterSend, null);
    }

    public static void sendDirectMessage(final Context context, String screenname, long id,
            SingleDirectMessageFragment.OnDissmissListener listener)
    {
        sendDirectMessage(context, screenname, id, true, listener);
    }

    /**
     * If the host activity shows a fragment in the single-tweet pane, the conversation opens in
     * place. Otherwise a separate activity starts. The listener is used only when a new pane
     * fragment is created, and the user id reaches only the pane.
     */
    public static void sendDirectMessage(final Context context, String screenname, long id, boolean isCloseAfterSend,
            SingleDirectMessageFragment.OnDissmissListener listener)
    {
        final Fragment dmFragment;
        if (context instanceof FragmentActivity) {
            dmFragment = ((FragmentActivity)context).getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        } else {
            dmFragment = null;
        }

        if (dmFragment != null && dmFragment.isVisible()) {
            final Bundle outBundle = new Bundle();

            // A different fragment in the pane is replaced and added to the back stack, so Back
            // returns to it. An existing DM fragment is reused and given the new conversation.
            if (!(dmFragment instanceof SingleDirectMessageFragment)) {
                final FragmentTransaction fragmentTransaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();

                outBundle.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", screenname);
                outBundle.putLong("EXTRA_CONVERSATION_USER_ID", id);

                SingleDirectMessageFragment singleDirectMessageFragment = SingleDirectMessageFragment.newInstance(
                        outBundle, listener);

                // In the pane, close-after-send is always false, whatever the caller passed; the
                // caller's flag reaches only the activity path.
                singleDirectMessageFragment.setCloseAfterSendFlag(false);

                fragmentTransaction.replace(R.id.single_tweet_fragment, singleDirectMessageFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                final SingleDirectMessageFragment singleDmFragment = (SingleDirectMessageFragment) dmFragment ;
                singleDmFragment.setCloseAfterSendFlag(false);
                outBundle.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", screenname);
                outBundle.putLong("EXTRA_CONVERSATION_USER_ID", id);
                singleDmFragment.updateContent(outBundle);
            }
        } else {
            final Intent intent = new Intent(context, SingleDirectMessageActivity.class);

            intent.putExtra("EXTRA_ACTION_SCREENNAME", screenname);
            intent.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", isCloseAfterSend);

            context.startActivity(intent);
        }
    }
}
