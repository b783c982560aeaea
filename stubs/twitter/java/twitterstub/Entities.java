// Part of the Twitter API stand-in (see TwitterStub): the t.co links and entities Twitter makes of a tweet's or message's text.
package twitterstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Twitter does to the text of a tweet or direct message: links become t.co links, and
 * @mentions of existing users, #hashtags and links become entities whose indices count code
 * points, as Twitter's do.
 */
final class Entities {

	private static final Pattern URL = Pattern.compile("https?://\\S+?(?=[.,;:!?)\\]'\"]*(\\s|$))");
	private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@(\\w{1,15})", Pattern.UNICODE_CHARACTER_CLASS);
	private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&#])#(\\w*\\p{L}\\w*)", Pattern.UNICODE_CHARACTER_CLASS);
	/** A link counts as 23 characters, whatever its length. */
	private static final int LINK_WEIGHT = 23;

	String text;
	int displayStart, displayEnd;
	List<Map<String, Object>> mentions = new ArrayList<>(), hashtags = new ArrayList<>(), urls = new ArrayList<>();
	String mediaTco;
	int[] mediaIndices;

	/**
	 * @param prefix text before the body that stays outside the display range (a reply's
	 *            mentions)
	 * @param withMedia appends one t.co link standing for the attached media
	 */
	static Entities parse(State state, String prefix, String body, boolean withMedia) {
		Entities e = new Entities();
		StringBuilder sb = new StringBuilder(prefix);
		List<Object[]> links = new ArrayList<>();
		Matcher m = URL.matcher(body);
		int last = 0;
		while (m.find()) {
			sb.append(body, last, m.start());
			String tco = state.tco();
			links.add(new Object[] { sb.length(), tco, m.group() });
			sb.append(tco);
			last = m.end();
		}
		sb.append(body.substring(last));
		String shown = sb.toString();
		e.displayStart = prefix.codePointCount(0, prefix.length());
		e.displayEnd = shown.codePointCount(0, shown.length());
		if (withMedia) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			e.mediaTco = state.tco();
			int start = sb.codePointCount(0, sb.length());
			sb.append(e.mediaTco);
			e.mediaIndices = new int[] { start, start + e.mediaTco.length() };
		}
		e.text = sb.toString();
		for (Object[] link : links) {
			int start = (Integer) link[0];
			String tco = (String) link[1];
			String expanded = (String) link[2];
			e.urls.add(Json.obj("url", tco, "expanded_url", expanded, "display_url", display(expanded),
					"indices", e.indices(start, start + tco.length())));
		}
		m = MENTION.matcher(shown);
		while (m.find()) {
			State.User u = state.byName(m.group(1));
			if (u != null) {
				e.mentions.add(Json.obj("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", String.valueOf(u.id),
						"indices", e.indices(m.start(), m.end())));
			}
		}
		m = HASHTAG.matcher(shown);
		while (m.find()) {
			e.hashtags.add(Json.obj("text", m.group(1), "indices", e.indices(m.start(), m.end())));
		}
		return e;
	}

	/** The length Twitter's 280 limit applies to: code points, each link counted as 23. */
	static int weightedLength(String body) {
		Matcher m = URL.matcher(body);
		int length = body.codePointCount(0, body.length());
		while (m.find()) {
			length += LINK_WEIGHT - m.group().codePointCount(0, m.group().length());
		}
		return length;
	}

	/** A link as Twitter shows it: no scheme, no www., cut at 26 characters. */
	static String display(String url) {
		String d = url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
		return d.length() > 26 ? d.substring(0, 26) + "\u2026" : d;
	}

	private List<Integer> indices(int charStart, int charEnd) {
		return List.of(text.codePointCount(0, charStart), text.codePointCount(0, charEnd));
	}
}
