/*
 * Models a link inside a tweet: the short URL, the text shown for it, the full expanded URL and
 * its position in the text. fromJSON builds it from API JSON and throws on missing fields, while
 * readFromJSON returns null instead. toJsonObject writes the same shape readFromJSON reads, so the
 * two round-trip. Parcel support appends the three strings after the base fields written by
 * TweetEntity.
 */
package com.solronex.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEntity extends TweetEntity {

	private String url;
	private String display_url;
	private String expanded_url;

	/**
	 * Host fragments are matched as plain substrings anywhere in the expanded URL, not as whole
	 * host names.
	 */
	private static String[] EXPANDABLE_URLS = { "youtube.com", "facebook.com", "instagr.am" };

	private UrlEntity() {
		type = TYPE_URL;
	}

	/**
	 * When the expanded URL contains one of the listed hosts, such as youtube.com, url takes the
	 * expanded value; otherwise it takes the short url field. A missing key or an indices array
	 * with fewer than two numbers throws JSONException to the caller.
	 */
	public static UrlEntity fromJSON(final JSONObject object) throws JSONException {
		final UrlEntity entity = new UrlEntity();
		entity.expanded_url = object.getString(EXPANDED_URL);
		if (UrlEntity.is_expandable_url(entity.expanded_url)) {
			entity.url = object.getString(EXPANDED_URL);
		} else {
			entity.url = object.getString(URL);
		}

		entity.display_url = object.getString(DISPLAY_URL);
		// indices holds two numbers, the start and end positions of the link in the tweet text.
		final JSONArray indices = object.getJSONArray("indices");
		entity.start = indices.getInt(0);
		entity.end = indices.getInt(1);
		return entity;
	}

	private static boolean is_expandable_url(final String url) {
		for (final String s : EXPANDABLE_URLS) {
			if (url.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike fromJSON, this always keeps the short url field and catches JSON errors, returning
	 * null, so callers must check the result.
	 */
	public static UrlEntity readFromJSON(final JSONObject object) {
		try {
			final UrlEntity entity = new UrlEntity();
			entity.url = object.getString(URL);
			entity.display_url = object.getString(DISPLAY_URL);
			entity.expanded_url = object.getString(EXPANDED_URL);
			final JSONArray indices = object.getJSONArray("indices");
			entity.start = indices.getInt(0);
			entity.end = indices.getInt(1);
			return entity;
		} catch (final JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static UrlEntity readFromJson(final String rawjsons) {
		try {
			return UrlEntity.readFromJSON(new JSONObject(rawjsons));
		} catch (final JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Parcelable.Creator<UrlEntity> CREATOR = new Parcelable.Creator<UrlEntity>() {
																	public UrlEntity createFromParcel(final Parcel in) {
																		return new UrlEntity(in);
																	}

																	public UrlEntity[] newArray(final int size) {
																		return new UrlEntity[size];
																	}
																};

	/**
	 * An error from put is printed and the partly filled object is still returned.
	 */
	public JSONObject toJsonObject() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put(URL, url);
			obj.put(DISPLAY_URL, display_url);
			obj.put(EXPANDED_URL, expanded_url);
			final JSONArray ind = new JSONArray();
			ind.put(start);
			ind.put(end);
			obj.put("indices", ind);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The base fields must go first, because UrlEntity(Parcel) calls super(in) before reading
		// these three strings in this order.
		super.writeToParcel(dest, flags);
		dest.writeString(url);
		dest.writeString(display_url);
		dest.writeString(expanded_url);
	}

	public UrlEntity(final String url, final String display_url, final String expanded_url, final int start, final int end) {
		super(start, end, TYPE_URL);
		this.url = url;
		this.display_url = display_url;
		this.expanded_url = expanded_url;
	}

	public UrlEntity(final Parcel in) {
		super(in);
		url = in.readString();
		display_url = in.readString();
		expanded_url = in.readString();
	}

	public String getDisplayUrl() {
		return display_url;
	}

	@Override
	public int getEnd() {
		return end;
	}

	public String getExpandedUrl() {
		return expanded_url;
	}

	@Override
	public int getStart() {
		return start;
	}

	public String getUrl() {
		return url;
	}

	public void setDisplay_url(final String display_url) {
		this.display_url = display_url;
	}

	@Override
	public void setEnd(final int idx_end) {
		end = idx_end;
	}

	public void setExpanded_url(final String expanded_url) {
		this.expanded_url = expanded_url;
	}

	@Override
	public void setStart(final int idx_start) {
		start = idx_start;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String toJSONString() {
		return toJsonObject().toString();
	}
}
