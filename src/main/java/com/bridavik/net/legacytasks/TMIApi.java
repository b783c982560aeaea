/*
 * Finds a post id in a tweet, fetches that post's HTML page and returns the page's declared
 * description as a new linkified StringUrlSpan. findPostId supplies the id, get does the fetch and
 * parse with Jsoup, and every miss or error falls back to the original text.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands a tweet shortened by tmi.me: the tweet links to tmi.me/ID, and the full text is taken
 * from the description the post's page declares (og:description, else the description meta
 * tag). Blocks on the network, so call it off the UI thread.
 */
public class TMIApi {

	private static final String TAG = "TMIApi";

	/**
	 * Matches a tmi.me link in tweet text or in a link target; group 1 is the post id.
	 */
	public static final Pattern TMI_API_PATTERN = Pattern.compile("(?i)tmi\\.me/([A-Za-z0-9_]+)");

	/**
	 * The setting bridavik.tmi.url points the posts at another server (a stand-in); by default
	 * they are read from tmi.me.
	 */
	private static String postUrl() {
		// The id is appended after the added '/', so the property should hold the server root
		// without a trailing slash.
		return System.getProperty("bridavik.tmi.url", "https://tmi.me") + "/";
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
		String url = postUrl() + id;
		try {
			String response = HttpTransport.httpGetString(url, null, null);
			// The page URL is passed as the base URI, so relative references in the document
			// resolve against it.
			Document doc = Jsoup.parse(response, url);
			// og:description wins when both tags exist. first() gives null when nothing matches.
			Element description = doc.select("meta[property=og:description]").first();
			if (description == null) {
				description = doc.select("meta[name=description]").first();
			}
			// A tag whose content is empty or blank counts as missing, so the short text is kept.
			if (description == null || description.attr("content").trim().length() == 0) {
				return text;
			}
			StringUrlSpan expanded = new StringUrlSpan(description.attr("content").trim(), null);
			MyLinkify.addLinks(expanded);
			return expanded;
		} catch (Exception e) {
			UCLogger.e(TAG, "tmi.me post " + id + " could not be read", e);
			return text;
		}
	}

	/**
	 * Link targets are searched first, since the shown link text may be cut short.
	 */
	private static String findPostId(StringUrlSpan text) {
		for (URLSpan span : text.getSpans()) {
			if (span.getURL() != null) {
				Matcher m = TMI_API_PATTERN.matcher(span.getURL());
				// find() searches anywhere in the URL. The id stops at the first character that is
				// not a letter, digit or underscore, so a target ending in /Ab_3?x gives Ab_3.
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		Matcher m = TMI_API_PATTERN.matcher(text.toString());
		return m.find() ? m.group(1) : null;
	}
}
