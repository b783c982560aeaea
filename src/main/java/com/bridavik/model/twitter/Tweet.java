/*
 * Turns Twitter status JSON into Tweet objects, holds the values a tweet cursor row carries, and
 * moves tweets across Android parcels. createFromJson does the parsing. It trims the text to the
 * display range and takes author data from the top-level user or, for a retweet, from the
 * retweeted status's user. It also handles a quoted status, stores it through TwitterApiPlus,
 * copies its text, names and picture onto the result, then parses entities and builds the display
 * text. getTweets and getSearchResults run it over arrays and search responses and turn JSON
 * failures into TwitterException. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TMIApi;
import com.bridavik.net.legacytasks.TwitlongerApi;
import com.bridavik.ui.StringUrlSpan;
import com.solronex.helper.util.JsonUtils;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.helper.util.StringUtils;
import com.solronex.model.twitter.HashtagEntity;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.UrlEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tweet extends CommunicationEntity implements BaseColumns, Parcelable {

	/**
	 * Column names for the tweet table; the projection below combines them with literal column
	 * names.
	 */
	public static final String REPLY_STATUS_ID = "in_reply_to_status_id";
	public static final String RETWEET_STATUS_ID = "retweeted_status_id";
	public static final String REPLY_USER_ID = "target_user_id";
	public static final String REPLY_USER_USERNAME = "target_username";
	public static final String REPLY_USER_SCREENNAME = "target_screenname";
	public static final String RETWEET_USERNAME = "retweeted_username";
	public static final String RETWEET_SCREENNAME = "retweeted_screenname";
	public static final String RETWEET_COUNT = "retweet_count";
	public static final String SOURCE = "tsource";
	public static final String FAVORITE = "favorite";
	public static final String PUBLIC = "is_public";
	public static final String PURGE = "purge";
	public static final String PREVIEW = "preview_url";
	public static final String VERIFIED = "verified";
	public static final String LOCATION_NAME = "location_name";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String QUOTED_ID = "quoted_id";
	public static final String QUOTED_TEXT = "quoted_text";
	public static final String QUOTED_SCREENNAME = "quoted_screenname";
	public static final String QUOTED_USERNAME = "quoted_username";
	public static final String QUOTED_PICTURE = "quoted_picture";
	public static final String QUOTED_VIDEO = "quoted_video";
	public static final String QUOTED_MEDIA_COUNT = "quoted_media_count";
	public static final String QUOTED_SPAN = "quoted_span";

	private static final String TAG = "com.uberbocial.Tweet";

	/**
	 * MIME types following the Android content-provider convention: "item" for a single tweet,
	 * "dir" for a list of tweets.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bridavik.tweet";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bridavik.tweet";

	/**
	 * Column order of a tweet cursor query; renaming one of the constants above changes the column
	 * this projection selects.
	 */
	public static final String[] TWEET_PROJECTION = { "id", "sender_id", "message", "created_at", "user_name", "user_screenname", "user_avatar", "account",
			"type", "deleted", SOURCE, PURGE, PREVIEW, "readflag", FAVORITE, REPLY_USER_ID, REPLY_USER_SCREENNAME, REPLY_USER_USERNAME,
			REPLY_STATUS_ID, PUBLIC, VERIFIED, RETWEET_COUNT, LATITUDE, LONGITUDE, RETWEET_STATUS_ID, RETWEET_USERNAME,
			LOCATION_NAME, "spans", RETWEET_SCREENNAME, QUOTED_ID, QUOTED_TEXT, 
			QUOTED_SCREENNAME, QUOTED_USERNAME, QUOTED_PICTURE, QUOTED_VIDEO, QUOTED_MEDIA_COUNT, QUOTED_SPAN};

	public static final int TWEET_ID = 2;

	public static final int TWEET = 1;

	/**
	 * Used by createFromJson when the status JSON has a null or missing "source".
	 */
	static final String DEFAULT_SOURCE = "web";

	public boolean favorite, is_public, verified, isMention;
	/**
	 * in_cache starts at -1 and is only compared, hashed and parceled here. createFromJson sets
	 * account_id from TwitterApiWrapper.account, and getTweets overwrites it with the caller's
	 * account.
	 */
	public int in_cache = -1, account_id;
	public String source, reply_user, target_url, description, retweeted_username, retweeted_screenname, location_name;
	public long in_reply_to_status_id, in_reply_to_user_id, retweet_count, retweeted_status_id;
	public double latitude, longitude;
	public User user;

	/**
	 * quotedId comes in through the constructor. The other quoted fields are filled only by
	 * createFromJson's second quoted-status pass, by the setters or from a parcel.
	 */
	public long quotedId;
	private boolean isQuotedVideo;
	private String quotedPicture;
	private String quotedText;
	private String quotedScreenName;
	private String quotedUserName;
	private int quotedMediaCount;
	private StringUrlSpan mQuotedSpan;

	/**
	 * id, time and message go to the superclass. name becomes user_name, username becomes
	 * user_screenname, retweet becomes retweeted_status_id and reply becomes
	 * in_reply_to_status_id. in_reply_to_user_id, description, entities and the quoted extras are
	 * left for the caller to set.
	 */
	public Tweet(long id, long sender, StringUrlSpan message, long time, boolean is_public, String source, boolean favorite,
			String name, String username, String avatar, String reply_user, int account_id, boolean read, long retweet,
			String retweeted_user, double latitude, double longitude, long reply, boolean isMention, boolean verified,
			int retweet_count, String location_name, String retweeted_screenname, long quotedId) {
		super(id, time, message);
		this.source = source;
		this.favorite = favorite;
		this.sender_id = sender;
		this.is_public = is_public;
		this.retweeted_status_id = retweet;
		this.retweeted_username = retweeted_user;
		this.user_name = name;
		this.user_screenname = username;
		this.user_avatar = avatar;
		this.reply_user = reply_user;
		this.in_reply_to_status_id = reply;
		this.account_id = account_id;
		this.isRead = read;
		this.latitude = latitude;
		this.longitude = longitude;
		this.location_name = location_name;
		this.isMention = isMention;
		this.verified = verified;
		this.retweet_count = retweet_count;
		this.retweeted_screenname = retweeted_screenname;
		this.quotedId = quotedId;
	}

	/**
	 * Counts surrogate pairs, meaning characters outside the Basic Multilingual Plane such as most
	 * emoji, which take two chars each. On a pair it advances past the low half so the pair counts
	 * once. For example, "a" + one emoji + "b" has length 4 and yields 1; an empty string yields
	 * 0.
	 */
	private static int calclEmojiCount(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			// Keeps i + 1 in range, so a lone trailing char is never counted.
			if (i < text.length() - 1) {
				char highSurrogate = text.charAt(i);
				char lowSurrogate = text.charAt(i + 1);
				if (Character.isSurrogatePair(highSurrogate, lowSurrogate)) {
					i++;
					count += 1;
				}
			}
		}
		return count;
	}

	/**
	 * Builds one Tweet from a status object and, through recursion, from its retweeted or quoted
	 * status. The quoted status is parsed twice: first to be stored, then to copy its text and
	 * media onto the result.
	 */
	public static Tweet createFromJson(JSONObject jsonSub) throws JSONException {
		long id = jsonSub.getLong("id");
		// Milliseconds since the epoch, taken from the created_at string.
		Date created = new Date(JsonUtils.jsonGet("created_at", jsonSub));
		long timestamp = created.getTime();
		String message, source;

		JSONObject extended_tweet = null;
        // A missing extended_tweet is swallowed, which leaves it null, so the top-level
        // display_text_range is used.
        try { extended_tweet = jsonSub.getJSONObject("extended_tweet"); } catch (Exception e) {}

		JSONArray display = null;
		// start and end stay at -1 when no range is found; the message is then kept whole.
		int start = -1;
		int end = -1;
		try {
			display = extended_tweet == null ? jsonSub.getJSONArray("display_text_range")
					: extended_tweet.getJSONArray("display_text_range");
			if (display != null) {
				// start is fixed at 0 and the lower bound in the JSON array is not read. If
				// getDisplayRangeMaximum throws, start is 0 but end stays -1, so no trimming
				// happens.
				start = 0;
				end = getDisplayRangeMaximum(jsonSub);
			}
		} catch (Exception e) {}

		message = getTweetText(jsonSub);
		int emojis = calclEmojiCount(message);
		// end counts each surrogate pair once, while substring counts chars, so end is widened by
		// the number of pairs in the whole text. Example: a 12-char message with two emoji and end
		// 10 becomes substring(0, 12). With end 11, 13 overruns the text and the catch falls back
		// to substring(0, 11).
		if ((message != null) && start > -1 && (end > -1)) {
			try {
				message = message.substring(start, end + emojis);
			} catch (StringIndexOutOfBoundsException e) {
				message = message.substring(start, end);
			}
		}
		
		// Get source
		if (jsonSub.isNull("source")) {
			source = Tweet.DEFAULT_SOURCE;
		} else {
			// Unescapes HTML entities, then the lazy tag pattern removes each tag. An anchor
			// wrapping a client name leaves only the client name.
			source = StringUtils.unescapeHTML(JsonUtils.jsonGet("source", jsonSub), 0).replaceAll("\\<.*?>", "");
		}
		String location = null;
		if (jsonSub.has("location") && !jsonSub.isNull("location")) {
			location = jsonSub.getString("location");
		}

		double latitude = 0, longitude = 0;
		if (jsonSub.has("geo") && !jsonSub.isNull("geo")) {
			JSONObject geo = jsonSub.getJSONObject("geo");
			JSONArray coords = geo.getJSONArray("coordinates");
			// Coordinates are read as [latitude, longitude]. Any other array length leaves both at
			// 0, which hasLocation treats as having no location.
			if (coords.length() == 2) {
				latitude = coords.getDouble(0);
				longitude = coords.getDouble(1);
			}
		}
		// When place.full_name is present, it replaces the top-level "location".
		if (jsonSub.has("place") && !jsonSub.isNull("place")) {
			JSONObject place = jsonSub.getJSONObject("place");
			if (place.has("full_name")) {
				location = place.getString("full_name");
			}
		}

		// optLong and optInt give 0 when the key is missing.
		long target_user_id = jsonSub.optLong("in_reply_to_user_id");
		int retweet_count = jsonSub.optInt("retweet_count");
		String name = "";
		String username = "";
		String avatar = "";
		String userDescription = "";
		String retweeted_name;
		String retweeted_username;
		boolean is_public = false;
		boolean verified = false;

		long retweeted_status_id = -1;

		long sender_id = -1;
		// Flat layout with author fields on the status itself. A nested "user" object read next
		// overrides these values.
		if (jsonSub.has("from_user_id")) {
			sender_id = jsonSub.optLong("from_user_id", -1);
			verified = jsonSub.optBoolean("verified");
			username = getStringOrDefault(jsonSub, "from_user", null);
			name = username;
			avatar = getStringOrDefault(jsonSub, "profile_image_url", null);
			userDescription = getStringOrDefault(jsonSub, "description", "");
		}
		
		JSONObject user = jsonSub.optJSONObject("user");
		if (user != null) {
			sender_id = getLongOrDefault(user, "id", -1);
			name = getStringOrDefault(user, "name", null);
			username = getStringOrDefault(user, "screen_name", null);
			avatar = getStringOrDefault(user, "profile_image_url", null);
			userDescription = getStringOrDefault(user, "description", "");
			// is_public is the inverse of the author's "protected" flag; a missing flag counts as
			// public.
			is_public = !user.optBoolean("protected");
			verified = user.optBoolean("verified");
		}
		
		JSONObject retweeted_status = jsonSub.optJSONObject("retweeted_status");
		boolean isRetweet = false;
		// For a retweet, the sender id, names, avatar, protection and verification come from the
		// original author. name and username keep the retweeter's values from the outer user
		// object.
		if (retweeted_status != null) {
			//
			// RETWEET
			//
			isRetweet = true;
			retweeted_status_id = retweeted_status.getLong("id");
			user = retweeted_status.getJSONObject("user");
			sender_id = user.optLong("id", -1);
			retweeted_username = getNotEmptyString(user.getString("screen_name"), username, null);
			retweeted_name = getNotEmptyString(user.getString("name"), name, null);
			avatar = getNotEmptyString(user.getString("profile_image_url"), avatar, null);
			getNotEmptyString(getTweetText(retweeted_status), message, "");
			is_public = !user.optBoolean("protected");
			verified = user.optBoolean("verified");
			
			// Display text range; start and end keep their previous values when it is missing
			extended_tweet = null;
	        try { extended_tweet = jsonSub.getJSONObject("extended_tweet"); } catch (Exception e) {}

			try {
				display = extended_tweet == null ? retweeted_status.getJSONArray("display_text_range")
						: extended_tweet.getJSONArray("display_text_range");
				if (display != null) {
					start = 0;
					end = getDisplayRangeMaximum(retweeted_status);
				}
			} catch (Exception e) {}
			// The retweet's message is replaced by the retweeted status's text and trimmed the
			// same way as above, using the start and end values from the branch just above.
			message = getTweetText(retweeted_status);
			emojis = calclEmojiCount(message);
			if ((message != null) && start > -1 && (end > -1)) {
				try {
					message = message.substring(start, end + emojis);
				} catch (StringIndexOutOfBoundsException e) {
					message = message.substring(start, end);
				}
			}
		} else {
			// For a plain tweet both name pairs hold the author's own values, so the constructor
			// call below fills the user fields and the retweeted fields alike.
			retweeted_username = username;
			retweeted_name = name;
		}
		
		long in_reply_to_status_id = getLongOrDefault(jsonSub, "in_reply_to_status_id", -1);
		// When the key is absent, reply_user gets the literal string "null" instead of a null
		// reference.
		String in_reply_to_screen_name = getStringOrDefault(jsonSub, "in_reply_to_screen_name", "null");
		
		boolean favorited = jsonSub.optBoolean("favorited");
		// Taken from the shared static account in TwitterApiWrapper; getTweets replaces it
		// afterwards with its account_id argument.
		int accountId = TwitterApiWrapper.account.getAccountId();
		
		JSONObject entities = null, extendedEntities = null;
		// A retweet takes entities from the outer extended_tweet if there is one, else from the
		// retweeted status, and takes extended_entities from the retweeted status. A plain tweet
		// takes entities from itself and extended_entities from extended_tweet when present.
		if (isRetweet) {
			entities = extended_tweet == null ? retweeted_status.optJSONObject("entities") : extended_tweet.optJSONObject("entities");
			extendedEntities = retweeted_status.optJSONObject("extended_entities");
		} else {
			entities = jsonSub.optJSONObject("entities");
			extendedEntities = extended_tweet == null ? jsonSub.optJSONObject("extended_entities") : extended_tweet.optJSONObject("extended_entities");
		}

		// 0 when absent, so only a positive id triggers the two quoted-status passes.
		long quoted_id = getLongOrDefault(jsonSub, "quoted_status_id", 0);

		// First pass: parses the quoted status, embedded either on the outer object or on the
		// retweeted status, and stores it with account -1. Any failure is swallowed so a bad quote
		// does not lose the outer tweet.
		if (quoted_id > 0) {
			JSONObject quoted_status = null;
			try { quoted_status = jsonSub.optJSONObject("quoted_status");
			} catch (Exception e) {}

			try {				
				if (quoted_status == null && retweeted_status != null)
					quoted_status = retweeted_status.optJSONObject("quoted_status");

				if (quoted_status != null) {
					Tweet t = Tweet.createFromJson(quoted_status);
					t.setAccount_id(-1); 
					TwitterApiPlus.getInstance().insertTweet(t, -1, false);
				}
			} catch (Exception e) {}
		}

		StringUrlSpan spannableMessage = new StringUrlSpan(message, null);

		// Argument mapping: user_name and user_screenname get retweeted_name and
		// retweeted_username, which for a retweet are the original author's. retweeted_username
		// and retweeted_screenname get name and username, which are the retweeter's. isMention is
		// true when the reply target equals the logged-in account's user id.
		Tweet result = new Tweet(id, sender_id, spannableMessage, timestamp, is_public, source, favorited, retweeted_name, retweeted_username, avatar, in_reply_to_screen_name,
				accountId, false, retweeted_status_id, name, latitude, longitude, in_reply_to_status_id,
				target_user_id == TwitterApiWrapper.account.getUserId(), verified, retweet_count, location, username, quoted_id);

		result.in_reply_to_user_id = target_user_id;
		result.description = userDescription;
		// buildDisplayText at the end reads result.mentions, hashtags, urls and mediaEntities, so
		// this call must come first.
		parseEntities(result, entities, extendedEntities);
		
		// Second pass, outside any try: a JSONException here, such as a quoted status without
		// "user", escapes to the caller. getTweets then drops this whole status.
		if (quoted_id > 0) {
			JSONObject quoted_status = null;
			try { quoted_status = jsonSub.optJSONObject("quoted_status");
			} catch (Exception e) {}
			if (quoted_status == null && retweeted_status != null)
				quoted_status = retweeted_status.optJSONObject("quoted_status");
			
			Long quotedId = jsonSub.getLong("quoted_status_id");
			
			if (quoted_status != null) {
				CommunicationEntity quoted = Tweet.createFromJson(quoted_status);
				String quoted_text = quoted.getDisplayText().toString();
				User quoted_user = new User(quoted_status.getJSONObject("user"));
				String quoted_name = quoted_user.getName();
				String quoted_screen_name = quoted_user.getScreenName();
				result.setQuotedId(quotedId);
				result.setQuotedText(quoted_text);
				result.setQuotedSpan(quoted.getDisplayText());
				result.setQuotedScreenName(quoted_screen_name);
				result.setQuotedUserName(quoted_name);
				
				MediaEntity[] entityMedia = quoted.mediaEntities;
				// With media, the first media URL becomes the picture along with the media count,
				// and the video flag is set to false. Without media, the first URL entity whose
				// expanded URL yields a preview image supplies the picture. If none does, the
				// picture stays unset.
				if (entityMedia.length > 0) {
                	result.setQuotedPicture(entityMedia[0].getMediaUrl());
                	result.setQuotedMediaCount(quoted.mediaEntities.length);
                    result.setIsQuotedVideo(false);
                } else {
                    String url = null;
    				UrlEntity[] entities_url = quoted.getUrls();
    				for(UrlEntity e : entities_url) {
    					ImagePreviewHelper.RemoteImage image = ImagePreviewHelper.getPreviewImage(e.getExpandedUrl(), 200);
    					// Compares by identity against the sentinel that getPreviewImage returns
    					// for no preview.
    					if (image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
    						url = image.getFullImageUrl();
    						break;
    					}
    				}
                    if (!TextUtils.isEmpty(url)) {
                        result.setQuotedPicture(url);
                    } 
                }
			}
		}

		// Replaces the plain span made above with display text built from the trimmed message and
		// the parsed entity arrays.
		result.text = buildDisplayText(message, result.mentions, result.hashtags, result.urls, result.mediaEntities);

		return result;
	}

	/**
	 * Returns the end of the visible text. A quote tweet without an embedded quoted_status uses
	 * its full text length; otherwise it uses element 1 of display_text_range. A missing
	 * is_quote_status or range throws JSONException, which the callers catch.
	 */
	private static int getDisplayRangeMaximum(JSONObject object) throws JSONException {
		JSONArray display = null;

		JSONObject extended_tweet = null;
        try { extended_tweet = object.getJSONObject("extended_tweet"); } catch (Exception e) {}

        if (object.getBoolean("is_quote_status") && 
        	!object.has("quoted_status")) { 
	        	return getTweetText(object).length(); // quote without an embedded quoted status: use the whole text
        }

		display = extended_tweet == null ? object.getJSONArray("display_text_range")
				: extended_tweet.getJSONArray("display_text_range");
		if (display != null) {
			return display.getInt(1);
		}
		return 0;
	}

	/**
	 * Collects the distinct matches of USER_MATCHER, minus those that isMyUserName accepts, joined
	 * by single spaces in order of first appearance. Matches X, Y, X give "X Y". The loop stops at
	 * the first match whose trimmed length is 1 or less.
	 */
	public static String getReplyUsernames(String message) {
		StringBuilder s = new StringBuilder();
		ArrayList<String> replies = new ArrayList<String>();

		Matcher matcher = TwitterApiPlus.USER_MATCHER.matcher(message);
		while (matcher.find() && matcher.group().trim().length() > 1) {
			String username = matcher.group().trim();
			if (!replies.contains(username)) {
				if (!isMyUserName(username, true)) {
					if (s.length() > 0) {
						s.append(' ');
					}
					s.append(username);
					replies.add(username);
				}
			}
		}
		return s.toString();
	}

	/**
	 * Parses a search response object whose "statuses" array holds the tweets. A null or blank
	 * input returns an immutable empty list. One malformed status fails the whole call with the
	 * raw content as the message, unlike getTweets, which skips bad items.
	 */
	public static List<Tweet> getSearchResults(String content) throws TwitterException {
		Tweet t = null;

		// handle null content
		if ((content == null) || (content.trim().equals(""))) {
			return Collections.emptyList();
		}

		try {
			List<Tweet> tweets = new ArrayList<Tweet>();
			JSONObject search = new JSONObject(content);
			JSONArray statii = search.getJSONArray("statuses");
			for (int i = 0; i < statii.length(); i++) {
				JSONObject jsonSub = statii.getJSONObject(i);
				t = Tweet.createFromJson(jsonSub);
				if (jsonSub.has("from_user_name")) {
					t.user_name = jsonSub.getString("from_user_name");
				}

				// "location" overwrites source, and then source is unescaped and tag-stripped
				// again either way. Every search result is marked public.
				if (jsonSub.has("location")) {
					t.source = jsonSub.getString("location");
				}
				t.source = StringUtils.unescapeHTML(t.source, 0).replaceAll("\\<.*?>", "");
				t.is_public = true;
				tweets.add(t);
			}
			return tweets;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TwitterException(content);
		}
	}

	/**
	 * Return a status collection from a json array
	 */
	public static List<Tweet> getTweets(String content, int account_id) throws TwitterException {
		return getTweets(content, account_id, false);
	}

	/**
	 * Reads a "urls" array into UrlEntity objects; a missing key gives an empty list.
	 */
	private static ArrayList<UrlEntity> processPlainUrls(JSONObject status) throws JSONException {
		ArrayList<UrlEntity> result = new ArrayList<UrlEntity>();
		if (status.has("urls")) {
			JSONArray urlsJSONArray = status.getJSONArray("urls");
			for (int j = 0; j < urlsJSONArray.length(); j++) {
				UrlEntity urlEntity = UrlEntity.readFromJSON(urlsJSONArray.getJSONObject(j));
				result.add(urlEntity);
			}
		}
		return result;
	}

	/**
	 * For each entry of the array named by prop, replaces every occurrence of its short "url" in
	 * text with its expandedUrlProp value. Entries where either value is null or missing are
	 * skipped, and a missing array returns text unchanged.
	 */
	public static final String processUrls(JSONObject status, String prop, String text, String expandedUrlProp)
			throws JSONException {
		// parse urls entities and process links
		JSONArray mediaJsonArray = status.optJSONArray(prop);
		if (mediaJsonArray == null) {
			return text;
		}
		for (int i = 0; i < mediaJsonArray.length(); i++) {
			JSONObject mediaJson = mediaJsonArray.getJSONObject(i);
			if (!mediaJson.isNull(expandedUrlProp) && !mediaJson.isNull("url")) {
				text = text.replace(mediaJson.getString("url"), mediaJson.getString(expandedUrlProp));
			}
		}
		return text;
	}

	/**
	 * Replaces the text through the Twitlonger API when its pattern matches, then tests the TMI
	 * pattern against the text as it stands after that first step.
	 */
	private static void tweetExpander(Tweet t) {
		// twitlonger tweetExpander
		if (TwitlongerApi.TWITLONGER_PATTERN.matcher(t.getText()).find()) {
			TwitlongerApi tapi = new TwitlongerApi();
			t.setText(tapi.get(t.getDisplayText()));
		}
		// tmi.me tweetExpander
		if (TMIApi.TMI_API_PATTERN.matcher(t.getText()).find()) {
			TMIApi tmiapi = new TMIApi();
			t.setText(tmiapi.get(t.getDisplayText()));
		}
	}

	/**
	 * Parses a JSON array of statuses. Blank input and the literal "null" return an immutable
	 * empty list. A JSONException in one element is logged and that element skipped. Any other
	 * exception from an element ends the whole call as a TwitterException.
	 */
	public static List<Tweet> getTweets(String content, int account_id, boolean isPurge) throws TwitterException {
		// handle empty content
		if ((content.trim().equals("")) || (content.trim().equals("null"))) {
			return Collections.emptyList();
		}

		try {
			List<Tweet> tweets = new ArrayList<Tweet>();
			JSONArray statii = new JSONArray(content);
			for (int i = 0; i < statii.length(); i++) {
				try {
					JSONObject jsonSub = statii.getJSONObject(i);
					Tweet t = Tweet.createFromJson(jsonSub);
					t.account_id = account_id;
					// Link expansion runs only for purge loads.
					if (isPurge) {
						tweetExpander(t);
					}
					tweets.add(t);
				} catch (JSONException je) {
					Log.d(Tweet.TAG, "JsonException in getTweets " + je.toString());
				}
			}
			return tweets;
		} catch (JSONException e) {

			// Checking for error
			{
				try {
					JSONObject json = new JSONObject(content);
					if (json.has("errors")) {
						String err = json.getJSONArray("errors").getJSONObject(0).getString("message");
						throw new TwitterException(err);
					}
				} catch (JSONException j) {
					throw new TwitterException("Twitter error");
				}
			}
			{
				try {
					JSONObject json = new JSONObject(content);
					if (json.has("error")) {
						String err = json.getString("error");
						throw new TwitterException(err);
					}
				} catch (JSONException j) {
					throw new TwitterException("Twitter error");
				}
			}
			if (e.toString().contains("Twitter is over capacity.")) {
				throw new TwitterException("Twitter is over capacity.");
			}
			if (e.toString().contains("503 Service Temporarily Unavailable")) {
				throw new TwitterException(TwitterApiWrapper.account.serviceName() + ": 503 Service Temporarily Unavailable");
			}
			if (e.toString().contains("Sorry, you are not authorized to see this status")) {
				throw new TwitterException("Twitter is over capacity.", 6);
			}

			if (e.toString().contains("Rate limit exceeded.")) {
				throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.");
			}

			throw new TwitterException(e);
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Equal when the superclass is equal and the class matches, and then the listed fields match.
	 * Doubles are compared by their bit patterns, matching hashCode. The quoted fields and
	 * location_name play no part.
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Tweet other = (Tweet) obj;
        if (account_id != other.account_id) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (favorite != other.favorite) {
            return false;
        }
        if (in_cache != other.in_cache) {
            return false;
        }
        if (in_reply_to_status_id != other.in_reply_to_status_id) {
            return false;
        }
        if (in_reply_to_user_id != other.in_reply_to_user_id) {
            return false;
        }
        if (isMention != other.isMention) {
            return false;
        }
        if (is_public != other.is_public) {
            return false;
        }
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude)) {
            return false;
        }
        if (reply_user == null) {
            if (other.reply_user != null) {
                return false;
            }
        } else if (!reply_user.equals(other.reply_user)) {
            return false;
        }
        if (retweet_count != other.retweet_count) {
            return false;
        }
        if (retweeted_status_id != other.retweeted_status_id) {
            return false;
        }
        if (retweeted_username == null) {
            if (other.retweeted_username != null) {
                return false;
            }
        } else if (!retweeted_username.equals(other.retweeted_username)) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        } else if (!source.equals(other.source)) {
            return false;
        }
        if (target_url == null) {
            if (other.target_url != null) {
                return false;
            }
        } else if (!target_url.equals(other.target_url)) {
            return false;
        }
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        if (verified != other.verified) {
            return false;
        }
        return true;
    }

	/*
	 * Avatar cache name: screen name plus the MD5 of the sender id, keeping the
	 * avatar's file extension when it is short.
	 */
	@Override
	public String getAvatarHash() {
		if (user_avatar.indexOf(".") != -1) {
			String ext = user_avatar.substring(user_avatar.lastIndexOf('.'));

			if (ext.length() <= 4) {
				return user_screenname + "_" + SimpleMD5.MD5(String.valueOf(sender_id)) + user_avatar.substring(user_avatar.lastIndexOf('.'));
			}
		}

		return user_screenname + "_" + SimpleMD5.MD5(String.valueOf(sender_id)) + ".jpg";
	}

	/**
	 * Standard 31-multiplier combination over the superclass hash. Booleans use 1231/1237 as
	 * Boolean.hashCode does, and longs and double bit patterns fold their high and low 32 bits as
	 * Long.hashCode does.
	 */
	@Override
	public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + account_id;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + (favorite ? 1231 : 1237);
        result = prime * result + in_cache;
        result = prime * result + (int) (in_reply_to_status_id ^ (in_reply_to_status_id >>> 32));
        result = prime * result + (int) (in_reply_to_user_id ^ (in_reply_to_user_id >>> 32));
        result = prime * result + (isMention ? 1231 : 1237);
        result = prime * result + (is_public ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((reply_user == null) ? 0 : reply_user.hashCode());
        result = prime * result + (int) (retweet_count ^ (retweet_count >>> 32));
        result = prime * result + (int) (retweeted_status_id ^ (retweeted_status_id >>> 32));
        result = prime * result + ((retweeted_username == null) ? 0 : retweeted_username.hashCode());
        result = prime * result + ((retweeted_screenname == null) ? 0 : retweeted_screenname.hashCode());
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        result = prime * result + ((target_url == null) ? 0 : target_url.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + (verified ? 1231 : 1237);
        return result;
    }

	/**
	 * The write order must match the read order in Tweet(Parcel) exactly. Booleans are written as
	 * 1 or -1 and read back as "> 0".
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeLong(in_reply_to_user_id);
		out.writeLong(in_reply_to_status_id);
		out.writeString(user_name);
		out.writeString(user_screenname);
		out.writeString(user_avatar);
		out.writeString(source);
		out.writeInt(favorite ? 1 : -1);
		out.writeLong(sender_id);
		out.writeString(reply_user);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeLong(retweeted_status_id);
		out.writeString(retweeted_username);
		out.writeLong(retweet_count);
		out.writeInt(account_id);
		out.writeInt(isRead ? 1 : -1);
		out.writeInt(is_public ? 1 : -1);
		out.writeInt(in_cache);
		out.writeString(target_url);
		out.writeInt(isMention ? 1 : -1);
		out.writeString(description);
		out.writeParcelable(user, -1);
		out.writeInt(verified ? 1 : -1);
		out.writeString(location_name);
		out.writeTypedArray(urls, 0);
		out.writeTypedArray(mediaEntities, 0);
		out.writeTypedArray(hashtags, 0);
		out.writeTypedArray(mentions, 0);
		out.writeString(retweeted_screenname);
		out.writeLong(quotedId);
		out.writeString(quotedText);
		out.writeString(quotedScreenName);
		out.writeString(quotedUserName);
		out.writeString(quotedPicture);
		out.writeInt(isQuotedVideo ? 1 : -1);
		out.writeInt(quotedMediaCount);
		// Written last; the reader wraps reading it in a try, so if this value cannot be read,
		// mQuotedSpan is left null.
		out.writeParcelable(mQuotedSpan, 0);
	}

	/**
	 * Android requires this static field, named CREATOR, to rebuild Tweets from a parcel.
	 */
	public static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
		public Tweet createFromParcel(Parcel in) {
			return new Tweet(in);
		}

		public Tweet[] newArray(int size) {
			return new Tweet[size];
		}
	};

	protected Tweet(Parcel in) {
		// The two longs and the span are read first and passed to the superclass as (id, time,
		// message), so super.writeToParcel must emit them in that order.
		super(in.readLong(), in.readLong(), (StringUrlSpan) in.readParcelable(StringUrlSpan.class.getClassLoader()));
		in_reply_to_user_id = in.readLong();
		in_reply_to_status_id = in.readLong();
		user_name = in.readString();
		user_screenname = in.readString();
		user_avatar = in.readString();
		source = in.readString();
		favorite = in.readInt() > 0;
		sender_id = in.readLong();
		reply_user = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		retweeted_status_id = in.readLong();
		retweeted_username = in.readString();
		retweet_count = in.readLong();
		account_id = in.readInt();
		isRead = in.readInt() > 0;
		is_public = in.readInt() > 0;
		in_cache = in.readInt();
		target_url = in.readString();
		isMention = in.readInt() > 0;
		description = in.readString();
		user = in.readParcelable(User.class.getClassLoader());
		verified = in.readInt() > 0;
		location_name = in.readString();
		urls = in.createTypedArray(UrlEntity.CREATOR);
		mediaEntities = in.createTypedArray(MediaEntity.CREATOR);
		hashtags = in.createTypedArray(HashtagEntity.CREATOR);
		mentions = in.createTypedArray(MentionEntity.CREATOR);
		retweeted_screenname = in.readString();
		quotedId = in.readLong();
		quotedText = in.readString();
		quotedScreenName = in.readString();
		quotedUserName = in.readString();
		quotedPicture = in.readString();
		isQuotedVideo = in.readInt() > 0 ? true : false;
		quotedMediaCount = in.readInt();
		try { mQuotedSpan = (StringUrlSpan) in.readParcelable(StringUrlSpan.class.getClassLoader()); } catch (Exception e) {}
	}

	/**
	 * Returns "" when no text is set.
	 */
	public String getExpandedText() {
		if (text != null) {
			return text.toExpandedString();
		}
		return "";
	}

	public long getQuotedId() {
		return quotedId;
	}

	public int getQuotedMediaCount() {
		return quotedMediaCount;
	}

	public String getQuotedPicture() {
		return quotedPicture;
	}

	public String getQuotedScreenName() {
		return quotedScreenName;
	}

	public StringUrlSpan getQuotedSpan() {
		return mQuotedSpan;
	}

	public String getQuotedText() {
		return quotedText;
	}

	public String getQuotedUserName() {
		return quotedUserName;
	}

	public boolean hasLocation() {
		// A location of exactly (0, 0) counts as none, matching createFromJson's default when geo
		// is missing.
		return (latitude != 0 || longitude != 0);
	}

	public boolean hasLocationName() {
		return (location_name != null && location_name.length() > 0);
	}

	public boolean isQuotedVideo() {
		return isQuotedVideo;
	}

	public void setAccount_id(int accountId) {
		account_id = accountId;
	}

	public void setIsQuotedVideo(boolean isQuotedVideo) {
		this.isQuotedVideo = isQuotedVideo;
	}

	public void setQuotedId(long quotedId) {
		this.quotedId = quotedId;
	}

	public void setQuotedMediaCount(int quotedMediaCount) {
		this.quotedMediaCount = quotedMediaCount;
	}

	public void setQuotedPicture(String string) {
		quotedPicture = string;
	}

	public void setQuotedScreenName(String quotedScreenName) {
		this.quotedScreenName = quotedScreenName;
	}

	public void setQuotedSpan(StringUrlSpan quotedSpan) {
		mQuotedSpan = quotedSpan;
	}

	public void setQuotedText(String quotedText) {
		this.quotedText = quotedText;
	}

	public void setQuotedUserName(String string) {
		quotedUserName = string;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
