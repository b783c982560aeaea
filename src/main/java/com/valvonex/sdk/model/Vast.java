package com.valvonex.sdk.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed VAST data; any URL left unset is null, and sound defaults to off.
 */
public class Vast
{
	private List<VastTrackerEvent> trackerEventList = new ArrayList<VastTrackerEvent>();
	private Uri videoUrl;
	private Uri videoClickthroughUrl;
	private Uri endCardUrl;
	private Uri endCardClickthroughUrl;
	private Boolean isSoundOn = false;

	public Uri getEndCardClickthroughUrl()
	{
		return endCardClickthroughUrl;
	}

	public Uri getEndCardUrl()
	{
		return endCardUrl;
	}

	public Boolean getIsSoundOn()
	{
		return isSoundOn;
	}

	/**
	 * Returns the live list, so changes made through it alter this object.
	 */
	public List<VastTrackerEvent> getTrackerEventList()
	{

		return trackerEventList;
	}

	public Uri getVideoClickthroughUrl()
	{
		return videoClickthroughUrl;
	}

	public Uri getVideoUrl()
	{
		return videoUrl;
	}

	/**
	 * @param endeCardClickthroughUrl the endeCardClickthroughUrl to set
	 */
	public void setEndCardClickthroughUrl(Uri endeCardClickthroughUrl)
	{
		this.endCardClickthroughUrl = endeCardClickthroughUrl;
	}

	/**
	 * @param endeCardUrl the endeCardUrl to set
	 */
	public void setEndCardUrl(Uri endeCardUrl)
	{
		this.endCardUrl = endeCardUrl;
	}

	/**
	 * @param isSoundOn the isSoundOn to set
	 */
	public void setIsSoundOn(Boolean isSoundOn)
	{
		this.isSoundOn = isSoundOn;
	}

	/**
	 * @param trackerEventList the trackerEventList to set
	 */
	public void setTrackerEventList(List<VastTrackerEvent> trackerEventList)
	{
		this.trackerEventList = trackerEventList;
	}

	/**
	 * @param videoClickthroughUrl the videoClickthroughUrl to set
	 */
	public void setVideoClickthroughUrl(Uri videoClickthroughUrl)
	{
		this.videoClickthroughUrl = videoClickthroughUrl;
	}

	/**
	 * @param videoUrl the videoUrl to set
	 */
	public void setVideoUrl(Uri videoUrl)
	{
		this.videoUrl = videoUrl;
	}

}
