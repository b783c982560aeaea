// Part of the Twitter API stand-in (see TwitterStub): the tweet routes (timelines, show, update, destroy, retweets, likes, search).
package twitterstub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tweets: timelines, show, update, destroy, retweets, likes and search. */
final class Statuses {

	private static final Pattern STATUS_URL = Pattern.compile("https?://(?:mobile\\.)?twitter\\.com/\\w+/status(?:es)?/(\\d+)");
	private static final Pattern SEARCH_TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");
	private static final int MAX_LENGTH = 280;

	private final State state;

	Statuses(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/1.1/statuses/home_timeline.json", true, this::homeTimeline);
		r.on("GET", "/1.1/statuses/user_timeline.json", true, this::userTimeline);
		r.on("GET", "/1.1/statuses/mentions_timeline.json", true, this::mentionsTimeline);
		r.on("GET", "/1.1/statuses/retweets_of_me.json", true, this::retweetsOfMe);
		r.on("GET", "/1.1/statuses/show/:id.json", true, this::show);
		r.on("POST", "/1.1/statuses/update.json", true, this::update);
		r.on("POST", "/1.1/statuses/destroy/:id.json", true, this::destroy);
		r.on("POST", "/1.1/statuses/retweet/:id.json", true, this::retweet);
		r.on("POST", "/1.1/statuses/unretweet/:id.json", true, this::unretweet);
		r.on("GET", "/1.1/favorites/list.json", true, this::favorites);
		r.on("POST", "/1.1/favorites/create.json", true, this::like);
		r.on("POST", "/1.1/favorites/destroy.json", true, this::unlike);
		r.on("GET", "/1.1/search/tweets.json", true, this::search);
	}

	/** The author of a tweet, or of the original when it is a retweet, as the viewer may read them. */
	private boolean readable(State.User viewer, State.Tweet t) {
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		return state.canSee(viewer, state.user(t.userId)) && state.canSee(viewer, state.user(target.userId));
	}

	/** Whether the viewer has muted or blocked the author or the retweeted author. */
	private boolean silenced(State.User viewer, State.Tweet t) {
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		for (long author : new long[] { t.userId, target.userId }) {
			if (author != viewer.id && (state.mutes.has(viewer.id, author) || state.blocks.has(viewer.id, author))) {
				return true;
			}
		}
		return false;
	}

	/** The page of candidates (newest first) that since_id (exclusive), max_id (inclusive) and count leave. */
	static List<State.Tweet> page(Call c, List<State.Tweet> newestFirst, int dflt, int max) {
		long since = c.longParam("since_id", 0);
		long maxId = c.longParam("max_id", 0);
		int count = c.count(dflt, max);
		List<State.Tweet> out = new ArrayList<>();
		for (State.Tweet t : newestFirst) {
			if (t.id > since && (maxId <= 0 || t.id <= maxId) && out.size() < count) {
				out.add(t);
			}
		}
		return out;
	}

	static List<Object> render(Call c, State state, List<State.Tweet> tweets) {
		Render r = new Render(state, c.user, c.extended());
		boolean trim = c.flag("trim_user", false);
		List<Object> out = new ArrayList<>();
		for (State.Tweet t : tweets) {
			Map<String, Object> json = r.tweet(t);
			if (trim) {
				json.put("user", Json.obj("id", t.userId, "id_str", String.valueOf(t.userId)));
			}
			out.add(json);
		}
		return out;
	}

	private void homeTimeline(Call c) {
		List<State.Tweet> candidates = new ArrayList<>();
		for (State.Tweet t : state.tweets.descendingMap().values()) {
			if ((t.userId == c.user.id || state.follows.has(c.user.id, t.userId)) && readable(c.user, t) && !silenced(c.user, t)) {
				candidates.add(t);
			}
		}
		c.json(render(c, state, page(c, candidates, 20, 200)));
	}

	private void userTimeline(Call c) {
		State.User u = Users.target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		if (!state.canSee(c.user, u)) {
			throw new Call.Fail(401, 0, "Not authorized.");
		}
		boolean retweets = c.flag("include_rts", true);
		boolean replies = !c.flag("exclude_replies", false);
		List<State.Tweet> candidates = new ArrayList<>();
		for (State.Tweet t : state.tweetsBy(u.id)) {
			if ((retweets || t.retweetOf == 0) && (replies || t.replyToId == 0) && readable(c.user, t)) {
				candidates.add(t);
			}
		}
		c.json(render(c, state, page(c, candidates, 20, 200)));
	}

	private void mentionsTimeline(Call c) {
		List<State.Tweet> candidates = new ArrayList<>();
		for (State.Tweet t : state.tweets.descendingMap().values()) {
			if (t.retweetOf == 0 && t.userId != c.user.id && mentions(t, c.user.id) && readable(c.user, t) && !silenced(c.user, t)) {
				candidates.add(t);
			}
		}
		c.json(render(c, state, page(c, candidates, 20, 200)));
	}

	private static boolean mentions(State.Tweet t, long userId) {
		for (Map<String, Object> m : t.mentions) {
			if (((Number) m.get("id")).longValue() == userId) {
				return true;
			}
		}
		return false;
	}

	private void retweetsOfMe(Call c) {
		Render r = new Render(state, c.user, true);
		List<State.Tweet> candidates = new ArrayList<>();
		for (State.Tweet t : state.tweetsBy(c.user.id)) {
			if (t.retweetOf == 0 && !r.retweets(t).isEmpty()) {
				candidates.add(t);
			}
		}
		c.json(render(c, state, page(c, candidates, 20, 100)));
	}

	/** The tweet of the id parameter, readable by the caller. */
	private State.Tweet find(Call c) {
		State.Tweet t = state.tweets.get(c.longParam("id", 0));
		if (t == null) {
			throw new Call.Fail(404, 144, "No status found with that ID.");
		}
		if (!readable(c.user, t)) {
			throw new Call.Fail(403, 179, "Sorry, you are not authorized to see this status.");
		}
		return t;
	}

	private void show(Call c) {
		c.json(new Render(state, c.user, c.extended()).tweet(find(c)));
	}

	private void update(Call c) {
		State.User me = c.user;
		String body = c.param("status") == null ? "" : c.param("status");
		List<Long> mediaIds = new ArrayList<>();
		String mediaParam = c.param("media_ids");
		if (mediaParam != null) {
			for (String id : mediaParam.split(",")) {
				if (!id.trim().isEmpty()) {
					State.Media m = id.trim().matches("\\d+") ? state.media.get(Long.parseLong(id.trim())) : null;
					if (m == null || m.ownerId != me.id || !m.finalized) {
						throw new Call.Fail(400, 324, "Invalid media id " + id.trim() + ".");
					}
					mediaIds.add(m.id);
				}
			}
		}
		long quoteOf = 0;
		if (c.param("attachment_url") != null) {
			Matcher m = STATUS_URL.matcher(c.param("attachment_url"));
			if (!m.matches() || !state.tweets.containsKey(Long.parseLong(m.group(1)))) {
				throw new Call.Fail(400, 44, "attachment_url parameter is invalid.");
			}
			quoteOf = Long.parseLong(m.group(1));
		} else {
			Matcher m = STATUS_URL.matcher(body);
			if (m.find() && state.tweets.containsKey(Long.parseLong(m.group(1)))) {
				quoteOf = Long.parseLong(m.group(1));
			}
		}
		if (body.trim().isEmpty() && mediaIds.isEmpty() && quoteOf == 0) {
			throw new Call.Fail(400, 170, "Missing required parameter: status.");
		}
		State.Tweet parent = null;
		String prefix = "";
		long replyId = c.longParam("in_reply_to_status_id", 0);
		if (replyId > 0) {
			parent = state.tweets.get(replyId);
			if (parent == null || !readable(me, parent)) {
				throw new Call.Fail(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.");
			}
			if (parent.retweetOf != 0) {
				parent = state.tweets.get(parent.retweetOf);
			}
			if (c.flag("auto_populate_reply_metadata", false)) {
				prefix = replyPrefix(c, parent);
				body = withoutLeadingMentions(body, prefix);
			} else if (parent.userId != me.id && !body.toLowerCase(Locale.ROOT).contains("@" + state.user(parent.userId).screenName.toLowerCase(Locale.ROOT))) {
				// Twitter ignores in_reply_to_status_id unless the text mentions the author.
				parent = null;
			}
		}
		if (Entities.weightedLength(body) > MAX_LENGTH) {
			throw new Call.Fail(403, 186, "Tweet needs to be a bit shorter.");
		}
		for (State.Tweet old : state.tweetsBy(me.id)) {
			if (!body.trim().isEmpty() && body.equals(old.body)) {
				throw new Call.Fail(403, 187, "Status is a duplicate.");
			}
		}
		State.Tweet t = state.compose(state.nextId(), me.id, System.currentTimeMillis(), prefix, body, mediaIds);
		if (parent != null) {
			t.replyToId = parent.id;
			t.replyToUserId = parent.userId;
		}
		t.quoteOf = quoteOf;
		if (state.place(c.param("place_id")) != null) {
			t.placeId = c.param("place_id");
		}
		// Twitter ignores lat and long unless the author has geo enabled. This stub attaches any
		// coordinates within range, whatever the user's settings.
		if (c.param("lat") != null && c.param("long") != null) {
			try {
				double lat = Double.parseDouble(c.param("lat"));
				double lon = Double.parseDouble(c.param("long"));
				if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
					t.latLong = new double[] { lat, lon };
				}
			} catch (NumberFormatException e) {
				// Twitter ignores coordinates it cannot read
			}
		}
		t.source = source(c);
		state.tweets.put(t.id, t);
		c.json(new Render(state, me, c.extended()).tweet(t));
	}

	/** The source of what the app posts: its name, linked to its website. */
	private String source(Call c) {
		State.Consumer app = state.consumers.get(c.token.consumerKey);
		return "<a href=\"" + app.url + "\" rel=\"nofollow\">" + app.name + "</a>";
	}

	/**
	 * The mentions Twitter puts before a reply with auto_populate_reply_metadata: the author of the
	 * tweet replied to, then the users it mentions, less the replier and exclude_reply_user_ids
	 * (the author cannot be excluded).
	 */
	private String replyPrefix(Call c, State.Tweet parent) {
		Set<Long> excluded = new LinkedHashSet<>();
		String exclude = c.param("exclude_reply_user_ids");
		if (exclude != null) {
			for (String id : exclude.split(",")) {
				if (!id.trim().isEmpty()) {
					excluded.add(Long.parseLong(id.trim()));
				}
			}
		}
		Set<Long> ids = new LinkedHashSet<>();
		ids.add(parent.userId);
		for (Map<String, Object> m : parent.mentions) {
			long id = ((Number) m.get("id")).longValue();
			if (!excluded.contains(id)) {
				ids.add(id);
			}
		}
		ids.remove(c.user.id);
		StringBuilder prefix = new StringBuilder();
		for (long id : ids) {
			prefix.append('@').append(state.user(id).screenName).append(' ');
		}
		return prefix.toString();
	}

	/** The body less the leading @mentions the prefix already holds. */
	private static String withoutLeadingMentions(String body, String prefix) {
		String rest = body;
		while (true) {
			Matcher m = Pattern.compile("^\\s*(@\\w+)\\s*").matcher(rest);
			if (!m.find() || !(" " + prefix.toLowerCase(Locale.ROOT)).contains(" " + m.group(1).toLowerCase(Locale.ROOT) + " ")) {
				return rest;
			}
			rest = rest.substring(m.end());
		}
	}

	private void destroy(Call c) {
		State.Tweet t = find(c);
		if (t.userId != c.user.id) {
			throw new Call.Fail(403, 183, "You may not delete another user's status.");
		}
		Map<String, Object> json = new Render(state, c.user, c.extended()).tweet(t);
		state.deleteTweet(t);
		c.json(json);
	}

	private void retweet(Call c) {
		State.Tweet t = find(c);
		State.Tweet original = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		State.User author = state.user(original.userId);
		if (author.isProtected && author.id != c.user.id) {
			throw new Call.Fail(403, 328, "Retweet is not permissible for this status.");
		}
		Render r = new Render(state, c.user, c.extended());
		if (r.retweetBy(original, c.user.id) != null) {
			throw new Call.Fail(403, 327, "You have already retweeted this Tweet.");
		}
		State.Tweet rt = new State.Tweet();
		rt.id = state.nextId();
		rt.userId = c.user.id;
		rt.createdAt = System.currentTimeMillis();
		rt.retweetOf = original.id;
		rt.source = source(c);
		state.tweets.put(rt.id, rt);
		c.json(r.tweet(rt));
	}

	private void unretweet(Call c) {
		State.Tweet t = find(c);
		State.Tweet original = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		Render r = new Render(state, c.user, c.extended());
		State.Tweet rt = r.retweetBy(original, c.user.id);
		if (rt != null) {
			state.deleteTweet(rt);
		}
		c.json(r.tweet(original));
	}

	private void favorites(Call c) {
		State.User u = Users.target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		if (!state.canSee(c.user, u)) {
			throw new Call.Fail(401, 0, "Not authorized.");
		}
		List<State.Tweet> candidates = new ArrayList<>();
		for (long id : state.likes.from(u.id)) {
			State.Tweet t = state.tweets.get(id);
			if (readable(c.user, t)) {
				candidates.add(t);
			}
		}
		c.json(render(c, state, page(c, candidates, 20, 200)));
	}

	private void like(Call c) {
		State.Tweet t = find(c);
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		if (!state.likes.add(c.user.id, target.id)) {
			throw new Call.Fail(403, 139, "You have already favorited this status.");
		}
		c.json(new Render(state, c.user, c.extended()).tweet(target));
	}

	private void unlike(Call c) {
		State.Tweet t = find(c);
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		if (!state.likes.remove(c.user.id, target.id)) {
			throw new Call.Fail(404, 144, "No status found with that ID.");
		}
		c.json(new Render(state, c.user, c.extended()).tweet(target));
	}

	/**
	 * Standard search: every word must appear (case-insensitive), -word must not; from:, to:,
	 * filter:/-filter: retweets, links and media; geocode=lat,long,radius(km|mi). With a geocode the
	 * query may be empty: every tweet in the circle.
	 */
	private void search(Call c) {
		String q = c.param("q") == null ? "" : c.param("q");
		if (q.trim().isEmpty() && c.param("geocode") == null) {
			throw new Call.Fail(400, 25, "Query parameters are missing.");
		}
		double[] geo = null;
		if (c.param("geocode") != null) {
			String[] g = c.param("geocode").split(",");
			double radius = Double.parseDouble(g[2].replaceAll("[a-z]", ""));
			geo = new double[] { Double.parseDouble(g[0]), Double.parseDouble(g[1]), g[2].endsWith("mi") ? radius * 1.609 : radius };
		}
		Render r = new Render(state, c.user, true);
		List<State.Tweet> candidates = new ArrayList<>();
		// Twitter's standard search only looks back about a week, but this loop scans every tweet
		// in the stub's state, however old.
		for (State.Tweet t : state.tweets.descendingMap().values()) {
			if (readable(c.user, t) && !silenced(c.user, t) && matches(t, q, r) && near(t, geo)) {
				candidates.add(t);
			}
		}
		List<State.Tweet> found = page(c, candidates, 15, 100);
		long maxId = found.isEmpty() ? 0 : found.get(0).id;
		long since = c.longParam("since_id", 0);
		// completed_in is always 0.01 here, whereas Twitter reports the time the search actually
		// took.
		Map<String, Object> meta = Json.obj("completed_in", 0.01, "max_id", maxId, "max_id_str", String.valueOf(maxId),
				"query", OAuth.encode(q), "refresh_url", "?since_id=" + maxId + "&q=" + OAuth.encode(q) + "&include_entities=1",
				"count", c.count(15, 100), "since_id", since, "since_id_str", String.valueOf(since));
		if (found.size() == c.count(15, 100)) {
			meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + OAuth.encode(q)
					+ "&count=" + found.size() + "&include_entities=1");
		}
		c.json(Json.obj("statuses", render(c, state, found), "search_metadata", meta));
	}

	private boolean matches(State.Tweet t, String q, Render r) {
		State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
		String text = ((String) r.tweet(t).get("full_text")).toLowerCase(Locale.ROOT);
		Matcher m = SEARCH_TOKEN.matcher(q.toLowerCase(Locale.ROOT));
		while (m.find()) {
			String token = m.group().replace("\"", "");
			boolean negated = token.startsWith("-") && token.length() > 1;
			String word = negated ? token.substring(1) : token;
			boolean hit;
			// Twitter reads OR as either-or between the words around it. Here it is only dropped,
			// so those words must all still appear.
			if (word.equals("or")) {
				continue;
			} else if (word.startsWith("from:")) {
				hit = state.user(t.userId).screenName.equalsIgnoreCase(word.substring(5).replace("@", ""));
			} else if (word.startsWith("to:")) {
				hit = target.replyToUserId != 0 && state.user(target.replyToUserId).screenName.equalsIgnoreCase(word.substring(3).replace("@", ""));
			} else if (word.equals("filter:retweets") || word.equals("filter:nativeretweets")) {
				hit = t.retweetOf != 0;
			} else if (word.equals("filter:links")) {
				hit = !target.urls.isEmpty() || !target.media.isEmpty();
			} else if (word.equals("filter:media") || word.equals("filter:images")) {
				hit = !target.media.isEmpty();
			} else {
				hit = text.contains(word);
			}
			if (hit == negated) {
				return false;
			}
		}
		return true;
	}

	/** Whether the tweet's coordinates or place lie within the geocode circle (null: no circle). */
	private boolean near(State.Tweet t, double[] geo) {
		if (geo == null) {
			return true;
		}
		double[] at = t.latLong;
		if (at == null && t.placeId != null) {
			at = state.place(t.placeId).center();
		}
		return at != null && Misc.distanceKm(at[0], at[1], geo[0], geo[1]) <= geo[2];
	}
}
