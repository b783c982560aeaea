// Part of the Twitter API stand-in (see TwitterStub): the saved searches, trends, geo and application/rate_limit_status routes.
package twitterstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Saved searches, trends, places and application/rate_limit_status. */
final class Misc {

	/** Place types from the finest to the coarsest, for granularity. */
	private static final List<String> GRANULARITY = List.of("poi", "neighborhood", "city", "admin", "country");

	private final State state;
	private final RateLimits rateLimits;

	Misc(State state, RateLimits rateLimits) {
		this.state = state;
		this.rateLimits = rateLimits;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/1.1/saved_searches/list.json", true, this::savedSearches);
		r.on("POST", "/1.1/saved_searches/create.json", true, this::saveSearch);
		r.on("POST", "/1.1/saved_searches/destroy/:id.json", true, this::deleteSearch);
		r.on("GET", "/1.1/trends/available.json", true, c -> c.json(state.trendLocations));
		r.on("GET", "/1.1/trends/place.json", true, this::trends);
		r.on("GET", "/1.1/geo/search.json", true, c -> places(c, "search"));
		r.on("GET", "/1.1/geo/reverse_geocode.json", true, c -> places(c, "reverse_geocode"));
		r.on("GET", "/1.1/application/rate_limit_status.json", true, this::rateLimitStatus);
	}

	private static Map<String, Object> saved(State.Saved s) {
		return Json.obj("created_at", Render.date(s.createdAt), "id", s.id, "id_str", String.valueOf(s.id),
				"name", s.query, "position", null, "query", s.query);
	}

	private void savedSearches(Call c) {
		List<Object> out = new ArrayList<>();
		for (State.Saved s : state.saved) {
			if (s.userId == c.user.id) {
				out.add(saved(s));
			}
		}
		c.json(out);
	}

	/** Saving a query already saved gives back the saved one. */
	private void saveSearch(Call c) {
		String query = c.param("query");
		if (query == null || query.trim().isEmpty()) {
			throw new Call.Fail(400, 38, "query parameter is missing.");
		}
		for (State.Saved s : state.saved) {
			if (s.userId == c.user.id && s.query.equals(query)) {
				c.json(saved(s));
				return;
			}
		}
		State.Saved s = new State.Saved();
		s.id = state.nextId();
		s.userId = c.user.id;
		s.query = query;
		s.createdAt = System.currentTimeMillis();
		state.saved.add(s);
		c.json(saved(s));
	}

	private void deleteSearch(Call c) {
		for (State.Saved s : state.saved) {
			if (s.userId == c.user.id && String.valueOf(s.id).equals(c.param("id"))) {
				state.saved.remove(s);
				c.json(saved(s));
				return;
			}
		}
		throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
	}

	private void trends(Call c) {
		long woeid = c.longParam("id", 0);
		List<Map<String, Object>> trends = state.trends.get(woeid);
		Map<String, Object> location = null;
		for (Map<String, Object> l : state.trendLocations) {
			if (((Number) l.get("woeid")).longValue() == woeid) {
				location = l;
			}
		}
		if (trends == null || location == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		List<Object> out = new ArrayList<>();
		// The exclude parameter is never read, so hashtags stay in the list even with
		// exclude=hashtags. Twitter's trends/place drops them in that case.
		for (Map<String, Object> t : trends) {
			String name = (String) t.get("name");
			String query = OAuth.encode(name);
			out.add(Json.obj("name", name, "url", "http://twitter.com/search?q=" + query, "promoted_content", null,
					"query", query, "tweet_volume", t.get("tweet_volume")));
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = iso.format(new Date());
		c.json(List.of(Json.obj("trends", out, "as_of", now, "created_at", now,
				"locations", List.of(Json.obj("name", location.get("name"), "woeid", woeid)))));
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Places at the granularity asked or coarser, nearest to lat/long first; geo/search also
	 * matches its query against the names.
	 */
	private void places(Call c, String type) {
		String granularity = c.param("granularity") == null ? "neighborhood" : c.param("granularity");
		int level = Math.max(GRANULARITY.indexOf(granularity), 0);
		String query = c.param("query") == null ? null : c.param("query").toLowerCase(Locale.ROOT);
		// No ip parameter is read. A geo/search located only by ip therefore fails here with code
		// 25, whereas Twitter's geo/search accepts ip in place of lat and long.
		boolean located = c.param("lat") != null && c.param("long") != null;
		if (!located && (type.equals("reverse_geocode") || query == null)) {
			throw new Call.Fail(400, 25, "Query parameters are missing.");
		}
		double lat = located ? Double.parseDouble(c.param("lat")) : 0;
		double lon = located ? Double.parseDouble(c.param("long")) : 0;
		List<State.Place> found = new ArrayList<>();
		for (State.Place p : state.places) {
			if (GRANULARITY.indexOf(p.type) >= level && (query == null || p.fullName.toLowerCase(Locale.ROOT).contains(query))) {
				found.add(p);
			}
		}
		if (located) {
			found.sort(Comparator.comparingDouble(p -> distanceKm(lat, lon, p.center()[0], p.center()[1])));
		}
		Render r = new Render(state, c.user, true);
		List<Object> out = new ArrayList<>();
		for (State.Place p : found.subList(0, (int) Math.min(found.size(), c.longParam("max_results", 20)))) {
			out.add(r.place(p));
		}
		Map<String, Object> params = Json.obj("granularity", granularity);
		if (located) {
			params.put("coordinates", Json.obj("type", "Point", "coordinates", List.of(lon, lat)));
		}
		if (query != null) {
			params.put("query", c.param("query"));
		}
		c.json(Json.obj("query", Json.obj("url", state.baseUrl + c.exchange.getRequestURI(), "type", type, "params", params),
				"result", Json.obj("places", out)));
	}

	private void rateLimitStatus(Call c) {
		String resources = c.param("resources");
		LinkedHashSet<String> families = resources == null ? null : new LinkedHashSet<>(Arrays.asList(resources.split(",")));
		c.json(Json.obj("rate_limit_context", Json.obj("access_token", c.token.token),
				"resources", rateLimits.status(c.user.id, families)));
	}
}
