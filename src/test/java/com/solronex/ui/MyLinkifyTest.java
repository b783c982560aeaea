package com.solronex.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyLinkifyTest {

	private static List<String> find(Pattern pattern, String text) {
		List<String> found = new ArrayList<>();
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			found.add(m.group());
		}
		return found;
	}

	@Test
	public void linksInATweetEndBeforeTheSentenceDoes() {
		String tweet = "Read https://t.co/AbC123. And http://example.com/a?b=1, mail bob.smith@x.org";

		assertEquals(List.of("https://t.co/AbC123", "http://example.com/a?b=1"), find(MyLinkify.WEB_URL_PATTERN, tweet));
		assertEquals(List.of("t.co/AbC123", "example.com/a?b=1"), find(MyLinkify.WEB_URL_PATTERN2, tweet));
	}

	@Test
	public void aBareLinkMatchesWholeWithItsScheme() {
		assertEquals(true, MyLinkify.WEB_URL_PATTERN2.matcher("http://example.com").matches());
		assertEquals(true, MyLinkify.WEB_URL_PATTERN2.matcher("example.com").matches());
		assertEquals(false, MyLinkify.WEB_URL_PATTERN2.matcher("not a link").matches());
	}
}
