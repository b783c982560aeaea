/*
 * Holds the tracking URLs for one playback offset, built from a JSON array whose entries are
 * copied into a list as strings in array order; the offset and list are then only read through the
 * getters.
 */
package com.valvonex.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracking URLs to fire once playback reaches a fraction of the video: 0 for start, 0.25,
 * 0.5 and 0.75 for the quartiles, 1.0 for complete.
 */
public class VastTrackerEvent
{
	private float offsetPct;
	private List<String> urlList = new ArrayList<String>();

	/**
	 * Throws JSONException when the URL array is missing, so the caller can skip the group.
	 */
	public VastTrackerEvent(float offsetPct, JSONArray urlArray) throws JSONException
	{
		// The check runs before any field is set, so a missing array never yields an event object
		// at all.
		if (urlArray == null)
		{
			throw new JSONException("No tracker URLs for offset " + offsetPct);
		}

		this.offsetPct = offsetPct;

		for (int i = 0; i < urlArray.length(); i++)
		{
			urlList.add(urlArray.getString(i));
		}
	}

	public float getOffsetPct()
	{
		return offsetPct;
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes are seen by every later caller.
	 */
	public List<String> getUrlList()
	{
		return urlList;
	}
}
