/*
 * Collects every hashtag found in a timeline's tweet texts, in tweet order, with duplicates kept.
 */
package com.bridavik.helper;

import com.bridavik.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagHelper {
	
	/**
	 * A tag runs from "#" to the next space, period or comma. For example, "#one#two." gives the
	 * single match "#one#two".
	 */
	public static final Pattern HASHTAG_MATCHER = Pattern.compile("(#[^ \\.,]*)");
	
	public static ArrayList<String> extractHashtagsFromTimeline(ArrayList<Tweet> timeline) {
		ArrayList<String> foundTags = new ArrayList<String>();
		for (Tweet item : timeline) {
			Matcher m = HASHTAG_MATCHER.matcher(item.getText());
			while (m.find()) {
				// skip a bare "#" without a tag name
				if (m.group().trim().length() > 1) {
					foundTags.add(m.group());
				}
			}
		}
		return foundTags;
	}

}
