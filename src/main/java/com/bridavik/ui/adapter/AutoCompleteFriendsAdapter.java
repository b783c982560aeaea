/*
 * Users auto-complete adapter with no isfollower condition, covering every stored user of the
 * active account.
 */
package com.bridavik.ui.adapter;

import android.content.Context;

public class AutoCompleteFriendsAdapter extends AutoCompleteUsersAdapter {
    public AutoCompleteFriendsAdapter(Context context) {
        super(context);
    }

    @Override
    protected Users getUsersScope() {
        return Users.ALL;
    }
}
