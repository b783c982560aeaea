/*
 * A list adapter for a conversation thread that draws one tweet, the one whose id matches the
 * value given to setMainTweetId, with a large header layout and every other tweet with the
 * standard row layout. getItemViewType picks the layout by comparing each item's id with
 * mainTweetId, and getView inflates a new view on every call instead of reusing convertView. The
 * header fills the text, source, time, retweet and location lines and sends mention and hashtag
 * taps to the profile and search screens. It also tries to fetch a link preview through
 * ImagePreviewHelper and ImageCache2, retrying with an alternate URL when the first download gives
 * no bitmap. The follow state passed to setFollowing, together with the active account, decides
 * whether the follow button or the bird logo shows. addTweetsToTop and addThreadedList recompute
 * the main tweet's index after each change.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.ConversationTweetActivity;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.ConversationTweetFragment;
import com.bridavik.fragments.base.DoFollowUnfollowListener;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.ImageCache2;
import com.bridavik.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Relies on the inherited activity, inflater, prefs and entities, and on TweetAdapter's
 * createViewHolder and bindTweetInfo for ordinary rows.
 */
public class NewConversationAdapter extends TweetAdapter {

	/**
	 * References to the header's clickable views, preview image, bird logo and dividers, attached
	 * to the header view as its tag.
	 */
	private class MainTweetHolder {
		public View btnUserInfoProfile;
		public ImageView icon;
        public ImageView imageView;
        public Button btnFollow;
        public View birdLogo;
        public ImageView topDivider;
        public ImageView bottomDivider;
}

    /**
     * One listener is created per header view and bound to the tweet it was built for; it switches
     * on the clicked view's id, so only views whose ids match a case react.
     */
    private class MainTweetClickListener implements View.OnClickListener {
            private Tweet tweet;

            public MainTweetClickListener(Tweet tweet) {
                this.tweet = tweet;
            }

            public void onClick(View v) {
            	switch (v.getId()) {
            	case R.id.icon:
                        
                        // we take the largest image.
                        if (tweet.user_avatar == null) {
                            break;
                        }
                        // Removing the size markers asks for a larger variant of the avatar, e.g.
                        // a URL ending in name_normal.png becomes name.png and a -48- segment
                        // becomes -96-; each replaceFirst changes only the first occurrence.
                        Intent guideIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(tweet.user_avatar.replaceFirst("_normal", "").replaceFirst("_reasonably_small", "").replaceFirst("-48-", "-96-")));
        		        guideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		        // Passing the package name as Browser.EXTRA_APPLICATION_ID lets a browser
        		        // reuse one window for links opened from this app.
        		        guideIntent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        		        activity.startActivity(guideIntent);

            		break;
            	case R.id.layout_userinfo:
                    // Without a parsed user object the profile is opened by screen name with the
                    // tweet's own account id; otherwise the user object is passed with the active
                    // account's id.
                    if (tweet.user == null) {
                        UCLogger.e(TAG, "passing account_id " + tweet.account_id);
                        ActivityHelper.showProfile(activity, tweet.user_screenname, tweet.account_id);
                    } else {
                        UCLogger.e(TAG, "passing account_id " + tweet.user.getScreenName());
                        ActivityHelper.showProfile(activity, tweet.user, AccountManager.getInstance().getActiveAccount().getAccountId());
                    }
                    break;
            	case R.id.btnFollow:
                    // This only asks the listener to follow; the button's visibility follows
                    // isFollowing, which changes only through setFollowing.
                    followUnfollowListener.follow(tweet.user_screenname);
            		break;
                case R.id.date:
                    String url = null;
                    if (tweet != null) {
                        // The screen name and id fill %1$s and %2$s, e.g. user alice and id 42
                        // give a path ending in /alice/status/42.
                        url = String.format("https://twitter.com/%1$s/status/%2$s", tweet.user_screenname , tweet.id);
                    } else {
                        url = "https://twitter.com";
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                    break;

            	}
                        
            }
    }
	
	/**
	 * Android requires every item view type to be below getViewTypeCount, which is 2 here.
	 */
	protected static final int MAIN_TWEET_VIEW_TYPE = 1;
	boolean hasPendingUpdate = false;
	/**
	 * URL of the last preview that finished loading; each download compares against it so that
	 * notifyDataSetChanged runs once per new URL and not after every load.
	 */
	private String refreshedPreviewUrl;
	/**
	 * Follow state read by updateFollowButton: 0 shows the button, 1 and 3 hide it, and -1 or any
	 * other value leaves the visibility the layout set.
	 */
	private int isFollowing = -1;
	private DoFollowUnfollowListener followUnfollowListener;
	private boolean canLoadMore;
	
	
	/**
	 * Reset to 0, together with processedViewsForPadding, on every recalculation of the main tweet
	 * position, and returned by getBottomPadding.
	 */
	private int bottomPadding = 0;
    /**
     * Index of the main tweet in entities; it keeps its previous value when a recalculation finds
     * no match.
     */
    private int positionOfOwnTweet = 0;
    private List<Integer> processedViewsForPadding = new ArrayList<Integer>(0);
	
	private ListView mListView;

	static final String TAG = "ConversationAdapter";
    /**
     * Id of the tweet drawn as the header; it is 0 until setMainTweetId is called.
     */
    private long mainTweetId;
	
	public NewConversationAdapter(Activity activity, DoFollowUnfollowListener followUnfollowListener, ListView listView) {
		// The list starts empty and is filled through addTweetsToTop or addThreadedList, which
		// also locate the main tweet.
		super(activity, new ArrayList<CommunicationEntity>(), -1L);
		this.followUnfollowListener = followUnfollowListener;
		mListView = listView;
	}
	
	/**
	 * Tells the list that item ids stay tied to their items across data changes, so it can keep
	 * state by id.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Items that are not Tweets leave entity null, so the standard row skips the text and
		// avatar binding.
		Tweet entity = null;
		if (getItem(position) instanceof Tweet) {
			entity = (Tweet) getItem (position);
		}
		if (getItemViewType(position) == MAIN_TWEET_VIEW_TYPE) {
			// Inflated without a parent and without reusing convertView, so each call builds,
			// fills and themes a complete new header.
			View view = inflater.inflate(R.layout.partial_singletweetfragment_header_new, null);
			view.setClickable(false);
			fillTweetInfo(view, entity);
			fillUserInfo(view, entity);
			ConversationTweetFragment.handleColorTheming(view, activity);
			MainTweetHolder holder = new MainTweetHolder();
			holder.btnUserInfoProfile = view.findViewById(R.id.layout_userinfo);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.btnFollow = (Button) view.findViewById(R.id.btnFollow);
			// A single listener serves the user info area, the avatar and the follow button,
			// telling them apart by view id.
			MainTweetClickListener listener = new MainTweetClickListener(entity);
			holder.btnUserInfoProfile.setOnClickListener(listener);
			holder.icon.setOnClickListener(listener);
	        holder.btnFollow.setOnClickListener(listener);
			holder.imageView = (ImageView) view.findViewById(R.id.lp_imgpreview);
			holder.birdLogo = view.findViewById(R.id.ic_twitter_bird);
			holder.topDivider = (ImageView) view.findViewById(R.id.top_main_tweet_divider);
			holder.bottomDivider = (ImageView) view.findViewById(R.id.bottom_main_tweet_divider);
			// Both dividers take the theme's primary color.
			BaseThemeParameters parameters = ThemeHelper.getAdditionalThemeParameters();
			holder.topDivider.setBackgroundColor(parameters.getPrimaryColor());
			holder.bottomDivider.setBackgroundColor(parameters.getPrimaryColor());
			view.setTag(holder);
			return view;
		} else {
			// Ordinary rows are also inflated anew, with a fresh ViewHolder every time.
			View view = inflater.inflate(R.layout.list_item_tweet, null);
			view.setTag(createViewHolder(view));
	        ViewHolder viewHolder = (ViewHolder) view.getTag();
	        // Conversation rows hide the inline preview image and always show the avatar.
	        if (viewHolder.imgPreview != null) {
	            viewHolder.imgPreview.setVisibility(View.GONE);
	            viewHolder.icon.setVisibility(View.VISIBLE);
	        }
            if (entity != null) {

                viewHolder.username.setText(formatUserName(entity.user_name, entity.user_screenname));
                viewHolder.text.setText(entity.getDisplayText());
                // The tweet id is stored on the text view's tag as a boxed Long.
                viewHolder.text.setTag(new Long(entity.getId()));
                viewHolder.date.setText(TimeFormatUtils.getCreatedAsDistance(entity.createdAt));

                AvatarLoadingHelper.loadProfileImage(this, viewHolder.icon, entity.getAvatarHash(), entity.user_avatar);
                // Sub-item detection runs only when a detector is set; it gets the row, the text
                // view, the display text and the position.
                if (getTweetSubItemsDetector() != null) {
                    getTweetSubItemsDetector().detect(view, viewHolder.text, null, entity.getDisplayText(), position);
                }
            }
	        // TweetAdapter's bindTweetInfo finishes the row after the fields set above.
	        bindTweetInfo(viewHolder, entity);
			return view;
		}
		
	}
	
	@Override
	public int getViewTypeCount() {
		// Two layouts: the main tweet header and the standard tweet row.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Each item is cast to Tweet here; the one whose id equals mainTweetId gets the header
		// type and every other item gets TweetAdapter's type.
		Tweet entity = (Tweet) getItem(position);
		if (entity.id == mainTweetId) {
			return MAIN_TWEET_VIEW_TYPE;
		} else {
			return super.getItemViewType(position);
		}
		
	}

    /**
     * Applies font sizes from preferences, fills the text and meta lines, and attaches click
     * handlers to the spans in the tweet text.
     */
    private void fillTweetInfo(View view, final Tweet tweet) {
        TextView txtTweetText = (TextView) view.findViewById(R.id.tweet_text);
        TextView txtSource = (TextView) view.findViewById(R.id.source);
        TextView txtTime = (TextView) view.findViewById(R.id.date);
        TextView txtRetweetedBy = (TextView) view.findViewById(R.id.retweetedby);
        TextView txtTweetLocation = (TextView) view.findViewById(R.id.location);
        
        TextView txtRealName = (TextView) view.findViewById(R.id.realname);
        TextView txtUserName = (TextView) view.findViewById(R.id.username);
        final ImageView imgPreview = (ImageView) view.findViewById(R.id.lp_imgpreview);
        int fontSize = prefs.getFontSize();
        int fontSizeMini = prefs.getSmallFontSize();

        // The real name and tweet text use the main font size, the username uses the display-name
        // size, and the four meta lines use the small size.
        txtRealName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getDisplayNameFontSize());
        txtTweetText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        txtTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeMini);
        txtSource.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeMini);
        txtRetweetedBy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeMini);
        txtTweetLocation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeMini);


        txtTweetText.setText(tweet.getDisplayText());
        // Shows the in-reply-to label and user when reply_user is set and is not the literal
        // string "null"; otherwise it shows the from label and the source, both after a bullet.
        txtSource.setText("\u2022 " + ((tweet.reply_user != null) && (!tweet.reply_user.equals("null")) ? activity.getString(R.string.general_in_reply_to) + " " + tweet.reply_user
                : activity.getString(R.string.general_from) + " " + tweet.source));

        txtTime.setText(TimeFormatUtils.getCreatedAsTimestamp(tweet.createdAt));
        // A positive retweeted_status_id marks a retweet; its holder is made visible only if the
        // layout has one.
        if (tweet.retweeted_status_id > 0) {
            // this is a retweet
            final View retweet = view.findViewById(R.id.retweetedby_holder);
            if (retweet != null) {
                retweet.setVisibility(View.VISIBLE);
            }
            txtRetweetedBy.setText(activity.getString(R.string.general_retweeted_by) + " " + tweet.retweeted_screenname);
            txtRetweetedBy.setVisibility(View.VISIBLE);
        }

        // A location name takes priority over coordinates; coordinates are written as
        // latitude/longitude, e.g. 52.1/4.3, and this branch does not change visibility.
        if (tweet.hasLocationName()) {
            final View llTweetLocation = view.findViewById(R.id.location_holder);
            if (llTweetLocation != null) {
                llTweetLocation.setVisibility(View.VISIBLE);
            }
            txtTweetLocation.setText(activity.getString(R.string.general_from) + " " + tweet.location_name);
            txtTweetLocation.setVisibility(View.VISIBLE);
        } else if (tweet.hasLocation()) {
            txtTweetLocation.setText(tweet.latitude + "/" + tweet.longitude);
        }

        // Make mentions and hashtags clickable
        StringUrlSpan stringUrlSpan = tweet.getDisplayText();
        URLSpan[] spans = stringUrlSpan.getSpans();

        // LinkMovementMethod makes the spans in the text respond to taps.
        txtTweetText.setMovementMethod(LinkMovementMethod.getInstance());

        for (final URLSpan span : spans) {
            if (span instanceof MyURLSpan) {
                final MyURLSpan urlspan = (MyURLSpan) span;
                // A mention opens the profile with the leading @ removed, e.g. " @bob" is trimmed
                // to "@bob" and then becomes "bob".
                if (urlspan.getURL().startsWith("@")) { // AT
                    urlspan.setOnClickListener(new MyURLSpan.OnClickListener() {
                        public void onLinkClicked(View widget, String url) {
                            String finalUrl = url.trim();
                            if (finalUrl.startsWith("@")) {
                                finalUrl = finalUrl.substring(1);
                            }

                            ActivityHelper.showProfile(activity, finalUrl);
                        }
                    });
                } else if (urlspan.getURL().startsWith("#")) { // HASH
                    // A hashtag starts a search, and the current activity is finished only when it
                    // is a ConversationTweetActivity.
                    urlspan.setOnClickListener(new MyURLSpan.OnClickListener() {
                        public void onLinkClicked(View widget, String url) {
                            // This finishes this single tweet activity and opens a search for the given hashtag.
                            ActivityHelper.performSearch(activity, url);
                            if (activity instanceof ConversationTweetActivity) {
                                activity.finish();
                            }
                        }
                    });
                }
            }

            // Called with no span, so it scans the tweet's own spans and text for a previewable
            // link; this happens on every pass through the span loop.
            loadLinks(imgPreview, null, tweet);

            // Tapping a StringSpanInfo link loads the preview for that particular span instead.
            if (span instanceof StringSpanInfo) {
                final StringSpanInfo spanInfo = (StringSpanInfo) span;
                spanInfo.setOnClickListener(new StringSpanInfo.OnClickListener() {
                    public void onLinkClicked(View widget, String url) {
                        loadLinks(imgPreview, spanInfo, tweet);

                    }
                });
            }

        }

    }

    /**
     * Fills the name, the protected and verified markers, the screen name, the avatar and the
     * follow button; returns early when status is null.
     */
    private void fillUserInfo(View view, final Tweet status) {
        UCLogger.d(TAG, "Filling basic user info");

        if (status == null) {
            return;
        }
        TextView txtRealName = (TextView) view.findViewById(R.id.realname);

        txtRealName.setText(status.user_name);
        
        // The protected icon shows for non-public accounts, and the verified badge shows only for
        // verified ones.
        view.findViewById(R.id.ic_stat_protected).setVisibility(status.is_public ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.verified).setVisibility(status.verified ? View.VISIBLE : View.GONE);
        

        TextView txtUserName = (TextView) view.findViewById(R.id.username);
        txtUserName.setText("@" + status.user_screenname);
        
        // The avatar loads only when a URL exists; otherwise the icon keeps the image from the
        // layout.
        if (status.user_avatar!=null) {
        	loadUserImage(view, status);
        }
            Button button = (Button) view.findViewById(R.id.btnFollow);
            View birdLogo = view.findViewById(R.id.ic_twitter_bird);
            updateFollowButton(button, birdLogo, status);

    }

    private void loadUserImage(View view, Tweet status) {
        ImageView imagePreview = (ImageView) view.findViewById(R.id.icon);
        AvatarLoadingHelper.loadProfileImage(this, imagePreview, status.getAvatarHash(), status.user_avatar);
    }

    protected void updateFollowButton(Button button, View birdLogo, Tweet status) {
        // The button is hidden when the author is the active account, with usernames compared
        // case-insensitively.
        if (AccountManager.getInstance().getActiveAccount().getUsername().equalsIgnoreCase(status.user_screenname)) {
            button.setVisibility(View.GONE);
        } else {
            switch (isFollowing) {
                case 0 : {
                    // no following so we show the button again.
                    button.setVisibility(View.VISIBLE);
                    break;
                }
                case 1: // fallthrough
                case 3: {
                    button.setVisibility(View.GONE);
                    break;
                }

            }
        }

        // The bird logo shows when the button is gone and is otherwise INVISIBLE, so it still
        // keeps its space in the layout.
        birdLogo.setVisibility(button.getVisibility() == View.GONE ? View.VISIBLE : View.INVISIBLE);

    }
	
	
	
	/**
	 * Shows a preview for url in imageView when ImagePreviewHelper recognizes it, and otherwise
	 * opens url with ACTION_VIEW; returns at once for null.
	 */
	private void handleUrl(final String url, final ImageView imageView) {
		if (url == null) {
			return;
		}
		// The screen width in pixels is passed to ImagePreviewHelper together with the URL.
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		UCLogger.d(TAG, "Redirecting to " + url);
		final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(url, width );
		// EMPTY_REMOTE_IMAGE is compared by reference and marks a URL that has no preview.
		if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE)
 {
			   ImageCache2.getPicture(remoteImage.getFullImageUrl(),null, new ImageCache2.ImageCacheListener() {

					@Override
					public void pictureDownloadedFailed() {
						
					}

					@Override
					public void pictureDownloaded(final Bitmap bitmap,
							String imageName, String prefetchedMD5Hash) {
                        // A null bitmap with an alternate URL starts a second download; a null
                        // bitmap with no alternate falls to the else branch and sets a null image.
                        if (bitmap == null && remoteImage.getAlternateFullImageUrl() != null) {
                            // let's try retrieving the bitmap again.
                            ImageCache2.getPicture(remoteImage.getAlternateFullImageUrl(), null, new ImageCache2.ImageCacheListener() {
                                @Override
                                public void pictureDownloadedFailed() {

                                }

                                @Override
                                public void pictureDownloaded(final Bitmap alternativeBitmapData, String imageName, String prefetchedMD5Hash) {
                                    // load the image and return.
                                    Activity activityLocal = activity;
                                    if (activityLocal != null) {
                                        // View changes are posted through runOnUiThread, because
                                        // Android allows views to be touched only on the UI
                                        // thread.
                                        activityLocal.runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                imageView.setVisibility(View.VISIBLE);
                                                imageView.setImageBitmap(alternativeBitmapData);
                                                imageView.invalidate();
                                                // notifyDataSetChanged rebuilds the header, which
                                                // calls loadLinks and downloads again; skipping it
                                                // when url equals refreshedPreviewUrl stops that
                                                // cycle from repeating for the same image.
                                                if (!url.equals(refreshedPreviewUrl)) {
                                                    refreshedPreviewUrl = url;
                                                    NewConversationAdapter.this.notifyDataSetChanged();
                                                }

                                            }});
                                    }
                                }
                            });
                        }
                        else {
                            // alright we got a bitmap here.
                            Activity activityLocal = activity;
                            if (activityLocal != null) {
                                activityLocal.runOnUiThread(new Runnable(){

                                    @Override
                                    public void run() {
                                        imageView.setVisibility(View.VISIBLE);
                                        imageView.setImageBitmap(bitmap);
                                        imageView.invalidate();
                                        if (!url.equals(refreshedPreviewUrl)) {
                                            refreshedPreviewUrl = url;
                                            NewConversationAdapter.this.notifyDataSetChanged();
                                        }
                                    }});
                            }
                        }
					}});
			   return;
		} else {

			// With no preview, the link opens in an external viewer.
			Intent guideIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        activity.startActivity(guideIntent);
	        return;
		}

	}


	/**
	 * Chooses a preview source: with a span, that span's URL if it has a preview and its clickLink
	 * otherwise; without a span, the first StringSpanInfo that has a preview, then the first web
	 * URL in the raw text.
	 */
	private void loadLinks(final ImageView imgPreview, StringSpanInfo spanInfo, final Tweet tweet) {
        if (tweet == null) {
            return;
        }
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();  // deprecated
        if (spanInfo != null) {
            ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(spanInfo.getURL(),  width);
            if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                // if not empty we have a remote image.
                handleUrl(spanInfo.getURL(), imgPreview);
            } else {
                // use the long un-shortened link to find the remoteImage.
                handleUrl(spanInfo.clickLink, imgPreview);
            }

        } else {
            StringUrlSpan urlSpan = tweet.getDisplayText();
            URLSpan[] spans = urlSpan.getSpans();
            if (spans != null) {

                for (URLSpan span : spans) {
                    if (span instanceof StringSpanInfo) {
                        StringSpanInfo spanInfo2 = (StringSpanInfo) span;
                        ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(spanInfo2.getURL(),  width);
                        if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                            handleUrl(spanInfo2.getURL(), imgPreview);
                            // Stops at the first previewable span, so only one image loads.
                            return;
                        }

                    }
                }
            }
                // OK, so for this one we didn't find an image, let's use the short-url.
            final Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher(tweet.getText());
            if (matcher.find()) {
                final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper.getPreviewImage(matcher.group() ,width );
                if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {

                    // Uses the same download-and-retry steps as handleUrl but only sets the image,
                    // with no invalidate and no notifyDataSetChanged.
                    ImageCache2.getPicture(remoteImage.getFullImageUrl(),null, new ImageCache2.ImageCacheListener() {

                        @Override
                        public void pictureDownloadedFailed() {

                        }

                        @Override
                        public void pictureDownloaded(final Bitmap bitmap,
                                                      String imageName, String prefetchedMD5Hash) {
                            if (bitmap == null && remoteImage.getAlternateFullImageUrl() != null) {
                                // let's try retrieving the bitmap again.
                                ImageCache2.getPicture(remoteImage.getAlternateFullImageUrl(), null, new ImageCache2.ImageCacheListener() {
                                    @Override
                                    public void pictureDownloadedFailed() {

                                    }

                                    @Override
                                    public void pictureDownloaded(final Bitmap alternativeBitmapData, String imageName, String prefetchedMD5Hash) {
                                        // load the image and return.
                                        Activity activityLocal = activity;
                                        if (activityLocal != null) {
                                            activityLocal.runOnUiThread(new Runnable(){

                                                @Override
                                                public void run() {
                                                    imgPreview.setVisibility(View.VISIBLE);
                                                    imgPreview.setImageBitmap(alternativeBitmapData);
                                                }});
                                        }
                                    }
                                });
                            }
                            else {
                                Activity activityLocal = activity;
                                if (activityLocal != null) {
                                    activityLocal.runOnUiThread(new Runnable(){

                                        @Override
                                        public void run() {
                                            imgPreview.setVisibility(View.VISIBLE);
                                            imgPreview.setImageBitmap(bitmap);
                                        }});
                                }
                            }
                        }});
                }
            }
        }
    }
	
	/**
	 * Returns the index found by the last recalculation and logs it at error level.
	 */
	public int getOwnTweetPosition() {
		Log.e(TAG, "ownPosition: " + positionOfOwnTweet);
	    return positionOfOwnTweet;
	}
	
	@Override
	public void addTweetsToTop(List<? extends CommunicationEntity> mTweets) {
		// The caller's list is reversed in place so that inserting each item at index 0 keeps its
		// original order, e.g. [a,b] becomes [b,a], and inserting b then a leaves [a,b,...] at the
		// top.
		Collections.reverse(mTweets);
		for ( CommunicationEntity entity : mTweets ) {
			// Items already present, compared by equals, are skipped.
			if (!entities.contains(entity)) {
				entities.add(0, entity);
			}

		}
		// Inserts at the top shift the main tweet's index, so it is recomputed.
		calculateMainTweetPOsition();

	}
	
	@Override
	public void addThreadedList(List<? extends CommunicationEntity> list) {
		super.addThreadedList(list);
		calculateMainTweetPOsition();
	}
	
	/**
	 * Stores the first index whose view type is the header, after resetting bottomPadding and the
	 * processed padding list.
	 */
	private void calculateMainTweetPOsition() {
		bottomPadding = 0;
		processedViewsForPadding.clear();
		for (int i = 0; i < entities.size(); ++i) {
			if (getItemViewType(i) == MAIN_TWEET_VIEW_TYPE) {
				Log.e(TAG, "own position is now " + i);
				positionOfOwnTweet = i;
				break;
			}
		}
	}
	
	/**
	 * Redraws the list so that updateFollowButton applies the new state to the header.
	 */
	public void setFollowing(int followingStatus) {
		isFollowing = followingStatus;
        notifyDataSetChanged();
	}

	public int getBottomPadding() {
		return bottomPadding;
	}

	public boolean isCanLoadMore() {
		return canLoadMore;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

    public void setMainTweetId(long mainTweetId) {
        this.mainTweetId = mainTweetId;
    }
}
