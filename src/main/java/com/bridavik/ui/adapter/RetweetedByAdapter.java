/*
 * FollowersAdapter that keeps its own load-more flag: canLoadMore returns true until
 * setCanLoadMore changes it.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

public class RetweetedByAdapter extends FollowersAdapter {
    protected static final String TAG = "RetweetedByAdapter";

    private boolean canLoadMore = true;

    public RetweetedByAdapter(Activity activity) {
        super(activity, "");
    }

    @Override
    public boolean canLoadMore() {
        return canLoadMore;
    }

    @Override
    public void setCanLoadMore( boolean canLoadMore ) {
        this.canLoadMore = canLoadMore;
    }
}
