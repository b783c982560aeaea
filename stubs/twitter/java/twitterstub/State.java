// Part of the Twitter API stand-in (see TwitterStub): everything it knows, in memory, and its loading from the seed file.
package twitterstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Everything the stub knows, in memory: users and their follows, blocks and mutes, tweets and
 * likes, media, direct messages, lists, saved searches, places, trends, consumers and tokens. It
 * starts from the seed file and changes with what the app posts. Callers hold its lock.
 */
final class State {

	/** The source of tweets not posted through the app. */
	static final String WEB_SOURCE = "<a href=\"https://mobile.twitter.com\" rel=\"nofollow\">Twitter Web App</a>";
	/** Twitter's snowflake epoch, so new ids look like Twitter's and grow with time. */
	private static final long TWEPOCH = 1288834974657L;

	static final class User {
		long id;
		String screenName, name, location = "";
		/** Description and website as Twitter keeps them: links as t.co, with their entities. */
		Entities description, url;
		boolean isProtected, verified;
		long createdAt;
		int color;
		int avatarVersion = 1;
		int bannerVersion;
	}

	static final class Tweet {
		long id, userId, createdAt;
		/** The status text as posted (null for retweets). */
		String body;
		/** full_text: reply prefix, body with links as t.co, then the media link. */
		String text = "";
		int displayStart, displayEnd;
		List<Map<String, Object>> mentions = new ArrayList<>(), hashtags = new ArrayList<>(), urls = new ArrayList<>();
		List<Long> media = new ArrayList<>();
		String mediaTco;
		int[] mediaIndices;
		long replyToId, replyToUserId, retweetOf, quoteOf;
		String placeId;
		double[] latLong;
		String source;
	}

	static final class Media {
		long id, ownerId, createdAt;
		String type = "photo", mediaType = "image/jpeg", category;
		long totalBytes = -1;
		Map<Integer, byte[]> segments = new TreeMap<>();
		boolean finalized;
	}

	static final class Dm {
		long id, senderId, recipientId, createdAt, mediaId;
		String text;
		Entities entities;
		Set<Long> deletedFor = new HashSet<>();
	}

	static final class UserList {
		long id, ownerId, createdAt;
		String slug, name, description = "";
		boolean isPublic = true;
	}

	static final class Saved {
		long id, userId, createdAt;
		String query;
	}

	static final class Place {
		String id, name, fullName, type, country, countryCode, street;
		/** min longitude, min latitude, max longitude, max latitude. */
		double[] box;

		double[] center() {
			return new double[] { (box[1] + box[3]) / 2, (box[0] + box[2]) / 2 };
		}
	}

	static final class Consumer {
		String key, secret, name, url;
	}

	/** A request token (until exchanged) or an access token. */
	static final class Token {
		String token, secret, consumerKey, callback, verifier;
		long userId;
		boolean access, denied;
	}

	/** Directed pairs (a, b) in the order they were made: follows, likes, list members... */
	static final class Edges {
		private final List<long[]> pairs = new ArrayList<>();

		boolean has(long a, long b) {
			for (long[] p : pairs) {
				if (p[0] == a && p[1] == b) {
					return true;
				}
			}
			return false;
		}

		boolean add(long a, long b) {
			if (has(a, b)) {
				return false;
			}
			pairs.add(new long[] { a, b });
			return true;
		}

		boolean remove(long a, long b) {
			return pairs.removeIf(p -> p[0] == a && p[1] == b);
		}

		void removeTo(long b) {
			pairs.removeIf(p -> p[1] == b);
		}

		/** The b of every (a, b), newest first. */
		List<Long> from(long a) {
			List<Long> out = new ArrayList<>();
			for (long[] p : pairs) {
				if (p[0] == a) {
					out.add(0, p[1]);
				}
			}
			return out;
		}

		/** The a of every (a, b), newest first. */
		List<Long> to(long b) {
			List<Long> out = new ArrayList<>();
			for (long[] p : pairs) {
				if (p[1] == b) {
					out.add(0, p[0]);
				}
			}
			return out;
		}
	}

	final String baseUrl;
	final Map<Long, User> users = new LinkedHashMap<>();
	final TreeMap<Long, Tweet> tweets = new TreeMap<>();
	final Map<Long, Media> media = new LinkedHashMap<>();
	final TreeMap<Long, Dm> dms = new TreeMap<>();
	final Map<Long, UserList> lists = new LinkedHashMap<>();
	final List<Saved> saved = new ArrayList<>();
	final List<Place> places = new ArrayList<>();
	final List<Map<String, Object>> trendLocations = new ArrayList<>();
	final Map<Long, List<Map<String, Object>>> trends = new LinkedHashMap<>();
	final List<Map<String, Object>> suggestions = new ArrayList<>();
	final Map<String, Consumer> consumers = new LinkedHashMap<>();
	final Map<String, Token> tokens = new LinkedHashMap<>();
	/** follows: follower to followed; pending: follow requests to protected users. */
	final Edges follows = new Edges(), pending = new Edges(), blocks = new Edges(), mutes = new Edges();
	/** likes: user to tweet; members and subscribers: list to user. */
	final Edges likes = new Edges(), members = new Edges(), subscribers = new Edges();
	long signInUserId;
	private long lastId;
	private long tcoSeq = 1_000_000_000L;

	State(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** A new id, larger than every id before it. */
	long nextId() {
		// The low 22 bits are only a counter here, not Twitter's machine and sequence fields; two
		// ids made in the same millisecond simply differ by one.
		lastId = Math.max(lastId + 1, (System.currentTimeMillis() - TWEPOCH) << 22);
		return lastId;
	}

	/** A new t.co style link. */
	String tco() {
		// These links are shorter than the 23 characters of a real t.co link (a 6 character
		// base-36 counter while it stays below 36^6, plus two fixed letters), so lengths counted
		// from them differ from Twitter's.
		return "https://t.co/" + Long.toString(tcoSeq++, 36) + "Xq";
	}

	User user(long id) {
		return users.get(id);
	}

	User byName(String screenName) {
		if (screenName != null) {
			String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
			for (User u : users.values()) {
				if (u.screenName.equalsIgnoreCase(name)) {
					return u;
				}
			}
		}
		return null;
	}

	Place place(String id) {
		for (Place p : places) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** Whether the viewer may read what the author tweets. */
	boolean canSee(User viewer, User author) {
		if (viewer.id == author.id) {
			return true;
		}
		return !blocks.has(author.id, viewer.id) && (!author.isProtected || follows.has(viewer.id, author.id));
	}

	/** The tweets of a user, newest first. */
	List<Tweet> tweetsBy(long userId) {
		List<Tweet> out = new ArrayList<>();
		for (Tweet t : tweets.descendingMap().values()) {
			if (t.userId == userId) {
				out.add(t);
			}
		}
		return out;
	}

	/**
	 * Builds a tweet's text and entities: the reply prefix (mentions Twitter adds, outside the
	 * display range), the body with its links turned into t.co links, and one t.co link for its
	 * media. Does not store it.
	 */
	Tweet compose(long id, long userId, long createdAt, String prefix, String body, List<Long> mediaIds) {
		Tweet t = new Tweet();
		t.id = id;
		t.userId = userId;
		t.createdAt = createdAt;
		t.body = body;
		t.media.addAll(mediaIds);
		Entities e = Entities.parse(this, prefix, body, !mediaIds.isEmpty());
		t.text = e.text;
		t.displayStart = e.displayStart;
		t.displayEnd = e.displayEnd;
		t.mentions = e.mentions;
		t.hashtags = e.hashtags;
		t.urls = e.urls;
		t.mediaTco = e.mediaTco;
		t.mediaIndices = e.mediaIndices;
		return t;
	}

	void profile(User u, String description, String url) {
		u.description = Entities.parse(this, "", description, false);
		u.url = url == null || url.isEmpty() ? null : Entities.parse(this, "", url.matches("(?i)https?://.*") ? url : "http://" + url, false);
	}

	/** Removes a tweet with its retweets and likes. */
	void deleteTweet(Tweet t) {
		tweets.remove(t.id);
		likes.removeTo(t.id);
		tweets.values().removeIf(other -> other.retweetOf == t.id);
	}

	// ---- seed ----

	@SuppressWarnings("unchecked")
	void load(Path seedFile) throws IOException {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		for (Map<String, Object> c : maps(seed.get("consumers"))) {
			Consumer consumer = new Consumer();
			consumer.key = (String) c.get("key");
			consumer.secret = (String) c.get("secret");
			consumer.name = (String) c.get("name");
			consumer.url = (String) c.get("url");
			consumers.put(consumer.key, consumer);
		}
		for (Map<String, Object> m : maps(seed.get("users"))) {
			User u = new User();
			u.id = num(m.get("id"));
			u.screenName = (String) m.get("screen_name");
			u.name = (String) m.get("name");
			u.location = str(m.get("location"));
			profile(u, str(m.get("description")), (String) m.get("url"));
			u.isProtected = Boolean.TRUE.equals(m.get("protected"));
			u.verified = Boolean.TRUE.equals(m.get("verified"));
			u.createdAt = now - num(m.get("days_ago")) * 86_400_000L;
			u.color = Integer.parseInt(((String) m.get("color")).substring(1), 16);
			u.bannerVersion = Boolean.TRUE.equals(m.get("banner")) ? 1 : 0;
			users.put(u.id, u);
		}
		signInUserId = byName((String) seed.get("sign_in")).id;
		for (Map<String, Object> m : maps(seed.get("access_tokens"))) {
			Token t = new Token();
			t.token = (String) m.get("token");
			t.secret = (String) m.get("secret");
			t.consumerKey = (String) m.get("consumer");
			t.userId = byName((String) m.get("user")).id;
			t.access = true;
			tokens.put(t.token, t);
		}
		pairs(seed.get("follows"), follows);
		pairs(seed.get("blocks"), blocks);
		pairs(seed.get("mutes"), mutes);
		for (Map<String, Object> m : maps(seed.get("places"))) {
			Place p = new Place();
			p.id = (String) m.get("id");
			p.name = (String) m.get("name");
			p.fullName = (String) m.get("full_name");
			p.type = (String) m.get("place_type");
			p.country = (String) m.get("country");
			p.countryCode = (String) m.get("country_code");
			p.street = (String) m.get("street_address");
			List<Object> box = (List<Object>) m.get("box");
			p.box = new double[] { dbl(box.get(0)), dbl(box.get(1)), dbl(box.get(2)), dbl(box.get(3)) };
			places.add(p);
		}
		for (Map<String, Object> m : maps(seed.get("tweets"))) {
			long userId = byName((String) m.get("user")).id;
			List<Long> mediaIds = new ArrayList<>();
			for (Object mediaId : list(m.get("photos"))) {
				Media md = new Media();
				md.id = num(mediaId);
				md.ownerId = userId;
				md.finalized = true;
				media.put(md.id, md);
				mediaIds.add(md.id);
			}
			long createdAt = now - num(m.get("minutes_ago")) * 60_000L;
			Tweet t;
			if (m.containsKey("retweet_of")) {
				t = new Tweet();
				t.id = num(m.get("id"));
				t.userId = userId;
				t.createdAt = createdAt;
				t.retweetOf = num(m.get("retweet_of"));
			} else {
				String prefix = "";
				if (m.containsKey("reply_to")) {
					Tweet parent = tweets.get(num(m.get("reply_to")));
					prefix = "@" + user(parent.userId).screenName + " ";
				}
				t = compose(num(m.get("id")), userId, createdAt, prefix, (String) m.get("text"), mediaIds);
				if (m.containsKey("reply_to")) {
					Tweet parent = tweets.get(num(m.get("reply_to")));
					t.replyToId = parent.id;
					t.replyToUserId = parent.userId;
				}
				if (m.containsKey("quote_of")) {
					t.quoteOf = num(m.get("quote_of"));
				}
				t.placeId = (String) m.get("place");
			}
			t.source = WEB_SOURCE;
			tweets.put(t.id, t);
			for (Object name : list(m.get("liked_by"))) {
				likes.add(byName((String) name).id, t.id);
			}
		}
		for (Map<String, Object> m : maps(seed.get("direct_messages"))) {
			Dm dm = new Dm();
			dm.id = num(m.get("id"));
			dm.senderId = byName((String) m.get("from")).id;
			dm.recipientId = byName((String) m.get("to")).id;
			dm.createdAt = now - num(m.get("minutes_ago")) * 60_000L;
			dm.entities = Entities.parse(this, "", (String) m.get("text"), false);
			dm.text = dm.entities.text;
			dms.put(dm.id, dm);
		}
		for (Map<String, Object> m : maps(seed.get("lists"))) {
			UserList l = new UserList();
			l.id = num(m.get("id"));
			l.ownerId = byName((String) m.get("owner")).id;
			l.slug = (String) m.get("slug");
			l.name = (String) m.get("name");
			l.description = str(m.get("description"));
			l.isPublic = !"private".equals(m.get("mode"));
			// Seeded lists all get a creation time 30 days back, and seeded saved searches 7 days
			// back, since no time is read from the seed for them.
			l.createdAt = now - 30 * 86_400_000L;
			lists.put(l.id, l);
			for (Object name : list(m.get("members"))) {
				members.add(l.id, byName((String) name).id);
			}
			for (Object name : list(m.get("subscribers"))) {
				subscribers.add(l.id, byName((String) name).id);
			}
		}
		for (Map<String, Object> m : maps(seed.get("saved_searches"))) {
			Saved s = new Saved();
			s.id = num(m.get("id"));
			s.userId = byName((String) m.get("user")).id;
			s.query = (String) m.get("query");
			s.createdAt = now - 7 * 86_400_000L;
			saved.add(s);
		}
		for (Map<String, Object> m : maps(seed.get("suggestions"))) {
			List<Long> ids = new ArrayList<>();
			for (Object name : list(m.get("users"))) {
				ids.add(byName((String) name).id);
			}
			suggestions.add(Json.obj("name", m.get("name"), "slug", m.get("slug"), "users", ids));
		}
		trendLocations.addAll(maps(seed.get("trend_locations")));
		for (Map.Entry<String, Object> e : ((Map<String, Object>) seed.get("trends")).entrySet()) {
			trends.put(Long.parseLong(e.getKey()), maps(e.getValue()));
		}
	}

	private void pairs(Object seedPairs, Edges edges) {
		for (Object pair : list(seedPairs)) {
			List<?> p = (List<?>) pair;
			edges.add(byName((String) p.get(0)).id, byName((String) p.get(1)).id);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object o) {
		return o == null ? Collections.emptyList() : (List<Map<String, Object>>) o;
	}

	private static List<?> list(Object o) {
		return o == null ? Collections.emptyList() : (List<?>) o;
	}

	private static long num(Object o) {
		return o == null ? 0 : ((Number) o).longValue();
	}

	private static double dbl(Object o) {
		return ((Number) o).doubleValue();
	}

	private static String str(Object o) {
		return o == null ? "" : (String) o;
	}
}
