/*
 * TweetAdapter for retweets that starts with an empty list and passes -1L as the third constructor
 * argument.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

import java.util.ArrayList;

public class RetweetAdapter extends TweetAdapter {
    private static final String TAG = "RetweetAdapter";

    public RetweetAdapter(Activity activity) {
        super(activity, new ArrayList<>(), -1L);
    }
}
