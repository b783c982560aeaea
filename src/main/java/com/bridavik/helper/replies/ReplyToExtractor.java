/*
 * Removes leading reply-to mentions from text. filterSpannable deletes the text of listed link
 * spans in a StringUrlSpan, but only when one of them starts at offset 0. extract collects leading
 * space-separated tokens that contain @ into replyToUsers and adds them to replyToSize. It returns
 * the remaining text, or the text from the range start when start is above 0. Neither field is
 * ever reset, so one instance accumulates across calls.
 */
package com.bridavik.helper.replies;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import com.bridavik.ui.StringUrlSpan;
import com.solronex.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

public class ReplyToExtractor {
    private List<String> replyToUsers;

    public int replyToSize;

    public static Spannable filterSpannable(Spannable sspan, List<String> replyToUsersList) {
        SpannableStringBuilder sb = new SpannableStringBuilder(sspan);
        List<String> mentions = new ArrayList<String>();

        // Any other Spannable, or a null list, is returned unchanged.
        if (sspan instanceof StringUrlSpan && replyToUsersList != null) {
            StringUrlSpan span = (StringUrlSpan) sspan;

            boolean isReallyInReply = false;
            URLSpan[] urlspans = sspan.getSpans(0, sspan.length(), URLSpan.class);
            List<URLSpan> spans = null;
            for (URLSpan us : urlspans) {
                if (us instanceof URLSpan) {
                    URLSpan urls = (URLSpan) us;
                    if (!replyToUsersList.contains(urls.getURL())) {
                        continue;
                    }
                    // The flag stays true once set; if the first listed span met starts after 0,
                    // the input is returned untouched.
                    if (sspan.getSpanStart(us) < 1)
                        isReallyInReply = true;
                    if (!isReallyInReply) {
                        return sspan;
                    }
                    if (spans == null) {
                        spans = new ArrayList<URLSpan>();
                    }
                    if (!mentions.contains(urls.getURL())) {
                        mentions.add(urls.getURL());
                        spans.add(us);
                    }
                }
            }
            if (spans != null) {
                // Starts are read again after each deletion because the builder shifts spans.
                // Taking "@a" at 0 and "@b" at 3 in "@a @b hi" gives " @b hi", then "  hi", and
                // the final delete leaves " hi".
                for (URLSpan us : spans) {
                    int start = sb.getSpanStart(us);
                    int size = us.getURL().length();
                    int extraCharCount = 0;
                    sb.removeSpan(us);
                    sb.replace(start + extraCharCount, start + size - extraCharCount, "");
                }
                if (sb.length() > 0)
                    sb.replace(0, 1, "");
            }
            return sb;
        }
        return sspan;
    }

    public CharSequence extract(CharSequence original) {
        return extract(original, null, null);
    }

    public CharSequence extract(CharSequence original, DisplayTextRange displayTextRange,
                                final ArrayList<MentionEntity> usmap) {
        HashMap<String, MentionEntity> mentionsVocabulary = new HashMap<String, MentionEntity>();
        CharSequence processedText = original;
        CharSequence finalText = processedText;
        CharSequence returnCS = processedText;
        if (finalText != null) {
            if (usmap != null) {
                for (final MentionEntity entity : usmap) {
                    mentionsVocabulary.put("@" + entity.getScreenName(),
                            entity);
                }
            }
            // Clamped to the text length, so start 50 on 40 characters gives 40. A start of 0 or
            // -1 scans the whole text.
            int requiredVisibleTextLength = displayTextRange != null ? displayTextRange.start
                    : processedText.length();
            if (processedText.length() < requiredVisibleTextLength) {
                requiredVisibleTextLength = processedText.length();
            }

            String temp = null;
            if (displayTextRange != null && displayTextRange.start > 0) {
                temp = processedText.subSequence(0, requiredVisibleTextLength).toString();
                returnCS = temp;
            } else {
                temp = processedText.toString();
                returnCS = temp;
            }

            int size = processedText.length();

            // A double space yields an empty token, which ends the scan; a token counts if it
            // contains @ anywhere.
            String[] splits = temp.split(" ");
            if (splits != null && splits.length > 0) {
                String rawName = "";
                for (String receiver : splits) {
                    if (receiver.indexOf("@") != -1) {
                        if (replyToUsers == null) {
                            replyToUsers = new ArrayList<String>();
                        }
                        rawName += receiver + " ";
                        MentionEntity entity = mentionsVocabulary.get(receiver);
                        replyToUsers.add(receiver);
                        replyToSize += receiver.length();
                    } else {
                        break;
                    }

                }

                if (replyToUsers != null) {
                    // One is added per user for the separating spaces, so "@a @b hi" on a fresh
                    // instance gives 2 + 2 + 2 = 6.
                    replyToSize += replyToUsers.size();
                    if (displayTextRange != null && displayTextRange.start > 0) {
                        return original.subSequence(displayTextRange.start, size);
                    } else {
                        // For mention-only text such as "@a @b", rawName is one space longer, so a
                        // space is appended, the removal matches, and the result is empty.
                        if (rawName.length() > temp.length()) {
                            temp += " ";
                            returnCS = temp;
                        }
                        try {
                            returnCS = temp.replaceFirst(Matcher
                                            .quoteReplacement(rawName),
                                    "");
                        } catch (Exception e) {
                            // Reached when replaceFirst rejects rawName as a pattern; replace
                            // removes every literal occurrence.
                            returnCS = temp.replace(rawName, "");
                        }
                    }
                } else {
                    returnCS = original;
                }
            } else {
                returnCS = original;
            }
        } else {
            returnCS = original;
        }
        // With start above 0 this replaces every earlier result with a String taken from start;
        // only the early return keeps a subsequence.
        if (displayTextRange != null && displayTextRange.start > 0) {
            returnCS = original.subSequence(displayTextRange.start, original.length()).toString();
        }

        return returnCS;
    }

    public List<String> getReplyToUsers() {
        return replyToUsers;
    }

}
