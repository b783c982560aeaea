/*
 * Refreshes the local followers table for one account, or for every account AccountManager holds,
 * at most once per 24 hours per account. doInBackground uses the shared syncRunning flag to refuse
 * a second run and passes each account to syncForAccount. syncForAccount marks the account's rows
 * dirty, downloads follower ids and, if asked, friend ids with their profiles, and rewrites rows
 * inside database transactions. It then deletes the rows still marked dirty. Progress moves in
 * three steps of 33 percent through progressBase and processedCount, which the page loops and the
 * ProgressListener callbacks share. The UI hooks show and hide a modal loading dialog and pass
 * progress on to the interaction listener.
 */
package com.bridavik.net.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.DBHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class SyncFriendsTask extends UIBackgroundTask
{
    /**
     * Static, so it is shared by every instance; it is set in doInBackground and cleared in
     * onPostExecute or onCancelled, so a second task started meanwhile returns at once.
     */
    static boolean syncRunning = false;
    final String logTag="UpdateFollowersTask";

    
    /**
     * Page size used both to draw friend ids and to split follower ids into batches for
     * processUsers.
     */
    private static final int ITEMS_COUNT_PER_PAGE = 100;

    /**
     * Number of equal progress steps. In int arithmetic 100 / numSubSteps is 33, so three finished
     * steps reach 99 before the final publishProgress(100).
     */
    private final int numSubSteps=3;
    /**
     * progressBase is the percentage covered by finished steps. processedCount counts the items
     * handled within the current step and is reset to 1 at each step boundary.
     */
    int progressBase=0;
    int processedCount=1;

    /**
     * Callback through which processUsers reports a percentage within the current step; each
     * caller adds progressBase before publishing.
     */
    private abstract class ProgressListener
    {
        abstract void onProgress(int p);
    };

    /**
     * Fetches the given ids, writes them as followers in one transaction and reports progress. It
     * returns false when the task was cancelled before all of them were written.
     */
    private boolean processUsers(List<Long> users, TwitterApiPlus twitterPlus, TwitterAccount account, ProgressListener listener)
    {
        // The whole batch is fetched before the transaction opens, so the network calls do not run
        // while the database transaction is held.
        List<User> allUsers=twitterPlus.getTwitterApi().getMultipleUsers(users, -1, true);
        // One transaction covers every insert of this batch, and endTransaction in finally commits
        // it only if setTransactionSuccessful was reached. A loop stopped by cancellation still
        // commits the rows written so far.
        twitterPlus.getDatabase().beginTransaction();
        try {
            for(User u : allUsers)
            {
                if(isCancelled()) break;
                if(isCancelled()) break;
                insertUser(twitterPlus, account, u, true);
                // May commit the work so far and briefly let other waiting threads use the
                // database, then carries on in a new transaction.
                twitterPlus.getDatabase().yieldIfContendedSafely();

            }
            twitterPlus.getDatabase().setTransactionSuccessful();
        } finally {
            twitterPlus.getDatabase().endTransaction();
        }
        if(processedCount< users.size())
        {
            int percent=processedCount/users.size()*33;
            listener.onProgress(percent);
        }
        return !isCancelled();
    }


    @Override
    protected String doInBackground(TaskParams... params)
    {
        UCLogger.i(logTag,"Start SyncFriendsTask");
        UCLogger.i(logTag,"Sync TWITTERGETURL started");
        if(syncRunning)
        {
            UCLogger.i(logTag,"Sync TWITTERGETURL Friends Task Cancelled, because it is already running");
            return null;
        }
        syncRunning = true;

        // Only the first TaskParams is read. With null or empty params nothing is synced, and
        // syncRunning stays set until onPostExecute or onCancelled clears it.
        if (params != null && params.length != 0)
        {
            TwitterAccount account = params[0].account;
            Context context        = params[0].ctx;
            
            // A null account means every account is synced. The account list stays locked for the
            // whole loop, so other code synchronizing on it waits until all accounts are done.
            if (account == null)
            {
                AccountManager manager = AccountManager.getInstance();
                
                if (manager != null)
                {
                    synchronized(manager.getAccounts())
                    {
                        for (TwitterAccount oneAccount : manager.getAccounts())
                        {
                            syncForAccount(params[0], oneAccount, context);
                        }
                    }
                }
            } else {
                syncForAccount(params[0], account, context);
            }
       }
       return null;
   }

    // Does the actual syncing for a given accout
    private void syncForAccount(TaskParams params, final TwitterAccount account, Context context)
    {
        BridavikApplication application = params.application;
        TwitterApiPlus twitterPlus = application.getCachedApi();
        long lastSyncStamp = application.getPrefs().getLastSyncFriendsSyncTimestamp(account);
        // 86400000 ms is 24 hours. A stamp taken 10 hours ago gives a difference of 36000000,
        // which is below the limit, so this account is skipped.
        if((System.currentTimeMillis()-lastSyncStamp)<86400000L)
        {
            UCLogger.i(logTag,"Last sync was: "+(System.currentTimeMillis()-lastSyncStamp)+" this is less than: 86400000 NOT SYNC PERFORMED NOW");
            return;
        }

        // The stamp is written before the work starts, so a run that fails or is cancelled midway
        // still counts for the next 24 hours. It is written again at the end.
        application.getPrefs().setLastFriendsSyncTimestamp(account, System.currentTimeMillis());
        publishProgress(0);

        try
        {
            // Mark all followers of this account as 'dirty', so that entries which are not refreshed can be removed afterwards

            String updateSQL = "update followers set dirty=1 where account=" + account.getAccountId() + ";";
            // Uses the same account where clause as the delete at the end, so only this account's
            // rows are flagged and later removed.
            DBHelper.locksafeExecSQL(twitterPlus.getDB(), updateSQL);

            List<User> users=new ArrayList<User>();
            List<Long> followersList=new ArrayList<Long>();
            // Switches the shared cached API to this account, so the id and user calls below run
            // for this account and its username.
            twitterPlus.getTwitterApi().setAccount(account);
            try
            {
                // First store all followers

                TwitterApiWrapper.UserIdsResult followerIds = twitterPlus.getTwitterApi().getFollowersIds(-1, twitterPlus.getTwitterApi().getAccount().getUsername());
                TwitterApiWrapper.UserIdsResult friendsIds  = null;
                if(params.doSyncFriends) // Now let's get all the friends...
                {
                     friendsIds = twitterPlus.getTwitterApi().getFriendsIds(-1, twitterPlus.getTwitterApi().getAccount().getUsername(), true);
                }

                long[] followerArray = null;

                if(followerIds!=null)
                {
                    followerArray=followerIds.getAllIds();
                }

                // Follower ids are copied into a list so the friends pass can remove each id it
                // has already stored. This leaves only followers who are not friends for the
                // follower pass.
                if(followerArray!=null)
                {
                    for(int stri=0; stri<followerArray.length; stri++)
                    {
                        followersList.add(followerArray[stri]);
                    }
                }

                if(params.doSyncFriends==true)
                {
                    // Ids are drawn 100 at a time from friendsIds. The loop ends on an empty
                    // array, on cancellation or at the page cap below.
                    long[] friendsIdsArr = friendsIds.getIds(ITEMS_COUNT_PER_PAGE);
                    int fetchedPages = friendsIdsArr.length;
                    int currentPage = 0;
                    while (fetchedPages > 0 && !isCancelled())
                    {
                        users.addAll(twitterPlus.getTwitterApi().getMultipleUsers(friendsIdsArr, -1, true));

                        friendsIdsArr = friendsIds.getIds(ITEMS_COUNT_PER_PAGE);
                        processedCount += fetchedPages;
                        // Example: processedCount 101 of 200 friends with progressBase 0 gives
                        // floor(0.505 * 33) = 16 percent.
                        int percent = (int) (progressBase+Math.floor(((float) processedCount / (float) friendsIds.getSize()) * (100 / numSubSteps)));
                        publishProgress(percent);

                        fetchedPages = friendsIdsArr.length;
                        currentPage++;

                        // currentPage reaches 52 after the 52nd fetch, so at most 52 pages of
                        // profiles are loaded, whatever the friend count.
                        if (currentPage > 51)
                        {
                            break;
                        }
                    }

                    // Friends step done: progressBase moves up by 33 and processedCount restarts
                    // at 1 for the follower step.
                    progressBase+= (int) ( (100.0 / (double) numSubSteps));
                    publishProgress(progressBase);
                    processedCount=1;

                    // All fetched friends are written in one transaction after every page has
                    // loaded. A failure for one user is caught inside the loop, so the remaining
                    // users are still written.
                    twitterPlus.getDatabase().beginTransaction();
                    try
                    {
                        for (User u : users)
                        {
                            if (isCancelled()) return;

                            try {
                                boolean isFollower=false;
                                // A friend who also follows is stored with the flag true, and its
                                // id leaves followersList so the follower pass does not store it a
                                // second time.
                                if(followersList.contains(u.getId()))
                                {
                                    isFollower=true;
                                    followersList.remove(u.getId());
                                }
                                insertUser(twitterPlus, account, u, isFollower);

                                twitterPlus.getDatabase().yieldIfContendedSafely();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                        twitterPlus.getDatabase().setTransactionSuccessful();
                    }
                    finally
                    {
                        twitterPlus.getDatabase().endTransaction();
                    }
                }

                progressBase+= (int) ( (100.0 / (double) numSubSteps));
                publishProgress(progressBase);
                processedCount=1;

                boolean processedAll=false;
                // Up to 100 remaining follower ids go to processUsers in one batch; longer lists
                // are cut into pages of 100.
                if(followersList.size()<=ITEMS_COUNT_PER_PAGE)
                {

                    processedAll=processUsers(followersList, twitterPlus, account, new ProgressListener() {
                        @Override
                        void onProgress(int p) {
                            processedCount++;
                            int percent = (int) (progressBase+p);
                            publishProgress(percent);
                        }
                    });
                } else {
                    // A last partial page counts too: 250 ids give 3 pages.
                    int numPages = (int) (Math.ceil(followersList.size() / (double) ITEMS_COUNT_PER_PAGE));
                    int start=0;
                    // start and stop are inclusive indices. For 250 ids the pages are 0..99,
                    // 100..199 and, after clamping stop, 200..249.
                    int stop=ITEMS_COUNT_PER_PAGE-1;
                    // Only a page that reports false stops the sync; failing pages are skipped
                    processedAll=true;
                    for(int pi=0; pi<numPages; pi++)
                    {
                        try
                        {
                            UCLogger.i(logTag,"Update FriendsTask: start:" + start + " stop:" + stop + " listsize: " + followersList.size());
                            if(start>stop) {
                                break;
                            }
                            // subList takes an exclusive end, hence stop + 1. It is a view over
                            // followersList, which is not changed while the pages are processed.
                            List<Long> pageList = followersList.subList(start, stop + 1);
                            processedAll = processUsers(pageList, twitterPlus, account, new ProgressListener() {
                                @Override
                                void onProgress(int p) {
                                    int percent = (int) (progressBase + p);
                                    publishProgress(percent);
                                }
                            });

                            // A cancelled page stops the loop.
                            if (processedAll)
                            {
                                processedCount += ITEMS_COUNT_PER_PAGE;
                                start=stop+1;
                                stop+=ITEMS_COUNT_PER_PAGE;
                                if(stop>=followersList.size())
                                {
                                    stop=followersList.size()-1;
                                }
                            } else {
                                break;
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // When a batch reports cancellation, any open transaction is ended and the method
                // returns before the last progress step, the dirty-row delete and the closing
                // timestamp.
                if(!processedAll)
                {
                    try {
                        if (twitterPlus.getDatabase().inTransaction())
                            twitterPlus.getDatabase().endTransaction();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                progressBase+= (int) (100.0 / (double) numSubSteps);
                publishProgress(progressBase);


                try {
                    // inTransaction guards the call, so endTransaction runs only when a
                    // transaction is actually open.
                    if (twitterPlus.getDatabase().inTransaction())
                        twitterPlus.getDatabase().endTransaction();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                // Errors from fetching or storing are only logged, and the run goes on to the
                // dirty-row delete.
                e.printStackTrace();
                try {
                    if (twitterPlus.getDatabase().inTransaction())
                        twitterPlus.getDatabase().endTransaction();
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }


            UCLogger.i(logTag, "Followers Database: " + DBHelper.getRowsCount(twitterPlus.getDB(), "followers"));


            // All rows that now have dirty=1 were either deleted followers or followers that were removed, delete them now:
            try
            {
                // This deletes only the dirty rows of this account.
                String sqlDel = "delete from followers where dirty=1 and account=" + account.getAccountId() + ";";
                DBHelper.locksafeExecSQL(twitterPlus.getDB(), sqlDel);
            }
            catch(SQLiteException e)
            {
                // A failed delete is only logged, so the final progress and the timestamp are
                // still written.
                e.printStackTrace();
            }

            UCLogger.i(logTag, "Followers Database After Cleanup: " + DBHelper.getRowsCount(twitterPlus.getDB(), "followers"));

        }
        catch (Exception e)
        {
            // Errors outside the inner block, such as the dirty-marking update, end up here and
            // show a connection-failed dialog when a listener is attached.
            e.printStackTrace();
            UIInteractionListener listener = interactionListener;
            if (listener != null) listener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
        }
        publishProgress(100);
        application.getPrefs().setLastFriendsSyncTimestamp(account, System.currentTimeMillis());

    }

    @Override
    protected void onPostExecute(String result)
    {
        if (interactionListener != null) interactionListener.hideModalLoadingDialog();
        // The running flag is cleared here and in onCancelled.
        syncRunning=false;
    }

    @Override
    protected void onCancelled()
    {
        if (interactionListener != null) interactionListener.hideModalLoadingDialog();
        syncRunning=false;
    }

    @Override
    protected void onPreExecute()
    {
        if (interactionListener != null) {
            interactionListener.showModalLoadingDialog(R.string.info_updating_list_of_followers, null);
            // The bar starts at 1 before syncForAccount publishes 0.
            interactionListener.updateLoadingBarProgress(1);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // Only the first value is used. The values come from publishProgress in syncForAccount and
        // from the listener callbacks.
        if (interactionListener != null) interactionListener.updateLoadingBarProgress(progress[0]);
    }


    private void insertUser(TwitterApiPlus twitterPlus, TwitterAccount account, User user, boolean isFriend)
    {
        twitterPlus.insertOrUpdateFollower(user, account.getAccountId(), isFriend);
    }


    private void onFailed(Exception e)
    {
    }
}
