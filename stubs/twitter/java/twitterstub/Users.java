// Part of the Twitter API stand-in (see TwitterStub): the user, account, friendship, follower, block and mute routes.
package twitterstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Users and relationships: users/*, account/*, friendships/*, followers, friends, blocks, mutes. */
final class Users {

	private final State state;

	Users(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/1.1/users/show.json", true, this::show);
		r.on("GET", "/1.1/users/lookup.json", true, this::lookup);
		r.on("GET", "/1.1/users/search.json", true, this::search);
		r.on("GET", "/1.1/users/profile_banner.json", true, this::profileBanner);
		r.on("GET", "/1.1/users/suggestions.json", true, this::suggestions);
		r.on("GET", "/1.1/users/suggestions/:slug.json", true, this::suggestion);
		r.on("POST", "/1.1/users/report_spam.json", true, this::reportSpam);
		r.on("GET", "/1.1/account/verify_credentials.json", true, this::verifyCredentials);
		r.on("POST", "/1.1/account/update_profile.json", true, this::updateProfile);
		r.on("POST", "/1.1/account/update_profile_image.json", true, this::updateProfileImage);
		r.on("POST", "/1.1/account/update_profile_banner.json", true, this::updateProfileBanner);
		r.on("GET", "/1.1/friendships/show.json", true, this::friendship);
		r.on("GET", "/1.1/friendships/lookup.json", true, this::friendshipLookup);
		r.on("POST", "/1.1/friendships/create.json", true, this::follow);
		r.on("POST", "/1.1/friendships/destroy.json", true, this::unfollow);
		r.on("GET", "/1.1/followers/ids.json", true, c -> ids(c, true));
		r.on("GET", "/1.1/friends/ids.json", true, c -> ids(c, false));
		r.on("POST", "/1.1/blocks/create.json", true, this::block);
		r.on("POST", "/1.1/blocks/destroy.json", true, this::unblock);
		r.on("POST", "/1.1/mutes/users/create.json", true, this::mute);
		r.on("POST", "/1.1/mutes/users/destroy.json", true, this::unmute);
		r.on("GET", "/1.1/mutes/users/list.json", true, this::mutes);
	}

	/** The user the id or screen name parameter names; the caller when neither is given. */
	static State.User target(State state, Call c, String idParam, String nameParam) {
		if (c.param(idParam) != null) {
			return state.user(c.longParam(idParam, 0));
		}
		if (c.param(nameParam) != null) {
			return state.byName(c.param(nameParam));
		}
		return c.user;
	}

	/** The user a change applies to (user_id or screen_name), which must exist. */
	private State.User required(Call c) {
		State.User u = c.param("user_id") == null && c.param("screen_name") == null ? null : target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 108, "Cannot find specified user.");
		}
		return u;
	}

	/** One entry of a comma separated user_id or screen_name parameter; null if no such user. */
	private State.User listed(String key, String value) {
		if (key.equals("screen_name")) {
			return state.byName(value);
		}
		return value.matches("\\d+") ? state.user(Long.parseLong(value)) : null;
	}

	/**
	 * A page of a cursored collection. Cursor -1 (or none) is the start; a positive cursor is the
	 * offset of the next page, a negative one (-offset - 1) of a previous page; 0 marks the end.
	 */
	static Map<String, Object> cursored(Call c, String key, List<?> items, int dflt, int max) {
		long cursor = c.longParam("cursor", -1);
		int count = c.count(dflt, max);
		int from = (int) Math.min(cursor < 0 ? -cursor - 1 : cursor == 0 ? items.size() : cursor, items.size());
		int to = Math.min(from + count, items.size());
		long next = to < items.size() ? to : 0;
		long previous = from == 0 ? 0 : -Math.max(from - count, 0) - 1;
		return Json.obj(key, new ArrayList<>(items.subList(from, to)), "next_cursor", next, "next_cursor_str", String.valueOf(next),
				"previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
	}

	private Render render(Call c) {
		return new Render(state, c.user, c.extended());
	}

	private void show(Call c) {
		State.User u = c.param("user_id") == null && c.param("screen_name") == null ? null : target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 50, "User not found.");
		}
		c.json(render(c).user(u, !c.flag("skip_status", false)));
	}

	private void lookup(Call c) {
		List<Object> out = new ArrayList<>();
		for (String key : new String[] { "user_id", "screen_name" }) {
			if (c.param(key) == null) {
				continue;
			}
			for (String v : c.param(key).split(",")) {
				v = v.trim();
				if (v.isEmpty()) {
					continue;
				}
				State.User u = listed(key, v);
				if (u != null && out.size() < 100) {
					out.add(render(c).user(u, !c.flag("skip_status", false)));
				}
			}
		}
		if (out.isEmpty()) {
			throw new Call.Fail(404, 17, "No user matches for specified terms.");
		}
		c.json(out);
	}

	private void search(Call c) {
		String q = c.param("q") == null ? "" : c.param("q").trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
		if (q.isEmpty()) {
			throw new Call.Fail(400, 25, "Query parameters are missing.");
		}
		List<State.User> found = new ArrayList<>();
		for (State.User u : state.users.values()) {
			if (u.screenName.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q)) {
				found.add(u);
			}
		}
		int count = c.count(20, 20);
		int from = (int) Math.min((Math.max(c.longParam("page", 1), 1) - 1) * count, found.size());
		List<Object> out = new ArrayList<>();
		for (State.User u : found.subList(from, Math.min(from + count, found.size()))) {
			out.add(render(c).user(u, true));
		}
		c.json(out);
	}

	private void profileBanner(Call c) {
		State.User u = target(state, c, "user_id", "screen_name");
		String banner = u == null ? null : render(c).banner(u);
		if (banner == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		Map<String, Object> sizes = Json.obj();
		for (String size : new String[] { "ipad", "ipad_retina", "web", "web_retina", "mobile", "mobile_retina", "300x100", "600x200", "1500x500" }) {
			int[] wh = Media.bannerSize(size);
			sizes.put(size, Json.obj("h", wh[1], "w", wh[0], "url", banner + "/" + size));
		}
		c.json(Json.obj("sizes", sizes));
	}

	private void suggestions(Call c) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> s : state.suggestions) {
			out.add(Json.obj("name", s.get("name"), "slug", s.get("slug"), "size", ((List<?>) s.get("users")).size()));
		}
		c.json(out);
	}

	private void suggestion(Call c) {
		for (Map<String, Object> s : state.suggestions) {
			if (s.get("slug").equals(c.param("slug"))) {
				List<Object> users = new ArrayList<>();
				for (Object id : (List<?>) s.get("users")) {
					users.add(render(c).user(state.user((Long) id), true));
				}
				c.json(Json.obj("name", s.get("name"), "slug", s.get("slug"), "size", users.size(), "users", users));
				return;
			}
		}
		throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
	}

	private void reportSpam(Call c) {
		State.User u = c.param("user_id") == null && c.param("screen_name") == null ? null : target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		if (c.flag("perform_block", true)) {
			block(c.user, u);
		}
		c.json(render(c).user(u, false));
	}

	private void verifyCredentials(Call c) {
		c.json(render(c).user(c.user, !c.flag("skip_status", false)));
	}

	private void updateProfile(Call c) {
		State.User me = c.user;
		if (c.param("name") != null) {
			if (c.param("name").length() > 50) {
				throw new Call.Fail(403, 120, "Account update failed: Name is too long (maximum is 50 characters).");
			}
			me.name = c.param("name");
		}
		// Twitter caps location at 30 characters, but this stub stores any length.
		if (c.param("location") != null) {
			me.location = c.param("location");
		}
		String description = c.param("description") != null ? c.param("description") : me.description.text;
		String url = me.url == null ? null : (String) me.url.urls.get(0).get("expanded_url");
		if (c.param("url") != null) {
			url = c.param("url");
		}
		if (description.length() > 160) {
			throw new Call.Fail(403, 120, "Account update failed: Description is too long (maximum is 160 characters).");
		}
		state.profile(me, description, url);
		c.json(render(c).user(me, true));
	}

	private void updateProfileImage(Call c) {
		if (!c.files.containsKey("image")) {
			throw new Call.Fail(400, 38, "image parameter is missing.");
		}
		// The uploaded image is never read; only the version counter changes. Twitter stores the
		// new picture and serves it.
		c.user.avatarVersion++;
		c.json(render(c).user(c.user, true));
	}

	private void updateProfileBanner(Call c) {
		if (!c.files.containsKey("banner")) {
			throw new Call.Fail(400, 38, "banner parameter is missing.");
		}
		// As with the profile image, the banner's bytes are ignored and only the version counter
		// moves.
		c.user.bannerVersion++;
		c.empty(201);
	}

	private Map<String, Object> relation(State.User u, State.User other, boolean source) {
		Map<String, Object> json = Json.obj("id", u.id, "id_str", String.valueOf(u.id), "screen_name", u.screenName,
				"following", state.follows.has(u.id, other.id), "followed_by", state.follows.has(other.id, u.id),
				"following_received", state.pending.has(other.id, u.id), "following_requested", state.pending.has(u.id, other.id));
		if (source) {
			// These flags are fixed: live_following, notifications_enabled, all_replies and
			// marked_spam are always false, and want_retweets is always true. Twitter reports the
			// source user's actual settings for them.
			json.put("live_following", false);
			json.put("notifications_enabled", false);
			json.put("can_dm", Messages.canMessage(state, u, other));
			json.put("blocking", state.blocks.has(u.id, other.id));
			json.put("blocked_by", state.blocks.has(other.id, u.id));
			json.put("muting", state.mutes.has(u.id, other.id));
			json.put("want_retweets", true);
			json.put("all_replies", false);
			json.put("marked_spam", false);
		}
		return json;
	}

	private void friendship(Call c) {
		State.User source = target(state, c, "source_id", "source_screen_name");
		State.User target = c.param("target_id") == null && c.param("target_screen_name") == null ? null
				: target(state, c, "target_id", "target_screen_name");
		if (source == null || target == null) {
			throw new Call.Fail(404, 50, "User not found.");
		}
		c.json(Json.obj("relationship", Json.obj("source", relation(source, target, true), "target", relation(target, source, false))));
	}

	private void friendshipLookup(Call c) {
		List<Object> out = new ArrayList<>();
		for (String key : new String[] { "user_id", "screen_name" }) {
			if (c.param(key) == null) {
				continue;
			}
			// Twitter accepts at most 100 users per friendships/lookup call, but no cap is applied
			// here.
			for (String v : c.param(key).split(",")) {
				State.User u = listed(key, v.trim());
				if (u == null) {
					continue;
				}
				List<String> connections = new ArrayList<>();
				if (state.follows.has(c.user.id, u.id)) {
					connections.add("following");
				}
				if (state.pending.has(c.user.id, u.id)) {
					connections.add("following_requested");
				}
				if (state.follows.has(u.id, c.user.id)) {
					connections.add("followed_by");
				}
				if (state.blocks.has(c.user.id, u.id)) {
					connections.add("blocking");
				}
				if (state.mutes.has(c.user.id, u.id)) {
					connections.add("muting");
				}
				if (connections.isEmpty()) {
					connections.add("none");
				}
				out.add(Json.obj("name", u.name, "screen_name", u.screenName, "id", u.id, "id_str", String.valueOf(u.id), "connections", connections));
			}
		}
		c.json(out);
	}

	private void follow(Call c) {
		State.User u = required(c);
		if (u.id == c.user.id) {
			throw new Call.Fail(403, 158, "You can't follow yourself.");
		}
		if (state.blocks.has(u.id, c.user.id)) {
			throw new Call.Fail(403, 162, "You have been blocked from following this account at the request of the user.");
		}
		if (!state.follows.has(c.user.id, u.id)) {
			if (u.isProtected) {
				state.pending.add(c.user.id, u.id);
			} else {
				state.follows.add(c.user.id, u.id);
			}
		}
		c.json(render(c).user(u, false));
	}

	private void unfollow(Call c) {
		State.User u = required(c);
		state.follows.remove(c.user.id, u.id);
		state.pending.remove(c.user.id, u.id);
		c.json(render(c).user(u, false));
	}

	private void ids(Call c, boolean followers) {
		State.User u = target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		if (!state.canSee(c.user, u)) {
			throw new Call.Fail(401, 0, "Not authorized.");
		}
		c.json(cursored(c, "ids", followers ? state.follows.to(u.id) : state.follows.from(u.id), 5000, 5000));
	}

	/** Blocking also ends following either way, as on Twitter. */
	private void block(State.User blocker, State.User blocked) {
		state.blocks.add(blocker.id, blocked.id);
		state.follows.remove(blocker.id, blocked.id);
		state.follows.remove(blocked.id, blocker.id);
		state.pending.remove(blocker.id, blocked.id);
		state.pending.remove(blocked.id, blocker.id);
	}

	private void block(Call c) {
		State.User u = required(c);
		block(c.user, u);
		c.json(render(c).user(u, !c.flag("skip_status", false)));
	}

	private void unblock(Call c) {
		State.User u = required(c);
		state.blocks.remove(c.user.id, u.id);
		c.json(render(c).user(u, !c.flag("skip_status", false)));
	}

	private void mute(Call c) {
		State.User u = required(c);
		if (u.id == c.user.id) {
			throw new Call.Fail(403, 271, "You can't mute yourself.");
		}
		state.mutes.add(c.user.id, u.id);
		c.json(render(c).user(u, false));
	}

	private void unmute(Call c) {
		State.User u = required(c);
		if (!state.mutes.remove(c.user.id, u.id)) {
			throw new Call.Fail(403, 272, "You are not muting the specified user.");
		}
		c.json(render(c).user(u, false));
	}

	private void mutes(Call c) {
		List<Object> users = new ArrayList<>();
		for (long id : state.mutes.from(c.user.id)) {
			users.add(render(c).user(state.user(id), !c.flag("skip_status", false)));
		}
		c.json(cursored(c, "users", users, 20, 200));
	}
}
