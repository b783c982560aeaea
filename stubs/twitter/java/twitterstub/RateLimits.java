// Part of the Twitter API stand-in (see TwitterStub): the per-user rate limits of the GET routes.
package twitterstub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Twitter's per-user rate limits on GET endpoints: so many calls per 15 minute window, told in the
 * x-rate-limit-* headers and by application/rate_limit_status, and 429 (code 88) past the limit.
 */
final class RateLimits {

	private static final long WINDOW_MILLIS = 15 * 60 * 1000;
	private static final Map<String, Integer> LIMITS = new LinkedHashMap<>();

	static {
		limit(15, "/statuses/home_timeline", "/followers/ids", "/friends/ids", "/friendships/lookup", "/mutes/users/list",
				"/lists/list", "/direct_messages/events/list", "/saved_searches/list", "/geo/search", "/geo/reverse_geocode",
				"/users/suggestions", "/users/suggestions/:slug");
		limit(75, "/statuses/mentions_timeline", "/statuses/retweets_of_me", "/favorites/list", "/lists/memberships",
				"/trends/place", "/trends/available", "/account/verify_credentials");
		limit(180, "/search/tweets", "/friendships/show", "/users/profile_banner", "/application/rate_limit_status");
		limit(900, "/statuses/user_timeline", "/statuses/show/:id", "/users/show", "/users/lookup", "/users/search",
				"/lists/statuses");
	}

	private static void limit(int limit, String... resources) {
		for (String r : resources) {
			LIMITS.put(r, limit);
		}
	}

	/** For each user and resource: the window's start and the calls made in it. */
	private final Map<String, long[]> windows = new HashMap<>();

	/** Counts a call of the user's and sets the headers; fails with 429 when none is left. */
	void take(Call c, String resource) {
		Integer limit = LIMITS.get(resource);
		// Resources missing from LIMITS are never counted and get no x-rate-limit-* headers here,
		// whereas Twitter gives each v1.1 GET endpoint a limit of its own.
		if (limit == null) {
			return;
		}
		long[] w = window(c.user.id, resource);
		boolean exceeded = w[1] >= limit;
		if (!exceeded) {
			w[1]++;
		}
		c.header("x-rate-limit-limit", String.valueOf(limit));
		c.header("x-rate-limit-remaining", String.valueOf(limit - w[1]));
		c.header("x-rate-limit-reset", String.valueOf((w[0] + WINDOW_MILLIS) / 1000));
		if (exceeded) {
			throw new Call.Fail(429, 88, "Rate limit exceeded");
		}
	}

	/** The resources part of application/rate_limit_status, for the families asked (all if null). */
	Map<String, Object> status(long userId, Set<String> families) {
		Map<String, Object> resources = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> e : LIMITS.entrySet()) {
			String family = e.getKey().split("/")[1];
			if (families != null && !families.contains(family)) {
				continue;
			}
			long[] w = window(userId, e.getKey());
			@SuppressWarnings("unchecked")
			Map<String, Object> f = (Map<String, Object>) resources.computeIfAbsent(family, k -> new LinkedHashMap<>());
			f.put(e.getKey(), Json.obj("limit", e.getValue(), "remaining", e.getValue() - w[1], "reset", (w[0] + WINDOW_MILLIS) / 1000));
		}
		return resources;
	}

	private long[] window(long userId, String resource) {
		long now = System.currentTimeMillis();
		long[] w = windows.computeIfAbsent(userId + " " + resource, k -> new long[] { now, 0 });
		if (now - w[0] >= WINDOW_MILLIS) {
			w[0] = now;
			w[1] = 0;
		}
		return w;
	}
}
