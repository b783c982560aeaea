package com.bridavik.helper;

import com.bridavik.fragments.base.TimelineGap;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;

/**
 * Helper class for dealing with the different object types that holds the
 * messages that are shown in the lists of the app.
 */


public class MessageHelper {

    /**
     * Returns the creation time for a Tweet, TimelineGap or DirectMessage. Any other non-null type
     * throws ClassCastException, and null throws NullPointerException.
     */
    public static long getCreatedAtTimeStamp(Object o) {
        if (o instanceof Tweet) {
            return ((Tweet) o).createdAt;
        } else if (o instanceof TimelineGap) {
            return ((CommunicationEntity) o).createdAt;
        } else {
            return ((DirectMessage) o).getCreatedAt();
        }
    }
}
