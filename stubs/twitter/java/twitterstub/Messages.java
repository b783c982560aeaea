// Part of the Twitter API stand-in (see TwitterStub): the direct message events routes (list, new, destroy).
package twitterstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Direct messages through the events API: list, new, destroy. */
final class Messages {

	private static final int MAX_TEXT = 10_000;

	private final State state;

	Messages(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/1.1/direct_messages/events/list.json", true, this::list);
		r.on("POST", "/1.1/direct_messages/events/new.json", true, this::send);
		r.on("DELETE", "/1.1/direct_messages/events/destroy.json", true, this::destroy);
	}

	/** The messages a user sent or received and has not deleted, newest first. */
	static List<State.Dm> visible(State state, long userId) {
		List<State.Dm> out = new ArrayList<>();
		// Every message ever sent is listed, whatever its age, whereas Twitter's events list
		// returns only the last 30 days.
		for (State.Dm dm : state.dms.descendingMap().values()) {
			if ((dm.senderId == userId || dm.recipientId == userId) && !dm.deletedFor.contains(userId)) {
				out.add(dm);
			}
		}
		return out;
	}

	/** Twitter lets you message yourself and those who follow you, unless they block you. */
	static boolean canMessage(State state, State.User from, State.User to) {
		return from.id == to.id || (state.follows.has(to.id, from.id) && !state.blocks.has(to.id, from.id));
	}

	static State.Dm send(State state, State.User from, State.User to, String text, long mediaId) {
		State.Dm dm = new State.Dm();
		dm.id = state.nextId();
		dm.senderId = from.id;
		dm.recipientId = to.id;
		dm.createdAt = System.currentTimeMillis();
		dm.mediaId = mediaId;
		dm.entities = Entities.parse(state, "", text, mediaId != 0);
		dm.text = dm.entities.text;
		state.dms.put(dm.id, dm);
		return dm;
	}

	private void list(Call c) {
		List<State.Dm> all = visible(state, c.user.id);
		int from = 0;
		try {
			// The cursor here is a plain offset into the newest-first list, clamped to its size,
			// whereas Twitter's cursors are opaque strings; a client that only passes back
			// next_cursor works with both.
			from = c.param("cursor") == null ? 0 : Math.max(0, Math.min(Integer.parseInt(c.param("cursor")), all.size()));
		} catch (NumberFormatException e) {
			throw new Call.Fail(400, 214, "cursor: invalid value.");
		}
		int to = Math.min(from + c.count(20, 50), all.size());
		Render r = new Render(state, c.user, true);
		List<Object> events = new ArrayList<>();
		for (State.Dm dm : all.subList(from, to)) {
			events.add(r.dm(dm));
		}
		Map<String, Object> json = Json.obj("events", events);
		if (to < all.size()) {
			json.put("next_cursor", String.valueOf(to));
		}
		c.json(json);
	}

	private State.Dm find(Call c) {
		for (State.Dm dm : visible(state, c.user.id)) {
			if (String.valueOf(dm.id).equals(c.param("id"))) {
				return dm;
			}
		}
		throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
	}

	@SuppressWarnings("unchecked")
	private void send(Call c) {
		Map<String, Object> create;
		String recipient;
		Map<String, Object> data;
		try {
			Map<String, Object> event = (Map<String, Object>) ((Map<String, Object>) Json.parse(new String(c.body, StandardCharsets.UTF_8))).get("event");
			if (!"message_create".equals(event.get("type"))) {
				throw new Call.Fail(400, 214, "event.type: invalid value.");
			}
			create = (Map<String, Object>) event.get("message_create");
			recipient = String.valueOf(((Map<String, Object>) create.get("target")).get("recipient_id"));
			data = (Map<String, Object>) create.get("message_data");
		} catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
			throw new Call.Fail(400, 214, "Invalid event.");
		}
		State.User to = recipient.matches("\\d+") ? state.user(Long.parseLong(recipient)) : null;
		if (to == null) {
			throw new Call.Fail(404, 108, "Cannot find specified user.");
		}
		if (!canMessage(state, c.user, to)) {
			throw new Call.Fail(403, 349, "You cannot send messages to this user.");
		}
		String text = data.get("text") == null ? "" : String.valueOf(data.get("text"));
		if (text.length() > MAX_TEXT) {
			throw new Call.Fail(403, 354, "The text of your direct message is over the max character limit.");
		}
		long mediaId = 0;
		Map<String, Object> attachment = (Map<String, Object>) data.get("attachment");
		if (attachment != null) {
			Object id = ((Map<String, Object>) attachment.get("media")).get("id");
			State.Media m = String.valueOf(id).matches("\\d+") ? state.media.get(Long.parseLong(String.valueOf(id))) : null;
			if (m == null || m.ownerId != c.user.id || !m.finalized) {
				throw new Call.Fail(400, 324, "Invalid media id " + id + ".");
			}
			mediaId = m.id;
		}
		if (text.trim().isEmpty() && mediaId == 0) {
			throw new Call.Fail(400, 214, "event.message_create.message_data.text: missing value.");
		}
		c.json(Json.obj("event", new Render(state, c.user, true).dm(send(state, c.user, to, text, mediaId))));
	}

	private void destroy(Call c) {
		find(c).deletedFor.add(c.user.id);
		c.empty(204);
	}
}
