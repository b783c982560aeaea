/*
 * Shows one tweet inside its conversation thread as a list, with an options menu for reply,
 * retweet, favorite, mute and direct message. A tweet arrives through updateTweet, either directly
 * or loaded by id through LoadTweetTask. Once the fragment is added, updateContent seeds the list
 * with that tweet and starts background tasks: UpdateContentAsyncTask resolves the author and
 * friendship state, LoadMoreConversatonsAsyncTask walks the reply chain upward, and
 * FindRelatedTweetsTask fetches related tweets. Every list result goes through showConversation,
 * which creates the adapter on first use and keeps the main tweet in view. The nested tasks share
 * result-bundle keys and write user, block and friendship state back into fragment fields that the
 * menu and click handlers read later.
 */
package com.bridavik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.DoFollowUnfollowListener;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.MuteHelper.MuteTermType;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UserActionHelper;
import com.bridavik.misc.RuntimeCache;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.adapter.NewConversationAdapter;
import com.bridavik.widget.CustomRelativeLayout;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Serves as the click listener for the profile button, the avatar and the follow button, and as a
 * DoFollowUnfollowListener so other views can ask it to follow or unfollow a screen name.
 */
public class ConversationTweetFragment extends BaseBridavikFragment implements View.OnClickListener, DoFollowUnfollowListener {
    static final String LOG_TAG = "SingleTweetFragment";
    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_TWEET_ID = "EXTRA_ID";

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment. reTweet's worker thread and notifyTimelineUpdate post their UI work through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until updateTweet receives a tweet. Most menu and action methods return early, or fall
     * through to the superclass, while it is null.
     */
    private Tweet currentTweet = null;
    private User user;
    /**
     * Created by the first showConversation call. updateContent only runs while this is still
     * null, so each fragment instance loads its conversation only once.
     */
    private NewConversationAdapter conversationAdapter;
    /**
     * Set in updateTweet: true only when the tweet replies to another tweet. Only then does
     * updateContent start the reply-chain walk.
     */
    private boolean conversationViewModeEnabled;
    /**
     * Empty row whose height follows the list height on every layout pass (see showConversation).
     */
    private View ghostFooterView;
    /**
     * Written by UpdateContentAsyncTask when the tweet's author matches one of the stored
     * accounts.
     */
    boolean isMe = false;
    /**
     * Changed only through setCanDM. It decides whether onCreateOptionsMenu adds the
     * direct-message entry.
     */
    boolean canDirectMessage = false;
    protected ProgressBar webProgressBar;

    /**
     * Fixed item ids. The entries added in onCreateOptionsMenu instead use their string resource
     * id as the item id, and onOptionsItemSelected switches on those ids.
     */
    private static final int BLOCK_USER_MENU_ID = 200;
    private static final int OPEN_IN_BROWSER_MENU_ID = 206;

    private View mBirdLogo;
    private RelativeLayout mHeaderInfo;
    private CustomRelativeLayout mUserInfoHolder;
    private ImageView icon;
    private View btnUserInfoProfile;
    /**
     * Integer friendship state taken from TwitterApiWrapper.isFriendship results or from the user
     * action helper. isFollowButtonVisible is true only for the values 0 and 2.
     */
    private int friendshipStatus = 0;
    private boolean isBlocked = false;
    private TextView mEmptyView;
    private MuteHelper mMuteHelper;
    private UserActionHelper mUserActionsHelper;

    /**
     * Process-wide user cache. UpdateContentAsyncTask.getUser reads it before going to the network
     * and adds fetched users to it.
     */
    private RuntimeCache cache = RuntimeCache.getInstance();
    private AccountManager accountManager = AccountManager.getInstance();
    /**
     * Kept so that an unfinished run can be cancelled when updateContent starts a new one and in
     * onDestroyView. The load-more task below is cancelled in onStop instead.
     */
    private UpdateContentAsyncTask updateTask = null;
    private LoadMoreConversatonsAsyncTask loadMoreConversatonsAsyncTask;
    private Button btnFollow;
    /**
     * Both flags are computed when the menu is built and flipped by the MuteHelper listener.
     * onOptionsItemSelected reads them to choose between mute and unmute.
     */
    private boolean mUserMuted;
    private boolean mClientMuted;
    MenuItem muteUserMenuItem;
    MenuItem muteClientMenuItem;
    /**
     * Target of a long press on the retweet action view. The long press is still consumed, but
     * does nothing, while this stays null.
     */
    MenuItem longPressMenuItem;
    
    MenuItem favoriteMenuItem;
    MenuItem retweetMenuItem;

    /**
     * Registers for options-menu callbacks. Retain is off, so the fragment and all its fields are
     * rebuilt together with the activity.
     */
    public ConversationTweetFragment() {
        super();
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }


    /**
     * Prefers the clickLink of the first StringSpanInfo span in the display text. Only when no
     * such span exists is the plain text scanned with the linkify web-URL pattern. Returns the
     * first match, or null when neither source yields a link.
     */
    private String getFirstUrl(StringUrlSpan sp) {
        URLSpan[] spans = sp.getSpans();
        String clickLink = null;
        for (URLSpan span : spans) {
            if (span instanceof StringSpanInfo) {
                clickLink = ((StringSpanInfo) span).clickLink;
                break;
            }
        }
        if (clickLink == null) {
            final Matcher matcher = MyLinkify.WEB_URL_PATTERN.matcher(sp.toString() + " ");
            matcher.matches();

            if (matcher.find()) {
                clickLink = matcher.group();
            }

        }
        return clickLink;
    }

    /**
     * Static helper that applies theme colors and typefaces to the name, username, date, source,
     * retweeted-by and location views of an inflated tweet layout. It then styles and sizes the
     * tweet text from the live-preview preferences. Each of those view ids must exist in main,
     * because the results are used without null checks.
     */
    public static void handleColorTheming(View main, Context ctx) {
        BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();

        TextView realname = (TextView) main.findViewById(R.id.realname);
        setTextStyle(realname, params.getTweetNameColor(), Typeface.BOLD);
        TextView username = (TextView) main.findViewById(R.id.username);
        setTextStyle(username, params.getTweetNameColor(), Typeface.NORMAL);
        TextView date = (TextView) main.findViewById(R.id.date);
        setTextStyle(date, params.getSecondaryColor(), Typeface.NORMAL);
        TextView source = (TextView) main.findViewById(R.id.source);
        setTextStyle(source, params.getSecondaryColor(), Typeface.NORMAL);

        TextView retweetedBy = (TextView) main.findViewById(R.id.retweetedby);
        setTextStyle(retweetedBy, params.getSecondaryColor(), Typeface.NORMAL);
        TextView location = (TextView) main.findViewById(R.id.location);
        setTextStyle(location, params.getSecondaryColor(), Typeface.NORMAL);
        ctx.getResources().getDrawable(R.drawable.ic_stat_retweeted);
        ctx.getResources().getDrawable(R.drawable.ic_stat_location);
        main.findViewById(R.id.retweetedby_icon);
        main.findViewById(R.id.location_icon);
        BridavikPreferences mPrefs;
        mPrefs = new BridavikPreferences(ctx);
        boolean isItalic = mPrefs.isItalicStyleSelectedForLivePreview();
        boolean isBold = mPrefs.isBoldStyleSelectedForLivePreview();
        // ITALIC and BOLD are separate bits, so the sum combines them. For example, BOLD (1) plus
        // ITALIC (2) gives 3, which is BOLD_ITALIC, and neither choice leaves 0, which is NORMAL.
        int style = 0;
        if (isItalic)
            style += Typeface.ITALIC;
        if (isBold)
            style += Typeface.BOLD;
        TextView tweetText = (TextView) main.findViewById(R.id.tweet_text);
        // The font size comes from the preferences and the link color comes from the theme, so
        // links keep a color distinct from the primary text color.
        setTextSizeAndStyle(tweetText, params.getPrimaryColor(), style, mPrefs.getLivePreviewFontSize());
        tweetText.setLinkTextColor(params.getLinkColor());

    }

    private static void setTextSizeAndStyle(TextView txt, int color, int style, int size) {
        // The one-argument setTextSize treats the value as scaled pixels (sp), so the preference
        // size follows the user's font scale.
        txt.setTextSize(size);
        setTextStyle(txt, color, style);
    }

    private static void setTextStyle(TextView txt, int color, int style) {
        txt.setTextColor(color);
        // Passing a null family keeps the default typeface and applies only the requested style
        // bits.
        txt.setTypeface(null, style);
    }

    /**
     * Sets the favorite item's title and icon from currentTweet.favorite. It is called after the
     * menu is built and after a favorite change completes without error. It does nothing until
     * both the tweet and the menu item exist.
     */
    private void toggleFavoriteButton() {
        if (currentTweet == null || favoriteMenuItem == null)
            return;
        if (currentTweet.favorite) {
            favoriteMenuItem.setTitle(R.string.dialog_unfavorite);
            favoriteMenuItem.setIcon(R.drawable.ic_favorite_selected);
        } else {
            favoriteMenuItem.setTitle(R.string.dialog_favorite);
            favoriteMenuItem.setIcon(ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorite"));
        }

    }

    /**
     * Returns false when there is no tweet. Otherwise it starts the favorite request through
     * TwitterHandler and returns true immediately, before the request completes. The listener
     * records any error; in onDone it shows the toast and refreshes the menu item only if no error
     * was reported.
     */
    protected boolean addFavorite() {

        if (currentTweet == null)
            return false;
        BridavikApplication app = (BridavikApplication) getActivity().getApplication();
        final String message = CrashAvoidanceHelper.getString(this, R.string.info_added_to_favorites);
        TwitterHandler.makeFavorite(app, getActivity(), currentTweet, uiListener, null,
                new TwitterHandler.ActionListener() {
                    // Flag per request: once onError sets it, a later onDone skips both the
                    // success toast and the menu refresh.
                    private boolean mHasError;

                    public void onError(Exception e) {
                        mHasError = true;
                    }

                    public void onDone() {
                        if (!mHasError) {
                            CrashAvoidanceHelper.showToast(getActivity(), message);
                            toggleFavoriteButton();
                        }
                    }
                });

        return true;
    }

    /**
     * Same flow as addFavorite, but it uses destroyFavorite and the removed-from-favorites
     * message.
     */
    protected boolean removeFavorite() {
        if (currentTweet == null)
            return false;

        BridavikApplication app = (BridavikApplication) getActivity().getApplication();
        final String message = CrashAvoidanceHelper.getString(this, R.string.info_removed_favorites);

        TwitterHandler.destroyFavorite(app, getActivity(), currentTweet, uiListener, null,
                new TwitterHandler.ActionListener() {
                    private boolean mHasError;

                    public void onError(Exception e) {
                        mHasError = true;
                    }

                    public void onDone() {
                        if (!mHasError) {
                            CrashAvoidanceHelper.showToast(getActivity(), message);
                            toggleFavoriteButton();
                        }
                    }
                });
        return true;
    }

    /**
     * Adds tweets to the conversation list. The first call also creates the adapter, the ghost
     * footer and the list adapter. With addToTop set, the tweets are prepended (related tweets);
     * without it, they are added as a threaded list (the seed tweet and the reply chain). After
     * every change the list jumps to the main tweet's position.
     */
    protected void showConversation(List<Tweet> list, boolean addToTop) {
        if (conversationAdapter == null) {
            conversationAdapter = new NewConversationAdapter(getActivity(), this, getListView());
            // currentTweet must already be set before the first call, because its id is read here
            // without a null check.
            conversationAdapter.setMainTweetId(currentTweet.id);
            getListView().setVisibility(View.VISIBLE);

            // empty footer as tall as the list, so the own tweet can be scrolled to the top
            ghostFooterView = new View(app);
            ViewTreeObserver vto = getListView().getViewTreeObserver();

            // The listener runs on every global layout while an adapter exists, so the footer
            // height keeps tracking the list's height when the list is resized.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (conversationAdapter != null) {
                        ghostFooterView.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT, getListView().getHeight()));
                    }
                }
            });

            // The footer is added before setListAdapter, which older platform versions require.
            // Passing false makes it non-selectable, so taps on the blank space do nothing.
            getListView().addFooterView(ghostFooterView, new Object(), false);
            setListAdapter(conversationAdapter);
        }
        // Related tweets come in above the existing rows; the seed tweet and the reply chain go
        // through the threaded add.
        if (addToTop)
            conversationAdapter.addTweetsToTop(list);
        else
            conversationAdapter.addThreadedList(list);
        conversationAdapter.notifyDataSetChanged();
        // Jumps to the main tweet after each batch, so added rows do not push it out of view.
        getListView().setSelection(conversationAdapter.getOwnTweetPosition());
        // If the selection read back is still before the main tweet, the same setSelection is
        // repeated once, 100 ms later, on a new Handler.
        if (getListView().getSelectedItemPosition() < conversationAdapter.getOwnTweetPosition()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(conversationAdapter.getOwnTweetPosition());
                }
            }, 100);
        }
    }

    /**
     * Does nothing when there is no current tweet. Otherwise it runs BlockUserAsyncTask with the
     * application as context. userid is carried in the params, but the task blocks by screen name.
     */
    public void blockuser(String username, long userid) {
        if (currentTweet == null)
            return;
        BlockUserAsyncTask.BlockUserParams bup = new BlockUserAsyncTask.BlockUserParams(username, userid,
                (BridavikApplication) getActivity().getApplication());
        new BlockUserAsyncTask(this).execute(bup);
    }

    /**
     * Dispatches on the clicked view: the profile button opens the author's profile, the avatar
     * opens its image URL, and the follow button follows the resolved user when
     * isFollowButtonVisible allows it.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(btnUserInfoProfile) && currentTweet != null) {

            // Until UpdateContentAsyncTask has filled user, the profile is opened by screen name
            // and the tweet's account id. After that, the User object is passed along with the
            // cached API account's id.
            if (user == null) {
                UCLogger.e(LOG_TAG, "passing account_id " + currentTweet.account_id);

                ActivityHelper.showProfile(getActivity(), currentTweet.user_screenname, currentTweet.account_id);
            } else {
                UCLogger.e(LOG_TAG, "passing account_id " + user.getScreenName());
                ActivityHelper.showProfile(getActivity(), user, ((BridavikApplication) getActivity().getApplication())
                        .getCachedApi().getAccount().getAccountId());
            }
        } else if (v.equals(icon)) {
            Object tag = v.getTag();
            // Only a Tweet tag that has an avatar URL is handled; any other tag, or no tag, makes
            // the click do nothing.
            if (tag != null && tag instanceof Tweet && ((Tweet) tag).user_avatar != null) {
                // Each replaceFirst changes only the first occurrence. For example,
                // ".../pic_normal.jpg" becomes ".../pic.jpg", and a "-48-" segment becomes "-96-".
                String url = ((Tweet) tag).user_avatar.replaceFirst("_normal", "");
                url = url.replaceFirst("_reasonably_small", "");
                url = url.replaceFirst("-48-", "-96-");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK starts the viewer in its own task. The application-id extra tells a
                // browser which app sent the link, so it can reuse a window for it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());

                this.startActivity(intent);

            }
        } else if (v.getId() == R.id.btnFollow) {
            if (isFollowButtonVisible())
                getUserActionHelper().follow(user);
        }
    }

    /**
     * Builds the menu from the tweet's state at the moment it is called. The entries are an
     * optional direct message, mute or unmute for the author and the client, reply, retweet
     * (public tweets only) and favorite. Item ids are the entries' string resource ids, which
     * onOptionsItemSelected matches on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        String retweetedUser = null;
        String source = null;
        if (currentTweet != null) {
            // For a retweet (retweeted_status_id > 0), retweeted_screenname is used instead of the
            // tweet's own user. onOptionsItemSelected picks the same name when muting.
            if (currentTweet.retweeted_status_id > 0) {
                retweetedUser = currentTweet.retweeted_screenname;
            } else {
                retweetedUser = currentTweet.user_screenname;
            }
            source = currentTweet.source;
        }

        if (isCanDM()) {
            menu.add(0, R.string.general_send_direct_message, 0, R.string.general_send_direct_message);
        }
        TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();

        // install mute menus first
        int muteUserTitle = R.string.menu_mute_user;

        // With no tweet, retweetedUser stays null: mUserMuted keeps its previous value and the
        // item shows the mute title. If no account is active, account id 0 is passed for the
        // lookup.
        if (retweetedUser != null) {
            mUserMuted = getMuteHelper().isUserMuted(retweetedUser,
                    (activeAccount != null) ? activeAccount.getAccountId() : 0);
            if (mUserMuted)
                muteUserTitle = R.string.menu_unmute_user;
        }

        int muteClientTitle = R.string.menu_mute_client;
        if (source != null) {
            mClientMuted = getMuteHelper().isClientMuted(source,
                    (activeAccount != null) ? activeAccount.getAccountId() : 0);
            if (mClientMuted)
                muteClientTitle = R.string.menu_unmute_client;
        }
        // The item id stays menu_mute_user even when the title says unmute. The handler relies on
        // mUserMuted, not on the id, to choose the action.
        muteUserMenuItem = menu.add(0, R.string.menu_mute_user, 0, muteUserTitle);
        muteClientMenuItem = menu.add(0, R.string.menu_mute_client, 0, muteClientTitle);

        // reply
        Drawable reply = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_reply");
        Drawable fav = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorites_enabled");

        MenuItem item = menu.add(0, R.string.menu_reply, 0, R.string.menu_reply).setIcon(reply);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        // reTweet
        if (currentTweet != null && currentTweet.is_public) {
            Drawable retweet = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_retweet");
            retweetMenuItem = menu.add(0, R.string.menu_retweet, 0, R.string.menu_retweet);
            MenuItemCompat.setShowAsAction(retweetMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            // A custom action view replaces the default item button so the retweet item can also
            // react to a long press. Clicks are forwarded to onOptionsItemSelected with the same
            // item. If no action view comes back, the item falls back to a plain icon.
            MenuItemCompat.setActionView(retweetMenuItem, R.layout.partial_actionbar_button);
            ImageButton v = (ImageButton)MenuItemCompat.getActionView(retweetMenuItem);
            if (v != null) {
                v.setImageDrawable(retweet);
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onOptionsItemSelected(retweetMenuItem);
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (longPressMenuItem != null)
                            onOptionsItemSelected(longPressMenuItem);
                        return true;
                    }
                });
            } else {
                retweetMenuItem.setIcon(retweet);
            }
            
        }

        // favorite
        MenuItem favItem;
        // Kept in a field so toggleFavoriteButton can restyle it. The call right after replaces
        // the generic icon with the one that matches the current favorite state.
        favoriteMenuItem = favItem = menu.add (0, R.string.menu_favorite, 0, R.string.menu_favorite).setIcon(fav);
        MenuItemCompat.setShowAsAction(favItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        toggleFavoriteButton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, with the single-tweet container hidden. The list that
        // showConversation makes visible carries the content.
        View view = inflater.inflate(R.layout.main_singletweetfragment, null);
        view.findViewById(R.id.singletweet_container).setVisibility(View.GONE);
        return view;
    }

    /**
     * Cancels the update task if it has not finished or been cancelled, then drops the reference,
     * so that work is interrupted once the view is gone.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (this.updateTask != null
                && this.updateTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED
                && !this.updateTask.isCancelled()) {
            UCLogger.d(LOG_TAG, "Cancelling update task on fragment destroy");
            this.updateTask.cancel(true);
        }
        this.updateTask = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Without a tweet, every item falls through to the superclass. Each case below returns
        // true to consume the selection.
        if (currentTweet == null)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            case OPEN_IN_BROWSER_MENU_ID:
                // Opens the first link in the tweet's display text. When there is no link, the
                // item is still consumed, but nothing opens.
                String clickLink = getFirstUrl(currentTweet.getDisplayText());

                if (!TextUtils.isEmpty(clickLink)) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickLink));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    startActivity(intent);
                }

                return true;

            // Mutes the retweeted author when the tweet is a retweet, so the same name is used as
            // for the menu title.
            case R.string.menu_mute_user:
                String retweetedUser = currentTweet.user_screenname;
                if (currentTweet.retweeted_status_id > 0) {
                    retweetedUser = currentTweet.retweeted_screenname;
                }

                // mUserMuted was last set when the menu was built or by the MuteHelper listener.
                // That listener also retitles the item after each change, so the next selection
                // does the opposite.
                if (mUserMuted) {
                    getMuteHelper().unmute(retweetedUser, MuteTermType.USER, "menu");
                } else {
                    getMuteHelper().mute(retweetedUser, MuteTermType.USER, "menu");
                }
                return true;
            case R.string.menu_mute_client:
                String source = currentTweet.source;
                if (mClientMuted) {
                    getMuteHelper().unmute(source,MuteTermType.CLIENT, "menu");
                } else {
                    getMuteHelper().mute(source, MuteTermType.CLIENT, "menu");
                }
                return true;

            case R.string.general_send_direct_message:
                ActivityHelper.sendDirectMessage(getActivity(), currentTweet.user_screenname, -1);
                return true;

            case R.string.menu_reply:
                ActivityHelper.showTweetBox(getActivity(), currentTweet);
                return true;
            // Shows a choice dialog built from the retweet title. The listener's index 0 retweets
            // through TwitterHandler using the active account.
            case R.string.menu_retweet:
                final String title = CrashAvoidanceHelper.getString(this, R.string.menu_retweet);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AccountManager accManager = AccountManager.getInstance();
                                TwitterAccount acc = accManager.getActiveAccount();
                                TwitterHandler.reTweet((BridavikApplication) getActivity().getApplication(), getActivity(),
                                        currentTweet, acc, uiListener);
                                break;
                            case 1:
                                if (currentTweet == null)
                                    return;
                                ActivityHelper.showTweetBox(getActivity(), "RT @" + currentTweet.user_screenname + " "
                                        + currentTweet.getText(), -1, "@" + currentTweet.user_screenname + ": "
                                        + currentTweet.getText());
                                break;
                        }
                    }
                };
                DialogFactory.createChoiceDialog(getActivity(),
                        CrashAvoidanceHelper.getString(this, R.string.dialogtitle_retweet_options),
                        new CharSequence[]{title}, listener, null).show();
                return true;
            // Picks add or remove from the current favorite flag. Each helper restyles the menu
            // item only when its request succeeds.
            case R.string.menu_favorite:
                if (currentTweet.favorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Calls updateContent each time the fragment starts. The call does nothing unless a tweet is
     * set and no adapter exists yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateContent();
    }

    /**
     * Cancels the reply-chain walk if it is still running. The update task is left running until
     * onDestroyView.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.loadMoreConversatonsAsyncTask != null
                && this.loadMoreConversatonsAsyncTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED
                && !this.loadMoreConversatonsAsyncTask.isCancelled()) {
            this.loadMoreConversatonsAsyncTask.cancel(true);
        }
    }

    /**
     * Creates the user action helper and the mute helper that the menu and click handlers use.
     * getMuteHelper and getUserActionHelper return null until this has run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        initView();

        BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();

        // The cache color hint matches the themed background, so scrolling does not flash the
        // default list hint color.
        getListView().setCacheColorHint(params.getBackgroundColor());

        webProgressBar = (ProgressBar) view.findViewById(R.id.progressweb);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        // The progress callbacks are empty. The listener stores and returns friendshipStatus,
        // always reports not blocked, and schedules a timeline refresh after a follow or an
        // unfollow.
        mUserActionsHelper = new UserActionHelper(new UserActionHelper.UserActionListener() {

            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showToastMessage(String message) {
                CrashAvoidanceHelper.showToast(getActivity(), message);
            }

            @Override
            public CharSequence getTextById(int resId) {
                return CrashAvoidanceHelper.getText(ConversationTweetFragment.this, resId);
            }

            @Override
            public void setFriendshipStatus(int following) {
                friendshipStatus = following;
            }

            @Override
            public int getFriendshipStatus() {
                return friendshipStatus;
            }

            @Override
            public boolean getBlockStatus() {
                return false;
            }

            @Override
            public void setBlockStatus(boolean block) {
            }

            @Override
            public void onCheck(Bundle bundle) {
            }

            @Override
            public void onFollow(Bundle bundle) {
                notifyTimelineUpdate();
            }

            @Override
            public void onUnfollow(Bundle bundle) {
                notifyTimelineUpdate();
            }

            @Override
            public void onBlocked(Bundle bundle) {
            }

            @Override
            public void onUnblocked(Bundle bundle) {
            }
        });
        // When a term is muted or unmuted, the listener updates the matching flag and retitles its
        // menu item, then shows a toast built from the term without its first character.
        mMuteHelper = new MuteHelper(getActivity(), false);
        mMuteHelper.setListener(new MuteHelper.MuteActionListener() {
            @Override
            public void continued() {
            }

            @Override
            public void muted(String term, MuteTermType type) {
                switch (type) {
                    case USER:
                        mUserMuted = true;
                        if (muteUserMenuItem != null) {
                            muteUserMenuItem.setTitle(R.string.menu_unmute_user);
                        }
                        break;
                    case CLIENT:
                        mClientMuted = true;
                        if (muteClientMenuItem != null) {
                            muteClientMenuItem.setTitle(R.string.menu_unmute_client);
                        }
                        break;
                }
                // substring(1) needs the term to have at least one character; an empty term would
                // throw here.
                Toast.makeText(getActivity(), term.substring(1) + " " + getResources().getString(R.string.muted_lower_case),
                        Toast.LENGTH_SHORT).show();

                
            }

            @Override
            public void unmuted(String term, MuteTermType type) {
                switch (type) {
                    case USER:
                        mUserMuted = false;
                        if (muteUserMenuItem != null) 
                            muteUserMenuItem.setTitle(R.string.menu_mute_user);
                        break;
                    case CLIENT:
                        mClientMuted = false;
                        if (muteClientMenuItem != null) 
                            muteClientMenuItem.setTitle(R.string.menu_mute_client);
                        break;
                }
                Toast.makeText(getActivity(), term.substring(1) + " " + getResources().getString(R.string.unmuted_lower_case),
                        Toast.LENGTH_SHORT).show();
                
            }

            @Override
            public void canceled() {
            }

            @Override
            public void error() {
            }

        });

    }

    /**
     * Runs the retweet on a new thread. It optionally sets account on the API, skips the send when
     * TwitterApiWrapper.server_rate_limit is below 2, and otherwise sends the retweet and marks it
     * as retweeted locally. After that it posts a toast and sound to the UI thread. Errors are
     * broadcast through NetworkManager, and the progress bar is hidden through mHandler both on
     * the rate-limit path and at the end of run.
     */
    public void reTweet(final TwitterAccount account, final long tweetId) {

        final BridavikApplication app = (BridavikApplication) getActivity().getApplication();
        showProgressBar();

        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A null account leaves the API's current account unchanged for this send.
                        if (account != null) {
                            app.getCachedApi().getTwitterApi().setAccount(account);
                        }

                        app.getCachedApi().getTwitterApi();
                        if (TwitterApiWrapper.server_rate_limit < 2) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    hideProgressBar();
                                }
                            });

                            return;
                        } else {
                            UCLogger.i(LOG_TAG, "rate limit ok - starting send");
                        }

                        try {
                            app.getCachedApi().getTwitterApi().sendReTweet(account, tweetId);
                            // The local retweet mark is recorded only after sendReTweet returns
                            // without throwing.
                            app.getCachedApi().markAsRetweeted(tweetId);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast toast = Toast.makeText(getActivity(),
                                            CrashAvoidanceHelper.getText(ConversationTweetFragment.this,
                                                    R.string.info_retweet_sent), Toast.LENGTH_LONG);
                                    toast.show();
                                    ThemeHelper.playRetweetSound(getActivity());
                                }
                            });

                        } catch (TwitterException e) {
                            NetworkManager.broadcastError(ConversationTweetFragment.this, e, getActivity());

                        }

                    } catch (TwitterException e) {
                        NetworkManager.broadcastError(ConversationTweetFragment.this, e, getActivity());

                    }
                    // Reached after success and after a caught TwitterException alike, so the
                    // spinner started at the top is hidden in both cases.
                    mHandler.post(new Runnable() {
                        public void run() {
                            hideProgressBar();
                        }
                    });
                }
            });
            t.start();
        } catch (TwitterException e) {
            hideProgressBar();
            NetworkManager.broadcastError(this, e, getActivity());

            UCLogger.i(LOG_TAG, "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * Applies the theme background to the list and its cache hint and turns on footer dividers. It
     * shows no tweet content itself.
     */
    @Override
    protected void showContent() {

        UCLogger.d(LOG_TAG, "showTweet");
        BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();
        ListView lst = getListView();
        lst.setCacheColorHint(params.getBackgroundColor());
        lst.setBackgroundColor(params.getBackgroundColor());
        lst.setFooterDividersEnabled(true);
    }

    /**
     * Does the first load for the current tweet. It seeds the list with that tweet alone, then
     * starts the author and friendship lookup, the reply-chain walk (for replies only) and the
     * related-tweets fetch. Before each of the first two starts, an unfinished earlier run of that
     * task is cancelled. Nothing happens when there is no tweet or the adapter already exists.
     */
    @Override
    public void updateContent() {
        if (currentTweet != null && conversationAdapter == null) {
            List<Tweet> list = new ArrayList<Tweet>();
            list.add(currentTweet);
            showConversation(list, false);

            if (this.updateTask != null
                    && this.updateTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED
                    && !this.updateTask.isCancelled()) {
                UCLogger.d(LOG_TAG, "Cancelling update task");
                this.updateTask.cancel(true);
            }

            this.updateTask = new UpdateContentAsyncTask(this);
            this.updateTask.execute(currentTweet);

            if (conversationViewModeEnabled) {
                if (this.loadMoreConversatonsAsyncTask != null
                        && this.loadMoreConversatonsAsyncTask.getStatus() != com.solronex.async.AsyncTask.Status.FINISHED
                        && !this.loadMoreConversatonsAsyncTask.isCancelled()) {
                    UCLogger.d(LOG_TAG, "Cancelling update task");
                    this.loadMoreConversatonsAsyncTask.cancel(true);
                }

                this.loadMoreConversatonsAsyncTask = new LoadMoreConversatonsAsyncTask(this);
                // The walk starts at the parent id, because the tweet itself is already in the
                // list.
                this.loadMoreConversatonsAsyncTask.execute(currentTweet.in_reply_to_status_id);

            }
            // Related tweets are fetched for every tweet, reply or not, and are prepended when
            // they arrive.
            new FindRelatedTweetsTask(this).execute(currentTweet.id);

        }
    }

    /**
     * Show detail information about the tweet
     * 
     * @param tweet
     *            the tweet to show
     */

    public void updateTweet(Tweet tweet) {
        if (tweet == null)
            return;

        currentTweet = tweet;
        // For example, in_reply_to_status_id 0 leaves conversation mode off, while any positive id
        // turns it on.
        conversationViewModeEnabled = tweet.in_reply_to_status_id > 0;
        // If the fragment is not yet added, the updateContent call in onStart picks the tweet up
        // later.
        if (isAdded())
            updateContent();
    }

    /**
     * Loads the tweet by id in the background and passes it to updateTweet. A failed load yields
     * null, which updateTweet ignores.
     */
    public void updateTweet(long tweetId) {
        new LoadTweetTask().execute(Long.valueOf(tweetId));
    }

    private void initView() {
    }

    private void resetViews() {
    }

    void notifyTimelineUpdate() {
        // Sends the local timeline-update broadcast 2000 ms later. If that fails, for example
        // because the fragment no longer has an activity, the exception is logged and swallowed.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(BridavikMain.BRIDAVIK_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(ConversationTweetFragment.this.getActivity()).sendBroadcast(intent);
                } catch (Exception e) {
                    UCLogger.i(LOG_TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2000);
    }

    /**
     * Follows through the UserActionHelper, whose listener's onFollow schedules the timeline
     * refresh.
     */
    @Override
    public void follow(String username) {
        getUserActionHelper().follow(username);
    }

    private MuteHelper getMuteHelper() {
        return mMuteHelper;
    }

    private UserActionHelper getUserActionHelper() {
        return mUserActionsHelper;
    }

    /**
     * Evaluates to true only when friendshipStatus is 0 or 2.
     */
    private boolean isFollowButtonVisible() {
        int status = friendshipStatus;
        return status == 0 || status == 2 && status != 4 && status != 5;
    }

    public boolean isCanDM() {
        return canDirectMessage;
    }

    public boolean isUserBlocked() {
        return isBlocked;
    }

    public boolean isUserMe() {
        return isMe;
    }

    public void setCanDM(boolean can) {
        this.canDirectMessage = can;
    }

    /**
     * Unlike blockuser, this does not require a current tweet.
     */
    public void unblockuser(String username, long userid) {
        BlockUserAsyncTask.BlockUserParams bup = new BlockUserAsyncTask.BlockUserParams(username, userid,
                (BridavikApplication) getActivity().getApplication());
        new UnblockUserAsyncTask(this).execute(bup);
    }

    /**
     * Unfollows on a background task. The user action helper is not involved here.
     */
    @Override
    public void unfollow(String username) {
        new UnfollowAsyncTask(this).execute(username);
    }

    /**
     * Resolves the tweet's author: the tweet's embedded user first, then the cache, then the API.
     * It checks whether that author is one of the stored accounts and, for other users, reads the
     * friendship state. onTaskFinished copies isMe, user, the block flag and the following state
     * into the fragment and asks the user action helper to check the user.
     */
    private static class UpdateContentAsyncTask extends BaseAsyncTask<Tweet, Bundle> {

        private static final String BUNDLE_IS_ME = "is_me";
        private static final String BUNDLE_USER = "user";

        public UpdateContentAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);
        }

        private User getUser(String username) {

            // Cache first; a user fetched from the network is added to the cache. On any failure
            // the error is broadcast and null is returned, which later leaves user null in the
            // fragment.
            User result = ownerRef.get().cache.getUser(username);
            if (result == null) {
                try {
                    result = ownerRef.get().api.getTwitterApi().show(username);
                    ownerRef.get().cache.addUser(result);
                } catch (Exception e) {
                    NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                    return null;
                }
            }
            return result;
        }

        /**
         * Returns null only when there is no tweet, or when the tweet has no embedded user and the
         * lookup fails.
         */
        private User getUserToTweet(Tweet currentTweet) {
            if (currentTweet == null) {
                return null;
            }
            User result = currentTweet.user;
            if (result == null) {
                return getUser(currentTweet.user_screenname);
            }
            return result;
        }

        /**
         * Compares the author's id with every stored account. On the first match it also sets that
         * account on the API object before returning true.
         */
        public boolean detectMyAccounts(User result) {
            boolean isMe = false;
            UCLogger.d(LOG_TAG, "Detecting acounts");
            if (result != null) {
                List<TwitterAccount> list = ownerRef.get().accountManager.getAccounts();
                long userID = result.id;
                for (TwitterAccount account : list) {
                    if (account.getUserId() == userID) {
                        ownerRef.get().api.getTwitterApi().setAccount(account);
                        isMe = true;
                        break;
                    }
                }
            }
            return isMe;
        }

        /**
         * Cancellation is checked after each blocking step. A null result means the task was
         * cancelled or failed, and in that case onTaskFinished only hides the progress bar.
         */
        @Override
        protected Bundle doInBackground(Tweet... params) {
            Bundle bundle = new Bundle();
            Tweet currentTweet = params[0];
            if (isCancelled()) {
                return null;
            }

            try {
                User result = null;
                result = getUserToTweet(currentTweet);
                if (isCancelled()) {
                    return null;
                }

                boolean isMe = detectMyAccounts(result);
                if (isCancelled()) {
                    return null;
                }

                // The friendship lookup is skipped for one of the user's own accounts.
                // KEY_IS_FOLLOWING is then absent, and getInt later returns 0.
                if (!isMe) {
                    bundle = createResultBundle(currentTweet.user_screenname);
                }
                if (isCancelled()) {
                    return null;
                }

                bundle.putBoolean(BUNDLE_IS_ME, isMe);
                bundle.putParcelable(BUNDLE_USER, result);
                return bundle;
            } catch (Exception e) {
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());

            }
            return null;
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, Bundle param) {

            // conversationAdapter is used without a check. It exists because updateContent calls
            // showConversation before starting this task.
            if (param != null) {
                mainObject.isMe = param.getBoolean(BUNDLE_IS_ME);
                mainObject.user = param.getParcelable(BUNDLE_USER);
                mainObject.isBlocked = param.getBoolean(KEY_IS_BLOCKED);
                mainObject.getUserActionHelper().check(mainObject.user);
                mainObject.conversationAdapter.setFollowing(param.getInt(KEY_IS_FOLLOWING));

            }
            mainObject.hideProgressBar();
        }

    }

    /**
     * Removes the user's stored tweets first, then breaks the friendship through the API and reads
     * the friendship state again for the result bundle. The unfollow sound plays when progress is
     * shown. On success it toasts, schedules a timeline refresh and updates the block flag.
     */
    private static class UnfollowAsyncTask extends BaseAsyncTask<String, Bundle> {

        private static final String BUNDLE_USERNAME = "username";

        public UnfollowAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);
        }

        @Override
        protected Bundle doInBackground(String... param) {
            try {
                ownerRef.get().api.removeAllTweetsByUsername(param[0]);
                ownerRef.get().api.getTwitterApi().breakFriendship(param[0]);
                Bundle bundle = createResultBundle(param[0]);
                bundle.putString(BUNDLE_USERNAME, param[0]);
                return bundle;
            } catch (Exception e) {
                UCLogger.i("UnFollowTask EXCEPTION", ": " + e.toString());
                e.printStackTrace();
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());

            }
            return null;
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, Bundle param) {
            super.onTaskFinished(mainObject, param);
            if (param != null) {
                showToast(getStringResource(R.string.info_unfollow).toString() + " "
                        + param.getString(BUNDLE_USERNAME) + ".");
                mainObject.notifyTimelineUpdate();
                mainObject.isBlocked = param.getBoolean(KEY_IS_BLOCKED);
            } else {
                showToast("Some error occured while following!");
            }

        }

        @Override
        protected void showProgressIfEnabled(ConversationTweetFragment mainObject) {
            super.showProgressIfEnabled(mainObject);
            if (mainObject == null) {
                return;
            }
            ThemeHelper.playUnfollowSound(mainObject.getActivity());

        }

    }

    /**
     * Follows by screen name through befriend and returns the followed user together with fresh
     * friendship state. The follow sound plays when progress is shown.
     */
    private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {

        private static final String BUNDLE_USER = "user";

        public FollowAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);

        }

        @Override
        protected Bundle doInBackground(String... param) {
            String user = param[0];

            try {
                User followedUser = ownerRef.get().api.getTwitterApi().befriend(user);
                Bundle bundle = createResultBundle(user);
                bundle.putParcelable(BUNDLE_USER, followedUser);
                return bundle;
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());

            }
            return null;
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, Bundle param) {
            super.onTaskFinished(mainObject, param);
            if (param == null) {
                showToast("Some error occured while following!");
            } else {
                mainObject.isBlocked = param.getBoolean(KEY_IS_BLOCKED);
                User followedUser = param.getParcelable(BUNDLE_USER);
                if (followedUser.name == null) {
                    // A null name on the returned user is reported as already following.
                    // replaceAll swaps "%s" in the resource text for the screen name, so
                    // "Following %s" becomes "Following someuser".
                    showToast(getStringResource(R.string.suggested_users_already_follwing).toString()
                            .replaceAll("%s", followedUser.screenName));
                } else {
                    showToast(getStringResource(R.string.info_now_following) + " " + followedUser.screenName);
                    mainObject.notifyTimelineUpdate();
                }
            }
        }

        @Override
        protected void showProgressIfEnabled(ConversationTweetFragment mainObject) {
            super.showProgressIfEnabled(mainObject);
            ThemeHelper.playFollowSound(mainObject.getActivity());
        }

    }

    /**
     * Unblocks by screen name and records analytics events. On success it updates the block flag
     * and friendship status in the fragment and the adapter, then schedules a timeline refresh.
     */
    private static class UnblockUserAsyncTask extends BaseAsyncTask<BlockUserAsyncTask.BlockUserParams, Bundle> {

        public UnblockUserAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);

        }

        @Override
        protected Bundle doInBackground(BlockUserAsyncTask.BlockUserParams... params) {
            BlockUserAsyncTask.BlockUserParams param = params[0];
            String username = param.screenname;

            try {
                ownerRef.get().api.getTwitterApi().unblockUser(username);
                AnalyticsHelper.getInstance().event("unblock_user", null);
                AnalyticsHelper.getInstance().trackUnBlockUser();
                return createResultBundle(username);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());

            }
            return null;
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, Bundle param) {
            super.onTaskFinished(mainObject, param);
            mainObject.hideProgressBar();
            if (param == null) {
                showToast("Some error occured while unblocking!");
            } else {
                String user = param.getString(KEY_USERNAME);

                showToast(getStringResource(R.string.info_user_unblocked_1) + " " + user + " "
                        + getStringResource(R.string.info_user_unblocked_2));
                mainObject.isBlocked = param.getBoolean(KEY_IS_BLOCKED);
                // getInt falls back to 0 when the key is absent, which is the case for a
                // Bundle.EMPTY result.
                mainObject.friendshipStatus = param.getInt(KEY_IS_FOLLOWING, 0);
                mainObject.conversationAdapter.setFollowing(mainObject.friendshipStatus);
                mainObject.notifyTimelineUpdate();
            }
        }

    }

    /**
     * Walks the reply chain upward from the given id, following in_reply_to_status_id until it
     * reaches an id of 0 or less, or a tweet that cannot be loaded. For example, starting at 30,
     * where 30 replies to 20 and 20 replies to 0, the result is [30, 20]. Progress display is
     * disabled for this task.
     */
    private static class LoadMoreConversatonsAsyncTask extends
            BaseAsyncTask<Long, LoadMoreResult<List<Tweet>>> {

        public LoadMoreConversatonsAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);
        }

        // local storage first, then the Twitter API
        private Tweet getTweet(long id) {
            TwitterApiPlus api = ownerRef.get().api;
            Tweet tweet = api.getTweet(id);
            if (tweet == null) {
                tweet = api.getTwitterApi().getTweet(id);
            }
            return tweet;
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Long... params) {
            long id = params[0];
            List<Tweet> tweets = new ArrayList<Tweet>();
            try {
                // If an exception occurs, the tweets gathered before it are still returned, so the
                // list shows a partial chain.
                while (id > 0) {
                    Tweet tweet = getTweet(id);
                    // A missing tweet ends the walk, and the tweets gathered so far are returned.
                    if (tweet == null)
                        break;
                    tweets.add(tweet);
                    id = tweet.in_reply_to_status_id;
                }
                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
            }
            return new LoadMoreResult<List<Tweet>>(tweets);
        }


        /**
         * doInBackground always returns a result wrapping a list, so result.result is a list here,
         * possibly an empty one.
         */
        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, LoadMoreResult<List<Tweet>> result) {
            super.onTaskFinished(mainObject, result);
            Log.e("SingleTweetFragment", "LoadMoreConversatonsAsyncTask finished()");
            // The chain is appended in walk order, with the nearest parent first.
            mainObject.showConversation(result.result, false);
            mainObject.hideProgressBar();
        }

        @Override
        protected boolean isProgressEnabled() {
            return false;
        }
    }

    /**
     * Blocks by screen name, records analytics, and removes the user's stored tweets on the worker
     * thread. On success it updates the fragment's block flag, the friendship status and the
     * adapter, then schedules a timeline refresh. The mute sound plays when progress is shown.
     */
    public static class BlockUserAsyncTask extends BaseAsyncTask<BlockUserAsyncTask.BlockUserParams, Bundle> {

        public BlockUserAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);

        }

        @Override
        protected Bundle doInBackground(BlockUserParams... params) {
            BlockUserParams param = params[0];
            String username = param.screenname;

            try {
                TwitterApiPlus api = ownerRef.get().api;
                api.getTwitterApi().blockUser(username);
                AnalyticsHelper.getInstance().event("block_user", null);
                AnalyticsHelper.getInstance().trackBlockUser();

                // Reached only when blockUser did not throw, so stored tweets are kept if the
                // block fails.
                api.removeAllTweetsByUsername(username);
                return createResultBundle(username);

            } catch (Exception e) {
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, Bundle param) {

            super.onTaskFinished(mainObject, param);
            mainObject.hideProgressBar();
            Activity activity = mainObject.getActivity();
            if (param == null) {
                showToast("Some error occured while blocking!");
            } else {

                String blockedUser = param.getString(KEY_USERNAME);
                // String.format joins the two message halves around the user name with single
                // spaces.
                showToast(String.format("%s %s %s", activity.getText(R.string.info_user_blocked_1),
                        blockedUser, activity.getText(R.string.info_user_blocked_2)));

                // Removes the blocked user's tweets again on the UI thread, using the task's
                // username.
                mainObject.api.removeAllTweetsByUsername(blockedUser);
                mainObject.isBlocked = param.getBoolean(KEY_IS_BLOCKED);
                mainObject.friendshipStatus = param.getInt(KEY_IS_FOLLOWING, 0);
                mainObject.conversationAdapter.setFollowing(mainObject.friendshipStatus);
                mainObject.notifyTimelineUpdate();
            }
        }

        @Override
        protected void showProgressIfEnabled(ConversationTweetFragment mainObject) {
            super.showProgressIfEnabled(mainObject);
            ThemeHelper.playMuteSound(mainObject.getActivity());
        }

        /**
         * Holder passed as the task parameter. Of its fields, the block and unblock tasks read
         * only screenname.
         */
        public static class BlockUserParams {
            public BlockUserParams(String screenname, long id, Context ctx) {
                super();
                this.screenname = screenname;
                this.id = id;
                this.ctx = ctx;
            }

            public String screenname;
            public long id;
            public Context ctx;
        }

    }

    /**
     * Base class for the fragment's tasks. It keeps the owner through AbsAsyncTask's ownerRef,
     * defines the bundle keys the results share, and provides helpers that check for a missing
     * owner or activity.
     */
    private abstract static class BaseAsyncTask<Params, Result>
            extends AbsAsyncTask<ConversationTweetFragment, Params, Void, Result> {

        protected static final String KEY_IS_BLOCKED = "is_blocked";
        protected static final String KEY_IS_FOLLOWING = "is_following";
        protected static final String KEY_USERNAME = "username";

        public BaseAsyncTask(ConversationTweetFragment mainObject) {
            super(mainObject);
        }

        /**
         * Returns an empty string rather than null when the fragment or its activity is
         * unavailable, so callers can concatenate the result directly.
         */
        protected String getStringResource(int resId) {
            CharSequence text;
            if (ownerRef.get() != null && ownerRef.get().getActivity() != null) {
                text = ownerRef.get().getActivity().getText(resId);
            } else {
                text = null;
            }
            return text == null ? "" : text.toString();
        }

        // bundle with the username and the active account's friendship status towards that user
        protected Bundle createResultBundle(String username) {
            // Calls isFriendship on the calling thread; every caller shown here is a
            // doInBackground. Without an owner it returns Bundle.EMPTY, whose getters yield their
            // default values.
            if (ownerRef.get() != null) {
                TwitterApiPlus api = ownerRef.get().api;
                TwitterApiWrapper twitterApi = api.getTwitterApi();
                String accountUsername = api.getAccount().getUsername();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_USERNAME, username);
                bundle.putInt(KEY_IS_FOLLOWING, twitterApi.isFriendship(accountUsername, username));
                return bundle;
            }
            return Bundle.EMPTY;
        }

        protected void showToast(String message) {
            if (ownerRef.get() != null && ownerRef.get().getActivity() != null) {
                // Shows nothing once the fragment or its activity is gone. Otherwise the toast is
                // built with the owner's app context.
                Toast.makeText(ownerRef.get().app, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches tweets related to the given id and adds them above the existing rows on success. A
     * failure is broadcast and logged, and the progress bar is hidden either way.
     */
    private class FindRelatedTweetsTask extends BaseAsyncTask<Long, LoadMoreResult<List<Tweet>>> {

        public FindRelatedTweetsTask(ConversationTweetFragment singleTweetFragment) {
            super(singleTweetFragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Long... params) {
            // Uses the TwitterApiPlus singleton instead of the owner's api field.
            TwitterApiPlus api = TwitterApiPlus.getInstance();
            try {
                List<Tweet> list = api.getTwitterApi().getRelated(params[0]);
                return new LoadMoreResult<List<Tweet>>(list);
            } catch (Exception e) {
                NetworkManager.broadcastError(ownerRef.get(), e, ((ConversationTweetFragment) ownerRef.get())
                        .getActivity());
                UCLogger.e(LOG_TAG, "Loading more conversation failed", e);
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        @Override
        protected void onTaskFinished(ConversationTweetFragment mainObject, LoadMoreResult<List<Tweet>> param) {
            super.onTaskFinished(mainObject, param);
            // isSuccess is false for results built from an exception, so a failed fetch leaves the
            // list unchanged.
            if (param.isSuccess()) {
                mainObject.showConversation(param.result, true);
            }
            mainObject.hideProgressBar();
        }
    }

    /**
     * Fetches one tweet directly from the Twitter API by id, with no local lookup, and hands the
     * result, or null on failure, to updateTweet in onPostExecute.
     */
    private class LoadTweetTask extends AsyncTask<Long, Void, Tweet> {

        @Override
        protected Tweet doInBackground(Long... params) {
            try {
                TwitterApiPlus api = TwitterApiPlus.getInstance();
                return api.getTwitterApi().getTweet(params[0].longValue());
            } catch (Exception e) {
                UCLogger.e(LOG_TAG, "error loading tweet by id:", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Tweet result) {
            updateTweet(result);
        }
    }

}
