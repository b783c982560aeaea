/*
 * Finds a Twitlonger post id in a tweet and asks the read API for that post as XML. It returns the
 * post's content as a new linkified StringUrlSpan, or the original text when no id is found or the
 * fetch, parse or content fails. Unlike TMIApi, the answer is parsed with Jsoup's XML parser
 * rather than as HTML.
 */
package com.bridavik.net.legacytasks;

import android.text.style.URLSpan;

import com.bridavik.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.ui.MyLinkify;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands a tweet shortened by Twitlonger: the tweet links to tl.gd/ID or twitlonger.com/show/ID,
 * and the full text is read from Twitlonger's read API. Blocks on the network, so call it off the
 * UI thread.
 */
public class TwitlongerApi {

	private static final String TAG = "TwitlongerApi";

	/**
	 * Matches a Twitlonger link in tweet text or in a link target; group 1 is the post id.
	 */
	public static final Pattern TWITLONGER_PATTERN = Pattern.compile("(?i)(?:tl\\.gd|twitlonger\\.com/show)/([A-Za-z0-9_]+)");

	/**
	 * The setting bridavik.twitlonger.url points the read API at another server (a stand-in); by
	 * default it is www.twitlonger.com.
	 */
	private static String readUrl() {
		// The id is appended directly after /api_read/, so the property should hold only the
		// server root.
		return System.getProperty("bridavik.twitlonger.url", "https://www.twitlonger.com") + "/api_read/";
	}

	/**
	 * The full text of the post the tweet links to, with its links made clickable. When the post
	 * cannot be found or read, the text is returned unchanged.
	 */
	public StringUrlSpan get(StringUrlSpan text) {
		String id = findPostId(text);
		if (id == null) {
			return text;
		}
		try {
			String response = HttpTransport.httpGetString(readUrl() + id, null, null);
			// The XML parser keeps tag names as sent, and post > content matches only a content
			// element directly inside a post element.
			Document doc = Jsoup.parse(response, "", Parser.xmlParser());
			Element content = doc.select("post > content").first();
			// text() collapses whitespace, so line breaks in the post become spaces. Blank content
			// keeps the short tweet.
			if (content == null || content.text().trim().length() == 0) {
				return text;
			}
			StringUrlSpan expanded = new StringUrlSpan(content.text().trim(), null);
			MyLinkify.addLinks(expanded);
			return expanded;
		} catch (Exception e) {
			UCLogger.e(TAG, "Twitlonger post " + id + " could not be read", e);
			return text;
		}
	}

	/**
	 * Link targets are searched first, since the shown link text may be cut short.
	 */
	private static String findPostId(StringUrlSpan text) {
		for (URLSpan span : text.getSpans()) {
			if (span.getURL() != null) {
				Matcher m = TWITLONGER_PATTERN.matcher(span.getURL());
				// Both link forms share group 1; for example, a target ending in /show/Xy9 yields
				// Xy9.
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		Matcher m = TWITLONGER_PATTERN.matcher(text.toString());
		return m.find() ? m.group(1) : null;
	}
}
