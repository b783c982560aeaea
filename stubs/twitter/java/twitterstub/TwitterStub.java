/*
 * Stands in for Twitter's REST API v1.1 (api.twitter.com and upload.twitter.com) and its OAuth
 * 1.0a endpoints, for this app's tests and start command: Twitter's API cannot be reached here.
 * The app points at it through the system property bridavik.twitter.url (set it to baseUrl()),
 * keeping Twitter's paths. State lives in memory, starts from stubs/twitter/seed.json (or the
 * file the system property twitterstub.seed names) and follows what the app posts.
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterStub {

	interface Handler {
		void handle(Call c) throws Exception;
	}

	/** Routes in Twitter's notation, e.g. GET /1.1/statuses/show/:id.json. */
	static final class Router {
		static final class Route {
			final String method;
			final Pattern pattern;
			final List<String> names = new ArrayList<>();
			/** Twitter's rate limit resource, e.g. /statuses/show/:id. */
			final String resource;
			final boolean auth;
			final Handler handler;

			Route(String method, String path, boolean auth, Handler handler) {
				this.method = method;
				this.auth = auth;
				this.handler = handler;
				resource = path.replaceFirst("^/1\\.1", "").replaceFirst("\\.json$", "");
				Matcher m = Pattern.compile(":(\\w+)").matcher(path);
				StringBuilder regex = new StringBuilder();
				int last = 0;
				while (m.find()) {
					regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+?)");
					names.add(m.group(1));
					last = m.end();
				}
				regex.append(Pattern.quote(path.substring(last)));
				pattern = Pattern.compile(regex.toString());
			}
		}

		private final List<Route> routes = new ArrayList<>();

		void on(String method, String path, boolean auth, Handler handler) {
			routes.add(new Route(method, path, auth, handler));
		}

		Route match(Call c) {
			for (Route r : routes) {
				Matcher m = r.pattern.matcher(c.path);
				if (r.method.equals(c.method) && m.matches()) {
					for (int i = 0; i < r.names.size(); i++) {
						c.pathParams.put(r.names.get(i), Call.decode(m.group(i + 1)));
					}
					return r;
				}
			}
			return null;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String baseUrl;
	private final State state;
	private final OAuth oauth;
	private final RateLimits rateLimits = new RateLimits();
	private final Router router = new Router();

	private TwitterStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		state = new State(baseUrl);
		state.load(Path.of(System.getProperty("twitterstub.seed", "stubs/twitter/seed.json")));
		oauth = new OAuth(state);
		oauth.register(router);
		new Statuses(state).register(router);
		new Users(state).register(router);
		new Lists(state).register(router);
		new Messages(state).register(router);
		new Misc(state, rateLimits).register(router);
		new Media(state).register(router);
		new MediaSites(baseUrl).register(router);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Starts the stub on the loopback address; port 0 takes a free port. */
	public static TwitterStub start(int port) throws IOException {
		TwitterStub stub = new TwitterStub(port);
		stub.server.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])).baseUrl());
	}

	/** e.g. http://127.0.0.1:PORT; the value for the system property bridavik.twitter.url. */
	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Call c = new Call(exchange);
			try {
				Router.Route route = router.match(c);
				if (route == null) {
					throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
				}
				synchronized (state) {
					if (route.auth) {
						oauth.checkApi(c);
						if (c.method.equals("GET")) {
							rateLimits.take(c, route.resource);
						}
					}
					route.handler.handle(c);
				}
			} catch (Call.Fail f) {
				c.fail(f);
			} catch (Exception e) {
				e.printStackTrace();
				c.fail(new Call.Fail(500, 131, "Internal error."));
			}
			c.send();
		} finally {
			exchange.close();
		}
	}

	// ---- for tests: what the app posted, and changes the app should see ----

	/** Tweets as the user (with t.co links and entities, as if posted); returns the new id. */
	public long addTweet(String screenName, String text) {
		return addTweet(screenName, text, System.currentTimeMillis());
	}

	/** The same, posted at createdAt (epoch millis); the id is still newer than every id before it. */
	public long addTweet(String screenName, String text, long createdAt) {
		synchronized (state) {
			State.Tweet t = state.compose(state.nextId(), user(screenName).id, createdAt, "", text, List.of());
			t.source = State.WEB_SOURCE;
			state.tweets.put(t.id, t);
			return t.id;
		}
	}

	/** Tweets as the user with that many photos attached (the stub's placeholder PNGs); returns the new id. */
	public long addPhotoTweet(String screenName, String text, int photos) {
		synchronized (state) {
			long userId = user(screenName).id;
			List<Long> mediaIds = new ArrayList<>();
			for (int i = 0; i < photos; i++) {
				State.Media m = new State.Media();
				m.id = state.nextId();
				m.ownerId = userId;
				m.finalized = true;
				state.media.put(m.id, m);
				mediaIds.add(m.id);
			}
			State.Tweet t = state.compose(state.nextId(), userId, System.currentTimeMillis(), "", text, mediaIds);
			t.source = State.WEB_SOURCE;
			state.tweets.put(t.id, t);
			return t.id;
		}
	}

	/** Replies as the user to a tweet at createdAt, addressed to its author as statuses/update does; returns the new id. */
	public long addReply(String screenName, long inReplyToId, String text, long createdAt) {
		synchronized (state) {
			State.Tweet parent = state.tweets.get(inReplyToId);
			State.Tweet t = state.compose(state.nextId(), user(screenName).id, createdAt, "@" + state.user(parent.userId).screenName + " ", text, List.of());
			t.source = State.WEB_SOURCE;
			t.replyToId = parent.id;
			t.replyToUserId = parent.userId;
			state.tweets.put(t.id, t);
			return t.id;
		}
	}

	/** Sends a direct message between two users; returns its id. */
	public long addDirectMessage(String fromScreenName, String toScreenName, String text) {
		synchronized (state) {
			return Messages.send(state, user(fromScreenName), user(toScreenName), text, 0).id;
		}
	}

	/** The user likes a tweet, as favorites/create does. */
	public void like(String screenName, long tweetId) {
		synchronized (state) {
			state.likes.add(user(screenName).id, tweetId);
		}
	}

	/** The user retweets a tweet, as statuses/retweet does; returns the retweet's id. */
	public long retweet(String screenName, long tweetId) {
		synchronized (state) {
			State.Tweet rt = new State.Tweet();
			rt.id = state.nextId();
			rt.userId = user(screenName).id;
			rt.createdAt = System.currentTimeMillis();
			rt.retweetOf = tweetId;
			rt.source = State.WEB_SOURCE;
			state.tweets.put(rt.id, rt);
			return rt.id;
		}
	}

	/** A new user, named @screenName, who follows the given user; returns the new user's id. */
	public long addFollower(String screenName, String followed) {
		synchronized (state) {
			State.User u = new State.User();
			u.id = state.nextId();
			u.screenName = screenName;
			u.name = screenName;
			u.createdAt = System.currentTimeMillis();
			state.profile(u, "", null);
			state.users.put(u.id, u);
			state.follows.add(u.id, user(followed).id);
			return u.id;
		}
	}

	/** Makes one user mute another, as mutes/users/create does. */
	public void mute(String muter, String muted) {
		synchronized (state) {
			state.mutes.add(user(muter).id, user(muted).id);
		}
	}

	/**
	 * The signed-in user's answer on the authorize page for a request token: returns the callback
	 * URL Twitter redirects to, with oauth_token and oauth_verifier, or with denied.
	 */
	public String authorize(String requestToken, boolean approve) {
		synchronized (state) {
			State.Token t = state.tokens.get(requestToken);
			if (t == null || t.access) {
				throw new IllegalArgumentException("no pending request token " + requestToken);
			}
			return oauth.decide(t, state.user(state.signInUserId), approve);
		}
	}

	public long userId(String screenName) {
		synchronized (state) {
			return user(screenName).id;
		}
	}

	/** The user's JSON as the signed-in user sees it. */
	public Map<String, Object> user(String screenName, boolean withStatus) {
		synchronized (state) {
			return render().user(user(screenName), withStatus);
		}
	}

	/** Ids of the user's tweets and retweets, newest first. */
	public List<Long> tweetIds(String screenName) {
		synchronized (state) {
			List<Long> ids = new ArrayList<>();
			for (State.Tweet t : state.tweetsBy(user(screenName).id)) {
				ids.add(t.id);
			}
			return ids;
		}
	}

	/** A tweet's JSON (tweet_mode=extended) as the signed-in user sees it; null if there is none. */
	public Map<String, Object> tweet(long id) {
		synchronized (state) {
			State.Tweet t = state.tweets.get(id);
			return t == null ? null : render().tweet(t);
		}
	}

	public boolean follows(String follower, String followed) {
		synchronized (state) {
			return state.follows.has(user(follower).id, user(followed).id);
		}
	}

	public boolean blocks(String blocker, String blocked) {
		synchronized (state) {
			return state.blocks.has(user(blocker).id, user(blocked).id);
		}
	}

	public boolean mutes(String muter, String muted) {
		synchronized (state) {
			return state.mutes.has(user(muter).id, user(muted).id);
		}
	}

	public boolean likes(String screenName, long tweetId) {
		synchronized (state) {
			return state.likes.has(user(screenName).id, tweetId);
		}
	}

	/** The user's direct message events (not deleted for them), newest first. */
	public List<Map<String, Object>> directMessages(String screenName) {
		synchronized (state) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (State.Dm dm : Messages.visible(state, user(screenName).id)) {
				out.add(render().dm(dm));
			}
			return out;
		}
	}

	/** The queries the user saved, oldest first. */
	public List<String> savedSearches(String screenName) {
		synchronized (state) {
			List<String> out = new ArrayList<>();
			for (State.Saved s : state.saved) {
				if (s.userId == user(screenName).id) {
					out.add(s.query);
				}
			}
			return Collections.unmodifiableList(out);
		}
	}

	private State.User user(String screenName) {
		State.User u = state.byName(screenName);
		if (u == null) {
			throw new IllegalArgumentException("no user @" + screenName);
		}
		return u;
	}

	private Render render() {
		return new Render(state, state.user(state.signInUserId), true);
	}
}
