/*
 * Brings the locally stored block list of one Twitter account into line with the server's list of
 * blocked ids. doInBackground points the shared API client at the account, fetches the remote ids
 * and the local ids, and reconciles the two lists in both directions. It then records the sync
 * time in preferences. Errors are logged and the timestamp is left unchanged.
 */
package com.bridavik.net.tasks;

import android.content.Context;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class SyncBlockedUsersTask extends AsyncTask<SyncBlockedUsersTask.SyncFriendsParams, Void, Boolean> {

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    public static final long SYNC_TIMEOUT = 1000 * 60 * 60 * 24; // 1 day
    private static final String TAG = "SyncBlockedUsersTask";

    @Override
    protected Boolean doInBackground(SyncFriendsParams... params) {

        try {
            // The account must be set on the shared client before getBlocksIds, which queries it
            // for that account.
            TwitterApiPlus.getInstance().getTwitterApi().setAccount(params[0].account);
            final List<Long> currentBlocked = TwitterApiPlus.getInstance().getTwitterApi().getBlocksIds(-1, true)
                    .getAllIdsList();

            final List<Long> localBlocks = TwitterApiPlus.getInstance().getBlocks(params[0].account);

            // Example: local {1, 2} and remote {2, 3} leads to unblockUser for 1 here and
            // blockUser for 3 in the next loop.
            for (Long id : localBlocks) {
                if (!currentBlocked.contains(id))
                    TwitterApiPlus.getInstance().unblockUser(params[0].account, id);
            }

            for (Long id : currentBlocked) {
                if (!localBlocks.contains(id))
                    TwitterApiPlus.getInstance().blockUser(params[0].account, id);
            }

            // Written only when both loops complete without an exception.
            params[0].prefs.setlastBlockSyncTimestamp(params[0].account, System.currentTimeMillis());
        } catch (TwitterException e) {
            UCLogger.e(TAG, "error syncing friends", e);
        } catch (Exception e) {
            UCLogger.e(TAG, "error syncing friends", e);
        }
        // The result is false on every path; only the stored timestamp shows that a sync
        // succeeded.
        return false;
    }

    /**
     * Only the first element of the params array is read.
     */
    public static class SyncFriendsParams {
        public BridavikPreferences prefs;
        public TwitterAccount account;
        public Context ctx;
    }

}
