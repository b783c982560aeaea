/*
 * A URLSpan that colours its text with the paint's link colour and on click either hands the URL
 * to an optional listener or opens it in a viewing activity, turning "@name" text into a Twitter
 * profile address.
 */
package com.solronex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan
{	
	/**
	 * When set, this takes over clicks completely and the URL is never opened here.
	 */
	OnClickListener onClickListener = null;
	
	public static abstract class OnClickListener
	{
        public abstract void onLinkClicked(View v, String clickLink);
	}
	
	public MyURLSpan(String url, OnClickListener onClickListener)
	{
		super(url);
		this.onClickListener = onClickListener;
	}
	
	public void setOnClickListener(OnClickListener onClickListener)
	{
		this.onClickListener = onClickListener;
	}
	
	/**
	 * Spans rebuilt from a Parcel start with no listener.
	 */
	public MyURLSpan(Parcel src) {
		super(src);
	}
	public MyURLSpan(String url) {
		super(url);
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the colour is set and super is not called, so this span adds no underline.
		ds.setColor(ds.linkColor);
	}
	
	public void onClick(View widget) {
		if (onClickListener!=null)
		{
			onClickListener.onLinkClicked(widget, getURL());
			return;
		}
		if (getURL() == null)
			return;
		String url = getURL().trim();
		// "@name" links point to the Twitter profile
		if (url.startsWith("@")) {
			url = "http://twitter.com/" + url.substring(1);
		}
		Uri uri = Uri.parse(url);
		Context context = widget.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Tagging the intent with this app's package lets a browser reuse one window for this
		// app's links.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		context.startActivity(intent);
	}
}
