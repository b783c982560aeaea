/*
 * Stand-in for the IAB Open Measurement SDK's ad session context
 * (com.iab.omid.library.vrtcal.adsession.AdSessionContext), which is not served here.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {

	private final Partner partner;
	private final WebView webView;
	private final String customReferenceData;
	private final String contentUrl;

	private AdSessionContext(Partner partner, WebView webView, String customReferenceData, String contentUrl) {
		this.partner = partner;
		this.webView = webView;
		this.customReferenceData = customReferenceData;
		this.contentUrl = contentUrl;
	}

	public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
			String customReferenceData) {
		// Unlike the OM SDK, this stub does not refuse customReferenceData longer than 256
		// characters.
		if (partner == null || webView == null) {
			throw new IllegalArgumentException("Partner and web view are required");
		}
		return new AdSessionContext(partner, webView, customReferenceData, contentUrl);
	}
}
