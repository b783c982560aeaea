/*
 * Wraps a saved search in the Tweet type so it can be handled wherever a Tweet is expected. Both
 * constructors only delegate to Tweet. The field constructor passes every argument through
 * unchanged, fills the argument after level with null and passes 0L as the last one.
 */
package com.bridavik.model.twitter;

import android.os.Parcel;

import com.bridavik.ui.StringUrlSpan;

public class SavedSearchCompat extends Tweet {

	public SavedSearchCompat(long id,long account, StringUrlSpan sender, long senderid,
            boolean protectedUser, String screenName, boolean verifiedUser,
            String source,
            String displayName,
            String createdAt,
            String profileImageUrl,
            int retweetCount,
            boolean verifiedUser2,
            long replyToId,
            String inReplyToName,
            float latitude,
            float longitude,
            long conversationId,
            boolean truncated,
            boolean favorited,
            int level,
            String extra) {
		// Arguments are forwarded in their declared order; only the two filled positions differ
		// from the parameter list.
		super(id, account, sender, senderid, protectedUser, screenName,
				verifiedUser, source, displayName, createdAt, profileImageUrl,
				retweetCount, verifiedUser2, replyToId, inReplyToName,
				latitude, longitude, conversationId, truncated, favorited,
				level, null ,extra,0L);
	}

	public SavedSearchCompat(Parcel in) {
		super(in);
	}
}
