// Part of the Twitter API stand-in (see TwitterStub): Twitter's JSON for users, tweets, media, places, lists and direct messages.
package twitterstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Twitter's JSON shapes for what the state holds, as one viewer sees them: users, tweets (with
 * full_text for tweet_mode=extended, the 140 character text otherwise), media, places, lists and
 * direct message events.
 */
final class Render {

	/** Longer tweets are cut for clients that did not ask for tweet_mode=extended. */
	private static final int COMPAT_LENGTH = 140;

	private final State state;
	private final State.User viewer;
	private final boolean extended;

	Render(State state, State.User viewer, boolean extended) {
		this.state = state;
		this.viewer = viewer;
		this.extended = extended;
	}

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	String avatar(State.User u) {
		return state.baseUrl + "/img/avatar/" + u.id + "_" + u.avatarVersion + "_normal.png";
	}

	String banner(State.User u) {
		return u.bannerVersion == 0 ? null : state.baseUrl + "/img/banner/" + u.id + "_" + u.bannerVersion;
	}

	/** A user object; with its latest visible tweet as "status" when withStatus. */
	Map<String, Object> user(State.User u, boolean withStatus) {
		Map<String, Object> entities = Json.obj("description", Json.obj("urls", u.description.urls));
		if (u.url != null) {
			entities.put("url", Json.obj("urls", u.url.urls));
		}
		Map<String, Object> json = Json.obj(
				"id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
				"location", u.location, "description", u.description.text, "url", u.url == null ? null : u.url.text, "entities", entities,
				"protected", u.isProtected,
				"followers_count", state.follows.to(u.id).size(), "friends_count", state.follows.from(u.id).size(),
				"listed_count", state.members.to(u.id).size(), "created_at", date(u.createdAt),
				"favourites_count", state.likes.from(u.id).size(), "utc_offset", null, "time_zone", null,
				"geo_enabled", true, "verified", u.verified, "statuses_count", state.tweetsBy(u.id).size(), "lang", null,
				"contributors_enabled", false, "is_translator", false, "is_translation_enabled", false,
				"profile_background_color", String.format("%06X", u.color), "profile_background_image_url", null,
				"profile_background_image_url_https", null, "profile_background_tile", false,
				"profile_image_url", avatar(u), "profile_image_url_https", avatar(u));
		if (banner(u) != null) {
			json.put("profile_banner_url", banner(u));
		}
		json.put("profile_link_color", "1DA1F2");
		json.put("profile_use_background_image", true);
		json.put("has_extended_profile", false);
		json.put("default_profile", false);
		json.put("default_profile_image", false);
		json.put("following", state.follows.has(viewer.id, u.id));
		json.put("follow_request_sent", state.pending.has(viewer.id, u.id));
		json.put("notifications", false);
		json.put("translator_type", "none");
		if (withStatus && state.canSee(viewer, u)) {
			List<State.Tweet> own = state.tweetsBy(u.id);
			if (!own.isEmpty()) {
				Map<String, Object> status = tweet(own.get(0));
				status.remove("user");
				json.put("status", status);
			}
		}
		return json;
	}

	Map<String, Object> tweet(State.Tweet t) {
		return tweet(t, true);
	}

	/** A tweet; a retweet carries the original as retweeted_status, a quote its quoted_status. */
	private Map<String, Object> tweet(State.Tweet t, boolean withQuote) {
		State.User author = state.user(t.userId);
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		String text = t.text;
		int displayStart = t.displayStart, displayEnd = t.displayEnd;
		List<Map<String, Object>> mentions = t.mentions, hashtags = t.hashtags, urls = t.urls;
		int[] mediaIndices = t.mediaIndices;
		if (t.retweetOf != 0) {
			State.User original = state.user(target.userId);
			String prefix = "RT @" + original.screenName + ": ";
			int shift = prefix.length();
			text = prefix + target.text;
			displayStart = 0;
			displayEnd = shift + target.displayEnd;
			mentions = new ArrayList<>();
			mentions.add(Json.obj("screen_name", original.screenName, "name", original.name, "id", original.id,
					"id_str", String.valueOf(original.id), "indices", List.of(3, 4 + original.screenName.length())));
			mentions.addAll(shifted(target.mentions, shift));
			hashtags = shifted(target.hashtags, shift);
			urls = shifted(target.urls, shift);
			mediaIndices = target.mediaIndices == null ? null : new int[] { target.mediaIndices[0] + shift, target.mediaIndices[1] + shift };
		}
		boolean truncated = !extended && text.codePointCount(0, text.length()) > COMPAT_LENGTH;
		Map<String, Object> json = Json.obj("created_at", date(t.createdAt), "id", t.id, "id_str", String.valueOf(t.id));
		List<Map<String, Object>> media = new ArrayList<>();
		for (long id : target.media) {
			media.add(media(state.media.get(id), target, t.retweetOf != 0 ? target.mediaTco : t.mediaTco, mediaIndices));
		}
		if (truncated) {
			// Twitter's compatibility text: 113 code points, an ellipsis and a link to the tweet.
			String link = "https://t.co/" + Long.toString(t.id, 36);
			// The link is built from the tweet's id here rather than issued by t.co as on Twitter.
			int cut = text.offsetByCodePoints(0, COMPAT_LENGTH - 2 - link.length());
			String head = text.substring(0, cut).trim() + "\u2026 ";
			int cutIndex = head.codePointCount(0, head.length()) - 2;
			mentions = within(mentions, cutIndex);
			hashtags = within(hashtags, cutIndex);
			urls = within(urls, cutIndex);
			int start = head.codePointCount(0, head.length());
			urls.add(Json.obj("url", link, "expanded_url", "https://twitter.com/i/web/status/" + t.id,
					"display_url", Entities.display("twitter.com/i/web/status/" + t.id), "indices", List.of(start, start + link.length())));
			text = head + link;
			media.clear();
		}
		json.put(extended ? "full_text" : "text", text);
		json.put("truncated", truncated);
		if (extended) {
			json.put("display_text_range", List.of(displayStart, displayEnd));
		}
		// symbols is always empty here, while Twitter lists each $cashtag found in the text.
		Map<String, Object> entities = Json.obj("hashtags", hashtags, "symbols", List.of(), "user_mentions", mentions, "urls", urls);
		json.put("entities", entities);
		if (!media.isEmpty()) {
			entities.put("media", List.of(media.get(0)));
			json.put("extended_entities", Json.obj("media", media));
		}
		json.put("source", t.source);
		State.User replyTo = t.replyToUserId == 0 ? null : state.user(t.replyToUserId);
		json.put("in_reply_to_status_id", t.replyToId == 0 ? null : t.replyToId);
		json.put("in_reply_to_status_id_str", t.replyToId == 0 ? null : String.valueOf(t.replyToId));
		json.put("in_reply_to_user_id", replyTo == null ? null : replyTo.id);
		json.put("in_reply_to_user_id_str", replyTo == null ? null : String.valueOf(replyTo.id));
		json.put("in_reply_to_screen_name", replyTo == null ? null : replyTo.screenName);
		json.put("user", user(author, false));
		json.put("geo", t.latLong == null ? null : Json.obj("type", "Point", "coordinates", List.of(t.latLong[0], t.latLong[1])));
		json.put("coordinates", t.latLong == null ? null : Json.obj("type", "Point", "coordinates", List.of(t.latLong[1], t.latLong[0])));
		json.put("place", t.placeId == null ? null : place(state.place(t.placeId)));
		json.put("contributors", null);
		if (t.retweetOf != 0) {
			json.put("retweeted_status", tweet(target, true));
		}
		State.Tweet quoted = target.quoteOf == 0 ? null : state.tweets.get(target.quoteOf);
		json.put("is_quote_status", target.quoteOf != 0);
		if (t.quoteOf != 0) {
			json.put("quoted_status_id", t.quoteOf);
			json.put("quoted_status_id_str", String.valueOf(t.quoteOf));
			if (quoted != null && withQuote && state.canSee(viewer, state.user(quoted.userId))) {
				String permalink = "https://twitter.com/" + state.user(quoted.userId).screenName + "/status/" + quoted.id;
				json.put("quoted_status_permalink", Json.obj("url", permalink, "expanded", permalink, "display", Entities.display(permalink)));
				json.put("quoted_status", tweet(quoted, false));
			}
		}
		json.put("retweet_count", retweets(target).size());
		json.put("favorite_count", t.retweetOf != 0 ? 0 : state.likes.to(target.id).size());
		json.put("favorited", state.likes.has(viewer.id, target.id));
		json.put("retweeted", retweetBy(target, viewer.id) != null);
		if (!urls.isEmpty() || !media.isEmpty()) {
			// Always false here; Twitter sets possibly_sensitive from how the author and Twitter
			// marked the content.
			json.put("possibly_sensitive", false);
		}
		// Always "en" here, whatever the text; Twitter puts the language it detected, or "und".
		json.put("lang", "en");
		return json;
	}

	List<State.Tweet> retweets(State.Tweet original) {
		List<State.Tweet> out = new ArrayList<>();
		for (State.Tweet t : state.tweets.values()) {
			if (t.retweetOf == original.id) {
				out.add(t);
			}
		}
		return out;
	}

	State.Tweet retweetBy(State.Tweet original, long userId) {
		for (State.Tweet t : retweets(original)) {
			if (t.userId == userId) {
				return t;
			}
		}
		return null;
	}

	/** A media entity: a photo, or a video whose variant is the uploaded file. */
	Map<String, Object> media(State.Media m, State.Tweet t, String tco, int[] indices) {
		String image = state.baseUrl + "/img/media/" + m.id + ".png";
		// Every size is a fixed square here, where Twitter gives each size the image's real
		// dimensions after resizing.
		Map<String, Object> size = Json.obj("w", 1200, "h", 1200, "resize", "fit");
		Map<String, Object> json = Json.obj("id", m.id, "id_str", String.valueOf(m.id),
				"indices", indices == null ? List.of(0, 0) : List.of(indices[0], indices[1]),
				"media_url", image, "media_url_https", image, "url", tco, "display_url", "pic.twitter.com/" + tco.substring(tco.lastIndexOf('/') + 1),
				"expanded_url", t == null ? "https://twitter.com/messages/media/" + m.id : "https://twitter.com/" + state.user(t.userId).screenName + "/status/" + t.id
						+ (m.type.equals("photo") ? "/photo/1" : "/video/1"),
				"type", m.type,
				"sizes", Json.obj("thumb", Json.obj("w", 150, "h", 150, "resize", "crop"), "small", Json.obj("w", 680, "h", 680, "resize", "fit"),
						"medium", size, "large", Json.obj("w", 2048, "h", 2048, "resize", "fit")));
		if (!m.type.equals("photo")) {
			// Aspect ratio, duration and bitrate are fixed values here, with the uploaded file as
			// the only variant, where Twitter reports the video's real shape and length and lists
			// the several encodings it made.
			json.put("video_info", Json.obj("aspect_ratio", List.of(1, 1), "duration_millis", 10_000,
					"variants", List.of(Json.obj("bitrate", 832_000, "content_type", m.mediaType, "url", state.baseUrl + "/img/media/" + m.id + ".mp4"))));
		}
		return json;
	}

	Map<String, Object> place(State.Place p) {
		if (p == null) {
			return null;
		}
		double[] b = p.box;
		List<List<Double>> ring = List.of(List.of(b[0], b[1]), List.of(b[2], b[1]), List.of(b[2], b[3]), List.of(b[0], b[3]));
		Map<String, Object> attributes = p.street == null ? Json.obj() : Json.obj("street_address", p.street);
		return Json.obj("id", p.id, "url", state.baseUrl + "/1.1/geo/id/" + p.id + ".json", "place_type", p.type,
				"name", p.name, "full_name", p.fullName, "country_code", p.countryCode, "country", p.country,
				"contained_within", List.of(), "bounding_box", Json.obj("type", "Polygon", "coordinates", List.of(ring)),
				"attributes", attributes);
	}

	Map<String, Object> list(State.UserList l) {
		State.User owner = state.user(l.ownerId);
		return Json.obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "uri", "/" + owner.screenName + "/lists/" + l.slug,
				"subscriber_count", state.subscribers.from(l.id).size(), "member_count", state.members.from(l.id).size(),
				"mode", l.isPublic ? "public" : "private", "description", l.description, "slug", l.slug,
				"full_name", "@" + owner.screenName + "/" + l.slug, "created_at", date(l.createdAt),
				"following", state.subscribers.has(l.id, viewer.id), "user", user(owner, false));
	}

	/** A message_create event of the direct message events API. */
	Map<String, Object> dm(State.Dm dm) {
		Entities e = dm.entities;
		Map<String, Object> data = Json.obj("text", dm.text, "entities", Json.obj("hashtags", e.hashtags, "symbols", List.of(),
				"user_mentions", e.mentions, "urls", e.urls));
		if (dm.mediaId != 0) {
			data.put("attachment", Json.obj("type", "media", "media", media(state.media.get(dm.mediaId), null, e.mediaTco, e.mediaIndices)));
		}
		return Json.obj("type", "message_create", "id", String.valueOf(dm.id), "created_timestamp", String.valueOf(dm.createdAt),
				"message_create", Json.obj("target", Json.obj("recipient_id", String.valueOf(dm.recipientId)),
						"sender_id", String.valueOf(dm.senderId), "message_data", data));
	}

	private static List<Map<String, Object>> shifted(List<Map<String, Object>> entities, int shift) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> e : entities) {
			Map<String, Object> copy = new LinkedHashMap<>(e);
			List<?> ix = (List<?>) e.get("indices");
			copy.put("indices", List.of((Integer) ix.get(0) + shift, (Integer) ix.get(1) + shift));
			out.add(copy);
		}
		return out;
	}

	private static List<Map<String, Object>> within(List<Map<String, Object>> entities, int end) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> e : entities) {
			if ((Integer) ((List<?>) e.get("indices")).get(1) <= end) {
				out.add(e);
			}
		}
		return out;
	}
}
