/*
 * A URLSpan that also carries display text and a separate click link, drawn in the link colour
 * with no underline; a set listener receives the click link instead of the URL being opened.
 */
package com.solronex.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class StringSpanInfo extends URLSpan {
	
	public interface OnClickListener
	{
		void onLinkClicked(View v, String clickLink);
	}
	
	private OnClickListener mClickListener = null;

	/**
	 * Without an explicit click link, the URL itself is reported on click.
	 */
	public StringSpanInfo(String url, CharSequence display)
	{
		super(url);
		this.display=display;
		this.clickLink=url;
	}
	public StringSpanInfo(String url, CharSequence display, String clickLink) 
	{
		super(url);
		this.display=display;
		this.clickLink=clickLink;
	}
	
	@Override
	public void onClick(View widget) {
		// A listener gets clickLink, which may differ from the URL; without one, URLSpan's own
		// handling opens the URL.
		if (mClickListener != null)
			mClickListener.onLinkClicked(widget, this.clickLink);
		else
			super.onClick(widget);
	}

	public void setOnClickListener(OnClickListener listener)
	{
		this.mClickListener = listener;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);
	}
	
	public final CharSequence display;
	public final String clickLink;
}
