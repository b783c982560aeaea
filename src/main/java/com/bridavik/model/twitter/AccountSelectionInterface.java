/*
 * Contract for deciding whether a given account and list pair is active.
 */
package com.bridavik.model.twitter;

public interface AccountSelectionInterface {
    public boolean is_active(TwitterAccount account, TwitterList list);
}
