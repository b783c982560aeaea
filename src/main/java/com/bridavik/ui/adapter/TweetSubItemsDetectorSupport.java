/*
 * Contract for holders of a replaceable TweetSubItemsDetector, read back through
 * getTweetSubItemsDetector.
 */
package com.bridavik.ui.adapter;

import com.bridavik.helper.TweetSubItemsDetector;

public interface TweetSubItemsDetectorSupport {
    TweetSubItemsDetector getTweetSubItemsDetector();
    
    void setTweetSubItemsDetector( TweetSubItemsDetector detector );
}
