package com.bridavik.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleTweetActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.preview.BasePreviewFragment;
import com.bridavik.fragments.preview.BasePreviewFragment.OnStateChangedListener;
import com.bridavik.fragments.preview.BaseVideoPreviewFragment;
import com.bridavik.fragments.preview.EmbeddedHtmlPreviewFragment;
import com.bridavik.fragments.preview.GalleryPagerAdapter;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImagePreviewFragment;
import com.bridavik.fragments.preview.VideoPreviewFragment;
import com.bridavik.fragments.preview.YoutubePreviewFragment;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.fragments.preview.periscope.UrlFetcher;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.HashtagHelper;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ImagePreviewHelper.RemoteImage;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetMetadata;
import com.bridavik.helper.TweetMetadata.Item;
import com.bridavik.helper.UserActionHelper;
import com.bridavik.helper.replies.ReplyRecieversController;
import com.bridavik.helper.replies.ReplyRecieversViewController;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.bridavik.helper.replies.reply.ReplyReceiversPreviewDialog;
import com.bridavik.helper.util.FileUtils;
import com.bridavik.misc.RuntimeCache;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.image.FlickrAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TMIApi;
import com.bridavik.net.legacytasks.TwitlongerApi;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.ui.ImageCache;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.adapter.ConversationAdapter;
import com.bridavik.ui.widgets.gesture.GestureImageView;
import com.bridavik.widget.CustomRelativeLayout;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.DeviceHelper;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.bridavik.helper.ImagePreviewHelper.EMPTY_REMOTE_IMAGE;
import static com.bridavik.helper.ImagePreviewHelper.isFlickr;
import static com.bridavik.helper.ImagePreviewHelper.isPosibleInstagramVideo;
import static com.bridavik.helper.ImagePreviewHelper.isPosibleMobyVideo;
import static com.bridavik.helper.ImagePreviewHelper.isPosiblePeriscopeVideo;
import static com.bridavik.helper.ImagePreviewHelper.isPosibleVineVideo;
import static com.bridavik.helper.ImagePreviewHelper.isYoutubeVideo;

/**
 * Acts as the click listener for the author header, avatar and follow button, and as the state
 * listener of every preview fragment it creates, so preview load results come back through
 * onPreviewLoadFinished.
 */
public class SingleTweetFragment extends BaseBridavikFragment implements OnClickListener, OnStateChangedListener {
    public static final String EXTRA_USER = "EXTRA_USER";
    /**
     * The stored key string is EXTRA_ID rather than the constant's own name, so callers must use
     * this constant rather than spell the key.
     */
    public static final String EXTRA_TWEET_ID = "EXTRA_ID";

    final static String LOG_TAG = "SingleTweetFragment";

    protected ProgressBar webProgressBar;

    /**
     * Preview fragment most recently placed in preview_fragment. modifyMenu, the download item,
     * onPause and onSaveInstanceState inspect its type, and a YouTube URL reuses it when it is
     * already a YouTube preview.
     */
    BasePreviewFragment currentPreview;

    static final int STORAGE_PERMISSION_REQUEST_CODE = 112;
    /**
     * Set only when the user accepts the storage rationale dialog; onResume then performs the
     * deferred download once and always clears it again.
     */
    boolean pendingMediaDownload = false;

    private final AccountManager mAccountManager = AccountManager.getInstance();

    private Menu menu;
    /**
     * Gallery page to reopen. It is saved under "pager_position", read back in onCreate, and
     * passed to the next GalleryPreviewFragment.
     */
    private int pagerPosition = 0;
    private Button btnFollow, showConversation;
    private View btnUserInfoProfile;
    private ImageView icon;
    private View mBirdLogo;
    private ConversationAdapter adapter;
    private View mainView;
    private CustomRelativeLayout mUserInfoHolder;
    private RelativeLayout mHeaderInfo;

    /**
     * Computed in onCreateOptionsMenu from checkProfile; when true, the spam-report item is not
     * added and onPrepareOptionsMenu hides the mute-user item.
     */
    private boolean isOwnTweet = false;

    /**
     * Set only by enableConversationViewMode. While true, showContent loads the thread instead of
     * the tweet, showPreviews does nothing and onCreateOptionsMenu adds no items.
     */
    private boolean conversationViewModeEnabled = false;
    private TextView mEmptyView;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; background threads here use it to hide the progress bar and show
     * toasts.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until updateTweet supplies a tweet; most rendering and menu methods return early while
     * it is null.
     */
    private Tweet currentTweet = null;

    private User user;
    /**
     * A non-empty value makes the download item appear. loadLinks sets it to a remote image URL,
     * and onPreviewLoadFinished replaces it with whatever the preview reports.
     */
    private String imgLocalPath;

    boolean isMe = false;
    boolean canDM = false;

    /**
     * Written by UserActionHelper through setFriendshipStatus and read by isFollowButtonVisible.
     */
    private int friendshipStatus = 0;
    private RuntimeCache cache = RuntimeCache.getInstance();

    /**
     * Default chooser font size; onAttach replaces it with the preferred font size when
     * preferences are available.
     */
    private int mReadLaterDialogFontSize = 12;

    private AccountManager accountManager = AccountManager.getInstance();
    /**
     * At most one content update is kept running: updateContent cancels an unfinished task before
     * starting another, and onDestroyView cancels it and clears the reference.
     */
    private UpdateContentAsyncTask updateTask = null;

    // region Popup menu items
    private static final int BLOCK_USER_MENU_ID = 200;
    /**
     * Handled in onOptionsItemSelected, where it opens the first URL of the tweet in an external
     * viewer.
     */
    private static final int OPEN_IN_BROWSER_MENU_ID = 206;

    MenuItem retweetMenuItem;
    MenuItem favoriteMenuItem;
    MenuItem spareMenuItem;
    private MuteHelper mMuteHelper;
    MenuItem muteUserMenuItem;
    MenuItem muteHashtagMenuItem;
    MenuItem muteClientMenuItem;
    /**
     * These three flags mirror MuteHelper's state for the current tweet. onCreateOptionsMenu sets
     * them, the mute listener updates them, and onOptionsItemSelected reads them to decide between
     * mute and unmute.
     */
    private boolean mUserMuted;
    private boolean mHashtagMuted;
    private boolean mClientMuted;

    private UserActionHelper mUserActionsHelper;
    private ReadLaterHelper mReadLaterHelper;
    /**
     * Refilled on each onCreateOptionsMenu run from the read-later helper; null when there is no
     * tweet.
     */
    private String[] mCurrentStatusUrls;
    private TweetMetadata metadata;
    // endregion

    public SingleTweetFragment() {
        // Options menu callbacks are needed for the tweet actions, and the instance is not
        // retained, so a configuration change builds a new fragment that restores only the pager
        // position.
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    private boolean checkProfile(String screenName) {
        if (mAccountManager.getActiveAccount() == null) {
            mAccountManager.reloadAccounts();
        }
        if (mAccountManager.getActiveAccount() != null
                && mAccountManager.getActiveAccount().hasCredentials()) {
            TwitterAccount activeAccount = mAccountManager.getActiveAccount();
            return activeAccount.getUsername() != null
                    && screenName != null
                    && activeAccount.getUsername()
                    .equals(screenName);
        } else {
            UCLogger.d(LOG_TAG, "ECHOSYNC: no active account -exiting ");
            return false;
        }
    }

    private void didPictureDownloadFailAndShowPlaceHolderIcon() {
        if (getActivity() != null) {
            // Hops to the UI thread so that it can be called from a background thread; nothing
            // happens once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    GestureImageView imgPreview = (GestureImageView) mainView.findViewById(R.id.lp_imgpreview);
                    imgPreview.setImageResource(R.drawable.ic_photo_loading);
                    imgPreview.setScaleType(ImageView.ScaleType.CENTER);
                    imgPreview.setMaxScale(1.0f);
                    hideProgressBar();
                }
            });
        }

    }

    /**
     * Requires currentTweet to be non-null. The empty ConversationAdapter is installed before the
     * task starts because the task's callbacks cast the list adapter to ConversationAdapter. The
     * menu refresh leaves the menu empty, since onCreateOptionsMenu adds nothing in conversation
     * mode.
     */
    private void executeEnableConversationViewMode() {
        hideTweetDetails(true);
        updateOptionMenu();
        showProgressBar();
        setListAdapter(new ConversationAdapter(getActivity()));
        new LoadMoreConversatonsAsyncTask(this).execute(currentTweet.id);

    }

    private String extractFirstHashtagFromTweet() {
        if (currentTweet != null) {
            // The hashtag helper works on timelines, so the single tweet is wrapped in a
            // one-element list. The result is the first hashtag found, or null when there is none.
            final ArrayList<Tweet> tweets = new ArrayList<>();
            tweets.add(currentTweet);
            ArrayList<String> hashtagsFromTimeline = HashtagHelper.extractHashtagsFromTimeline(tweets);
            if (hashtagsFromTimeline.size() > 0) {
                return hashtagsFromTimeline.get(0);
            }
        }
        return null;
    }

    /**
     * Fills every text line of the tweet and wires its links, then starts the media preview as its
     * last step. It does nothing without a tweet and can run twice per update, once from the
     * task's progress hook and again from onTaskFinished.
     */
    private void fillTweetInfo() {
        if (currentTweet == null) {
            return;
        }

        final TextView tvText = (TextView) mainView.findViewById(R.id.tweet_text);
        final TextView tvReplyTo = (TextView) mainView.findViewById(R.id.reply_to);
        final TextView tvSource = (TextView) mainView.findViewById(R.id.source);
        final TextView tvDate = (TextView) mainView.findViewById(R.id.date);
        final TextView tvRetweetedBy = (TextView) mainView.findViewById(R.id.retweetedby);
        final TextView tvLocation = (TextView) mainView.findViewById(R.id.location);

        TextView tvUsername = (TextView) mainView.findViewById(R.id.realname);
        TextView tvScreenName = (TextView) mainView.findViewById(R.id.username);

        TextView tvQuotedUsername = mainView.findViewById(R.id.quotedUsername);
        TextView tvQuotedScreenname = mainView.findViewById(R.id.quotedScreenname);
        TextView tvQuotedText = mainView.findViewById(R.id.quotedText);
        final View tvQuoted = mainView.findViewById(R.id.quotedContent);

        TypedValue xml_scale = new TypedValue();
        getResources().getValue(R.dimen.singletweet_ui_scale, xml_scale, true);
        // The float dimension scales every preference font size; for example a font size of 14
        // with a scale of 1.2 gives 16.8 dip.
        float scale = xml_scale.getFloat();

        float text_size = prefs.getFontSize() * scale;
        float text_size_small = prefs.getSmallFontSize() * scale;

        tvUsername.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
        tvScreenName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getDisplayNameFontSize() * scale);

        tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);

        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

        final int defaultTextStyle = Typeface.NORMAL;

        // styling and colorizing info labels
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size_small);
        tvSource.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size_small);
        tvRetweetedBy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size_small);
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size_small);

        // The quoted block appears only for a positive quoted id, and tapping it opens the quoted
        // tweet by id alone. The setTextSizeAndStyle call just below resets the quoted text size
        // in sp to the live-preview font size, replacing the dip size set first.
        if (currentTweet.getQuotedId() > 0) {
            tvQuoted.setVisibility(View.VISIBLE);
            tvQuoted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.openTweet(getActivity(), null, currentTweet.getQuotedId(), false);
                }
            });
            tvQuotedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, text_size);
            setTextSizeAndStyle(tvQuotedText, theme.getPrimaryColor(), defaultTextStyle, prefs.getLivePreviewFontSize());
            tvText.setLinkTextColor(theme.getLinkColor());
            tvQuotedText.setText(currentTweet.getQuotedText());
            tvQuotedUsername.setText("@" + currentTweet.getQuotedScreenName());
            tvQuotedScreenname.setText(currentTweet.getQuotedUserName());
        } else {
            tvQuoted.setVisibility(View.GONE);
        }

        // For replies, the replied-to user is prepended to the text as "@name text" so the
        // extractor sees that user even when the text has no leading mention. Those names are then
        // filtered out of the displayed text, and the reply line is built asynchronously.
        if (currentTweet.in_reply_to_status_id > 0) {
            final int replyToColor = theme.getLinkColor();
            tvReplyTo.setLinkTextColor(replyToColor);
            tvReplyTo.setVisibility(View.VISIBLE);
            ReplyRecieversController replyRecieversViewController = new ReplyRecieversViewController(getContext());
            ReplyToExtractor extractor = new ReplyToExtractor();
            extractor.extract("@" + currentTweet.reply_user + " " + currentTweet.getText());
            List<String> replyToUsers = extractor.getReplyToUsers();
            tvText.setText(ReplyToExtractor.filterSpannable(currentTweet.getDisplayText(), replyToUsers));
            // The receivers controller reports back through this callback, which posts to mainView
            // so that the reply line is updated on the UI thread, and only while a view still
            // exists.
            replyRecieversViewController.init(getContext(), "@" + currentTweet.reply_user + " " + currentTweet.getText(), replyToUsers, (i, spannable, unresolvedUsers) -> {
                if (mainView != null) {
                    mainView.post(() -> {
                        if (tvReplyTo != null) {
                            tvReplyTo.setText(spannable);
                            tvReplyTo.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReplyToExtractor extractor = new ReplyToExtractor();
                                    // If the text already mentions the replied-to user, it is
                                    // extracted as is, so the name is not collected twice.
                                    if (currentTweet.getText().contains(currentTweet.reply_user)) {
                                        extractor.extract(currentTweet.getText());
                                    } else {
                                        extractor.extract("@" + currentTweet.reply_user + " " + currentTweet.getText());
                                    }
                                    List<String> replyToUsers = extractor.getReplyToUsers();
                                    String[] usernames = replyToUsers.toArray(new String[replyToUsers.size()]);
                                    // One receiver opens that profile directly. Several show a
                                    // picker in which each checked name opens its profile. An
                                    // empty list does nothing.
                                    if (usernames.length == 1) {
                                        ActivityHelper.showProfile(getActivity(), usernames[0], currentTweet.account_id);
                                    } else if (!replyToUsers.isEmpty()) {
                                        new ReplyReceiversPreviewDialog().show(getActivity(), usernames, null, new ReplyReceiversPreviewDialog.OnDialogStateChanged() {
                                            @Override
                                            public void onApply() {

                                            }

                                            @Override
                                            public void onSelectionChanged(int which, boolean isChecked) {
                                                ActivityHelper.showProfile(getActivity(), usernames[which], currentTweet.account_id);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            tvText.setText(currentTweet.getDisplayText());
        }

        // setting reply to string
        String replyTo;
        // A reply_user holding the literal text "null" counts as absent. The source line then
        // shows the client instead, e.g. "• " followed by the localized from-text and the source.
        if (!(currentTweet.reply_user == null || currentTweet.reply_user.equals("null"))) {
            replyTo = CrashAvoidanceHelper.getString(this, R.string.general_in_reply_to) + " " + currentTweet.reply_user;
        } else {
            replyTo = CrashAvoidanceHelper.getString(this, R.string.general_from) + " " + currentTweet.source;
        }
        tvSource.setText("\u2022 " + replyTo);

        tvDate.setText(TimeFormatUtils.getCreatedAsTimestamp(currentTweet.createdAt));

        if (currentTweet.retweeted_status_id > 0) {
            View retweetedByView = mainView.findViewById(R.id.retweetedby);
            retweetedByView.setVisibility(View.VISIBLE);
            tvRetweetedBy.setText(CrashAvoidanceHelper.getString(this, R.string.general_retweeted_by) + " " + currentTweet.retweeted_username);
            // The profile is opened by "@" plus the retweeted screen name under the tweet's own
            // account id.
            tvRetweetedBy.setOnClickListener(view -> ActivityHelper.showProfile(getActivity(), "@" + currentTweet.retweeted_screenname, currentTweet.account_id));
        } else {
            tvRetweetedBy.setVisibility(View.GONE);
        }

        // A location name is preferred; otherwise raw coordinates are shown as
        // "latitude/longitude". With neither, the location view keeps its inflated visibility.
        if (currentTweet.hasLocationName()) {
            View locationView = mainView.findViewById(R.id.location);
            locationView.setVisibility(View.VISIBLE);
            tvLocation.setText(CrashAvoidanceHelper.getString(this, R.string.general_from) + " " + currentTweet.location_name);
        } else if (currentTweet.hasLocation()) {
            tvLocation.setVisibility(View.VISIBLE);
            String location = currentTweet.latitude + "/" + currentTweet.longitude;
            tvLocation.setText(location);
        }

        URLSpan[] urls = currentTweet.getDisplayText().getSpans();

        // Spans in a TextView only get clicks with a LinkMovementMethod set.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());

        // Each span gets a handler by kind. Mentions open the profile without the '@', hashtags
        // start a search and close a standalone single-tweet screen, and StringSpanInfo links go
        // through loadLinks.
        for (URLSpan url : urls) {
            if (url instanceof MyURLSpan) {
                MyURLSpan span = (MyURLSpan) url;
                if (span.getURL().startsWith("@")) {
                    span.setOnClickListener(new MyURLSpan.OnClickListener() {

                        @Override
                        public void onLinkClicked(View v, String link) {
                            String username = link.trim();
                            if (username.startsWith("@")) {
                                username = username.substring(1);
                            }
                            ActivityHelper.showProfile(getActivity(), username);
                        }
                    });
                } else if (span.getURL().startsWith("#")) {
                    span.setOnClickListener(new MyURLSpan.OnClickListener() {

                        @Override
                        public void onLinkClicked(View v, String link) {
                            ActivityHelper.performSearch(getActivity(), link);

                            if (getActivity() instanceof SingleTweetActivity) {
                                getActivity().finish();
                            }
                        }
                    });
                }
            }
            if (url instanceof StringSpanInfo) {
                final StringSpanInfo span = (StringSpanInfo) url;
                span.setOnClickListener(new StringSpanInfo.OnClickListener() {

                    @Override
                    public void onLinkClicked(View v, String link) {

                        loadLinks(span);

                    }
                });

            }
        }
        // Runs after the text is set, so that preview errors cannot leave the text empty.
        initPreview();
    }

    private void fillUserInfo() {
        UCLogger.d(LOG_TAG, "Filling basic user info");

        if (currentTweet == null) {
            return;
        }

        TextView tvUsername = (TextView) mainView.findViewById(R.id.realname);
        tvUsername.setText(currentTweet.user_name);

        View protectedStatus = mainView.findViewById(R.id.ic_stat_protected);
        // The lock icon shows for tweets that are not public, and the verified tick only for
        // verified authors.
        protectedStatus.setVisibility(currentTweet.is_public ? View.GONE : View.VISIBLE);

        View verifiedTick = mainView.findViewById(R.id.verified);
        verifiedTick.setVisibility(currentTweet.verified ? View.VISIBLE : View.GONE);

        TextView tvScreenName = (TextView) mainView.findViewById(R.id.username);
        tvScreenName.setText("@" + currentTweet.user_screenname);

        // The avatar is loaded only when the tweet has an avatar URL for this resolution.
        if (currentTweet.getUserAvatarForResolution() != null) {
            loadUserImage(currentTweet);
        }

    }

    /**
     * Prefers the clickLink of the first StringSpanInfo in the text. Only when there is none is
     * the plain text scanned with the web URL pattern, using text plus a trailing space; the
     * result is null when neither finds anything.
     */
    private String getFirstUrl(StringUrlSpan text) {

        String url = null;
        URLSpan[] spans = text.getSpans();

        for (URLSpan span : spans) {
            if (span instanceof StringSpanInfo) {
                StringSpanInfo stringSpanInfo = (StringSpanInfo) span;
                url = stringSpanInfo.clickLink;
                break;
            }
        }

        // fall back to the first web URL in the plain text
        if (url == null) {
            Matcher matcher = MyLinkify.WEB_URL_PATTERN.matcher(text.toString() + " ");
            matcher.matches();
            if (matcher.find()) {
                url = matcher.group();
            }
        }
        return url;
    }

    /**
     * Applies theme colors and styles to the header labels, the tweet text and the list. It runs
     * at the start of showContent, before the text is filled.
     */
    private void handleColorTheming() {
        final BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

        // colorize our textviews
        setTextStyle(((TextView) mainView.findViewById(R.id.realname)), theme.getTweetNameColor(), Typeface.BOLD);
        setTextStyle(((TextView) mainView.findViewById(R.id.username)), theme.getTweetNameColor(), Typeface.NORMAL);

        setTextStyle(((TextView) mainView.findViewById(R.id.quotedScreenname)), theme.getTweetNameColor(), Typeface.BOLD);
        setTextStyle(((TextView) mainView.findViewById(R.id.quotedUsername)), theme.getTweetNameColor(), Typeface.NORMAL);

        setTextStyle(((TextView) mainView.findViewById(R.id.date)), theme.getSecondaryColor(), Typeface.NORMAL);
        setTextStyle(((TextView) mainView.findViewById(R.id.source)), theme.getSecondaryColor(), Typeface.NORMAL);
        setTextStyle(((TextView) mainView.findViewById(R.id.retweetedby)), theme.getSecondaryColor(), Typeface.NORMAL);
        setTextStyle(((TextView) mainView.findViewById(R.id.location)), theme.getSecondaryColor(), Typeface.NORMAL);

        // Typeface.BOLD is 1 and ITALIC is 2, so adding the selected flags gives 0, 1, 2 or 3; 3
        // is BOLD_ITALIC.
        final int defaultTextStyle = (prefs.isItalicStyleSelectedForLivePreview() ? Typeface.ITALIC : 0)
                + (prefs.isBoldStyleSelectedForLivePreview() ? Typeface.BOLD : 0);

        TextView tweetText = ((TextView) mainView.findViewById(R.id.tweet_text));
        setTextSizeAndStyle(tweetText, theme.getPrimaryColor(), defaultTextStyle, prefs.getLivePreviewFontSize());
        tweetText.setLinkTextColor(theme.getLinkColor());

        ListView lv = getListView();
        // The cache color hint matches the background so that list scrolling is not drawn over
        // with the default hint color.
        lv.setCacheColorHint(theme.getBackgroundColor());
        lv.setBackgroundColor(theme.getBackgroundColor());

        lv.setFooterDividersEnabled(true);

    }

    /**
     * Chooses how a single URL is shown. Null only hides the progress bar. URLs the preview helper
     * recognizes become an in-app image or video preview, and Flickr pages are first resolved to a
     * photo source on a background thread. Unrecognized URLs become a video preview when the
     * tweet's first attachment is a video, and otherwise open in an external viewer.
     */
    private void handleUrl(String url) {
        if (url == null) {
            hideProgressBar();
            return;
        }
        if (conversationViewModeEnabled) {
            // In conversation mode both preview containers are hidden, and showPreviews will
            // return without adding anything.
            getActivity().findViewById(R.id.lp_imgpreview).setVisibility(View.GONE);
            getActivity().findViewById(R.id.preview_fragment).setVisibility(View.GONE);
        }
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        UCLogger.d(LOG_TAG, "Redirecting to " + url);
        // The helper returns the shared EMPTY_REMOTE_IMAGE sentinel for URLs it cannot preview, so
        // an identity comparison is enough.
        final RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(url, screenWidth);
        if (remoteImage != EMPTY_REMOTE_IMAGE) {
            showProgressBar();
            if (isFlickr(url)) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network lookup runs off the UI thread. The result is posted with
                            // runOnUiThread only while the fragment is attached, and any failure
                            // posts hideProgressBar through mHandler.
                            final FlickrAPI.FlickrSourceURL flickrPhotoUrl = FlickrAPI.getPhotoUrl(ImagePreviewHelper.extractFlickrPhotoID(remoteImage.getFullImageUrl()));
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPreview(PREVIEW_TYPE.IMAGE, flickrPhotoUrl.source);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressBar();
                                }
                            });
                        }
                    }
                });
                thread.start();
            } else if (isYoutubeVideo(url) || isPosibleInstagramVideo(url)
                    || isPosiblePeriscopeVideo(url) || isPosibleMobyVideo(url) || isPosibleVineVideo(url)
                    || url.contains("video.twimg")) {
                showPreview(PREVIEW_TYPE.VIDEO, url);
            } else {
                // The image URL comes from the helper, not the tweet, so a recognized page link is
                // shown through its full image address.
                showPreview(isVideoInAttachment() ? PREVIEW_TYPE.VIDEO : PREVIEW_TYPE.IMAGE, remoteImage.getFullImageUrl());
            }
        } else {
            hideProgressBar();
            if (isVideoInAttachment()) {
                showPreview(PREVIEW_TYPE.VIDEO, url);
            } else {
                // ACTION_VIEW hands the URL to whatever app handles it, usually a browser.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Requires menu to be set by onCreateOptionsMenu; an id missing from the menu is ignored.
     */
    private void hideOption(int id) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Acts only in conversation mode: it hides the tweet header, the image preview and the
     * show-conversation button, and looks them up through the activity.
     */
    private void hideTweetDetails(boolean hideBottomButton) {
        if (conversationViewModeEnabled) {
            getActivity().findViewById(R.id.tweet_header).setVisibility(View.GONE);
            getActivity().findViewById(R.id.lp_imgpreview).setVisibility(View.GONE);
            showConversation.setVisibility(View.GONE);
        }
    }

    /**
     * Requires btnFollow to be found first, which initView does just before calling it. The follow
     * button initially reads as the follow label; setFollowButton later decides its visibility.
     */
    private void initControls() {

        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();

        btnUserInfoProfile = mainView.findViewById(R.id.layout_userinfo);
        btnUserInfoProfile.setOnClickListener(this);

        icon = (ImageView) mainView.findViewById(R.id.icon);
        icon.setOnClickListener(this);

        btnFollow.setOnClickListener(this);
        btnFollow.setText(R.string.general_follow);

        View dateView = mainView.findViewById(R.id.date);
        if (dateView != null) {
            dateView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String statusIdUrl = "https://twitter.com";
                    if (currentTweet != null) {
                        statusIdUrl = String.format("https://twitter.com/%1$s/status/%2$s", currentTweet.user_screenname, currentTweet.id);
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(statusIdUrl));
                    startActivity(intent);
                }
            });
        }

    }

    private void initPreview() {
        // Parsed metadata drives the preview; when parsing returns null, no preview is attempted
        // at all.
        metadata = new TweetMetadata().parse(getActivity(), currentTweet);
        if (metadata != null) {
            renderMetadata(metadata);
        }
    }

    private void initView() {

        // mainView must already be assigned, because all lookups here go through it.
        mEmptyView = (TextView) mainView.findViewById(R.id.empty);

        btnFollow = (Button) mainView.findViewById(R.id.btnFollow);
        mBirdLogo = mainView.findViewById(R.id.ic_twitter_bird);
        if (mBirdLogo != null) {
            final Drawable styledDrawable = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_twitterbird");
            mBirdLogo.setBackgroundDrawable(styledDrawable);
        }

        initControls();
    }

    /**
     * Whether the given name matches the active account's user name, ignoring a leading '@'.
     */
    private boolean isMyUserName(String username) {
        // The comparison also ignores case, so "@Bob" against an account named "bob" is true. A
        // null name or no active account gives false.
        final TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();
        if (username != null && activeAccount != null) {
            if (username.length() > 0 && username.charAt(0) == '@') {
                username = username.substring(1);
            }
            String currentAccountName = activeAccount.getUsername();
            if (currentAccountName.length() > 0 && currentAccountName.charAt(0) == '@') {
                currentAccountName = currentAccountName.substring(1);
            }
            if (username.equalsIgnoreCase(currentAccountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text matches the Twitlonger or TMI pattern; the progress hook then keeps the
     * spinner visible while tweetExpander fetches the full text. Any exception is logged and
     * counts as false.
     */
    private static boolean isShortenedTweet(Tweet tweet) {
        try {
            if (tweet == null) {
                return false;
            }

            final Matcher twitlongerMatcher = TwitlongerApi.TWITLONGER_PATTERN.matcher(tweet.getText());
            if (twitlongerMatcher.find()) {
                return true;
            }

            final Matcher tmiMatcher = TMIApi.TMI_API_PATTERN.matcher(tweet.getText());
            if (tmiMatcher.find()) {
                return true;
            }

        } catch (Exception e) {
            UCLogger.printStackTrace(e);
        }
        return false;
    }

    /**
     * Only the first media entity is considered, and it counts as video when its type code is 4 or
     * 5. An empty entity array gives false.
     */
    private boolean isVideoInAttachment() {
        boolean isVideo = false;
        final TweetEntity[] mediaEntities = currentTweet.getMediaEntities();
        if (mediaEntities.length > 0) {
            final TweetEntity media = mediaEntities[0];
            if (media.getType() == 4 || media.getType() == 5) {
                isVideo = true;
            }
        }
        return isVideo;
    }

    /**
     * With a span, a URL the preview helper recognizes is opened externally and anything else goes
     * through handleUrl with the span's click link. Without a span it looks for a preview in this
     * order: the quoted tweet's picture, then the first previewable StringSpanInfo, then the first
     * regex URL in the raw text, stopping at the first hit.
     */
    private void loadLinks(StringSpanInfo stringSpanInfo) {
        if (currentTweet == null) {
            return;
        }
        if (conversationViewModeEnabled) {
            getActivity().findViewById(R.id.lp_imgpreview).setVisibility(View.GONE);
            getActivity().findViewById(R.id.preview_fragment).setVisibility(View.GONE);
        }

        // Stays 0 when the fragment is detached, and that width is still passed to the preview
        // helper.
        int screenWidth = 0;
        if (getActivity() != null) {
            Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
        }

        if (stringSpanInfo != null) {
            final RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(stringSpanInfo.getURL(), screenWidth);
            if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                hideProgressBar();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(stringSpanInfo.getURL()));
                startActivity(intent);
            } else {
                handleUrl(stringSpanInfo.clickLink);
            }
            return;
        }

        if (currentTweet.getQuotedId() > 0) {
            RelativeLayout imageContainer = mainView.findViewById(R.id.quoted_image_container);
            // More than one quoted media item gets the stacked-images background on the thumbnail
            // container.
            if (currentTweet.getQuotedMediaCount() > 1 && imageContainer != null) {
                imageContainer.setBackgroundResource(R.drawable.multiple_image_indicator);
            } else {
                imageContainer.setBackground(null);
            }
            RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(currentTweet.getQuotedPicture(), screenWidth);
            if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                // The quoted thumbnail is requested at size 200 through the fetcher. The method
                // returns even without a fetcher, so the other link checks are skipped once a
                // quoted picture is previewable.
                if (imageFetcher != null) {
                    ImageView quotedImage = mainView.findViewById(R.id.quoted_image);
                    quotedImage.setVisibility(View.VISIBLE);
                    imageFetcher.loadImage(previewImage.getPreviewUrl(), 200, quotedImage);
                }
                return;
            }
        }

        final StringUrlSpan displayText = currentTweet.getDisplayText();
        if (displayText.getSpans() != null) {
            for (URLSpan span : displayText.getSpans()) {
                if (span instanceof StringSpanInfo) {
                    StringSpanInfo spanInfo = (StringSpanInfo) span;
                    final RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(spanInfo.getURL(), screenWidth);
                    if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        handleUrl(spanInfo.getURL());
                        return;
                    }
                }
            }
        }

        // Only the first match of the second web URL pattern in the raw text is tried.
        Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher(currentTweet.getText());

        if (matcher.find()) {
            final RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(matcher.group(), screenWidth);
            if (previewImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && getActivity() != null) {
                showProgressBar();
                // The remote URL is stored at once so the download item appears before the preview
                // finishes; onPreviewLoadFinished later replaces it with the value the preview
                // reports.
                imgLocalPath = previewImage.getFullImageUrl();
                updateOptionMenu();
                showPreview(PREVIEW_TYPE.IMAGE, previewImage.getFullImageUrl());
            } else {
                hideProgressBar();
            }
        } else {
            hideProgressBar();
        }
    }

    /**
     * Loads the avatar through the shared image fetcher when there is one; tablets request the
     * larger variant by turning "_normal." into "_bigger.", e.g. "a_normal.jpg" to "a_bigger.jpg".
     * Without a fetcher it reads the cache file named by the avatar hash and falls back to
     * ImageCache.
     */
    private void loadUserImage(Tweet tweet) {
        if (imageFetcher != null) {
            if (DeviceHelper.isTablet(app)) {
                String avatarUrl = tweet.getUserAvatarForResolution().replace("_normal.", "_bigger.");
                imageFetcher.loadImage(avatarUrl, icon.getHeight(), icon);
            } else {
                imageFetcher.loadImage(tweet.getUserAvatarForResolution(), icon);
            }
        } else {
            File file = new File(BridavikPreferences.getImageCachePath()
                    + tweet.getAvatarHash());
            final String avatarFileName = BridavikPreferences.getImageCachePath()
                    + tweet.getAvatarHash();
            if (file.exists() && file.length() > 0) {
                try {
                    // Setting a null URI first forces ImageView to reload, since it skips
                    // setImageURI when the URI equals the current one.
                    icon.setImageURI(null);
                    icon.setImageURI(Uri.fromFile(file));
                    icon.setTag(tweet);
                    icon.setOnClickListener(this);
                    // 1000 * 60 * 170 is 10,200,000 ms, so a cached file older than 170 minutes is
                    // shown and then refreshed in place through ImageCache.
                    if (file.lastModified() < System.currentTimeMillis() - (1000 * 60 * 170)) {
                        ImageCache.getImage(null, icon, avatarFileName,
                                tweet.getUserAvatarForResolution(), 72, false, true, true);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                // When ImageCache reports failure, the avatar is cleared so no earlier image stays
                // visible.
                if (!ImageCache.getImage(null, icon, avatarFileName,
                        tweet.getUserAvatarForResolution(), 72, false, true, true)) {
                    icon.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * The download item is visible only for image and gallery previews. Nothing changes until both
     * a preview and a menu exist.
     */
    private void modifyMenu() {
        if (currentPreview != null && menu != null) {
            if (currentPreview instanceof ImagePreviewFragment
                    || currentPreview instanceof GalleryPreviewFragment) {
                showOption(R.string.menu_download);
            } else {
                hideOption(R.string.menu_download);
            }
        }
    }

    /**
     * Pictures win: several open a gallery, and one goes through handleUrl; either way the link
     * scan is skipped. A video goes through handleUrl, and the link scan still runs afterwards.
     * With neither, loadLinks(null) searches the text.
     */
    private void renderMetadata(TweetMetadata metadata) {
        boolean loadLinks = true;
        if (!metadata.getPictures().isEmpty() && !metadata.getPictures().isEmpty()) {
            if (metadata.getPictures().size() > 1) {
                ArrayList<String> urls = new ArrayList<>();
                for (Item i : metadata.getPictures()) {
                    urls.add(i.getUrl());
                }
                showPreviews(PREVIEW_TYPE.GALLERY, urls);
            } else {
                handleUrl(metadata.getPictures().get(0).getUrl());
            }
            loadLinks = false;
        } else if (!metadata.getVideos().isEmpty()) {
            handleUrl(metadata.getVideos().get(0).getUrl());
        }

        if (loadLinks) {
            loadLinks(null);
        }

    }

    /**
     * Runs after the header layout measures itself. Children's measured widths plus the sticker
     * gap are summed and capped at the available width. When the names block is wider than what
     * the stickers leave, each name line is narrowed, and the holder is re-measured exactly at the
     * summed width when that differs from the available width.
     */
    private void resizeUserInfoHolder(CustomRelativeLayout userInfoHolder,
                                      int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        View names = null;
        View stickers = null;
        int childrenWidth = 0;
        for (int i = 0; i < userInfoHolder.getChildCount(); i++) {
            View child = userInfoHolder.getChildAt(i);
            if (child.getId() == R.id.names_holder) {
                names = child;
            } else if (child.getId() == R.id.stickers_holder) {
                stickers = child;
            }
            childrenWidth += child.getMeasuredWidth();
        }

        childrenWidth += getResources().getDimensionPixelSize(R.dimen.stickers_left_gap);
        // Example: available 1000, names 900, stickers 200, gap 20 gives a sum of 1120, capped at
        // 1000. The names may use 800, so each name line is set to 800 px. With names at 700 the
        // sum is 920 and nothing is narrowed, but the holder is re-measured at 920.
        childrenWidth = Math.min(widthSize, childrenWidth);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (names != null && stickers != null) {
            final int namesWidthRequired = childrenWidth - stickers.getMeasuredWidth();
            if (names.getMeasuredWidth() > namesWidthRequired) {
                ViewGroup namesViewGroup = (ViewGroup) names;
                for (int i = 0; i < namesViewGroup.getChildCount(); i++) {
                    View child = namesViewGroup.getChildAt(i);
                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    layoutParams.width = namesWidthRequired;
                    child.setLayoutParams(layoutParams);
                    child.requestLayout();
                }
            }
        }

        if (widthSize != childrenWidth) {
            // Need to adjust our width
            userInfoHolder.measure(
                    MeasureSpec.makeMeasureSpec(childrenWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * TextView.setTextSize(float) uses sp units, unlike the dip sizes set in fillTweetInfo.
     */
    private void setTextSizeAndStyle(TextView textView, int color, int typeFace, int textSize) {
        textView.setTextSize(textSize);
        setTextStyle(textView, color, typeFace);
    }

    private void setTextStyle(TextView tv, int color, int typeFace) {
        tv.setTextColor(color);
        // A null typeface with a style picks the default family in that style.
        tv.setTypeface(null, typeFace);
    }

    private void showOption(int id) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    /**
     * Sets the favorite item's title and icon to match the tweet's favorite state. It needs
     * favoriteMenuItem from onCreateOptionsMenu and an attached activity, and it runs at menu
     * creation, after an update and after a favorite call succeeds.
     */
    private void toggleFavoriteButton() {

        if (currentTweet != null) {
            if (favoriteMenuItem == null) {
                return;
            }

            if (currentTweet.favorite) {
                favoriteMenuItem.setTitle(R.string.dialog_unfavorite);
                if (getActivity() == null) {
                    return;
                }
                Drawable actionDrawable = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Both icons are wrapped in a ScaleDrawable with a 0.2 scale.
                    actionDrawable = new ScaleDrawable(getActivity().getDrawable(R.drawable.ic_favorite_selected), 0, 0.2f, 0.2f);
                } else {
                    actionDrawable = new ScaleDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_selected), 0, 0.2f, 0.2f);
                }
                if (actionDrawable != null) {
                    // A ScaleDrawable draws nothing at level 0, so level 1 is set to make the icon
                    // visible.
                    actionDrawable.setLevel(1);
                    favoriteMenuItem.setIcon(actionDrawable);
                }
            } else {
                if (getActivity() == null) {
                    return;
                }
                favoriteMenuItem.setTitle(R.string.dialog_favorite);
                Drawable actionDrawable = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    actionDrawable = new ScaleDrawable(ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorite"), 0, 0.2f, 0.2f);
                } else {
                    actionDrawable = new ScaleDrawable(ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorite"), 0, 0.2f, 0.2f);
                }
                if (actionDrawable != null) {
                    actionDrawable.setLevel(1);
                    // The unfavorited icon is drawn at alpha 200 of 255, slightly faded against
                    // the selected one.
                    actionDrawable.setAlpha(200);
                    favoriteMenuItem.setIcon(actionDrawable);
                }
            }
        }
    }

    /**
     * Replaces the tweet's text in place with the full text fetched from Twitlonger or TMI when
     * either pattern matches. These are network calls, so it runs only from
     * UpdateContentAsyncTask's background step; failures are logged and leave the text as it was.
     */
    private static void tweetExpander(Tweet tweet) {

        try {
            if (tweet == null) {
                return;
            }

            final Matcher twitlongerMatcher = TwitlongerApi.TWITLONGER_PATTERN.matcher(tweet.getText());
            if (twitlongerMatcher.find()) {
                tweet.setText(new TwitlongerApi().get(tweet.getDisplayText()));
            }

            // The TMI check runs on the text as it stands after any Twitlonger expansion.
            final Matcher tmiMatcher = TMIApi.TMI_API_PATTERN.matcher(tweet
                    .getText());
            if (tmiMatcher.find()) {
                tweet.setText(new TMIApi().get(tweet.getDisplayText()));
            }
        } catch (Exception e) {
            UCLogger.printStackTrace(e);
        }

    }

    /**
     * Invalidating makes the framework call onCreateOptionsMenu again, rebuilding every item from
     * current state. On platforms without that method, opening and closing the menu forces the
     * same rebuild.
     */
    private void updateOptionMenu() {
        if (getActivity() == null) {
            return;
        }
        try {
            getActivity().invalidateOptionsMenu();
        } catch (NoSuchMethodError e) {
            // HACK to force refresh of options menu
            getActivity().openOptionsMenu();
            getActivity().closeOptionsMenu();
        }
    }

    // region Preview
    void showPreview(PREVIEW_TYPE previewType, String url) {
        // Wraps a single URL in a one-element list.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        showPreviews(previewType, urls);
    }

    /**
     * Replaces the content of preview_fragment with a preview of the right kind and stores it in
     * currentPreview. The list must hold at least one URL, because its first element drives every
     * branch except the gallery. Each new fragment gets a name made of a prefix and the current
     * millisecond time.
     */
    void showPreviews(PREVIEW_TYPE previewType, final ArrayList<String> urls) {
        if (conversationViewModeEnabled) {
            return;
        }
        final String url = urls.get(0);

        switch (previewType) {
            case IMAGE:
                currentPreview = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), this, imageFetcher);
                ((ImagePreviewFragment) currentPreview).setUrl(url);
                FragmentTransaction imagePreviewFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                imagePreviewFragmentTransaction.replace(R.id.preview_fragment, currentPreview);
                // commitAllowingStateLoss avoids an exception when the commit happens after state
                // was saved. executePendingTransactions applies it at once, and any failure there
                // is only printed.
                imagePreviewFragmentTransaction.commitAllowingStateLoss();
                try {
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case GALLERY:
                currentPreview = GalleryPreviewFragment.instantiate(getActivity(), "gallery" + System.currentTimeMillis(), this, imageFetcher, pagerPosition);
                ((GalleryPreviewFragment) currentPreview).setUrls(urls);
                // With the light custom theme the gallery indicator is inverted.
                if (BridavikApplication.getApp().getPrefs().getSelectedTheme() == R.style.ThemeSherlockLightCustom) {
                    ((GalleryPreviewFragment) currentPreview).setInvertIndicator(true);
                }
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.preview_fragment, currentPreview);
                transaction.commitAllowingStateLoss();
                try {
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case VIDEO:
                if (isYoutubeVideo(url)) {
                    // An existing YouTube preview is kept and only reported as loaded with the new
                    // URL, which stores that URL as imgLocalPath.
                    if (currentPreview != null &&
                            currentPreview instanceof YoutubePreviewFragment) {
                        onPreviewLoadFinished(currentPreview, url);
                        return;
                    } else {
                        currentPreview = YoutubePreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, this);
                        ((YoutubePreviewFragment) currentPreview).setUrl(url);
                        transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.preview_fragment, currentPreview);
                        transaction.commitAllowingStateLoss();
                    }
                } else if (isPosibleInstagramVideo(url)) {
                    // The page is fetched asynchronously. A "video" entry gives a video preview
                    // built from the "image" and "video" values, and anything else falls back to
                    // an image preview of the page URL. The new fragment is committed only if the
                    // activity is still there.
                    HTMLUrlFetcher.getInstance().fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> data) {
                            if (data != null && data.containsKey("video")) {
                                currentPreview = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, SingleTweetFragment.this);
                                ((VideoPreviewFragment) currentPreview).setMediaEntity(new VideoEntity((String) data.get("image"), (String) data.get("video")));
                            } else {
                                currentPreview = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this, imageFetcher);
                                ((ImagePreviewFragment) currentPreview).setUrl(url);
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.preview_fragment, currentPreview);
                            transaction.commitAllowingStateLoss();
                        }

                        @Override
                        public void onFail() {
                            currentPreview = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this, imageFetcher);
                            ((ImagePreviewFragment) currentPreview).setUrl(url);
                            if (getActivity() == null) {
                                return;
                            }
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.preview_fragment, currentPreview);
                            transaction.commitAllowingStateLoss();
                        }
                    });
                    // The asynchronous branches return here, so modifyMenu is not run for them.
                    return;
                } else if (isPosiblePeriscopeVideo(url)) {
                    UrlFetcher.getInstance().fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> data) {
                            if (data != null && data.containsKey("video")) {
                                currentPreview = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, SingleTweetFragment.this);
                                // Periscope results may carry cookies, and these are handed to the
                                // video preview before its media is set.
                                if (data.containsKey("cookies")) {
                                    ((VideoPreviewFragment) currentPreview).setCookies((HashMap<String, String>) data.get("cookies"));
                                }
                                ((VideoPreviewFragment) currentPreview).setMediaEntity(new VideoEntity((String) data.get("image"), (String) data.get("video")));
                            } else {
                                currentPreview = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this, imageFetcher);
                                ((ImagePreviewFragment) currentPreview).setUrl(url);
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.preview_fragment, currentPreview);
                            transaction.commitAllowingStateLoss();
                        }

                        @Override
                        public void onFail() {
                            // A failed Periscope fetch only hides the progress bar; no preview
                            // replaces the current one.
                            hideProgressBar();
                            Activity activity = getActivity();
                        }
                    });
                    return;
                } else if (isPosibleMobyVideo(url) || isPosibleVineVideo(url)) {
                    (isPosibleMobyVideo(url) ? com.bridavik.fragments.preview.moby.UrlFetcher.getInstance()
                            : com.bridavik.fragments.preview.vine.UrlFetcher.getInstance())
                            .fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> data) {
                            if (data.containsKey("video")) {
                                currentPreview = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, SingleTweetFragment.this);
                                ((VideoPreviewFragment) currentPreview).setMediaEntity(new VideoEntity((String) data.get("image"), (String) data.get("video")));
                            } else if (data.containsKey("html")) {
                                currentPreview = EmbeddedHtmlPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this, imageFetcher);
                                currentPreview.setUrl((String) data.get("html"));
                            } else if (data.containsKey("image")) {
                                currentPreview = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this, imageFetcher);
                                currentPreview.setUrl((String) data.get("image"));
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.preview_fragment, currentPreview);
                            transaction.commitAllowingStateLoss();
                        }

                        @Override
                        public void onFail() {
                            hideProgressBar();
                            Activity activity = getActivity();
                        }
                    });
                    return;
                } else {
                    // Without attachments the URL itself is played when it is not empty; with
                    // attachments the first media entity is played, which must be a VideoEntity.
                    if (currentTweet.getMediaEntities().length == 0) {
                        if (!url.isEmpty()) {
                            currentPreview = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, this);
                            ((BaseVideoPreviewFragment) currentPreview).setUrl(urls.get(0));
                            FragmentTransaction videoPreviewFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            videoPreviewFragmentTransaction.replace(R.id.preview_fragment, currentPreview);
                            videoPreviewFragmentTransaction.commitAllowingStateLoss();
                        }
                    } else {
                        currentPreview = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), imageFetcher, this);
                        ((BaseVideoPreviewFragment) currentPreview).setMediaEntity((VideoEntity) currentTweet.getMediaEntities()[0]);
                        FragmentTransaction videoPreviewFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        videoPreviewFragmentTransaction.replace(R.id.preview_fragment, currentPreview);
                        videoPreviewFragmentTransaction.commitAllowingStateLoss();
                    }
                }
                break;
        }

        // Shows or hides the download item for the new preview type.
        modifyMenu();
    }

    /**
     * YouTube URLs reach showPreviews as VIDEO and are recognized inside that branch.
     */
    enum PREVIEW_TYPE {
        IMAGE,
        VIDEO,
        GALLERY,
        YOUTUBE,
    }

    // endregion

    // region override methods
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The gallery page is read before super.onCreate, so it is set before any preview is
            // built.
            pagerPosition = savedInstanceState.getInt("pager_position", 0);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's own layout parameters are not applied from a
        // container.
        final View view = inflater.inflate(R.layout.main_singletweetfragment, null);
        mUserInfoHolder = (CustomRelativeLayout) view.findViewById(R.id.layout_userinfo);
        // After the header measures, resizeUserInfoHolder may narrow the name lines and re-measure
        // it.
        mUserInfoHolder.setOnPostMeasureListener(new CustomRelativeLayout.OnMeasureListener() {

            @Override
            public void onMeasured(int widthMeasureSpec, int heightMeasureSpec) {
                resizeUserInfoHolder(mUserInfoHolder, widthMeasureSpec, heightMeasureSpec);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // An unfinished update task is cancelled so that it cannot touch views that no longer
        // exist.
        if (updateTask != null
                && updateTask.getStatus() != AsyncTask.Status.FINISHED
                && !updateTask.isCancelled()) {
            UCLogger.d(LOG_TAG, "Cancelling update task on fragment destroy");
            updateTask.cancel(true);
        }
        updateTask = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Header rows are subtracted from the position; a negative result means a header was
        // tapped, and it is ignored.
        int absolutePosition = position - getListView().getHeaderViewsCount();
        if (absolutePosition >= 0) {
            if (conversationViewModeEnabled) {
                // In conversation mode the rows are tweets and open that tweet. Otherwise a User
                // or Tweet row opens its author's profile with account id -1, and other row types
                // are ignored.
                Tweet tweet = (Tweet) getListAdapter().getItem(absolutePosition);
                ActivityHelper.openTweet(getActivity(), tweet, tweet.id);
            } else {
                String user = null;
                Object obj = getListAdapter().getItem(absolutePosition);
                if (obj instanceof User) {
                    user = ((User) obj).getScreenName();
                } else if (obj instanceof Tweet) {
                    user = ((Tweet) obj).user_screenname;
                }
                if (user == null) {
                    return;
                }
                ActivityHelper.showProfile(getActivity(), user, -1);
            }
        }
    }

    // region Menu item processing
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are only handled with a tweet loaded. Item ids are string resource ids, the
        // same ids passed to menu.add in onCreateOptionsMenu.
        if (currentTweet == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.string.menu_reply: {
                if (currentTweet == null) {
                    return false;
                }
                // Builds the reply's mention list. The author comes first unless the author is the
                // active account, and an own tweet still gets its author so the list is not empty.
                // Then every other mention in the text is added once, skipping the active account.
                // For author "bob" the text starts "@bob" with the cursor at 4.
                StringBuilder selectedUsers = new StringBuilder();
                List<String> parsedNicknames = new ArrayList<>();
                int cursorPosition = -1;
                String userName = currentTweet.user_screenname;
                if (!isMyUserName(userName)) {
                    selectedUsers.append("@" + userName);
                    parsedNicknames.add("@" + userName);
                    cursorPosition = userName.length() + 1;
                }
                if (selectedUsers.length() < 1) {
                    selectedUsers.append("@" + currentTweet.user_screenname);
                    cursorPosition = currentTweet.user_screenname.length() + 1;
                }
                // Now, check the current tweet
                Matcher mat = TwitterApiPlus.USER_MATCHER.matcher(currentTweet.getText());
                // Scanning stops at the first match that trims to one character or less, e.g. a
                // lone "@".
                while (mat.find() && mat.group().trim().length() > 1) {
                    String user = mat.group().trim();
                    if (!parsedNicknames.contains(user) && !isMyUserName(user)) {
                        if (selectedUsers.length() > 0) {
                            selectedUsers.append(' ');
                        }
                        selectedUsers.append(user);
                        parsedNicknames.add(user);
                    }
                }

                int selectedTextLength = selectedUsers.toString().length();
                if (selectedUsers.length() > 0) {
                    MentionEntity[] entities = currentTweet.getMentions();
                    if (entities != null && entities.length > 0) {
                        String exceptReplyIds = "";
                        for (MentionEntity me : entities) {
                            if (exceptReplyIds.length() > 0) {
                                exceptReplyIds += ",";
                            }
                            exceptReplyIds += me.getId();
                        }

                    }
                    // The tweet box gets the mentions, the replied-to id, a quoted "@author: text"
                    // context, the mention entities, and the cursor position and length of the
                    // prefilled text.
                    ActivityHelper.showTweetBox(getContext(), selectedUsers.toString(), currentTweet.getUser_screenname(), currentTweet.id, -1, -1, "@" + currentTweet.user_screenname + ": " + currentTweet.getText(), null, entities, cursorPosition, selectedTextLength);
                } else {
                    Toast.makeText(getContext(), R.string.dialog_no_users_to_reply, Toast.LENGTH_SHORT).show();
                }

                return true;
            }
            case R.string.menu_favorite: {
                if (currentTweet.favorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
                return true;
            }
            case R.string.menu_retweet: {
                String optionQuote = CrashAvoidanceHelper.getString(this, R.string.menu_quote);
                String optionRetweet = CrashAvoidanceHelper.getString(this, R.string.menu_retweet);
                // Choice indices follow the options array built below: 0 opens a quote box and 1
                // sends a native retweet with the active account.
                DialogInterface.OnClickListener restweetClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountManager instance = AccountManager.getInstance();
                        switch (which) {
                            case 0:
                                ActivityHelper.showTweetBoxQuoted(getContext(), currentTweet);
                                break;
                            case 1:
                                TwitterHandler.reTweet((BridavikApplication) getActivity().getApplication(), getActivity(), currentTweet, instance.getActiveAccount(), uiListener);
                                break;
                            case 2: {
                                if (currentTweet == null) {
                                    return;
                                }
                                ActivityHelper.showTweetBox(getActivity(), "RT @" + currentTweet.user_screenname + " " + currentTweet.getTextWithoutShrinking(), -1, "@" + currentTweet.user_screenname + ": " + currentTweet.getTextWithoutShrinking());
                                break;
                            }
                        }
                    }
                };
                final CharSequence[] options = new CharSequence[]{optionQuote, optionRetweet};
                Dialog retweetDialog = DialogFactory.createChoiceDialog(getActivity(), CrashAvoidanceHelper.getString(this, R.string.dialogtitle_retweet_options), options, restweetClickListener, null);
                retweetDialog.show();
                return true;
            }
            case R.string.menu_mute_user: {
                // For a retweet, the retweeted screen name is muted, the same name
                // onCreateOptionsMenu used to set the mute flag and title.
                String username = currentTweet.user_screenname;
                if (currentTweet.retweeted_status_id > 0) {
                    username = currentTweet.retweeted_screenname;
                }
                if (mUserMuted) {
                    getMuteHelper().unmute(username, MuteHelper.MuteTermType.USER, "menu");
                } else {
                    getMuteHelper().mute(username, MuteHelper.MuteTermType.USER, "menu");
                }
                return true;
            }
            case R.string.menu_mute_hashtag: {
                // Only the first hashtag of the tweet is muted or unmuted; a tweet without
                // hashtags does nothing.
                final String hashtagFromTweet = extractFirstHashtagFromTweet();
                if (!TextUtils.isEmpty(hashtagFromTweet)) {
                    if (mHashtagMuted) {
                        getMuteHelper().unmute(hashtagFromTweet, MuteHelper.MuteTermType.HASHTAG, "menu");
                    } else {
                        getMuteHelper().mute(hashtagFromTweet, MuteHelper.MuteTermType.HASHTAG, "menu");
                    }
                }
                return true;
            }
            case R.string.menu_mute_client: {
                String source = currentTweet.source;
                if (mClientMuted) {
                    getMuteHelper().unmute(source, MuteHelper.MuteTermType.CLIENT, "menu");
                } else {
                    getMuteHelper().mute(source, MuteHelper.MuteTermType.CLIENT, "menu");
                }
                return true;
            }
            case R.string.menu_download: {
                // Both storage permissions are required. If either is missing, the rationale
                // dialog defers the download to onResume through pendingMediaDownload, and
                // cancelling shows a warning instead.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(),
                        READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.sdcard_permission_request_media_download)
                            .setTitle(R.string.sdcard_permission_request_title)
                            .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingMediaDownload = true;
                                    ActivityCompat.requestPermissions(
                                            getActivity(),
                                            new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                                            STORAGE_PERMISSION_REQUEST_CODE
                                    );
                                }
                            })
                            .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);

                                }
                            });
                    builder.create().show();
                } else {
                    // For a gallery, every registered image page that has a local path is copied;
                    // otherwise the single imgLocalPath is copied.
                    if (currentPreview != null && currentPreview instanceof GalleryPreviewFragment) {
                        GalleryPagerAdapter adapter = ((GalleryPreviewFragment) currentPreview).getAdapter();
                        int count = adapter.getCount();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                Fragment fragment = adapter.getRegisteredFragment(i);
                                if (fragment instanceof ImagePreviewFragment) {
                                    ImagePreviewFragment previewFragment = (ImagePreviewFragment) fragment;
                                    String currentItemLocalPath = previewFragment.getLocalPath();
                                    if (currentItemLocalPath != null && currentItemLocalPath.length() > 0) {
                                        FileUtils.copyDownloaded(null, currentItemLocalPath, app);
                                    }
                                }
                            }
                        }
                    } else {
                        FileUtils.copyDownloaded(null, imgLocalPath, app);
                    }
                }
                break;
            }
            case R.string.general_send_direct_message: {
                // The title switches to the conversation heading while the message is written, and
                // the callback passed here sets it back to the tweet title.
                ActivityHelper.sendDirectMessage(getActivity(), currentTweet.user_screenname, -1L, () -> {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof SingleTweetActivity) {
                        ((SingleTweetActivity) activity).getSupportActionBar().setTitle(R.string.general_tweet);
                    }
                });
                FragmentActivity activity = getActivity();
                if (activity instanceof SingleTweetActivity) {
                    ((SingleTweetActivity) activity).getSupportActionBar()
                            .setTitle(String.format(getResources().getString(R.string.conversation_with), currentTweet.user_screenname));
                }
                return true;
            }
            case R.string.dialog_reportspam: {
                Dialog reportSpamDialog = DialogFactory.createReportSpamDialog(getActivity(), currentTweet, uiListener, null);
                reportSpamDialog.show();
                return true;
            }
            case OPEN_IN_BROWSER_MENU_ID:
                // Uses getFirstUrl, so a span's click link is preferred over a URL in the plain
                // text. The browser gets the app's id so it can reuse a window for this app.
                String url = getFirstUrl(currentTweet.getDisplayText());
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    startActivity(intent);
                }
                return true;
            case R.string.dialog_add_to_read_later: {
                // One URL is added at once. Several open a chooser, and the tapped index is
                // checked against the array before adding. The tweet id falls back to -1 without a
                // tweet.
                if (mCurrentStatusUrls != null) {
                    ReadLaterHelper.OnServiceResultListener mOnServiceResultListener = new ReadLaterHelper.OnServiceResultListener() {

                        @Override
                        public void onSuccess() {
                            CrashAvoidanceHelper.showToast(getActivity(), "URL successfully added", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onFailed(Exception e) {
                            if (e != null) {
                                CrashAvoidanceHelper.showToast(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    };
                    final long id = (currentTweet != null ? currentTweet.getId() : -1);
                    if (mCurrentStatusUrls.length == 1) {
                        getReadLaterHelper().addToReadLater(getActivity(), id, mCurrentStatusUrls[0], mOnServiceResultListener);
                    } else {
                        if (mCurrentStatusUrls != null && mCurrentStatusUrls.length > 0) {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mCurrentStatusUrls != null && which < mCurrentStatusUrls.length)
                                        getReadLaterHelper().addToReadLater(getActivity(), id, mCurrentStatusUrls[which], mOnServiceResultListener);
                                }
                            };
                            String title = CrashAvoidanceHelper.getString(getActivity(), R.string.pref_dialog_choose_url);
                            CharSequence[] items = mCurrentStatusUrls;
                            DialogFactory.createChoiceDialog(getActivity(), title, items, mReadLaterDialogFontSize, listener, null).show();
                        }
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public ReadLaterHelper getReadLaterHelper() {
        // Created lazily. It is bound to the active account when the customization flag asks for
        // per-account read-later settings, and built with a null account otherwise.
        if (mReadLaterHelper == null) {
            TwitterAccount mAccount = AccountManager.getInstance().getActiveAccount();
            mReadLaterHelper = new ReadLaterHelper(BridavikCustomization.INDIVIDUAL_READ_LATER_PREFERENCE ? mAccount : null);
        }
        return mReadLaterHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        BridavikApplication bridavikApp = BridavikApplication
                .getApp(activity);
        // The read-later chooser uses the general font size when preferences are available.
        if (bridavikApp != null && bridavikApp.getPrefs() != null) {
            mReadLaterDialogFontSize = bridavikApp.getPrefs().getFontSize();
        }

    }

    /**
     * Rebuilds the whole menu from current state each time it is invalidated. The Menu is kept for
     * showOption and hideOption, and nothing is added in conversation mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // hide menu items in conversation view mode
        if (conversationViewModeEnabled) {
            return;
        }
        final String hashtagFromTweet = extractFirstHashtagFromTweet();
        String userName = null;
        String client = null;
        if (currentTweet != null) {
            // For retweets, the retweeted screen name is the one checked for ownership and mute
            // state.
            if (currentTweet.retweeted_status_id > 0) {
                userName = currentTweet.retweeted_screenname;
            } else {
                userName = currentTweet.user_screenname;
            }
            client = currentTweet.source;
        }

        // An absent name is passed as the empty string, which never equals an account name, so
        // such a tweet counts as someone else's.
        isOwnTweet = checkProfile(userName != null ? userName : "");
        // The direct-message item depends on canDM, which setCanDM must set before the menu is
        // built.
        if (isCanDM()) {
            menu.add(0, R.string.general_send_direct_message, 0, R.string.general_send_direct_message);
        }

        TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();

        int userMuteMenuResourceId = R.string.menu_mute_user;
        if (!TextUtils.isEmpty(userName)) {
            // Mute state is looked up for the active account, with 0 used when there is none. Each
            // flag is only updated when there is a value to check, so a previous value can remain
            // otherwise.
            mUserMuted = getMuteHelper().isUserMuted(userName, activeAccount != null ? activeAccount.getAccountId() : 0);
            if (mUserMuted) {
                userMuteMenuResourceId = R.string.menu_unmute_user;
            }
        }

        int clientMuteMenuResourceId = R.string.menu_mute_client;
        if (!TextUtils.isEmpty(client)) {
            mClientMuted = getMuteHelper().isClientMuted(client, activeAccount != null ? activeAccount.getAccountId() : 0);
            if (mClientMuted) {
                clientMuteMenuResourceId = R.string.menu_unmute_client;
            }
        }

        if (!TextUtils.isEmpty(hashtagFromTweet)) {
            int hashtagMuteMenuResourceId = R.string.menu_mute_hashtag;

            mHashtagMuted = getMuteHelper().isHashtagMuted(hashtagFromTweet, activeAccount != null ? activeAccount.getAccountId() : 0);
            if (mHashtagMuted) {
                hashtagMuteMenuResourceId = R.string.menu_unmute_hashtag;
            }
            muteHashtagMenuItem = menu.add(0, R.string.menu_mute_hashtag, 0, hashtagMuteMenuResourceId);
        }

        muteUserMenuItem = menu.add(0, R.string.menu_mute_user, 0, userMuteMenuResourceId);
        muteClientMenuItem = menu.add(0, R.string.menu_mute_client, 0, clientMuteMenuResourceId);


        // reply action
        final Drawable replyIcon = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_reply");
        final Drawable favoriteIcon = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorite");
        MenuItem item = menu.add(0, R.string.menu_reply, 0, R.string.menu_reply).setIcon(replyIcon);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // retweet action, only for public tweets
        if (currentTweet != null && currentTweet.is_public) {
            final Drawable retweetIcon = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_retweet");
            retweetMenuItem = menu.add(0, R.string.menu_retweet, 0, R.string.menu_retweet);
            MenuItemCompat.setShowAsAction(retweetMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The retweet item uses a custom button view, and items with action views do not
            // deliver clicks to onOptionsItemSelected, so the button forwards the click itself.
            MenuItemCompat.setActionView(retweetMenuItem, R.layout.partial_actionbar_button);
            ImageButton retweetButton = (ImageButton) MenuItemCompat.getActionView(retweetMenuItem);
            if (retweetButton != null) {
                retweetButton.setImageDrawable(retweetIcon);
                retweetButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(retweetMenuItem);
                    }
                });
            } else {
                retweetMenuItem.setIcon(retweetIcon);
            }
        }
        item = menu.add(0, R.string.menu_favorite, 0, R.string.menu_favorite).setIcon(favoriteIcon);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        favoriteMenuItem = item;
        mCurrentStatusUrls = null;
        if (currentTweet != null) {
            mCurrentStatusUrls = getReadLaterHelper().extractTweetUrls(currentTweet);
        }
        // The read-later item appears only with at least one URL and stored credentials for the
        // active service, whose name is formatted into the title.
        if (mCurrentStatusUrls != null && mCurrentStatusUrls.length > 0) {
            String service = getReadLaterHelper().getActiveService();
            if (getReadLaterHelper().hasCredentials(service)) {
                String addToReadLaterString = CrashAvoidanceHelper.getString(getActivity(), R.string.dialog_add_to_read_later);
                addToReadLaterString = String.format(addToReadLaterString, service);
                menu.add(0, R.string.dialog_add_to_read_later, 0, addToReadLaterString);
            }
        }
        // Must follow the assignment of favoriteMenuItem, or the favorite icon would not be set.
        toggleFavoriteButton();

        if (imgLocalPath != null && imgLocalPath.length() > 0) {
            menu.add(0, R.string.menu_download, 0, R.string.menu_download);
        }

        // Only allow reporting spam on others
        if (!isOwnTweet) {
            menu.add(0, R.string.dialog_reportspam, 0, R.string.dialog_reportspam);
        }

        modifyMenu();
    }

    public boolean isCanDM() {
        return canDM;
    }

    @Override
    public void onPause() {
        if (currentPreview != null && currentPreview instanceof GalleryPreviewFragment) {
            pagerPosition = ((GalleryPreviewFragment) currentPreview).getCurrentPage();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Covers a download path that arrived after the menu was built, without adding a second
        // item.
        if (imgLocalPath != null && imgLocalPath.length() > 0 && menu.findItem(R.string.menu_download) == null) {
            menu.add(0, R.string.menu_download, 0, R.string.menu_download);
        }

        if (muteUserMenuItem != null) {
            muteUserMenuItem.setVisible(!isOwnTweet);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on the resume that follows the permission dialog. Still-missing permissions show a
        // warning; otherwise the same copy as the download item is performed. The flag is cleared
        // either way.
        if (pendingMediaDownload) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
            } else {
                if (currentPreview != null && currentPreview instanceof GalleryPreviewFragment) {
                    GalleryPagerAdapter adapter = ((GalleryPreviewFragment) currentPreview).getAdapter();
                    int count = adapter.getCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            Fragment fragment = adapter.getRegisteredFragment(i);
                            if (fragment instanceof ImagePreviewFragment) {
                                ImagePreviewFragment previewFragment = (ImagePreviewFragment) fragment;
                                String currentItemLocalPath = previewFragment.getLocalPath();
                                if (currentItemLocalPath != null && currentItemLocalPath.length() > 0) {
                                    FileUtils.copyDownloaded(null, currentItemLocalPath, app);
                                }
                            }
                        }
                    }
                } else {
                    FileUtils.copyDownloaded(null, imgLocalPath, app);
                }
            }
        }
        pendingMediaDownload = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The gallery page is captured here, and the key is written only when the preview is a
        // gallery.
        if (currentPreview != null && currentPreview instanceof GalleryPreviewFragment) {
            pagerPosition = ((GalleryPreviewFragment) currentPreview).getCurrentPage();
            outState.putInt("pager_position", pagerPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-runs the content update, so returning to the screen refreshes the user and
        // the favorite state.
        updateContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mainView must be assigned before initView, which looks up views through it.
        mainView = view;
        initView();
        BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
        getListView().setCacheColorHint(theme.getBackgroundColor());

        webProgressBar = (ProgressBar) view.findViewById(R.id.progressweb);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        mHeaderInfo = (RelativeLayout) mainView.findViewById(R.id.tweet_header);

        showConversation = (Button) view.findViewById(R.id.show_conversation);
        // Opens a new single-tweet screen for the same tweet in conversation mode instead of
        // switching this one.
        showConversation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("EXTRA_TWEET", currentTweet);
                intent.putExtra("EXTRA_CONVERSATION", true);
                getActivity().startActivity(intent);
            }
        });

        // Replies always show the button. For non-replies the API is asked on an IO thread whether
        // a conversation exists; if not, a thread load still shows the button when more than one
        // tweet comes back. Both async results arrive after the immediate reply-based visibility
        // set below.
        if (currentTweet != null && showConversation != null) {
            if (currentTweet.in_reply_to_status_id > 0) {
                showConversation.setVisibility(View.VISIBLE);
            } else {
                if (!conversationViewModeEnabled) {
                    Observable.fromCallable(() -> TwitterApiPlus.getInstance().isTweetHasConversation(currentTweet)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {
                        showConversation.setVisibility(b ? View.VISIBLE : View.GONE);
                        if (!b) {
                            (new LoadMoreConversatonsAsyncTask(this) {
                                @Override
                                protected void onTaskFinished(SingleTweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
                                    if (result != null && result.result != null && !result.result.isEmpty() && result.result.size() > 1) {
                                        showConversation.setVisibility(View.VISIBLE);
                                    }
                                }
                            }).execute(new Long[]{currentTweet.id});
                        }
                    });
                }
            }
            showConversation.setVisibility(currentTweet.in_reply_to_status_id > 0 ? View.VISIBLE : View.GONE);
        }

        // Follow and unfollow refresh the follow button and schedule a timeline refresh broadcast.
        // A relationship check only refreshes the button, and the friendship status is stored for
        // isFollowButtonVisible.
        mUserActionsHelper = new UserActionHelper(new UserActionHelper.UserActionListener() {

            @Override
            public void onBlocked(Bundle args) {

            }

            @Override
            public void onUnblocked(Bundle args) {

            }

            @Override
            public void onUnfollow(Bundle args) {
                setFollowButton();
                sendTimelineRefreshBroadcast();
            }

            @Override
            public void onFollow(Bundle args) {
                setFollowButton();
                sendTimelineRefreshBroadcast();
            }

            @Override
            public void onCheck(Bundle args) {
                setFollowButton();
            }

            @Override
            public void hideProgress() {

            }

            @Override
            public void showProgress() {

            }

            @Override
            public void showToastMessage(String message) {
                CrashAvoidanceHelper.showToast(getActivity(), message);
            }

            @Override
            public void setFriendshipStatus(int status) {
                friendshipStatus = status;
            }

            @Override
            public void setBlockStatus(boolean isBlocking) {

            }

            @Override
            public boolean getBlockStatus() {
                return false;
            }

            @Override
            public int getFriendshipStatus() {
                return friendshipStatus;
            }

            @Override
            public CharSequence getTextById(int id) {
                return CrashAvoidanceHelper.getText(SingleTweetFragment.this, id);
            }
        });

        // After a mute change, the listener flips the matching flag, retitles the item and shows a
        // toast. The toast drops the term's first character, so "#news" is shown as "news".
        mMuteHelper = new MuteHelper(getActivity(), false);

        mMuteHelper.setListener(new MuteHelper.MuteActionListener() {

            @Override
            public void unmuted(String string, MuteHelper.MuteTermType type) {
                switch (type) {
                    case CLIENT:
                        mClientMuted = false;
                        final String clientString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_mute_client);
                        if (muteClientMenuItem != null && !TextUtils.isEmpty(clientString)) {
                            muteClientMenuItem.setTitle(clientString);
                        }
                        break;
                    case HASHTAG:
                        mHashtagMuted = false;
                        final String hashtagString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_mute_hashtag);
                        if (muteHashtagMenuItem != null && !TextUtils.isEmpty(hashtagString)) {
                            muteHashtagMenuItem.setTitle(hashtagString);
                        }
                        break;
                    case USER:
                        mUserMuted = false;
                        final String userString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_mute_user);
                        if (muteUserMenuItem != null && !TextUtils.isEmpty(userString)) {
                            muteUserMenuItem.setTitle(R.string.menu_mute_user);
                        }
                        break;
                }

                Toast.makeText(getActivity(), (string.substring(1) + " " + getResources().getString(R.string.unmuted_lower_case)), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void muted(String string, MuteHelper.MuteTermType type) {
                try {
                    switch (type) {
                        case CLIENT:
                            mClientMuted = true;
                            String clientString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_unmute_client);
                            if (muteClientMenuItem != null && !TextUtils.isEmpty(clientString)) {
                                muteClientMenuItem.setTitle(clientString);
                            }
                            break;
                        case HASHTAG:
                            mHashtagMuted = true;
                            String hashtagString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_unmute_hashtag);
                            if (muteHashtagMenuItem != null && !TextUtils.isEmpty(hashtagString)) {
                                muteHashtagMenuItem.setTitle(hashtagString);
                            }
                            break;
                        case USER:
                            mUserMuted = true;
                            String userString = CrashAvoidanceHelper.getString(SingleTweetFragment.this, R.string.menu_unmute_user);
                            if (muteUserMenuItem != null && !TextUtils.isEmpty(userString)) {
                                muteUserMenuItem.setTitle(userString);
                            }
                            break;
                    }

                    Toast.makeText(getActivity(), (string.substring(1) + " " + getResources().getString(R.string.muted_lower_case)), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    UCLogger.e(LOG_TAG, "IllegalStateException: ", e);
                }
            }

            @Override
            public void error() {

            }

            @Override
            public void continued() {

            }

            @Override
            public void canceled() {

            }
        });
    }
    // endregion

    public void reTweet(final TwitterAccount account, final long tweetID) {
        // Retweets on a background thread. It switches the API to the given account when there is
        // one, gives up when the rate-limit counter is below 2, and otherwise sends the retweet,
        // marks it in the cache, and posts a toast and sound. API errors are broadcast, and the
        // progress bar is hidden at the end.
        final BridavikApplication bridavikApplication = (BridavikApplication) getActivity().getApplication();
        showProgressBar();
        try {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (account != null) {
                            bridavikApplication.getCachedApi().getTwitterApi().setAccount(account);
                        }

                        bridavikApplication.getCachedApi().getTwitterApi();
                        if (TwitterApiWrapper.server_rate_limit < 2) {
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    hideProgressBar();
                                }
                            });
                            return;
                        }
                        UCLogger.i(LOG_TAG, "rate limit ok - starting send");
                        try {
                            bridavikApplication.getCachedApi().getTwitterApi().sendReTweet(account, tweetID);
                            bridavikApplication.getCachedApi().markAsRetweeted(tweetID);
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), CrashAvoidanceHelper
                                            .getText(SingleTweetFragment.this, R.string.info_retweet_sent), Toast.LENGTH_LONG)
                                            .show();
                                    ThemeHelper.playRetweetSound(getActivity());
                                }
                            });

                        } catch (TwitterException tex) {
                            NetworkManager.broadcastError(SingleTweetFragment.this, tex, getActivity());
                        }
                    } catch (TwitterException tex) {
                        NetworkManager.broadcastError(SingleTweetFragment.this, tex, getActivity());
                    }
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            hideProgressBar();
                        }
                    });

                }
            });

            thread.start();
        } catch (TwitterException e) {
            hideProgressBar();
            NetworkManager.broadcastError(this, e, getActivity());
            UCLogger.i(LOG_TAG, "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * INVISIBLE keeps the button's space in the layout. The bird logo shows exactly when the
     * follow button is invisible, so the two share that spot.
     */
    public void setFollowButton() {
        if (isMe) {
            btnFollow.setVisibility(View.INVISIBLE);
        } else {
            if (isFollowButtonVisible()) {
                btnFollow.setVisibility(View.VISIBLE);
            } else {
                btnFollow.setVisibility(View.INVISIBLE);
            }
        }

        mBirdLogo.setVisibility(btnFollow.getVisibility() != View.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    // region Callbacks
    @Override
    public void onClick(View v) {
        // The header or avatar opens the author's profile. Before the update task resolves the
        // user, the screen name and the tweet's account id are used; after it, the User object and
        // the cached API account's id are used.
        if ((v.equals(btnUserInfoProfile) || v.equals(icon)) && currentTweet != null) {
            if (user == null) {
                UCLogger.e(LOG_TAG, "passing account_id " + currentTweet.account_id);
                ActivityHelper.showProfile(getActivity(), currentTweet.user_screenname, currentTweet.account_id);
            } else {
                UCLogger.e(LOG_TAG, "passing account_id " + user.getScreenName());
                ActivityHelper.showProfile(getActivity(), user, ((BridavikApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
            }
        } else if (v.equals(icon)) {
            Object obj = v.getTag();
            if (obj == null || !(obj instanceof Tweet)) {
                return;
            }

            final Tweet status = (Tweet) obj;
            String imageURL = status.user_avatar;
            imageURL = imageURL
                    .replaceFirst("_normal", "")
                    .replaceFirst("_reasonably_small", "")
                    .replaceFirst("-48-", "-96-");

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(imageURL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity()
                    .getPackageName());
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity()
                    .getPackageName());

            startActivity(intent);
        } else if (v.getId() == R.id.btnFollow) {
            // Follows the resolved user only while the button would be visible, so a tap on a
            // stale button does nothing.
            if (isFollowButtonVisible()) {
                getUserActionHelper().follow(user);
            }
        }
    }

    @Override
    public void onClicked() {

    }

    private UserActionHelper getUserActionHelper() {
        return mUserActionsHelper;
    }

    private MuteHelper getMuteHelper() {
        return mMuteHelper;
    }

    private boolean isFollowButtonVisible() {
        // Traced case by case: 0 gives true, 2 gives true because 2 is neither 4 nor 5, and any
        // other status gives false, e.g. 1 or 4.
        return friendshipStatus == 0
                || (friendshipStatus == 2 ?
                friendshipStatus != 4
                        && friendshipStatus != 5 : false);
    }

    @Override
    public void onPreviewLoadFinished(BasePreviewFragment fragment, String param) {
        hideProgressBar();
        // A non-null result replaces imgLocalPath, and the menu refresh lets onPrepareOptionsMenu
        // add the download item.
        if (param != null) {
            imgLocalPath = param;
            updateOptionMenu();
        }
        return;
    }

    @Override
    public void onStateChanged(BasePreviewFragment fragment) {

    }

    // endregion

    protected boolean addFavorite() {
        if (currentTweet == null) {
            return false;
        }

        // The toast and icon change happen only when onError was not reported before onDone;
        // uiListener is passed for the handler's own UI feedback.
        final BridavikApplication bridavikApplication = (BridavikApplication) getActivity().getApplication();
        final String finalDoneMessage = CrashAvoidanceHelper.getString(this, R.string.info_added_to_favorites);
        TwitterHandler.makeFavorite(bridavikApplication, getActivity(), currentTweet, uiListener, null, new TwitterHandler.ActionListener() {
            private boolean mHasError;

            @Override
            public void onDone() {
                if (!mHasError) {
                    CrashAvoidanceHelper.showToast(getActivity(), finalDoneMessage);
                    toggleFavoriteButton();
                }
            }

            @Override
            public void onError(Exception e) {
                mHasError = true;
            }
        });

        return true;
    }

    protected boolean removeFavorite() {
        if (currentTweet == null) {
            return false;
        }
        final BridavikApplication bridavikApplication = (BridavikApplication) getActivity().getApplication();
        final String finalDoneMessage = CrashAvoidanceHelper.getString(this, R.string.info_removed_favorites);
        TwitterHandler.destroyFavorite(bridavikApplication, getActivity(), currentTweet, uiListener, null, new TwitterHandler.ActionListener() {

            private boolean mHasError;

            @Override
            public void onDone() {
                if (!mHasError) {
                    CrashAvoidanceHelper.showToast(getActivity(), finalDoneMessage);
                    toggleFavoriteButton();
                }
            }

            @Override
            public void onError(Exception e) {
                mHasError = true;
            }
        });

        return true;
    }

    public void setCanDM(boolean canDM) {
        this.canDM = canDM;
    }

    void sendTimelineRefreshBroadcast() {
        // The timeline refresh is sent 2000 ms later. If the fragment is gone by then, the lookup
        // fails and only a log entry is written.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(BridavikMain.BRIDAVIK_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } catch (Exception e) {
                    UCLogger.i(LOG_TAG, "Switched on/off very fast? View was not visible any more");
                }

            }
        }, 2000);

    }

    /**
     * Must be called before content is shown, because showContent, showPreviews and
     * onCreateOptionsMenu read the flag.
     */
    public void enableConversationViewMode() {
        conversationViewModeEnabled = true;
    }

    private abstract static class BaseAsyncTask<Params, Result> extends AbsAsyncTask<SingleTweetFragment, Params, Void, Result> {

        /**
         * Returns the empty string when the fragment or its activity is gone, so callers never get
         * null.
         */
        protected String getTextOrEmpty(int resId) {
            CharSequence text = null;
            if (ownerRef.get() != null && ownerRef.get().getActivity() != null) {
                text = ownerRef.get().getActivity().getText(resId);
            }
            return text != null ? text.toString() : "";
        }

        public BaseAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }
    }

    private static class LoadMoreConversatonsAsyncTask extends BaseAsyncTask<Long, LoadMoreResult<List<Tweet>>> {

        /**
         * Gathers replies to the current tweet from a "to:" conversation search and from the API,
         * merged by id. The current tweet is put first only when no ancestors were found, because
         * getOldestTweets already adds it otherwise, and it is dropped from the merged replies.
         * Null when nothing was found and it was not added.
         */
        private List<Tweet> getNewestTweets(Tweet currentTweet, boolean initialListHasTweets) {
            List<Tweet> tweetsFromService = TwitterApiPlus.getInstance().getTwitterApi().searchTwitterConversation("to:" + currentTweet.getUser_screenname(), currentTweet.getId());
            List<Tweet> result = null;
            if (!initialListHasTweets) {
                result = new ArrayList<>();
                result.add(currentTweet);
            }
            List<Tweet> tweetsFromApi = TwitterApiPlus.getInstance().getNewestTweetsFromConversation(currentTweet);
            List<Tweet> tweets = mergeTweetLists(tweetsFromService, tweetsFromApi);
            if (tweets != null && !tweets.isEmpty()) {
                for (Tweet tweet : tweets) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    if (tweet.getId() != currentTweet.getId()) {
                        result.add(tweet);
                    }
                }
            }
            return result;
        }

        /**
         * Walks the in-reply-to chain upward, one fetch per ancestor, until an id is not positive
         * or a fetch fails. The current tweet is appended only if at least one ancestor was found,
         * so a tweet with no parent gives null.
         */
        private List<Tweet> getOldestTweets(Tweet currentTweet) {
            List<Tweet> result = null;
            long inReplyTwittId = currentTweet.in_reply_to_status_id;
            while (inReplyTwittId > 0) {
                if (result == null) result = new ArrayList<>();
                try {
                    Tweet tweet = getTweet(inReplyTwittId);
                    result.add(tweet);
                    inReplyTwittId = tweet.in_reply_to_status_id;
                } catch (Exception e) {
                    inReplyTwittId = -1;
                }
            }
            if (result != null && !result.isEmpty()) {
                result.add(currentTweet);
            }
            return result;
        }

        /**
         * Tries the local API first and falls back to the remote call. The owning fragment must
         * still exist, because its api field is read directly.
         */
        private Tweet getTweet(long id) {
            TwitterApiPlus api = ownerRef.get().api;
            Tweet tweet = api.getTweet(id);
            if (tweet == null) {
                tweet = api.getTwitterApi().getTweet(id);
            }
            return tweet;
        }

        @Override
        protected void showProgressIfEnabled(SingleTweetFragment fragment) {
            super.showProgressIfEnabled(fragment);
            // The Handler binds to the thread that runs this hook; updateList posts through it, so
            // it must run before doInBackground.
            this.handler = new Handler();
        }

        /**
         * With both lists non-empty they are keyed by id, so an API tweet replaces a search tweet
         * with the same id; the HashMap gives no order, so the caller sorts afterwards. Otherwise
         * whichever list is usable is returned unchanged, possibly null.
         */
        private List<Tweet> mergeTweetLists(List<Tweet> newestTweetsFromService, List<Tweet> newestTweetsFromApi) {
            List<Tweet> result = null;
            if (newestTweetsFromService != null && !newestTweetsFromService.isEmpty()) {
                if (newestTweetsFromApi != null && !newestTweetsFromApi.isEmpty()) {
                    HashMap<Long, Tweet> map = new HashMap<>();
                    for (Tweet tweet : newestTweetsFromService) {
                        map.put(tweet.getId(), tweet);
                    }
                    for (Tweet tweet : newestTweetsFromApi) {
                        map.put(tweet.getId(), tweet);
                    }
                    result = new ArrayList<>(map.values());
                } else {
                    result = newestTweetsFromService;
                }
            } else {
                result = newestTweetsFromApi;
            }
            return result;
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Long... params) {
            List<Tweet> result = new LinkedList<Tweet>();

            try {
                Tweet currentTweet = getTweet(params[0]);

                List<Tweet> oldestTweets = getOldestTweets(currentTweet);
                if (oldestTweets != null && !oldestTweets.isEmpty()) {
                    result.addAll(oldestTweets);
                }

                List<Tweet> newestTweets = getNewestTweets(currentTweet, oldestTweets != null && !oldestTweets.isEmpty());
                if (newestTweets != null && !newestTweets.isEmpty()) {
                    result.addAll(newestTweets);
                }

                // Sorted newest first: creation times 300, 100, 200 end as 300, 200, 100.
                Collections.sort(result, (lhs, rhs) -> (rhs.createdAt > lhs.createdAt) ? 1 : -1);
                // The list is posted to the main thread here, before onTaskFinished sets it a second
                // time.
                updateList(result);
                return new LoadMoreResult<List<Tweet>>(result);
            } catch (Exception e) {
                Exception exception = e;
                // Reason code 3 has its message replaced by the localized not-found text before
                // being broadcast.
                if (e instanceof TwitterException && ((TwitterException) e).getReason() == 3) {
                    String errorMessage = CrashAvoidanceHelper.getString(this.ownerRef.get(), R.string.tweet_not_found_string);
                    if (errorMessage != null) {
                        exception = new TwitterException(errorMessage, 3);
                    }
                }
                NetworkManager.broadcastError(this.ownerRef.get(), exception, ownerRef.get().getActivity());
                UCLogger.e(LOG_TAG, "Loaning more conversation failed", e);
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        private Handler handler;

        @Override
        protected boolean isProgressEnabled() {
            return true;
        }

        @Override
        protected void onTaskFinished(SingleTweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onTaskFinished(fragment, result);
            // Only success replaces the adapter data, and load-more is turned off because the
            // whole thread is already loaded.
            if (result.isSuccess()) {
                ConversationAdapter adapter = ((ConversationAdapter) fragment.getListAdapter());
                adapter.setTweets(result.result, -1);
                adapter.notifyDataSetChanged();
                adapter.setCanLoadMore(false);
                fragment.getListView().setVisibility(View.VISIBLE);
            }
        }

        private void updateList(final List<Tweet> result) {
            // Posts the list to the handler's thread and refreshes the adapter there; any failure,
            // such as a detached fragment, is only logged.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        ConversationAdapter adapter = ((ConversationAdapter) ownerRef.get().getListAdapter());

                        if (result != null) {
                            adapter.setTweets(result, -1);
                            adapter.notifyDataSetChanged();
                        }

                        adapter.setCanLoadMore(false);

                        ownerRef.get().getListView().setVisibility(View.VISIBLE);

                        ownerRef.get().showProgressBar();
                    } catch (Exception e) {
                        UCLogger.e(LOG_TAG, "error updating conversation thread: ", e);
                    }
                }
            });
        }

        public LoadMoreConversatonsAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }


    }

    /**
     * Applies theming first, so the text styles exist before the text is filled, then shows either
     * the thread or the tweet and its author.
     */
    @Override
    protected void showContent() {
        UCLogger.d(LOG_TAG, "showTweet");

        // set theming
        handleColorTheming();

        if (conversationViewModeEnabled) {
            executeEnableConversationViewMode();
        } else {
            fillTweetInfo();

            fillUserInfo();
        }

    }

    @Override
    public void updateContent() {
        // Without a tweet there is nothing to update, so no task starts.
        if (currentTweet != null) {
            if (updateTask != null
                    && updateTask.getStatus() != AsyncTask.Status.FINISHED
                    && !updateTask.isCancelled()) {
                UCLogger.d(LOG_TAG, "Cancelling update task");
                updateTask.cancel(true);
            }
            updateTask = new UpdateContentAsyncTask(this);
            updateTask.execute(currentTweet);
        }
    }

    public void updateTweet(Tweet currentTweet) {

        // A null tweet is ignored. The conversation button is updated at once, and a full update
        // runs only while the fragment is attached; otherwise onStart does it later.
        if (currentTweet == null) {
            return;
        }

        this.currentTweet = currentTweet;

        if (this.showConversation != null) {
            this.showConversation.setVisibility(currentTweet.in_reply_to_status_id > 0 ? View.VISIBLE : View.GONE);
        }

        if (isAdded()) {
            updateContent();
        }
    }

    public void updateTweet(long id) {
        // Loads the tweet by id in the background; a failed load yields null, which updateTweet
        // ignores.
        new LoadTweetTask().execute(id);
    }

    /**
     * Refreshes the current tweet in the background and hands the result back as a Bundle with an
     * is-me flag and the resolved user.
     */
    private static class UpdateContentAsyncTask extends BaseAsyncTask<Tweet, Bundle> {

        private static final String BUNDLE_IS_ME = "is_me";
        private static final String BUNDLE_USER = "user";


        /**
         * Cancellation is checked between the slow steps. Any failure is broadcast and returns
         * null, which onTaskFinished treats as "no user info" while still filling the tweet.
         */
        @Override
        protected Bundle doInBackground(Tweet... params) {
            Bundle result = new Bundle();
            Tweet tempCurrentTweet = params[0];
            if (isCancelled()) {
                return null;
            }
            try {
                // Expands Twitlonger or TMI links in place on the passed tweet, which is the
                // fragment's current tweet, so onTaskFinished shows the full text.
                tweetExpander(tempCurrentTweet);

                // The author comes from the tweet when embedded, otherwise from the runtime cache
                // or the network.
                User tempUser = getUserToTweet(tempCurrentTweet);

                if (isCancelled()) {
                    return null;
                }

                // Besides returning the flag, a match switches the API to that account.
                boolean isMe = detectMyAccounts(tempUser);
                if (isCancelled()) {
                    return null;
                }

                if (isCancelled()) {
                    return null;
                }

                result.putBoolean(BUNDLE_IS_ME, isMe);
                result.putParcelable(BUNDLE_USER, tempUser);

                // Lets the cached API set the tweet's favorite state so toggleFavoriteButton shows
                // it correctly.
                BridavikApplication application = ownerRef.get().app;
                if (application != null) {
                    application.getCachedApi().adjustFavoriteSettingInTweet(tempCurrentTweet);
                }

            } catch (Exception e) {
                NetworkManager.broadcastError(ownerRef.get(), e,
                        ownerRef.get().getActivity());
                return null;
            }
            return result;
        }

        /**
         * A null tweet gives null, as does a failed lookup in getUser.
         */
        private User getUserToTweet(Tweet tempCurrentTweet) {
            User result = null;
            if (tempCurrentTweet == null) {
                return result;
            }
            result = tempCurrentTweet.user;
            if (result == null) {
                result = getUser(tempCurrentTweet.user_screenname);
            }
            return result;
        }

        public boolean detectMyAccounts(User user) {
            UCLogger.d(LOG_TAG, "Detecting acounts");

            if (user == null) {
                return false;
            }

            // Compares the user's id with each account's user id and stops at the first match.
            for (TwitterAccount acc : ownerRef.get().accountManager.getAccounts()) {

                User u = user;

                if (acc.getUserId() == u.id) {
                    ownerRef.get().api.getTwitterApi().setAccount(acc);
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void showProgressIfEnabled(SingleTweetFragment fragment) {
            // Clears the old preview image and renders the current tweet immediately, so the
            // screen is filled before the background step. The spinner is kept on for shortened
            // tweets whose full text is still being fetched.
            super.showProgressIfEnabled(fragment);
            fragment.resetViews();
            fragment.showContent();
            if (isShortenedTweet(fragment.currentTweet)) {
                fragment.showProgressBar();
            }
        }

        private User getUser(String screenName) {
            // The cache is tried first; a fetched user is added to the cache, and any lookup
            // failure gives null.
            User user = ownerRef.get().cache.getUser(screenName);
            if (user == null) {
                try {
                    user = ownerRef.get().api.getTwitterApi().show(screenName);
                    ownerRef.get().cache.addUser(user);
                } catch (Exception ee) {
                    return null;
                }
            }
            return user;
        }

        public UpdateContentAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onTaskFinished(SingleTweetFragment fragment, Bundle result) {
            // The tweet is rendered again so the expanded text and favorite state show. User data
            // is applied only when the background step succeeded, and then the relationship is
            // checked to set up the follow button.
            fragment.hideProgressBar();
            fragment.fillTweetInfo();
            fragment.toggleFavoriteButton();
            if (result != null) {
                fragment.isMe = result.getBoolean(BUNDLE_IS_ME);
                fragment.user = result.getParcelable(BUNDLE_USER);

                fragment.getUserActionHelper().check(fragment.user);
            }
        }
    }

    private void resetViews() {
        // Clears the gesture image preview so a previous tweet's picture does not stay visible
        // while the new one loads.
        GestureImageView imgPreview = (GestureImageView) mainView.findViewById(R.id.lp_imgpreview);
        imgPreview.setImageBitmap(null);
    }

    /**
     * A non-static inner task, so it can hand the loaded tweet to this fragment's updateTweet.
     */
    private class LoadTweetTask extends AsyncTask<Long, Void, Tweet> {

        @Override
        protected Tweet doInBackground(Long... params) {
            Tweet result = null;
            try {
                result = TwitterApiPlus.getInstance().getTwitterApi().getTweet(params[0]);
            } catch (Exception e) {
                UCLogger.e(LOG_TAG, "error loading tweet by id:", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Tweet tweet) {
            updateTweet(tweet);
        }
    }

    // endregion
}
