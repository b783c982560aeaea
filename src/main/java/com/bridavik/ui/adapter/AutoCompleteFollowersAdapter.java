/*
 * Users auto-complete adapter that limits queries to rows with isfollower=1 for the active
 * account.
 */
package com.bridavik.ui.adapter;

import android.content.Context;

public class AutoCompleteFollowersAdapter extends AutoCompleteUsersAdapter {
    public AutoCompleteFollowersAdapter(Context context) {
        super(context);
    }

    @Override
    protected Users getUsersScope() {
        return Users.FOLLOWERS;
    }
}
