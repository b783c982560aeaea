package com.bridavik.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Display text of a tweet or message with its link spans. The spans can be stored apart from the
 * text as span data (see getSpanData) and put back on the same text by the constructor, and the
 * whole object survives a parcel round trip.
 */
public class StringUrlSpan extends SpannableString implements Parcelable {

	private static final String TYPE_INFO = "info";
	private static final String TYPE_LINK = "link";
	private static final String TYPE_URL = "url";

	private static final String KEY_START = "start";
	private static final String KEY_END = "end";
	private static final String KEY_FLAGS = "flags";
	private static final String KEY_TYPE = "type";
	private static final String KEY_URL = "url";
	private static final String KEY_DISPLAY = "display";
	private static final String KEY_CLICK = "click";

	/**
	 * The HTML escapes Twitter puts into tweet text, each followed by the character it stands for.
	 */
	private static final String[][] ESCAPES = { { "&amp;", "&" }, { "&lt;", "<" }, { "&gt;", ">" } };

	/**
	 * spanData is what getSpanData returned for this same text; null or empty gives plain text.
	 * Span data that cannot be read is dropped and the text stays without links.
	 */
	public StringUrlSpan(CharSequence text, String spanData) {
		super(text);
		if (TextUtils.isEmpty(spanData)) {
			return;
		}
		try {
			JSONArray array = new JSONArray(spanData);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				String type = item.getString(KEY_TYPE);
				String url = item.optString(KEY_URL, null);
				URLSpan span;
				if (TYPE_INFO.equals(type)) {
					span = new StringSpanInfo(url, item.optString(KEY_DISPLAY, ""), item.optString(KEY_CLICK, null));
				}
				else if (TYPE_LINK.equals(type)) {
					span = new MyURLSpan(url);
				}
				else {
					span = new URLSpan(url);
				}
				setSpan(span, item.getInt(KEY_START), item.getInt(KEY_END), item.getInt(KEY_FLAGS));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All link spans of the text, ordered by where they start.
	 */
	public URLSpan[] getSpans() {
		return sortedSpans(this, URLSpan.class);
	}

	/**
	 * The link spans as a JSON array of their ranges, flags, kinds and targets, to be stored next
	 * to toString() and passed back to the constructor with that text.
	 */
	public String getSpanData() {
		JSONArray array = new JSONArray();
		try {
			for (URLSpan span : getSpans()) {
				JSONObject item = new JSONObject();
				item.put(KEY_START, getSpanStart(span));
				item.put(KEY_END, getSpanEnd(span));
				item.put(KEY_FLAGS, getSpanFlags(span));
				item.put(KEY_URL, span.getURL());
				if (span instanceof StringSpanInfo) {
					StringSpanInfo info = (StringSpanInfo) span;
					item.put(KEY_TYPE, TYPE_INFO);
					item.put(KEY_DISPLAY, info.display != null ? info.display.toString() : null);
					item.put(KEY_CLICK, info.clickLink);
				}
				else if (span instanceof MyURLSpan) {
					item.put(KEY_TYPE, TYPE_LINK);
				}
				else {
					item.put(KEY_TYPE, TYPE_URL);
				}
				array.put(item);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * The plain text with every shortened link (a StringSpanInfo span) written out as its full
	 * URL, e.g. "see example.com/a/b…" becomes "see http://example.com/a/b/c". E-mail links keep
	 * the address as shown.
	 */
	public String toExpandedString() {
		String text = toString();
		StringBuilder sb = new StringBuilder();
		int last = 0;
		for (StringSpanInfo info : sortedSpans(this, StringSpanInfo.class)) {
			int start = getSpanStart(info);
			int end = getSpanEnd(info);
			String url = info.getURL();
			if (start < last || url == null || url.startsWith("mailto:")) {
				continue;
			}
			sb.append(text, last, start);
			sb.append(url);
			last = end;
		}
		sb.append(text, last, text.length());
		return sb.toString();
	}

	/**
	 * Copies text and spans into a StringUrlSpan, showing each StringSpanInfo's display text in
	 * place of the text it covers (a t.co link becomes e.g. "example.com/page"). All spans are
	 * moved along with the text around them.
	 */
	public static StringUrlSpan fromSpannable(Spanned span) {
		List<int[]> ranges = new ArrayList<int[]>();
		List<CharSequence> replacements = new ArrayList<CharSequence>();
		int last = 0;
		for (StringSpanInfo info : sortedSpans(span, StringSpanInfo.class)) {
			int start = span.getSpanStart(info);
			int end = span.getSpanEnd(info);
			// Overlapping links are left as they are; only the first one is replaced.
			if (start < last || TextUtils.isEmpty(info.display)) {
				continue;
			}
			ranges.add(new int[] { start, end });
			replacements.add(info.display);
			last = end;
		}
		return replaceRanges(span, ranges, replacements);
	}

	/**
	 * Turns the HTML escapes Twitter sends (&amp;amp; &amp;lt; &amp;gt;) back into their characters,
	 * keeping every span on the characters it covered.
	 */
	public static Spanned unescape(Spanned span) {
		String text = span.toString();
		List<int[]> ranges = new ArrayList<int[]>();
		List<CharSequence> replacements = new ArrayList<CharSequence>();
		int i = text.indexOf('&');
		while (i >= 0) {
			int next = i + 1;
			for (String[] escape : ESCAPES) {
				if (text.startsWith(escape[0], i)) {
					ranges.add(new int[] { i, i + escape[0].length() });
					replacements.add(escape[1]);
					next = i + escape[0].length();
					break;
				}
			}
			i = text.indexOf('&', next);
		}
		return replaceRanges(span, ranges, replacements);
	}

	/**
	 * Builds the text with each range (ascending, not overlapping) replaced by its replacement
	 * and sets every span of source on the matching new positions. A span that shrinks to nothing
	 * is dropped.
	 */
	private static StringUrlSpan replaceRanges(Spanned source, List<int[]> ranges, List<CharSequence> replacements) {
		String text = source.toString();
		StringBuilder sb = new StringBuilder();
		int last = 0;
		for (int i = 0; i < ranges.size(); i++) {
			sb.append(text, last, ranges.get(i)[0]);
			sb.append(replacements.get(i));
			last = ranges.get(i)[1];
		}
		sb.append(text, last, text.length());

		StringUrlSpan result = new StringUrlSpan(sb.toString(), null);
		for (Object span : source.getSpans(0, source.length(), Object.class)) {
			int start = source.getSpanStart(span);
			int end = source.getSpanEnd(span);
			int newStart = mapOffset(start, ranges, replacements);
			int newEnd = mapOffset(end, ranges, replacements);
			if (newStart < newEnd || start == end) {
				result.setSpan(span, newStart, newEnd, source.getSpanFlags(span));
			}
		}
		return result;
	}

	/**
	 * Where offset p of the old text lies in the new text. Offsets inside a replaced range keep
	 * their distance from its start, but stay within the replacement.
	 */
	private static int mapOffset(int p, List<int[]> ranges, List<CharSequence> replacements) {
		int delta = 0;
		for (int i = 0; i < ranges.size(); i++) {
			int start = ranges.get(i)[0];
			int end = ranges.get(i)[1];
			int newLength = replacements.get(i).length();
			if (p >= end) {
				delta += newLength - (end - start);
			}
			else {
				if (p > start) {
					return start + delta + Math.min(p - start, newLength);
				}
				break;
			}
		}
		return p + delta;
	}

	private static <T> T[] sortedSpans(final Spanned text, Class<T> kind) {
		T[] spans = text.getSpans(0, text.length(), kind);
		Arrays.sort(spans, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return spans;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
		dest.writeString(getSpanData());
	}

	public static final Parcelable.Creator<StringUrlSpan> CREATOR = new Parcelable.Creator<StringUrlSpan>() {
		@Override
		public StringUrlSpan createFromParcel(Parcel in) {
			return new StringUrlSpan(in.readString(), in.readString());
		}

		@Override
		public StringUrlSpan[] newArray(int size) {
			return new StringUrlSpan[size];
		}
	};
}
