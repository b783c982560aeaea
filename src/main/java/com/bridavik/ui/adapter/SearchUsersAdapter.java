/*
 * Abstract FollowersAdapter base that passes the activity and HTTP method string through
 * unchanged; subclasses supply everything else.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

public abstract class SearchUsersAdapter extends FollowersAdapter {
    protected static final String TAG = "SearchUsersAdapter";

    public SearchUsersAdapter( Activity activity, String httpMethod ) {
        super(activity, httpMethod);
    }
}
