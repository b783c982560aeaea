/*
 * Users auto-complete adapter that limits queries to rows with isfollower=0 for the active
 * account.
 */
package com.bridavik.ui.adapter;

import android.content.Context;

public class AutoCompleteFollowingAdapter extends AutoCompleteUsersAdapter {
    public AutoCompleteFollowingAdapter(Context context) {
        super(context);
    }

    @Override
    protected Users getUsersScope() {
        return Users.FOLLOWING;
    }
}
