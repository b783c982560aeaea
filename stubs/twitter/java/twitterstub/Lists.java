// Part of the Twitter API stand-in (see TwitterStub): the lists routes (lists/list, lists/memberships, lists/statuses).
package twitterstub;

import java.util.ArrayList;
import java.util.List;

/** Lists: the lists of a user, memberships and a list's timeline. */
final class Lists {

	private final State state;

	Lists(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/1.1/lists/list.json", true, this::list);
		r.on("GET", "/1.1/lists/memberships.json", true, this::memberships);
		r.on("GET", "/1.1/lists/statuses.json", true, this::statuses);
	}

	/** A private list is only there for its owner. */
	private boolean visible(State.UserList l, State.User viewer) {
		return l.isPublic || l.ownerId == viewer.id;
	}

	/** The list named by list_id, or by slug with owner_screen_name or owner_id. */
	private State.UserList find(Call c) {
		State.UserList found = null;
		if (c.param("list_id") != null) {
			found = state.lists.get(c.longParam("list_id", 0));
		} else if (c.param("slug") != null) {
			State.User owner = c.param("owner_id") != null ? state.user(c.longParam("owner_id", 0)) : state.byName(c.param("owner_screen_name"));
			for (State.UserList l : state.lists.values()) {
				if (owner != null && l.ownerId == owner.id && l.slug.equalsIgnoreCase(c.param("slug"))) {
					found = l;
				}
			}
		}
		if (found == null || !visible(found, c.user)) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		return found;
	}

	private List<Object> render(Call c, List<State.UserList> lists) {
		Render r = new Render(state, c.user, true);
		List<Object> out = new ArrayList<>();
		for (State.UserList l : lists) {
			out.add(r.list(l));
		}
		return out;
	}

	private State.User owner(Call c) {
		State.User u = Users.target(state, c, "user_id", "screen_name");
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		return u;
	}

	/** Lists the user owns or subscribes to; subscriptions first unless reverse=true. */
	private void list(Call c) {
		State.User u = owner(c);
		List<State.UserList> owned = new ArrayList<>();
		for (State.UserList l : state.lists.values()) {
			if (l.ownerId == u.id && visible(l, c.user)) {
				owned.add(l);
			}
		}
		List<State.UserList> lists = new ArrayList<>(subscribed(u, c.user));
		lists.addAll(c.flag("reverse", false) ? 0 : lists.size(), owned);
		c.json(render(c, lists.subList(0, Math.min(100, lists.size()))));
	}

	private List<State.UserList> subscribed(State.User u, State.User viewer) {
		List<State.UserList> out = new ArrayList<>();
		for (long id : state.subscribers.to(u.id)) {
			State.UserList l = state.lists.get(id);
			if (visible(l, viewer)) {
				out.add(l);
			}
		}
		return out;
	}

	private void memberships(Call c) {
		State.User u = owner(c);
		List<State.UserList> lists = new ArrayList<>();
		for (long id : state.members.to(u.id)) {
			State.UserList l = state.lists.get(id);
			if (visible(l, c.user) && (!c.flag("filter_to_owned_lists", false) || l.ownerId == c.user.id)) {
				lists.add(l);
			}
		}
		c.json(Users.cursored(c, "lists", render(c, lists), 20, 1000));
	}

	/** Tweets of the list's members; retweets only with include_rts. */
	private void statuses(Call c) {
		State.UserList l = find(c);
		List<Long> members = state.members.from(l.id);
		boolean retweets = c.flag("include_rts", false);
		List<State.Tweet> candidates = new ArrayList<>();
		for (State.Tweet t : state.tweets.descendingMap().values()) {
			State.Tweet target = t.retweetOf != 0 ? state.tweets.get(t.retweetOf) : t;
			if (members.contains(t.userId) && (retweets || t.retweetOf == 0)
					&& state.canSee(c.user, state.user(t.userId)) && state.canSee(c.user, state.user(target.userId))) {
				candidates.add(t);
			}
		}
		c.json(Statuses.render(c, state, Statuses.page(c, candidates, 20, 200)));
	}
}
