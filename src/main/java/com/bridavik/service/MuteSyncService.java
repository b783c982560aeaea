/*
 * Synchronises muted users between the local store and the Twitter API for every known account.
 * For each account it first pulls the remote mute list into local storage. It then drops local
 * entries that are neither pending upload nor present remotely. Next it uploads local entries
 * flagged for sync and clears their flag. A failure in either step is logged and the other still
 * runs, and each account ends with a broadcast to the home timeline about the muted list.
 */
package com.bridavik.service;

import android.app.IntentService;
import android.content.Intent;

import com.bridavik.BridavikApplication;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MuteSyncService extends IntentService {



    private static final String TAG = "MuteSyncService";

    public MuteSyncService()
    {
        super("MuteSyncService");
    }

    public MuteSyncService(String name)
    {
        super(name);
    }

    private void getRemoteMutes(TwitterAccount account) throws Exception {
        final BridavikApplication app = BridavikApplication.getApp();
        // Each remote mute is stored locally with the last argument false.
        List<User> users = app.getCachedApi().getTwitterApi().getAllMutedUsers(account);

        for (User user:users) {
            app.getCachedApi().muteTerm("@" + user.getScreenName(), user.getName(), account.getAccountId(), false);
        }

        // Entries still flagged for sync were muted locally but not yet uploaded, so they are kept
        // even when the remote list lacks them. sendMutes uploads them afterwards; this is why the
        // pull runs before the push.
        for (MutedUser user : app.getCachedApi().getMutedUsersList(account.getAccountId())) {
            //not in remote
            if(!user.sync && notInRemoteMutes(user.user_screen_name, users)  ) {
                app.getCachedApi().unMuteTerm(user.user_screen_name);
            }
        }
    }

    private boolean notInRemoteMutes(String username, List<User> users) {
        boolean retval = true;
        for(User user: users) {
            if( user.getScreenName().equalsIgnoreCase(username.substring(1))) {
                retval =  false;
            }
        }
        return retval;
    }

    private void sendMutes(TwitterAccount account) throws Exception {
        final BridavikApplication app = BridavikApplication.getApp();

        for (MutedUser user : app.getCachedApi().getMutedUsersList(account.getAccountId())) {
            if(user.sync) {
                // Adds a leading "@" if the name lacks one, both for the API call and for clearing
                // the flag, so the two use the same key.
                app.getCachedApi().getTwitterApi().muteUser(user.user_screen_name.startsWith("@") ? user.user_screen_name : "@" + user.user_screen_name, true);
                app.getCachedApi().setMuteSyncFlag(user.user_screen_name.startsWith("@") ? user.user_screen_name : "@" + user.user_screen_name, false);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Iterates over a new list, so changes to the account list during the sync do not alter
        // this loop.
        List<TwitterAccount> accounts = new ArrayList<TwitterAccount>( AccountManager.getInstance().getAccounts());
        Collections.copy(accounts, AccountManager.getInstance().getAccounts());
        for(TwitterAccount account: accounts) {
            try {
                getRemoteMutes(account);
            } catch (Exception e) {
                UCLogger.e(TAG, "can't get remote mutes", e);
            }

            try {
                sendMutes(account);
            } catch (Exception e) {
                UCLogger.e(TAG, "can't send mutes");
            }

            //tell the ui that we updated the muted list to update the timeline of the active account
            sendBroadcast(new Intent(HomeTimelineFragment.MUTE_BRODCAST_RECEIVER));
        }
    }
}
