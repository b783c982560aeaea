/*
 * Finds links in tweet text and marks them with MyURLSpan spans. Five scans add candidates to one
 * list: scheme links, e-mail addresses, scheme-less links, and twitter-text's mentions and
 * hashtags. pruneOverlaps() then keeps the earliest, longest candidate out of each overlapping
 * group. Only candidates with no URLSpan already in their range get a span.
 */
package com.solronex.ui;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import com.twitter.twittertext.Extractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Like android.text.util.Linkify, but with the patterns of this app: web links, e-mail addresses,
 * @mentions and #hashtags of tweet text become MyURLSpan spans.
 */
public class MyLinkify {

	/**
	 * A host name whose last label (the top-level domain) has at least two letters, e.g.
	 * "t.co" or "www.example.com", or an IPv4 address. It must not run on into a longer word or
	 * an e-mail address's "@", so "example.comx1" and the "bob.smith" of "bob.smith@x.org" give
	 * no host.
	 */
	private static final String HOST = "(?:(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}\\-]*[\\p{L}\\p{N}])?\\.)+\\p{L}{2,63}"
			+ "|(?:\\d{1,3}\\.){3}\\d{1,3})(?![\\p{L}\\p{N}_\\-@])";

	/**
	 * The optional colon and port, with one to five digits, e.g. ":8080".
	 */
	private static final String PORT = "(?::\\d{1,5})?";

	/**
	 * Path, query and fragment. Trailing punctuation such as the full stop closing a sentence is
	 * left out, and so is an ellipsis, which marks a cut-off link.
	 */
	private static final String PATH = "(?:[/?#](?:[^\\s<>\"\u2026]*[^\\s<>\"\u2026.,;:!?'()\\[\\]{}])?)?";

	/**
	 * Only http, https and ftp count as schemes, ignoring case through the (?i) flag where it is
	 * used.
	 */
	private static final String SCHEME = "(?:https?|ftp)://";

	/**
	 * A web link with its scheme, e.g. "https://t.co/abc". The whole match is the link.
	 */
	public static final Pattern WEB_URL_PATTERN = Pattern.compile("(?i)\\b" + SCHEME + HOST + PORT + PATH);

	/**
	 * A web link by host and path, e.g. "t.co/abc" or "example.com". In running text a scheme in
	 * front is not part of the match, so "see https://t.co/abc" gives "t.co/abc". A string that is
	 * nothing but one link may start with its scheme, so "http://example.com" as a whole matches.
	 * A host right after a letter, digit, '@' or '.' is not matched, so e-mail domains are skipped.
	 */
	public static final Pattern WEB_URL_PATTERN2 = Pattern.compile("(?i)(?:\\A" + SCHEME + "(?=\\S+\\z))?"
			+ "(?<![\\p{L}\\p{N}_@.\\-])" + HOST + PORT + PATH);

	/**
	 * The platform's e-mail pattern. A match gets "mailto:" put in front of it.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

	/**
	 * Adds a MyURLSpan for every web link, e-mail address, @mention and #hashtag in text. The span
	 * URL is the full link ("http://" is put in front of a link without a scheme), "mailto:" and
	 * the address, "@" and the screen name, or "#" and the tag. Where two matches overlap, the
	 * one starting first wins, or the longer one if both start together. Text already covered by a
	 * URLSpan is left alone. Returns whether any link was added.
	 */
	public static final boolean addLinks(Spannable text) {
		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
		// The matchers and the Extractor read the plain string. Spans are then set on the
		// Spannable at the same indices.
		String s = text.toString();

		Matcher m = WEB_URL_PATTERN.matcher(s);
		while (m.find()) {
			// For a scheme link the whole match, scheme included, is the span URL.
			addLink(links, m.start(), m.end(), m.group());
		}
		m = EMAIL_ADDRESS_PATTERN.matcher(s);
		while (m.find()) {
			addLink(links, m.start(), m.end(), "mailto:" + m.group());
		}
		m = WEB_URL_PATTERN2.matcher(s);
		while (m.find()) {
			String url = m.group();
			addLink(links, m.start(), m.end(), url.contains("://") ? url : "http://" + url);
		}
		Extractor extractor = new Extractor();
		for (Extractor.Entity entity : extractor.extractMentionedScreennamesWithIndices(s)) {
			// The span URL is "@" plus the screen name the Extractor returns.
			addLink(links, entity.getStart(), entity.getEnd(), "@" + entity.getValue());
		}
		for (Extractor.Entity entity : extractor.extractHashtagsWithIndices(s)) {
			// The span URL is "#" plus the tag the Extractor returns.
			addLink(links, entity.getStart(), entity.getEnd(), "#" + entity.getValue());
		}

		pruneOverlaps(links);

		boolean added = false;
		for (LinkSpec link : links) {
			// A candidate that already has a URLSpan in its range is skipped. Links set by earlier
			// code are not covered twice.
			if (text.getSpans(link.start, link.end, URLSpan.class).length == 0) {
				text.setSpan(new MyURLSpan(link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				added = true;
			}
		}
		return added;
	}

	private static void addLink(ArrayList<LinkSpec> links, int start, int end, String url) {
		LinkSpec link = new LinkSpec();
		link.start = start;
		link.end = end;
		link.url = url;
		links.add(link);
	}

	/**
	 * Sorts the links by start, longer first on a tie, and drops every link that overlaps one kept
	 * before it.
	 */
	private static void pruneOverlaps(ArrayList<LinkSpec> links) {
		// Sorted by start; when two start together, the longer one comes first so that it is kept.
		Collections.sort(links, new Comparator<LinkSpec>() {
			@Override
			public int compare(LinkSpec a, LinkSpec b) {
				if (a.start != b.start) {
					// Starts are non-negative string indices, so the subtraction cannot overflow.
					return a.start - b.start;
				}
				return b.end - a.end;
			}
		});
		int i = 0;
		while (i < links.size() - 1) {
			// Each candidate is compared only with the last one kept. For example, [0,10], [0,5],
			// [8,12], [12,15] keep [0,10] and [12,15], because 12 is not less than 10.
			if (links.get(i + 1).start < links.get(i).end) {
				links.remove(i + 1);
			}
			else {
				i++;
			}
		}
	}
}
