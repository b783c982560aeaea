/*
 * Stand-in for the IAB Open Measurement SDK's script injector
 * (com.iab.omid.library.vrtcal.ScriptInjector), which is not served here. It puts the script in a
 * script element at the start of the page's head, or of the page when it has no head.
 */
package com.iab.omid.library.vrtcal;

import java.util.Locale;

public final class ScriptInjector {

	private ScriptInjector() {
	}

	public static String injectScriptContentIntoHtml(String scriptContent, String html) {
		if (scriptContent == null || html == null) {
			throw new IllegalArgumentException("Script content and HTML cannot be null");
		}

		String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
		String lower = html.toLowerCase(Locale.US);

		int head = lower.indexOf("<head");
		if (head >= 0) {
			int end = lower.indexOf('>', head);
			if (end >= 0) {
				return html.substring(0, end + 1) + script + html.substring(end + 1);
			}
		}

		return script + html;
	}
}
