/*
 * Backs a list view of timeline entries (tweets, direct messages and timeline gaps) with an
 * in-memory list that the constructor and most add methods keep sorted, and turns each entry into
 * a recycled row. getView chooses a layout through getItemViewType. Gap rows get a loading or
 * load-more label. Tweet rows get a ViewHolder from createViewHolder and are then filled with
 * name, text, reply targets, avatar, quoted tweet and, through bindTweetInfo and bindMediaPreview,
 * a media preview. Preview images come from the ImageFetcher injected by setmImageFetcher, from
 * ImageCache2 when none is set, or from Glide for one video case. The preview's source URL is
 * stored as the mediaCount tag so that late download callbacks can check the row still shows the
 * same item. Colors, font sizes and labels are read once in the constructor, so later preference
 * or theme changes need a new adapter.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.TimelineGap;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.fragments.preview.periscope.UrlFetcher;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetSubItemsDetector;
import com.bridavik.helper.replies.ReplyRecieversController;
import com.bridavik.helper.replies.ReplyRecieversViewController;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.image.ImageWorker;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Implements the sub-item detector support through the plain getter and setter at the end; getView
 * runs the detector only when one has been set.
 */
public class TweetAdapter extends BaseAdapter implements TweetSubItemsDetectorSupport {

    private final String TAG = "TweetAdapter";
    private static Map<Integer , HashSet<Long>> followers = new HashMap<Integer, HashSet<Long>>();

    /**
     * Passing this as the last-read timestamp hides every unread marker, because getView shows one
     * only when the timestamp is above zero.
     */
    public static final int DEFAULT_LAST_MESSAGE_TIMESTAMP = -1;

    /**
     * Row type for every entry that is not a TimelineGap, which includes direct messages as well
     * as tweets.
     */
    protected static final int viewTypeTweet = 0;
    /**
     * getViewTypeCount returns viewTypeGap + 1, which is 4, so both type values stay inside the
     * range 0 to 3 that the list view requires for recycling.
     */
    protected static final int viewTypeGap = 3;

    /**
     * Sorted by CommunicationEntity's natural order after the constructor and after the add
     * methods, but not after setTweets. getNewestId scans it from index 0 and getOldestId scans it
     * from the end, so both rely on that order.
     */
    protected List<CommunicationEntity> entities = new ArrayList<CommunicationEntity>(0);
    protected Hashtable<String, Boolean> mediaFlags = new Hashtable<String, Boolean>(0);
    /**
     * Built from usernameColor in initThemeColors. getSpannable attaches this one instance to each
     * name it formats, and createViewHolder reads its color for the unread marker.
     */
    public ForegroundColorSpan appHighlightColor;
    protected final Activity activity;
    protected TwitterApiPlus api;
    LayoutInflater inflater;
    protected BridavikPreferences prefs;
    protected BridavikPreferences.ShowNameType nameType;
    protected ImageFetcher imageFetcher;
    /**
     * These initial sizes are overwritten in the constructor from preferences and dimension
     * resources before any row is built.
     */
    protected int fontSize = 12;
    protected int smallFontSize = 1;
    protected int nameFontSize = 12;
    protected int avatarSize = 10;
    protected int previewSize = 10;
    protected int biggerAvatarSize = 10;
    /**
     * A row shows the unread marker when its createdAt is greater than this value. Zero or a
     * negative value turns the marker off; setTweets and updateLastReadTimestamp change it and
     * trigger a redraw.
     */
    private long lastReadMessageTimestamp = 0;
    public int usernameColor;
    public int tweetplaintextColor;
    public int linkColor;
    public int smallTextColor;
    public int userScreenNameColor;
    /**
     * Set in the constructor to a filter that trims the match and drops its first character.
     */
    Linkify.TransformFilter urlTransformFilter;
    StyleSpan boldSpan;

    /**
     * Static and shared by all adapters. Each constructor replaces it with the localized string
     * plus a trailing space, so the last adapter created decides its value.
     */
    static String fromLabel = " from ";
    /**
     * Static like fromLabel; the constructor pads the localized string with a space on each side.
     */
    static String inReplyToLabel = " in reply to ";

    NetworkManager networkManager;
    /**
     * Injected through setTweetSubItemsDetector; while it is null, getView skips sub-item
     * detection.
     */
    private TweetSubItemsDetector mTweetSubItemsDetector;

    boolean useHighResAvatars;

    /**
     * Holds the id of the tweet most recently bound in bindTweetInfo, which is also written as the
     * avatar view's tag.
     */
    Long lastTweetId = new Long(0);

    /**
     * Picks one preview image for an entity in three passes and returns the first hit, or null
     * when nothing yields a preview. The first pass uses a tweet's own media entities. The second
     * uses the display text's StringSpanInfo link spans, skipping URLs already seen as media. The
     * third scans the plain text with the web URL pattern. Every lookup asks ImagePreviewHelper
     * for a 200-pixel preview, and EMPTY_REMOTE_IMAGE means the URL has no usable preview.
     */
    public static ImagePreviewHelper.RemoteImage extractMediaUrl(CommunicationEntity communicationEntity) {
        ImagePreviewHelper.RemoteImage remoteImage = null;
        URLSpan[] uriSpans = communicationEntity.getDisplayText().getSpans();
        Tweet tweet;
        String previewUrl = null;
        List<String> mediaUrls = new ArrayList<>();
        ImagePreviewHelper.RemoteImage remImg = null;
        if (communicationEntity instanceof Tweet) {
            tweet = (Tweet)communicationEntity;
            MediaEntity[] entityses = tweet.getMediaEntities();
            if (entityses != null) {
                for (MediaEntity mlink : entityses) {
                    remImg = ImagePreviewHelper.getPreviewImage(mlink.getMediaUrl(), 200);
                    // Only the first media entity with a preview is kept. Every media URL still
                    // goes into mediaUrls, so the link pass will not test the same address again.
                    if (remImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && previewUrl == null) {
                        previewUrl = remImg.getImgName();
                        if (remoteImage == null) {
                            remoteImage = remImg;
                        }
                    }
                    mediaUrls.add(mlink.getMediaUrl());
                }
            }
        }
        
        if (previewUrl == null) {
            for (URLSpan uriSpan : uriSpans) {
                if (uriSpan instanceof StringSpanInfo) {
                    // Link spans that point at a media entity's URL were already tested in the
                    // first pass.
                    if (mediaUrls.contains(uriSpan.getURL())) {
                        continue;
                    }
                    ImagePreviewHelper.RemoteImage spanImg = ImagePreviewHelper.getPreviewImage(uriSpan.getURL(), 200);
                    // remImg still holds the last media entity result, so links are only checked when there was none
                    if (spanImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && remImg == null) {
                        if (previewUrl == null) {
                            previewUrl = spanImg.getSourceUrl();
                            if (remoteImage == null) {
                                remoteImage = spanImg;
                            }
                        }
                        remImg = spanImg;
                    }
                }
            }
        }

        if (previewUrl == null) {
            Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher(communicationEntity.getText());
            while (matcher.find()) {
                ImagePreviewHelper.RemoteImage urlImg = ImagePreviewHelper.getPreviewImage("http://" + matcher.group(), 200);
                if (urlImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    previewUrl = urlImg.getImgName();
                    if (remoteImage == null) {
                        remoteImage = urlImg;
                    }
                    break;
                }
            }
        }
        return remoteImage;
    }
    /**
     * Looks only at the media entities of a Tweet or a DirectMessage. It returns the lookup result
     * for the last entity in the array, which can be EMPTY_REMOTE_IMAGE, and returns null for
     * other entity types or when there are no entities.
     */
    public static ImagePreviewHelper.RemoteImage extractNativeMediaUrl(CommunicationEntity communicationEntity) {
        ImagePreviewHelper.RemoteImage remoteImage = null;
        communicationEntity.getDisplayText().getSpans();
        Tweet tweet;
        String previewUrl = null;
        List<String> mediaUrls = new ArrayList<>();
        if (communicationEntity instanceof Tweet) {
            tweet = (Tweet)communicationEntity;
            MediaEntity[] entityses = tweet.getMediaEntities();
            if (entityses != null) {
                for (MediaEntity mlink : entityses) {
                    remoteImage = ImagePreviewHelper.getPreviewImage(mlink.getMediaUrl(), 200);
                    if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && previewUrl == null) {
                        previewUrl = remoteImage.getImgName();
                    }
                    mediaUrls.add(mlink.getMediaUrl());
                }
            }
        } else if (communicationEntity instanceof DirectMessage) {
            DirectMessage message = (DirectMessage) communicationEntity;
            MediaEntity[] entityses = message.getMediaEntities();
            if (entityses != null) {
                for (MediaEntity mlink : entityses) {
                    remoteImage = ImagePreviewHelper.getPreviewImage(mlink.getMediaUrl(), 200);
                    if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && previewUrl == null) {
                        previewUrl = remoteImage.getImgName();
                    }
                    mediaUrls.add(mlink.getMediaUrl());
                }
            }
        }
        return remoteImage;
    }

    public static Spannable getSpannable(String text1, String text2, int text2Color, ForegroundColorSpan appHighlightColor, StyleSpan boldSpan) {
        Spannable text = null;
        if (text2 != null)
            text = new SpannableString(text1 + " " + text2);
        else
            text = new SpannableString(text1);
        int separatorPosition = text1.length(); //position of character between text1 and text2
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, separatorPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(text2Color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(appHighlightColor, 0, separatorPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(boldSpan, 0, separatorPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When text2 is null the text is exactly text1, so separatorPosition equals the length,
        // this test fails and no size or alignment span is added.
        if (separatorPosition + 1 <= text.length()) {
            text.setSpan(new RelativeSizeSpan((float) 0.8), separatorPosition, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), separatorPosition, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }


    /**
     * Setting a background resource can replace a view's padding with the drawable's padding. The
     * four values are therefore read first and written back afterwards.
     */
    public static void setViewBackgroundWithoutResettingPadding(final View v, final int backgroundResId) {
        final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
        final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
        v.setBackgroundResource(backgroundResId);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    /**
     * Still called at the end of getView for every row.
     */
    public static void addSelectorIfNeeded(int position, final ViewGroup parent, View convertView) {
        // Disabled for now
    }


    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter; a
     * null list gives an empty adapter. It then reads display preferences, dimension sizes,
     * localized labels and the cached API. The activity's application must be a
     * BridavikApplication, as the cast assumes.
     */
    public TweetAdapter(Activity base, List<? extends CommunicationEntity> list, long messagesLastReadTimestamp) {
        this.lastReadMessageTimestamp = messagesLastReadTimestamp;
        this.entities = new ArrayList<CommunicationEntity>();
        if (list!=null)
            this.entities.addAll(list);
        // Sorting here makes the adapter's order independent of the order the caller passed in.
        Collections.sort(entities);

        activity = base;
        inflater = LayoutInflater.from(base);
        BridavikApplication application = (BridavikApplication)base.getApplication();

        this.prefs = application.getPrefs();
        nameType = prefs.getEnabledNameType();
        fontSize = this.prefs.getFontSize();
        smallFontSize = this.prefs.getSmallFontSize();
        nameFontSize = this.prefs.getDisplayNameFontSize();
        // Dimensions are in pixels here, while font sizes from preferences are applied later in
        // dip units.
        avatarSize = base.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        biggerAvatarSize = base.getResources().getDimensionPixelSize(R.dimen.avatar_bigger_size);
        previewSize = base.getResources().getDimensionPixelSize(R.dimen.preview_size);
        useHighResAvatars = this.prefs.useHighResAvatars();
        // Trims the matched text and drops its first character, so " #tag" becomes "tag". The
        // match must keep at least one character after trimming, or substring(1) throws.
        urlTransformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return url.trim().substring(1);
            }
        };

        // A trailing space is added only to a non-empty label, so an empty string stays empty;
        // "from" becomes "from ".
        fromLabel = CrashAvoidanceHelper.getString(base, R.string.general_from);
        if (!TextUtils.isEmpty(fromLabel)) {
            fromLabel = fromLabel + " ";
        }

        // Padded on both sides, so "in reply to" becomes " in reply to " and can sit between two
        // names.
        inReplyToLabel = CrashAvoidanceHelper.getString(base, R.string.general_in_reply_to);
        if (!TextUtils.isEmpty(inReplyToLabel)) {
            inReplyToLabel = " " + inReplyToLabel + " ";
        }

        application.getCachedApi().getAccount();

        api = application.getCachedApi();

        // Must run before any createViewHolder call, since holders copy these colors into their
        // views. Subclasses can override it to use other colors.
        initThemeColors();

        networkManager = NetworkManager.getInstance();
    }


    /**
     * Reads the current theme's colors into fields. The highlight and bold span objects are
     * created once here and reused for every formatted name.
     */
    protected void initThemeColors() {
        final BaseThemeParameters parameters = ThemeHelper.getAdditionalThemeParameters();
        usernameColor = parameters.getTweetNameColor();
        userScreenNameColor = parameters.getSecondaryColor();
        smallTextColor = parameters.getSmallTextColor();
        linkColor = parameters.getLinkColor();
        tweetplaintextColor = parameters.getPrimaryColor();
        appHighlightColor = new ForegroundColorSpan(usernameColor);
        boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
    }

    protected Spannable formatUserName(String userName, String userScreenName){
        switch (nameType) {
            case NAME_ONLY:
                if (userName!=null && !userName.equals(""))
                    return getSpannable(userName,null,userScreenNameColor,appHighlightColor,boldSpan);
                else if (userScreenName!=null)
                    return getSpannable(userScreenName,null,userScreenNameColor,appHighlightColor,boldSpan);
                else
                    return new SpannableString("");
            case SCREENNAME_ONLY:
                if (userScreenName!=null)
                    return getSpannable(userScreenName,null,userScreenNameColor,appHighlightColor,boldSpan);
                else return new SpannableString("");
            case NAME_AND_SCREENNAME:
                // Only a null name triggers the fallback here; an empty name is still used, unlike
                // in NAME_ONLY.
                if (userName!=null)
                    return getSpannable(userName,"@"+userScreenName,userScreenNameColor, appHighlightColor, boldSpan);
                else if (userScreenName!=null)
                    return getSpannable(userScreenName, "@"+userScreenName,userScreenNameColor,appHighlightColor,boldSpan);
                else return new SpannableString("");
        }

        return new SpannableString("");
    }

    /**
     * Looks up every row view once and applies theme colors and font sizes, so getView only has to
     * bind data. Many views are null-checked because a layout may lack them. Text and date are
     * used without a check and must exist. Message text and username use fontSize, date and
     * reply-to use nameFontSize, and the small labels use smallFontSize.
     */
    @NonNull
    protected ViewHolder createViewHolder(View view)
    {
        ViewHolder holder = new ViewHolder();

        // fill view holder
        holder.mainHolder = view.findViewById(R.id.main_holder);
        holder.text = (TextViewCrashSafe) view.findViewById(R.id.text);
        holder.username = (TextView) view.findViewById(R.id.username);
        holder.retweetedBy = (TextView) view.findViewById(R.id.retweetedby);
        holder.location = (TextView) view.findViewById(R.id.location);
        holder.source = (TextView) view.findViewById(R.id.source);
        holder.retweetedByHolder = view.findViewById(R.id.retweetedby_holder);
        holder.locationHolder = view.findViewById(R.id.location_holder);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.imgPreview = (ImageView)view.findViewById(R.id.tweet_image);
        holder.imgPreviewContainer = (RelativeLayout) view.findViewById(R.id.tweet_image_container);
        holder.mediaCount = (TextView)view.findViewById(R.id.media_count);
        holder.imageHolder = view.findViewById(R.id.tweet_image_holder);

        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.icon_verified = (ImageView) view.findViewById(R.id.icon_verified);
        holder.icon_protected = (ImageView) view.findViewById(R.id.icon_protected);
        holder.unread = (ImageView) view.findViewById(R.id.unread);
        holder.conversationIndicator = (TextView) view.findViewById(R.id.conversation_label);
        // quotedTweet
        holder.quotedContent = (RelativeLayout) view.findViewById(R.id.quotedContent);
        holder.quotedText = (TextView)view.findViewById(R.id.quotedText);
        holder.quotedUsername = (TextView)view.findViewById(R.id.quotedUsername);
        holder.quotedImage = (ImageView) view.findViewById(R.id.quoted_image);
        holder.quotedImageContainer = (RelativeLayout) view.findViewById(R.id.quoted_image_container);
        holder.replyToContainer = (TextView) view.findViewById(R.id.reply_to);

        Drawable retweetedIconDrawable = getContext().getResources().getDrawable(R.drawable.ic_stat_retweeted);
        Drawable locationIconDrawable = getContext().getResources().getDrawable(R.drawable.ic_stat_location);
        View retweetedImageview = view.findViewById(R.id.retweetedby_icon);
        View locationImageview = view.findViewById(R.id.location_icon);

        // The icon is set as a background and its layout size is pinned to the drawable's
        // intrinsic size, so the view matches the icon exactly.
        if (retweetedImageview!=null){
            retweetedImageview.setBackgroundDrawable(retweetedIconDrawable);
            ViewGroup.LayoutParams params = retweetedImageview.getLayoutParams();
            params.width = retweetedIconDrawable.getIntrinsicWidth();
            params.height = retweetedIconDrawable.getIntrinsicHeight();
            retweetedImageview.setLayoutParams(params);
        }

        if (locationImageview!=null) {
            locationImageview.setBackgroundDrawable(locationIconDrawable);
            ViewGroup.LayoutParams params = locationImageview.getLayoutParams();
            params.width = locationIconDrawable.getIntrinsicWidth();
            params.height = locationIconDrawable.getIntrinsicHeight();
            locationImageview.setLayoutParams(params);
        }

        // The returned parameters are not used; the colors applied below come from the fields set
        // in initThemeColors.
        ThemeHelper.getAdditionalThemeParameters();

        if (holder.username != null)
            holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        if (holder.replyToContainer != null) {
            holder.replyToContainer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameFontSize);
            holder.replyToContainer.setLinkTextColor(linkColor);
        }
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameFontSize);
        if (holder.source != null) {
            holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.source.setTextColor(smallTextColor);
        }
        if (holder.retweetedBy != null) {
            holder.retweetedBy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.retweetedBy.setTextColor(smallTextColor);
        }
        if (holder.location != null) {
            holder.location.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.location.setTextColor(smallTextColor);
        }
        if (holder.conversationIndicator != null){
            holder.conversationIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            holder.conversationIndicator.setTextColor(smallTextColor);
        }

        holder.date.setTextColor(tweetplaintextColor);
        holder.text.setLinkTextColor(linkColor);

        if (holder.quotedText != null)
            holder.quotedText.setLinkTextColor(linkColor);

        holder.text.setTextColor(tweetplaintextColor);

        // The unread marker is a solid block in the same highlight color as user names.
        if (holder.unread != null) {
            holder.unread.setBackgroundColor(appHighlightColor.getForegroundColor());
        }

        return holder;
    }

    /**
     * Shows or hides the preview area for one row. With a preview image, the branch is chosen by
     * source: native media get a play icon for video or YouTube and a stacked background for
     * several items; Instagram, Periscope, Moby and Vine links first fetch their page and then
     * load its "image" entry; YouTube gets a play icon; twimg video is loaded with Glide; anything
     * else loads as a plain image. The quoted tweet's thumbnail is handled afterwards for tweets.
     */
    protected void bindMediaPreview(CommunicationEntity communicationEntity, final ViewHolder holder, boolean gridViewMode, boolean fullSize){
        ImagePreviewHelper.RemoteImage remoteImage = extractMediaUrl(communicationEntity);
        if (remoteImage!=null && remoteImage!=ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
            if (holder.mediaCount != null) {
                // The source URL tag identifies which item the row shows. Both fetchImage variants
                // compare against it when a download finishes, so a recycled row does not receive
                // another item's image.
                holder.mediaCount.setTag(remoteImage.getSourceUrl());
            }
            // Shows the loading drawable straight away, so a recycled row never shows the previous
            // item's picture while the new one loads.
            holder.imgPreview.setImageResource(R.drawable.ic_photo_loading);
            if (holder.imgPreviewContainer != null)
                holder.imgPreviewContainer.setVisibility(View.VISIBLE);
            holder.imgPreview.setVisibility(View.VISIBLE);
            // Cleared by every branch that loads the image itself, either through a fetcher
            // callback or through Glide; otherwise the plain load at the end runs.
            boolean loadImage = true;

            // The entity has native media, which takes priority over the link-based video checks
            // below.
            if (communicationEntity.getMediaEntities() != null && communicationEntity.getMediaEntities().length > 0) {
                // user media
                if (!(communicationEntity.getMediaEntities()[0] instanceof VideoEntity) &&
                        (remoteImage.getSourceUrl() == null || !ImagePreviewHelper.isYoutubeVideo(remoteImage.getSourceUrl()))) {
                    if (holder.mediaCount != null) {
                        holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.mediaCount.setVisibility(View.GONE);
                    }
                } else {
                    holder.mediaCount.setText("");
                    holder.mediaCount.setVisibility(View.VISIBLE);
                    holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                }

                if (holder.imgPreviewContainer != null) {
                    // The background is only touched when it has to change: it is added for more
                    // than one media item and removed for a single item.
                    if (communicationEntity.getMediaEntities().length > 1) {
                        if (holder.imgPreviewContainer.getBackground() == null)
                            holder.imgPreviewContainer.setBackgroundResource(R.drawable.multiple_image_indicator);
                    } else {
                        if (holder.imgPreviewContainer.getBackground() != null)
                            holder.imgPreviewContainer.setBackground(null);
                    }
                }
            } else if (remoteImage.getSourceUrl() != null && ImagePreviewHelper.isPosibleInstagramVideo(remoteImage.getSourceUrl())) {
                holder.mediaCount.setVisibility(View.GONE);
                // fetch instagram and try load image;
                final ImagePreviewHelper.RemoteImage finalRemoteImage = remoteImage;
                // Fetches the Instagram page and loads the image named in its "image" entry. A
                // "video" entry marks the result as a video so the play icon is shown. If the
                // fetch fails, the originally chosen preview is loaded instead.
                HTMLUrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(holder), remoteImage.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                    @Override
                    public void onSuccess(BaseFetcher.ViewHolder viewHolder, HashMap<String, Object> data) {
                        if (data != null && data.containsKey("video")) {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, true, finalRemoteImage.getSourceUrl());
                        }
                        else {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, false, finalRemoteImage.getSourceUrl());
                        }
                    }

                    @Override
                    public void onFail() {
                        if (holder.mediaCount != null)
                            holder.mediaCount.setVisibility(View.GONE);
                        fetchImage(fullSize, finalRemoteImage, holder, false);
                    }
                });
                // The fetch callbacks load the image, so the plain load at the end must not also
                // run.
                loadImage = false;
            } else if (remoteImage.getSourceUrl() != null && ImagePreviewHelper.isPosiblePeriscopeVideo(remoteImage.getSourceUrl())) { //periscope check
                holder.mediaCount.setVisibility(View.GONE);
                final ImagePreviewHelper.RemoteImage finalRemoteImage = remoteImage;
                // Same flow for Periscope links. A failed fetch loads nothing, so the row keeps
                // the loading drawable.
                UrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(holder), remoteImage.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                    @Override
                    public void onSuccess(BaseFetcher.ViewHolder viewHolder, HashMap<String, Object> data) {
                        if (data != null && data.containsKey("video")) {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, true, finalRemoteImage.getSourceUrl());
                        }
                        else {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, false, finalRemoteImage.getSourceUrl());
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
                loadImage = false;
            } else if (remoteImage.getSourceUrl() != null && ImagePreviewHelper.isPosibleMobyVideo(remoteImage.getSourceUrl()) || ImagePreviewHelper.isPosibleVineVideo(remoteImage.getSourceUrl())) {
                if (holder.mediaCount != null)
                    holder.mediaCount.setVisibility(View.GONE);
                final ImagePreviewHelper.RemoteImage finalRemoteImage = remoteImage;
                // Moby links use the Moby fetcher and every other match in this branch uses the
                // Vine fetcher.
                BaseFetcher fetcher = ImagePreviewHelper.isPosibleMobyVideo(remoteImage.getSourceUrl()) ? com.bridavik.fragments.preview.moby.UrlFetcher.getInstance() : com.bridavik.fragments.preview.vine.UrlFetcher.getInstance();
                fetcher.fetch(BaseFetcher.ViewHolder.fromHolder(holder), remoteImage.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                    @Override
                    public void onSuccess(BaseFetcher.ViewHolder viewHolder, HashMap<String, Object> data) {
                         // For these hosts, a page with either a "video" or an "html" entry is
                         // treated as video and gets the play icon.
                         if (data != null && data.containsKey("video") || data.containsKey("html")) {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, true, finalRemoteImage.getSourceUrl());
                        }
                        else {
                            ImagePreviewHelper.RemoteImage imageVideo = ImagePreviewHelper.getPreviewImage((String) data.get("image"), 200);
                            fetchImage(fullSize, imageVideo, viewHolder, false, finalRemoteImage.getSourceUrl());
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
                loadImage = false;
            } else if (remoteImage.getSourceUrl() != null && ImagePreviewHelper.isYoutubeVideo(remoteImage.getSourceUrl())) {
                // YouTube previews load as a plain image below, with only the play icon added
                // here.
                holder.mediaCount.setText("");
                holder.mediaCount.setVisibility(View.VISIBLE);
                holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
            } else if (!remoteImage.getSourceUrl().contains("video.twimg")) {
                if (holder.mediaCount != null) {
                    holder.mediaCount.setVisibility(View.GONE);
                }
            } else {    // video preview
                holder.imgPreview.setTag(null); // to reset image if it was loaded
                holder.mediaCount.setText("");
                holder.mediaCount.setVisibility(View.VISIBLE);
                holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                // Glide loads the source URL straight into the preview as a bitmap, bypassing
                // ImageFetcher and ImageCache2, so loadImage is cleared.
                Glide
                    .with(getContext())
                    .asBitmap()
                    .load(remoteImage.getSourceUrl())
                    .into(holder.imgPreview);
                loadImage = false;
            }
            if (holder.imageHolder != null)
                holder.imageHolder.setVisibility(View.VISIBLE);

            if (loadImage) {
                fetchImage(fullSize, remoteImage, holder, false);
            }

            ///hack ro align correctly
            if (holder.username != null) {
                // The username is anchored to the left of the preview so long names do not run
                // under the thumbnail. The else branch anchors it to the date, so a recycled row
                // always gets the rule that matches its content.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, holder.imgPreview.getId());
                holder.username.setLayoutParams(params);
            }

        } else {
            if (holder.mediaCount != null)
                holder.mediaCount.setVisibility(View.GONE);

            if (holder.username != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, holder.date.getId());
                holder.username.setLayoutParams(params);
            }
            if (holder.imgPreview != null) {
                if (holder.imgPreviewContainer != null)
                    holder.imgPreviewContainer.setVisibility(View.GONE);
                holder.imgPreview.setVisibility(View.GONE);
            }
            if (holder.imageHolder != null)
                holder.imageHolder.setVisibility(View.GONE);
        }

        // The quoted thumbnail is shown only for tweets with a quoted id above zero and a
        // non-empty quoted picture URL. It is loaded at 400 pixels when fullSize is set and at 200
        // otherwise.
        if (communicationEntity instanceof Tweet) {
            Tweet tweet = (Tweet) communicationEntity;
            if (tweet.getQuotedId() > 0) {
                if (!TextUtils.isEmpty(tweet.getQuotedPicture())) {
                    if (holder.quotedImageContainer != null)
                        holder.quotedImageContainer.setVisibility(View.VISIBLE);
                    holder.quotedImage.setImageResource(R.drawable.ic_photo_loading);
                    holder.quotedImage.setVisibility(View.VISIBLE);
                    if (imageFetcher != null) {
                        UCLogger.d(TAG, "Using ImageFetcher for preview.");
                        imageFetcher.loadImage(tweet.getQuotedPicture(), fullSize ? 400 : 200, holder.quotedImage);
                    } else {
                        // ImageCache2 reports on another thread, so the bitmap is set inside
                        // runOnUiThread.
                        ImageCache2.getPicture(tweet.getQuotedPicture(), null, new ImageCache2.ImageCacheListener() {
                            @Override
                            public void pictureDownloaded(final Bitmap bitmap, String context, String originalSourceUrl) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        holder.quotedImage.setImageBitmap(bitmap);
                                    }
                                });
                            }

                            @Override
                            public void pictureDownloadedFailed() {
                            }
                        });
                    }
                    // A quoted tweet with more than one media item gets the stacked background.
                    if (((Tweet) communicationEntity).getQuotedMediaCount() > 1 && holder.quotedImageContainer != null) {
                        holder.quotedImageContainer.setBackgroundResource(R.drawable.multiple_image_indicator);
                    } else {
                        holder.quotedImageContainer.setBackground(null);
                    }
                } else {
                    if (holder.quotedImageContainer != null)
                        holder.quotedImageContainer.setVisibility(View.GONE);
                    holder.quotedImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the preview for a row still bound through its own ViewHolder. fullSize picks the full
     * image URL at 400 pixels, otherwise the preview URL at 200. With an ImageFetcher, the play
     * icon is set at once and the fetcher takes over the view. With ImageCache2, the bitmap is
     * applied on the UI thread only if the row still carries the same mediaCount tag.
     */
    private void fetchImage(boolean fullSize, ImagePreviewHelper.RemoteImage remoteImage, final ViewHolder holder, final boolean isVideo) {
        holder.imgPreview.setImageResource(R.drawable.ic_photo_loading);
        // Captured before the request starts, because by the time the download finishes the row
        // may carry a different item's tag.
        final Object expectedTag = holder.mediaCount != null ? holder.mediaCount.getTag() : null;
        if (imageFetcher != null) {
            UCLogger.d(TAG, "Using ImageFetcher for preview.");
            if (isVideo) {
                if (holder.mediaCount != null) {
                    holder.mediaCount.setText("");
                    holder.mediaCount.setVisibility(View.VISIBLE);
                    holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                }
            }
            imageFetcher.loadImage(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), fullSize ? 400 : 200, holder.imgPreview, R.drawable.ic_photo_loading);
        } else {
            ImageCache2.getPicture(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                public void pictureDownloaded(final Bitmap bitmap, String context, String originalSourceUrl) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // the row was bound to another item while downloading
                            if (holder.mediaCount != null && !String.valueOf(expectedTag).equals(String.valueOf(holder.mediaCount.getTag()))) {
                                return;
                            }
                            if (isVideo) {
                                holder.mediaCount.setText("");
                                holder.mediaCount.setVisibility(View.VISIBLE);
                                holder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                            }
                            holder.imgPreview.setImageBitmap(bitmap);
                            holder.mediaCount.setText("");
                        }
                    });
                }

                public void pictureDownloadedFailed() {

                }
            });
        }
    }

    /**
     * Used after a page fetch, when the preview URL comes from the fetched data. sourceUrl is the
     * link the request was made for. The count view and its tag must be non-null here, because
     * both are dereferenced before any check.
     */
    private void fetchImage(boolean fullSize, ImagePreviewHelper.RemoteImage remoteImage, final BaseFetcher.ViewHolder viewHolder, final boolean isVideo, String sourceUrl) {
        // If the row was rebound while the page was fetching, its tag now holds the new item's
        // source URL and no longer matches.
        boolean sameItem = viewHolder.getCount().getTag().equals(sourceUrl);
        if (!sameItem) {
            // the row shows another item by now, so only warm up the cache
            if (imageFetcher != null) {
                imageFetcher.loadImage(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), fullSize ? 400 : 200, new ImageWorker.ImageListener() {
                    @Override
                    public void onFail() {
                    }

                    @Override
                    public void onLoaded(Bitmap bitmap) {
                    }
                });
            } else {
                ImageCache2.getPicture(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                    @Override
                    public void pictureDownloaded(Bitmap bitmap, String context, String originalSourceUrl) {
                    }

                    @Override
                    public void pictureDownloadedFailed() {
                    }
                });
            }
            return;
        }
        // From here the row still shows the requested item, so the preview and count view can be
        // updated.
        viewHolder.getImagePreview().setImageResource(R.drawable.ic_photo_loading);
        if (imageFetcher != null) {
            UCLogger.d(TAG, "Using ImageFetcher for preview.");
            if (isVideo) {
                if (viewHolder.getCount() != null) {
                    viewHolder.getCount().setText("");
                    viewHolder.getCount().setVisibility(View.VISIBLE);
                    viewHolder.getCount().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                }
            } else if (viewHolder.getCount() != null) {
                viewHolder.getCount().setText("");
                viewHolder.getCount().setVisibility(View.GONE);
            }
            imageFetcher.loadImage(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), fullSize ? 400 : 200, viewHolder.getImagePreview(), R.drawable.ic_photo_loading);
        } else {
            ImageCache2.getPicture(fullSize ? remoteImage.getFullImageUrl() : remoteImage.getPreviewUrl(), null, new ImageCache2.ImageCacheListener() {
                @Override
                public void pictureDownloaded(final Bitmap bitmap, String context, String originalSourceUrl) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isVideo) {
                                viewHolder.getCount().setText("");
                                viewHolder.getCount().setVisibility(View.VISIBLE);
                                viewHolder.getCount().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
                            }
                            viewHolder.getImagePreview().setImageBitmap(bitmap);
                            viewHolder.getCount().setText("");
                        }
                    });
                }

                @Override
                public void pictureDownloadedFailed() {
                }
            });
        }
    }

    /**
     * Fills the retweet and location labels and the media preview for a tweet row. Previews are
     * always requested in grid-off, non-full-size mode. The source label is always hidden here.
     */
    protected void bindTweetInfo(ViewHolder holder, Tweet tweet){

        boolean useMediaLinks = false;
        bindMediaPreview(tweet, holder, useMediaLinks, false);
        holder.source.setVisibility(View.GONE);

        // show retweet status
        if ( tweet.retweeted_status_id > 0 ) {
            holder.retweetedByHolder.setVisibility(View.VISIBLE);
            CharSequence seq = CrashAvoidanceHelper.getString(getContext(), R.string.general_retweeted_by);
            holder.retweetedBy.setText(seq + " " + tweet.retweeted_username);
            holder.retweetedBy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.showProfile(getContext(), "@" + tweet.retweeted_screenname, tweet.account_id);
                }
            });
        }
        else {
            holder.retweetedByHolder.setVisibility(View.GONE);
        }

        //show location info
        if (tweet.hasLocationName()){
            holder.locationHolder.setVisibility(View.VISIBLE);
            CharSequence seq = CrashAvoidanceHelper.getString(getContext(), R.string.general_from);
            holder.location.setText(seq + " " + tweet.location_name);
        }
        //show location info
        else if (tweet.hasLocation()){
            holder.locationHolder.setVisibility(View.VISIBLE);
            holder.location.setText(tweet.latitude + "/" + tweet.longitude);
        }
        else {
            holder.locationHolder.setVisibility(View.GONE);
        }

        //set tweet id tag to the avatar
        lastTweetId = tweet.id;
        holder.icon.setTag(lastTweetId);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the entity's own id instead of the position, so ids follow the entities when the
        // list is re-sorted.
        return entities.get(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeGap + 1;
    }

    /**
     * Get the type of View that will be created by getView(int, View, ViewGroup)
     * for the specified item.
     *
     * @param position The position of the item within the adapter's data set whose view type we
     *        want.
     * @return An integer representing the type of View. Two views should share the same type if one
     *         can be converted to the other in getView(). Note: Integers must be in the range 0 to
     *         getViewTypeCount() - 1. IGNORE_ITEM_VIEW_TYPE can also be returned.
     * @see #IGNORE_ITEM_VIEW_TYPE
     */
    @Override
    public int getItemViewType(int position) {
        // Gaps get their own type so a gap row is never recycled into a tweet row or the other way
        // round.
        Object item = getItem(position);
        if (item instanceof TimelineGap) {
            return viewTypeGap;
        }
        return viewTypeTweet;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;

        // The list view only passes a recycled view of the same type, so a non-null convertView
        // here is already a gap layout.
        if (type  == viewTypeGap) {
            if (view == null)
                view = inflater.inflate(R.layout.item_timelinegap, null);
            TimelineGap gap = (TimelineGap) entities.get(position);
            TextView text = (TextView) view.findViewById(R.id.text);
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.spinner);
            // in case we are loading the gap indicate it with a progress bar
            if (gap.isLoading()) {
                text.setText(R.string.gap_loading);
                progress.setVisibility(View.VISIBLE);
            } else {
                text.setText(R.string.gap_loadmore);
                progress.setVisibility(View.GONE);
            }

            return view;
        }

        // Only Tweet entries get text and name binding below; other entity types leave tweet as
        // null.
        final Tweet tweet = getItem(position) instanceof Tweet? (Tweet) getItem(position) : null;

        ViewHolder holder;
        if (view == null) {
            // Gap rows returned earlier, so this test always holds here.
            if (getItemViewType(position) == viewTypeTweet) {
                view = inflater.inflate(R.layout.list_item_tweet, null);
            }
            // create view holder
            holder = createViewHolder(view);

            // add holder as tag
            view.setTag(holder);
        } else {
            // get view holder
            holder = (ViewHolder) view.getTag();
        }

        // A recycled view keeps the previous item's preview state, so the preview is hidden first
        // and bindMediaPreview shows it again only when this item has one.
        if (holder.imgPreview != null) {
            holder.imgPreviewContainer.setBackground(null);
            RelativeLayout previewContainer = (RelativeLayout) holder.imgPreviewContainer;
            if (previewContainer != null)
                previewContainer.setVisibility(View.GONE);
            holder.imgPreview.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
        }

        if (tweet!=null) {
                holder.username.setText(formatUserName(tweet.user_name, tweet.user_screenname));
                holder.text.setTag(new Long(tweet.getId()));
                holder.date.setText(TimeFormatUtils.getCreatedAsDistance(tweet.createdAt));
                if (tweet.user != null) {
                    // The user object's flags are used when present; otherwise the tweet's own
                    // fields decide, and a tweet that is not public shows the protected icon.
                    holder.icon_verified.setVisibility(tweet.user.verified ? View.VISIBLE : View.GONE);
                    holder.icon_protected.setVisibility(tweet.user.isProtectedUser() ? View.VISIBLE : View.GONE);
                } else {
                    holder.icon_verified.setVisibility(tweet.verified ? View.VISIBLE : View.GONE);
                    holder.icon_protected.setVisibility(tweet.is_public ? View.GONE : View.VISIBLE);
                }

                // Any reply id of zero or more counts as a reply here, while the conversation
                // label further down needs an id above zero.
                if (tweet.in_reply_to_status_id > -1){
                    if (holder.replyToContainer != null) {
                        holder.replyToContainer.setVisibility(View.VISIBLE);

                        ReplyRecieversController controller = new ReplyRecieversViewController(getContext());
                        ReplyToExtractor extractor = new ReplyToExtractor();
                        // The replied-to user is put in front of the text so that the extractor
                        // sees the whole chain of leading mentions. The mentions it finds are then
                        // removed from the shown text and displayed in the reply-to line instead.
                        extractor.extract("@" + tweet.reply_user + " " + tweet.getText());
                        List<String> list = extractor.getReplyToUsers();
                        holder.text.setText(ReplyToExtractor.filterSpannable(tweet.getDisplayText(), list));

                        // The controller delivers the reply-to spannable later. Posting through
                        // mainHolder puts the setText on the view's UI thread.
                        controller.init(getContext(), "@" + tweet.reply_user + " " + tweet.getText(), list, (users, spannable, list1) -> {
                            if (holder.mainHolder != null) {
                                holder.mainHolder.post(()->{
                                    if (holder.replyToContainer != null) {
                                        holder.replyToContainer.setText(spannable);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    holder.text.setText(tweet.getDisplayText());
                    // Hidden only when visible, so a recycled reply row loses its reply line while
                    // other rows are left alone.
                    if (holder.replyToContainer.getVisibility() == View.VISIBLE)
                        holder.replyToContainer.setVisibility(View.GONE);
                }

                // Uses the injected ImageFetcher when present, otherwise the avatar helper, which
                // also receives the avatar hash.
                if (tweet.user_avatar != null) {
                    if (imageFetcher != null) {
                        imageFetcher.loadImage(tweet.getUserAvatarForResolution(), holder.icon);
                    } else {
                        AvatarLoadingHelper.loadProfileImage(this, holder.icon, tweet.getAvatarHash(), tweet.getUserAvatarForResolution());
                    }
                }

                // A rich quoted span is preferred over plain quoted text. Quoted text and name are
                // 80 percent of the main sizes, cut to whole numbers: a font size of 13 gives 10.
                // The quoted id is stored as the block's tag.
                if (tweet.getQuotedId() > 0) {
                    holder.quotedContent.setVisibility(View.VISIBLE);
                    CharSequence quotedSpanned = tweet.getQuotedSpan();
                    holder.quotedText.setText(quotedSpanned != null ? quotedSpanned : tweet.getQuotedText());

                    CharSequence quotedUsername = formatUserName(tweet.getQuotedUserName(), tweet.getQuotedScreenName());
                    holder.quotedUsername.setText(quotedUsername);
                    holder.quotedText.setTextColor(tweetplaintextColor);
                    holder.quotedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (fontSize * 0.8f));
                    holder.quotedUsername.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (nameFontSize * 0.8f));
                    holder.quotedContent.setTag(tweet.getQuotedId());
                } else {
                    holder.quotedContent.setVisibility(View.GONE);
                }

                // The detector receives the whole row, the text view, the quoted block and the
                // display text, together with the position.
                if (getTweetSubItemsDetector() != null) {
                    getTweetSubItemsDetector().detect(view, holder.text, holder.quotedContent, tweet.getDisplayText(), position);
                }

                // INVISIBLE instead of GONE keeps the marker's space, so read and unread rows line
                // up. With a last-read value of 1000, a tweet created at 1500 shows the marker and
                // one at 900 does not.
                holder.unread.setVisibility(lastReadMessageTimestamp > 0 && tweet.createdAt > lastReadMessageTimestamp ? View.VISIBLE : View.INVISIBLE);
                holder.conversationIndicator.setVisibility((tweet.in_reply_to_status_id > 0) ? View.VISIBLE : View.GONE);
        }

        // Runs after the main binding and sets the media preview, retweet and location state.
        bindTweetInfo(holder,tweet);

        addSelectorIfNeeded(position, parent, view);
        
        return view;
    }


    /**
     * Caches a row's view lookups and is stored as the row's tag. Fields stay null when the
     * inflated layout lacks that view.
     */
    public static class ViewHolder {
        public View mainHolder;
        public TextViewCrashSafe text;
        public TextView username;
        public TextView date;
        public TextView source;
        public TextView retweetedBy;
        public TextView location;
        public View retweetedByHolder;
        public View locationHolder;
        public ImageView imgPreview;
        public RelativeLayout imgPreviewContainer;
        public View imageHolder;
        public ImageView icon;
        public ImageView icon_protected;
        public ImageView icon_verified;
        public ImageView unread;
        public TextView conversationIndicator;
        public RelativeLayout quotedContent;
        public TextView quotedText;
        public TextView quotedUsername;
        public ImageView quotedImage;
        public RelativeLayout quotedImageContainer;
        public TextView replyToContainer;
        public TextView mediaCount;
    }

    private class Preview {
        public String mUrl;
        public boolean mIsVideo;

        public Preview(String mUrl, boolean mIsVideo) {
            this.mUrl = mUrl;
            this.mIsVideo = mIsVideo;
        }
    }

    /**
     * Clears the entries and redraws at once; clear below leaves the redraw to the caller.
     */
    public void clearWithNotify() {
        this.entities.clear();
        this.notifyDataSetChanged();
    }
    /**
     * Does not notify the list, so the caller must call notifyDataSetChanged before the view reads
     * the adapter again.
     */
    public void clear() {
        this.entities.clear();
    }

    /**
     * Inserts and re-sorts, so the insert position does not matter in the end. It does not check
     * for duplicates and does not notify; the caller must do that.
     */
    public void addTweetsToTop(List<? extends CommunicationEntity> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        this.entities.addAll(0, list);
        Collections.sort(entities);
    }

    /**
     * Adds only entities not already present according to equals, and re-sorts after each one.
     * Adding [A, B] when B is already listed adds only A. It does not notify.
     */
    public void addTweetsToBottom(List<? extends CommunicationEntity> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (CommunicationEntity entity : list) {
            if (!entities.contains(entity)) {
                entities.add(entity);
                Collections.sort(entities);
            }
        }
    }

    /**
     * Replaces all entries without sorting, so the given order is kept as is. The list must not be
     * null.
     */
    public void setTweets(List<? extends CommunicationEntity> list, long messagesLastReadTimestamp) {
        entities.clear();
        entities.addAll(list);
        lastReadMessageTimestamp = messagesLastReadTimestamp;
        this.notifyDataSetChanged();
    }


    /**
     * Removes the first entry equal to the given tweet and redraws.
     */
    public void removeTweet(Tweet t) {
        entities.remove(t);
        this.notifyDataSetChanged();
    }

    /**
     * Redraws so that the unread markers are recomputed against the new timestamp.
     */
    public void updateLastReadTimestamp(long messageTimestamp) {
        lastReadMessageTimestamp = messageTimestamp;
        this.notifyDataSetChanged();
    }

    public void addThreadedList(List<? extends CommunicationEntity> list) {
        addThreadedList(list, true);
    }

    /**
     * Appends and re-sorts, then can drop non-tweet entries such as gaps that end up after the
     * last tweet. The caller must notify the list afterwards.
     */
    public void addThreadedList(List<? extends CommunicationEntity> list, boolean removeEndingGaps) {
        if (list != null && !list.isEmpty()) {
            entities.addAll(list);
            Collections.sort(entities);

            // drop the non-tweet entries that follow the last tweet
            if (removeEndingGaps) {
                // For [T, T, Gap, Gap] the scan moves from index 3 down to 1, the last tweet, and
                // indexes 3 and 2 are removed. The loop never goes below index 1, so the first
                // entry is always kept even if it is not a tweet.
                int i = entities.size() - 1;
                while (i > 0 && !(entities.get(i) instanceof Tweet)) {
                    i--;
                }
                if (i < entities.size() - 1) {
                    for (int j = entities.size() - 1; j > i; j--) {
                        this.entities.remove(j);
                    }
                }
            }
        }
        UCLogger.i(TAG, "Total list size now: " + entities.size());
    }

    /**
     * Returns the adapter's own list, so changes to it alter the rows directly and need a notify.
     */
    public List<? extends CommunicationEntity> getTweets() {
        return entities;
    }

    public Long getNewestId() {
        return getNewestId(Tweet.class);
    }



    /**
     * Matches the runtime class exactly, so subclasses of the given type are skipped. It returns
     * the id of the first match from the start of the sorted list, or null when none matches.
     */
    public Long getNewestId(Class<? extends CommunicationEntity> type) {
        Long id = null;
        for ( int i=0; i<entities.size(); i++ ) {
            if ( type==entities.get(i).getClass() ) {
                id = entities.get(i).getId();
                break;
            }
        }
        return id;
    }

    public Long getOldestId() {
        return getOldestId(Tweet.class);
    }


    /**
     * Mirror of getNewestId scanning from the end, so it returns the id of the last exact-class
     * match, or null.
     */
    public Long getOldestId(Class<? extends CommunicationEntity> type) {
        Long id = null;
        for ( int i=entities.size()-1; i>=0; i-- ) {
            if ( type==entities.get(i).getClass() ) {
                id = entities.get(i).getId();
                break;
            }
        }
        return id;
    }

    /**
     * The context is always the activity passed to the constructor.
     */
    public Context getContext() {
        return activity;
    }

    @Override
    public TweetSubItemsDetector getTweetSubItemsDetector() {
        return mTweetSubItemsDetector;
    }

    @Override
    public void setTweetSubItemsDetector(TweetSubItemsDetector detector) {
        mTweetSubItemsDetector = detector;
    }


    /**
     * Once set, previews, quoted images and avatars are loaded through this fetcher instead of
     * ImageCache2 or the avatar helper.
     */
    public void setmImageFetcher(ImageFetcher mImageFetcher) {
        this.imageFetcher = mImageFetcher;
    }

}
