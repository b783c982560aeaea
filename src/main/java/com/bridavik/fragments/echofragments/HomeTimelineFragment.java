/*
 * Shows the home tweet timeline for the selected account, or for all accounts when none with
 * credentials is chosen, reading stored items from the database and fetching new ones over the
 * network. ShowContentRunner loads the stored list into the TweetAdapter. updateContentonTop
 * fetches newer tweets and then reloads the list through showContent. loadmoreTweetsOnBottom pages
 * older tweets, and loadmoreTweetsGap fills a TimelineGap placeholder. The task field, the
 * topGapVisible busy flag and the recreateAdapter flag are shared by these paths. Two broadcast
 * receivers, registered in onAttach and removed in onDetach, trigger a top refresh or a reload
 * that applies mutes.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dialog.PrefetchingDialog;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.fragments.base.TimelineGap;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.Gap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeTimelineFragment extends BaseTweetTimelineWithAccountSelection {
    /**
     * Serves as the log tag and as the prefix of every timeline key built by getTimelineKey.
     */
    public final static String TAG = "HomeTimeline";
    /**
     * Key under which api.resetCounter clears this timeline's unread counter.
     */
    public final static String COUNTER_TAG = "HomeTimeline";

    /**
     * Counts reloads that came back empty in ShowContentRunner.onPostExecute; after three of them
     * the empty views are shown instead of another refresh.
     */
    private int mAttempts;
    /**
     * Holds the most recent network task; each load method overwrites it, and updateContentonTop
     * reads it together with topGapVisible to refuse a second top refresh.
     */
    private AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>> task = null;
    /**
     * Created only on the first run when prefetching is on, and dismissed when a top refresh
     * finishes or is cancelled.
     */
    PrefetchingDialog prefetchDialog;

    /**
     * When true, ShowContentRunner skips its cached-list shortcut and reads the timeline from the
     * database again; it is reset after that read.
     */
    private boolean recreateAdapter = false;

    /**
     * Action the mute receiver is registered for: this class's package name followed by ".MUTE".
     */
    public static final String MUTE_BRODCAST_RECEIVER = HomeTimelineFragment.class.getPackage().getName() + ".MUTE";

    public enum AccountChangedType {
        TO_ANOTHER,
        TO_MERGED_VIEW,
        NONE
    }


    public HomeTimelineFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Sends an app-wide broadcast asking mutes to clear their flags; nothing is sent when the
     * fragment is detached or its activity is finishing.
     */
    private void broadcastToMutes() {

        final Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()){

            Intent intent = new Intent();
            intent.setAction("bridavik.broadcast.mutes.clearflags");

            activity.sendBroadcast(intent);
        }

    }


    /**
     * Cancels with interruption allowed and clears topGapVisible, so that a later
     * updateContentonTop is not blocked by the busy check.
     */
    private void cancelPotentialTask(){
        UCLogger.i(TAG, "Cancelling task to prevent unnecessary update");

        if(task != null) {
            task.cancel(true);
            task = null;
        }
        topGapVisible = false;

    }

    public static HomeTimelineFragment newInstance(Bundle buddle){
        HomeTimelineFragment instance = new HomeTimelineFragment();

        instance.setHasOptionsMenu(true);
        instance.setArguments(buddle);
        return instance;
    }

    /**
     * Builds the per-account key used for read timestamps, saved positions and gap tags: account
     * id 42 gives "HomeTimeline42". With no account it falls back to the bare TAG.
     */
    @Override
    protected String getTimelineKey(){
        final TwitterAccount acc =getTwitterAccount();
        if( acc == null ){
            UCLogger.i(TAG,"TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
            return TAG;
        }
        else{
            return TAG+acc.getAccountId();
        }
    }

    /**
     * Saves the position without the flag the load paths pass, requests a sync, and then refreshes
     * the adapter's last-read timestamp for this key; that last step runs even when the fragment
     * is detached.
     */
    @Override
    protected void onScrolledToTop() {
        if(getActivity() != null){
            saveTimelinePosition(false);
            final Intent intent = new Intent();
            intent.setAction("bridavik.broadcast.syncrequired");
            getActivity().sendBroadcast(intent);
        }
        getTweetAdapter().updateLastReadTimestamp(prefs.getLastReadMessageTimestamp(getTimelineKey()));
    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        // Cancelled first so that a task still running for the previous account cannot deliver its
        // results into the list cleared below.
        this.cancelPotentialTask();
        super.onAccountChanged(account);
        setTwitterAccount(account);
        showProgressBar();
        hideEmptyViews();
        // The list is cleared and reloaded only when the API object exists; otherwise only the
        // progress state changes.
        if (this.api != null){
            timelineItems.clear();
            if(this.getListAdapter() instanceof TweetAdapter )
                getTweetAdapter().clearWithNotify();
            runShowContent(true);
        }
    }


    /**
     * Starts a database reload of the shown list. It returns at once while a top refresh is
     * running or when the application object is still null after initApplication.
     */
    protected void runShowContent(boolean showProgress){
        this.initApplication();
        if (topGapVisible || this.app2 == null){
            UCLogger.i(TAG,"::showContent - still updating - returning");
            return;
        }
        if(BridavikMain.firstRun && BridavikMain.showPrefetching){
            // The null check keeps a single prefetch dialog across repeated calls.
            if( prefetchDialog == null ){

                prefetchDialog = new PrefetchingDialog(getActivity(), new Handler() );
                prefetchDialog.setCancelable(true);
                prefetchDialog.show();
            }

            hideEmptyViews();
            showProgressBar();
        }
        // Both runners load the same way; the spinner subclass adds nothing to onPreExecute, so
        // the flag picks a class but not a behavior.
        if( !showProgress )
            (new ShowContentRunner()).execute();
        else
            (new ShowContentRunnerWithLoadingSpinner()).execute();
    }


    @Override
    protected void showContent() {
        runShowContent(true);
    }


    @Override
    public int getUnreadItemsCount() {
        // Reads the unread count from preferences and returns 0 while the fragment is detached.
        if( getActivity() == null )
            return 0;
        return BridavikPreferences.getTweetsCount(getActivity());
    }

    /**
     * Loads up to MAX_LOAD_MORE tweets older than the gap's prev id, then either narrows the gap
     * or closes it once the loaded tweets reach its other side.
     */
    public void loadmoreTweetsGap(final Gap gap,final TimelineGap placeholder) {
        this.task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){
            @Override
            protected boolean isProgressEnabled() {
                // Do not show loading bar when the user asks for additional loading
                return false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... arg0) {
                try{
                    if(getTwitterAccount() != null)
                        app2.getCachedApi().getTwitterApi().setAccount(getTwitterAccount());
                    return app2.getCachedApi().getUserTimelineBefore( getTwitterAccount().getUsername(), BridavikBaseActivity.MAX_LOAD_MORE, gap.getPrevId(), prefs.isEnableTwitlongerAutoExpand());
                }
                catch(Exception ex){
                    if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                        NetworkManager.broadcastError(HomeTimelineFragment.this,ex,getActivity());
                    }
                    // A null result tells onTaskFinished that loading failed.
                    return null;
                }
            }

            @Override
            protected void onTaskCancelled(HomeTimelineFragment ctx) {
                super.onTaskCancelled(ctx);
                hideProgressBar();
                getPullToRefreshListView().onRefreshComplete();
                topGapVisible = false;
            }

            @Override protected void onTaskFinished(HomeTimelineFragment ctx, List<Tweet> result) {
                super.onTaskFinished(ctx, result);
                if(result != null){ // success
                    if(result.size()>0) {
                        // The first element is taken as the newest tweet and the last as the
                        // oldest, so the new gap tag and prev side come from the ends of the list.
                        final long newestId = result.get(0).id;
                        final long oldestId = result.get(result.size()-1).id;
                        final long oldestTimeStamp = result.get(result.size()-1).createdAt;
                        List tweets = ctx.getTweetAdapter().getTweets();
                        //remove old placeholder gap
                        api.deleteGap(placeholder.getTag(), account.getAccountId());
                        tweets.remove(tweets.indexOf(placeholder));
                        // If the oldest loaded tweet is still newer than the gap's next side, part
                        // of the gap remains. For example, a next timestamp of 1000 and an oldest
                        // loaded timestamp of 1500 leave a gap between 1000 and 1500. That gap is
                        // stored under a new tag and shown by a fresh placeholder.
                        if (oldestTimeStamp > gap.getNextTimestamp()) {
                            gap.setTimeline(buildTimelineGapTag(newestId, oldestId));
                            gap.setPrevTimestamp(oldestTimeStamp);
                            gap.setPrevId(oldestId);
                            api.saveGap(gap);
                            // The new placeholder gets the gap's next timestamp plus one and the
                            // same tag that was just saved.
                            tweets.add(new TimelineGap(-1, buildTimelineGapTag(newestId, oldestId), gap.getNextTimestamp()+1, account.getAccountId()));
                        } else {
                            //we hit with two gaps, so delete second pair at now
                            api.deleteGap(buildTimelineGapTag(newestId, oldestId), account.getAccountId());
                            tweets.remove(placeholder);

                            // Cuts the result at the first tweet at or below the gap's next id, so
                            // tweets already shown are not added twice. With ids 90, 80, 70 and
                            // next id 80, i=1 matches and the result becomes [90]. The loop then
                            // ends because the size is now 1.
                            for (int i=0; i<result.size(); i++){
                                if (result.get(i).getId() <= gap.getNextId()) {
                                    result = result.subList(0, i);
                                }
                            }
                        }
                    }

                    ctx.getTweetAdapter().addThreadedList(result,false);
                    ctx.getTweetAdapter().notifyDataSetChanged();
                }
                else{ // error happened
                    // Always true in this branch. After three seconds the placeholder's loading
                    // state is cleared, unless it has left the list in the meantime.
                    if (result == null ) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    //Nothing
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                List<? extends CommunicationEntity> tweets = ctx.getTweetAdapter().getTweets();
                                int index = tweets.indexOf(placeholder);
                                if (index < 0) {
                                    return;
                                }
                                ((TimelineGap)tweets.get(index)).setLoading(false);
                                ctx.getTweetAdapter().notifyDataSetChanged();
                            }
                        }.execute();
                    }

                }
                // Ends the pull-to-refresh indicator after either outcome.
                getPullToRefreshListView().onRefreshComplete();
            }

        };
        task.execute();
    }


    /**
     * Pages older tweets at the bottom. The merged account id -1 uses loadMoreTweets, and a single
     * account loads its timeline before getMaxId.
     */
    public void loadmoreTweetsOnBottom() {
        this.task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){
            @Override
            protected boolean isProgressEnabled() {
                // Do not show loading bar when the user asks for additional loading
                return false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... arg0) {
                try{
                    if(getTwitterAccount() != null)
                        app2.getCachedApi().getTwitterApi().setAccount(getTwitterAccount());
                    if( getTwitterAccount() != null && getTwitterAccount().getAccountId() == -1 ) {
                        return app2.getCachedApi().loadMoreTweets(prefs);
                    } else {
                        return app2.getCachedApi().getUserTimelineBefore( getTwitterAccount().getUsername(), BridavikBaseActivity.MAX_LOAD_MORE, getMaxId(), prefs.isEnableTwitlongerAutoExpand());
                    }
                }
                catch(Exception ex){
                    if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                        NetworkManager.broadcastError(HomeTimelineFragment.this,ex,getActivity());
                    }
                    return null;
                }
            }

            @Override
            protected void onTaskCancelled(HomeTimelineFragment ctx) {
                super.onTaskCancelled(ctx);
                hideProgressBar();
                getPullToRefreshListView().onRefreshComplete();
                topGapVisible = false;
            }

            @Override
            protected void onTaskFinished(HomeTimelineFragment ctx, List<Tweet> result) {
                super.onTaskFinished(ctx, result);
                if(result != null){ // success
                    // The position is saved before the adapter grows.
                    saveTimelinePosition(true);

                    ctx.getTweetAdapter().addThreadedList(result,false);
                    // The cached list is extended and re-sorted only when it already holds items,
                    // which keeps it in step with the adapter for ShowContentRunner's shortcut.
                    if (ctx.timelineItems != null && !ctx.timelineItems.isEmpty()) {
                        ctx.timelineItems.addAll(result);
                        Collections.sort(ctx.timelineItems);
                    }
                    ctx.getTweetAdapter().notifyDataSetChanged();
                    broadcastToMutes();

                }
                getPullToRefreshListView().onRefreshComplete();
            }

        };
        task.execute();
    }


    @Override
    protected void resetMessageIndicators() {

        // Does nothing while detached. The counters are reset, and the tab-switch broadcast sent,
        // only when the stored count is above zero.
        if( getActivity() == null )
            return;

        if( BridavikPreferences.getTweetsCount(getActivity()) > 0 ){
            prefs.resetTweetCounters(getActivity());
            api.resetCounter(COUNTER_TAG);
            this.sendTabSwitchBroadcast();
        }
    }


    @Override
    public void markAllTweetsRead() {
        UCLogger.i(TAG,"Marking all Tweets as read");
        if(this.getListAdapter() == null){
            return;
        }

        ArrayList<Long> tweet_ids = new ArrayList<Long>();
        ArrayList<Long> dm_ids = new ArrayList<Long> ();

        int count = this.getListAdapter().getCount();

        for(int i=0;i<count;i++){
            // gap
            if( getListAdapter().getItem(i) instanceof TimelineGap ){
                continue;
            }
            // tweet
            else if( getListAdapter().getItem(i) instanceof Tweet ){
                Tweet tweet = (Tweet) getListAdapter().getItem(i);
                if(tweet != null){
                    if( ! tweet.isRead ){
                        tweet_ids.add(tweet.id);
                    }
                    tweet.isRead = true;
                }
            }
            // DM
            else{
                DirectMessage dm = (DirectMessage)this.getListAdapter().getItem(i);
                if(dm != null){
                    if(!dm.isRead)
                        dm_ids.add(dm.getId());
                    dm.isRead = true;
                }
            }
        }
        ((TweetAdapter)this.getListAdapter()).notifyDataSetChanged();

        // The lists are sent even when empty; the adapter was already refreshed above.
        api.setTweetRead(tweet_ids);
        api.setDirectsRead(dm_ids);
    }


    /**
     * The mute receiver goes on the activity as an app-wide receiver, while the update receiver
     * uses LocalBroadcastManager, so each is removed the same way in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity.registerReceiver(this.muteBroadcastReceiver, new IntentFilter(MUTE_BRODCAST_RECEIVER));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                this.updateReceiver, new IntentFilter(BridavikMain.BRIDAVIK_UPDATE_TIMELINE)
        );

    }

    /**
     * Pairs with onAttach; unregistering a receiver that is not registered makes
     * Context.unregisterReceiver throw IllegalArgumentException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(this.muteBroadcastReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.updateReceiver);
    }

    @Override
    public void onRefresh(boolean fromBottom) {
        UCLogger.i(TAG,"::onRefresh");

        if( fromBottom ){
            loadmoreTweetsOnBottom();
        }
        else{
            updateContentonTop();
        }
    }


    @Override public void onResume() {
        super.onResume();
        UCLogger.i(TAG,"::onResume");
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        this.setEmptyText(R.string.no_tweets);
    }

    @Override
    protected boolean isAutoRefreshAllowed() {
        return true;
    }

    @Override
    protected boolean isAutoRefreshEnabled() {
        return false;
    }


    @Override
    protected void onItemClicked( Object aItem ){
        // Taps on a gap placeholder are ignored here and not passed to the base click handling.
        if(aItem instanceof TimelineGap){
            return;
        }

        super.onItemClicked(aItem);
    }


    @Override
    protected boolean isUnreadMarkingEnabled() {
        // Unread marking is off only when the unread option is exactly "none".
        return  !prefs.getUnreadOptions().equals("none");
    }

    @Override
    public void updateContent() {
        UCLogger.i(TAG,"::updateContentOnTop");
        onRefresh(false);
    }

    /**
     * Reloads the shown list in the background. The cached timelineItems are reused only when the
     * account is the active one, the list is non-empty, the stored watermark equals the first
     * item's id and no reread was requested. If the watermark is 520 while the first cached id is
     * 500, the list is read again.
     */
    private class ShowContentRunner extends AsyncTask<Void,Void,List<CommunicationEntity>>{
        @Override
        protected List<CommunicationEntity> doInBackground(Void... params) {
            if (   getTwitterAccount() != null &&
                    getTwitterAccount().equals(AccountManager.getInstance().getActiveAccount())
                    && timelineItems != null && timelineItems.size() > 0
                    && api.getWaterMark(account,true) == ((CommunicationEntity)timelineItems.get(0)).getId()
                    && !recreateAdapter) {
                return (List <CommunicationEntity>)(List<?>) timelineItems;
            }
            if (getTwitterAccount() != null && getTwitterAccount().hasCredentials()) {
                // Mutes apply to what is shown, so an unmute brings the stored tweets back.
                timelineItems = app2.getCachedApi().filterMutedItems(app2.getCachedApi().DBgetTimeline(getTwitterAccount().getAccountId(), -1), getTwitterAccount().getAccountId());
            } else {
                // Without an account that has credentials, the timeline for -1 is read unfiltered.
                timelineItems = app2.getCachedApi().DBgetTimeline(-1, -1);
            }
            recreateAdapter = false;
            UCLogger.i(TAG, "Gap detection was disabled in BridavikCustomization");
            return (List <CommunicationEntity>)(List<?>) timelineItems;
        }


        @Override
        protected void onPostExecute(List<CommunicationEntity> result) {
            super.onPostExecute(result);

            hideEmptyViews();
            if (timelineItems.size() == 0) {
                if( mAttempts < 3 ){
                    mAttempts ++;
                    updateContent();
                    return ;
                }
                else{
                    showEmptyViews();
                }
            }

            ((TweetAdapter)getListAdapter()).setTweets(timelineItems,prefs.getLastReadMessageTimestamp(getTimelineKey()));

            hideProgressBar();

            // Stored gaps older than the last tweet shown are deleted, since nothing below that
            // point is displayed. Failures are only printed.
            List<? extends CommunicationEntity> tweets = getTweetAdapter().getTweets();
            Object lastItem = ((tweets != null && tweets.size() > 0) ? tweets.get(tweets.size()-1) : null);
            // Remove all gaps below the last tweet in the list
            if (lastItem != null && lastItem instanceof Tweet ) {
                try {
                    api.deleteGapsBeforeId(((Tweet)lastItem).getId(),account.getAccountId());
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            // Runs after the adapter holds the new list, so the jump to the saved position has
            // items to land on.
            getPullToRefreshListView().onRefreshComplete();
            jump_to_timeline_position();
            broadcastToMutes();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            hideProgressBar();

        }

        /**
         * The progress bar is shown only when nothing is listed yet.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();
            if(getListAdapter() != null &&  getListAdapter().isEmpty() ){
                showProgressBar();
            }

        }
    }

    /**
     * Behaves exactly like ShowContentRunner; runShowContent selects it when its flag is true.
     */
    private class ShowContentRunnerWithLoadingSpinner extends ShowContentRunner {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    @Override
    protected void initContent() {
        TweetAdapter adapter = new TweetAdapter(
                getActivity(),
                null,
                prefs.getLastReadMessageTimestamp(this.getTimelineKey())
        );

        adapter.setmImageFetcher(this.imageFetcher);
        setListAdapter(adapter);
    }


    /**
     * Fetches newer tweets and then reloads the shown list. lastUpdateTime is recorded before any
     * guard, so skipped attempts also update it.
     */
    public void updateContentonTop(){
        UCLogger.i(TAG,"updating....");
        lastUpdateTime = System.currentTimeMillis();

        initApplication();

        if( app2 == null ){
            return;
        }

        if( AccountManager.getInstance().getAccounts().size() == 0){
            return;
        }
        // Both conditions are needed: after cancelPotentialTask, or if no task was ever made, the
        // flag alone does not block.
        if(topGapVisible && task != null) {
            UCLogger.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }


        // Set before the task starts so that a second call made meanwhile sees the refresh as
        // busy.
        topGapVisible = true;


        task = new AbsAsyncTask<HomeTimelineFragment,Void,Void,List<Tweet>>(this){
            boolean changed;

            @Override
            protected boolean isProgressEnabled() {
                // The progress bar is shown only for an empty list.
                if( getListAdapter() != null )
                    return getListAdapter().isEmpty();
                else
                    return false;
            }

            @Override protected List<Tweet> doInBackground(Void... params) {
                try {
                    // With a single account the API uses the active account, and the watermark is
                    // the newest shown id, or 0 when the list is empty. Otherwise every account is
                    // updated through updateAllMessages with -1.
                    if ( getTwitterAccount() != null && getTwitterAccount().getUserId() != -1  && AccountManager.getInstance().getActiveAccount() != null) {

                        api.getTwitterApi().setAccount(AccountManager.getInstance().getActiveAccount());
                        long watermark = getTweetAdapter().getCount() > 0 ? getTweetAdapter().getTweets().get(0).getId() : 0;

                        api.updateTweets(
                                false, account.getUserId(), watermark, true, account.getUsername(), prefs.isEnableTwitlongerAutoExpand(),false, getTimelineKey(), account.getAccountId()
                        );

                    } else {
                        app2.getCachedApi().updateAllMessages(false,app2.getPrefs(),false, -1, getTimelineKey());
                    }
                    postProgress(50);
                    UCLogger.i(TAG,"Rate Limit Status: max:"+TwitterApiWrapper.server_rate_max+" remaining: "+TwitterApiWrapper.server_rate_limit+" reset: "+TwitterApiWrapper.server_rate_reset);
                    // Set only on success. After an exception topGapVisible stays true until
                    // onTaskFinished clears it.
                    changed = true;
                    topGapVisible = false;
                }
                catch(Exception ex){
                    if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                        NetworkManager.broadcastError(HomeTimelineFragment.this,ex,getActivity());
                    }
                }
                return null;
            }

            @Override
            protected void onTaskCancelled(HomeTimelineFragment ctx) {
                super.onTaskCancelled(ctx);
                getPullToRefreshListView().onRefreshComplete();
                hideProgressBar();
                topGapVisible = false;
                if(prefetchDialog != null && prefetchDialog.isShowing()) {
                    try {
                        prefetchDialog.dismiss();
                        Intent intent = new Intent("PREFETCH_IS_CLOSED");
                        BridavikApplication.getApp().sendBroadcast(intent);
                    } catch(IllegalArgumentException e ) {
                        //
                    }
                }
            }

            @Override
            protected void onTaskFinished(HomeTimelineFragment ctx, List<Tweet> result) {
                super.onTaskFinished(ctx, result);

                UCLogger.i(TAG,"TPOS ::onSafePostExecute+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                // showContent runs before topGapVisible is cleared below. It still proceeds
                // because the success path already cleared the flag in doInBackground; without
                // that, runShowContent would return early.
                if(changed) {
                    UCLogger.i(TAG,"TPOS Show Tweets from ::invalidate_shown_tweets");
                    saveTimelinePosition(true);
                    enabled = true;
                    // Read again from the database, where deletes and undone retweets are applied.
                    recreateAdapter = true;
                    showContent();
                    postProgress(75);
                }
                else {
                    UCLogger.i(TAG,"TPOS nothing changed thru update");
                }
                topGapVisible = false;

                // The dialog is dismissed two seconds later through the list view, and a
                // PREFETCH_IS_CLOSED broadcast is sent; any exception there is ignored.
                if(prefetchDialog != null && prefetchDialog.isShowing()){
                    getListView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                prefetchDialog.dismiss();

                                Intent intent = new Intent("PREFETCH_IS_CLOSED");
                                BridavikApplication.getApp().sendBroadcast(intent);
                            } catch(Exception ex){

                            }
                        }
                    }, 2*1000);
                }
                // Sent after every finished refresh, whether or not anything changed.
                sendTabSwitchBroadcast();
                getPullToRefreshListView().onRefreshComplete();
            }

            @Override
            protected void showProgressIfEnabled(HomeTimelineFragment ctx) {
                super.showProgressIfEnabled(ctx);
            }

            // Progress reporting is currently a no-op
            private void postProgress( int prog ){
            }
        };

        task.execute();
    }


    /**
     * Builds a gap tag from the timeline key and two ids: key "HomeTimeline42" with ids 900 and
     * 850 gives "HomeTimeline42_900_850".
     */
    public String buildTimelineGapTag(long firstId, long lastId) {
        return getTimelineKey() + "_" + String.valueOf(firstId)+"_"+String.valueOf(lastId);
    }


    @Override
    protected boolean shouldSaveTimelinePosition() {
        return true;
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return true;
    }

    /**
     * Acts only on the update action and only while the fragment is visible; it saves the position
     * and then starts a top refresh.
     */
    private class UpdateTimelineBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BridavikMain.BRIDAVIK_UPDATE_TIMELINE.equals(intent.getAction()) && isVisible()) {
                UCLogger.d(TAG, "Update tl broadcast received");
                saveTimelinePosition(false);
                updateContent();
            }
        }
    }

    private UpdateTimelineBroadcastReceiver updateReceiver = new UpdateTimelineBroadcastReceiver();

    private BroadcastReceiver muteBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // The shown list is read again from the database with the mutes applied.
            recreateAdapter = true;
            // Uses the runner without a spinner. While a top refresh is running it returns early,
            // but recreateAdapter stays true, so the reload after that refresh applies the mutes.
            runShowContent(false);

        }

    };


    @Override
    public String getCaption() {
        // Caption text comes from the application's string lookup.
        return app.getTxt(R.string.general_timeline).toString();
    }

    @Override
    public boolean canShowAll() {
        return true;
    }


    @Override
    public String getSyncPositionFragmentTagWithoutAccountId() {
        return TAG;
    }
    @Override
    public void onStop() {
        super.onStop();

    }
}
