/*
 * Shows the mentions timeline for one Twitter account in a pull-to-refresh list. A network refresh
 * (updateContent) points the Twitter API at the right account and fetches mentions into the cache
 * in the background, then calls showContent. showContent reloads the mentions from the local
 * database through ShowContentRunner and binds them to the TweetAdapter. If the database returns
 * nothing, the runner starts more network updates, up to a limit, before it shows the empty view.
 * A refreshing flag shared by updateContent and ShowContentRunner stops overlapping updates, and
 * unread counters and mention notifications are cleared once content is shown.
 */
package com.bridavik.fragments.echofragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.model.NetworkException;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class MentionsFragment extends BaseTweetTimelineWithAccountSelection {

    public static final String TAG = "MentionsFragment";

    // key of the mentions counter
    public static final String COUNTER_TAG = "MentionsTimeline";
    /**
     * Created in initContent; the other methods reach it through getListAdapter or getTweetAdapter
     * instead of this field.
     */
    private TweetAdapter adapter;
    /**
     * Counts the database loads that came back empty and led to another network update. It starts
     * at 1 and is reset to 1 whenever the list is actually displayed.
     */
    private int mAttempt = 1;

    public static MentionsFragment newInstance(Bundle args) {
        MentionsFragment fragment = new MentionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTimelineKey() {
        // Builds a per-account key for the saved position and the last-read timestamp. For
        // example, account id 42 gives "MentionsFragment42"; with no account every position falls
        // back to the bare TAG.
        if (getTwitterAccount() == null) {
            UCLogger.i(TAG, "TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
            return TAG;
        } else {
            UCLogger.i(TAG, "TPOS:: getSaveTimelinePositionTag is: TAG: " + TAG + String.valueOf(getTwitterAccount().getAccountId()));
            return TAG + String.valueOf(getTwitterAccount().getAccountId());
        }
    }

    @Override
    protected void onScrolledToTop() {
        // The broadcast needs an attached activity. The separator update below runs even when the
        // fragment is detached.
        if(getActivity() != null) {
            saveTimelinePosition(false);
            Intent i = new Intent();
            i.setAction("bridavik.broadcast.syncrequired");
            getActivity().sendBroadcast(i);

        }
        // Update the unread separator
        TweetAdapter adapter = (TweetAdapter) getTweetAdapter();
        // Reads the last-read timestamp under the same per-account key that getTimelineKey
        // produces.
        adapter.updateLastReadTimestamp(prefs.getLastReadMessageTimestamp(getTimelineKey()));

    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        // Captured before super.onAccountChanged runs, so the comparison uses the account held
        // before the change is handed on.
        boolean isSame = account.equals(getTwitterAccount());
        super.onAccountChanged(account);

        // Only on a real switch are the old account's tweets cleared and the list reloaded.
        if (!isSame && api != null && getActivity() != null) {

            if (getListAdapter() != null) {
                ((TweetAdapter) getTweetAdapter()).clearWithNotify();
            }
            showContent();
        }
    }


    @Override
    public int getUnreadItemsCount() {
        // Returns 0 when detached, because the preference lookup needs the activity as context.
        if (getActivity() == null)
            return 0;
        return BridavikPreferences.getMentionsCount(getActivity());
    }

    /**
     * Load older Tweets at the end of the list.
     */
    public void loadmoreTweetsOnBottom() {

        UCLogger.i(TAG, "loadmoreTweetsOnBottom");

        // Pages backwards from getMaxId(), asking for at most MAX_LOAD_MORE older mentions.
        AbsAsyncTask derp = new AbsAsyncTask<MentionsFragment, Void, Void, List<Tweet>>(this) {
            @Override
            protected List<Tweet> doInBackground(Void... arg0) {
                try {
                    // make sure the api knows which account we are talking about

                    if (getTwitterAccount() != null && getTwitterAccount().hasCredentials()) {
                        // Uses the fragment's account when it has credentials, otherwise the
                        // globally active account. It is set before every request because the API
                        // keeps a current account.
                        app2.getCachedApi().getTwitterApi().setAccount(getTwitterAccount());
                    } else {
                        app2.getCachedApi().getTwitterApi().setAccount(AccountManager.getInstance().getActiveAccount());
                    }

                    List<Tweet> tweets = app2.getCachedApi().getMentionsBefore(BridavikBaseActivity.MAX_LOAD_MORE, getMaxId(), prefs.isEnableTwitlongerAutoExpand());
                    return tweets;

                } catch (Exception e) {
                    // Errors are broadcast only when the app is not already in an error state. The
                    // empty list makes onTaskFinished append nothing.
                    if(getActivity() != null && !UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
                        NetworkManager.broadcastError(MentionsFragment.this, e, getActivity());
                    }
                    return new ArrayList<Tweet>(0);
                }

            }

            @Override
            protected void onTaskFinished(MentionsFragment activity,
                                          List<Tweet> result) {
                super.onTaskFinished(activity, result);
                // The position is saved before the list changes.
                saveTimelinePosition(true);
                ((TweetAdapter) activity.getTweetAdapter()).addThreadedList(result, false);
                ((TweetAdapter) activity.getTweetAdapter()).notifyDataSetChanged();
                // Stops the pull-to-refresh spinner started by the user's gesture.
                getPullToRefreshListView().onRefreshComplete();

                hideProgressBar();
            }

            @Override
            protected boolean isProgressEnabled() {
                // Paging shows no progress overlay, only the list's own refresh indicator.
                return false;
            }
        };
        derp.execute();

    }

    /**
     * Mark all Tweets in view as read
     */
    @Override
    public void markAllTweetsRead() {

        UCLogger.i(TAG, "Marking all Tweets as read");
        if (getListAdapter() == null)
            return;

        // Only ids of tweets that were unread are sent to the API, but every Tweet row is flagged
        // as read locally.
        ArrayList<Long> mark_as_read_ids = new ArrayList<Long>();
        int count = getListAdapter().getCount();
        for (int i = 0; i < count; i++) {
            Object o = getListAdapter().getItem(i);
            // Rows that are not Tweet objects are skipped.
            if (o instanceof Tweet) {
                Tweet current_tweet = (Tweet) getListAdapter().getItem(i);
                if (current_tweet != null) {
                    if (!current_tweet.isRead)
                        mark_as_read_ids.add(current_tweet.id);

                    current_tweet.isRead = true;
                }
            }
        }

        ((TweetAdapter) getListAdapter()).notifyDataSetChanged();

        // Called even when no ids were collected.
        api.setTweetRead(mark_as_read_ids);

    }

    @Override
    public void onRefresh(boolean fromTop) {
        super.onRefresh(fromTop);

        // fromTop true pages older tweets onto the end of the list; otherwise a full network
        // update runs.
        if(fromTop) {
            loadmoreTweetsOnBottom();
        }
        else {
            updateContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored so that setEmptyText calls have a view to write to.
        emptyTextView = (TextView) view.findViewById(R.id.empty);

    }

    @Override
    protected void showContent() {
        // initApplication is expected to set app2; without it no database query can run.
        initApplication();
        if(app2 == null){
            UCLogger.i(TAG, "::application context is null");
            return;
        }
        setEmptyText(R.string.no_mentions);
        // The database read runs off the main thread.
        new ShowContentRunner().execute();
    }

    /**
     * Loads mentions from the local database into the fragment's timelineItems field.
     * onPostExecute then decides whether to retry the network or to display the result.
     */
    private class ShowContentRunner extends AsyncTask<Void, Void, List> {

        private static final int MAX_ATTEMPTS = 3;

        @Override
        protected List doInBackground(Void... voids) {
            // An account id of -1 is treated like having no account and uses the argument-less
            // DBMentions query.
            if (getTwitterAccount() == null || getTwitterAccount().getAccountId() == -1) {
                UCLogger.i(TAG, "showContent NULL");
                timelineItems = app2.getCachedApi().DBMentions();
            } else {
                UCLogger.i(TAG, "showContent" + getTwitterAccount().toString());
                timelineItems = app2.getCachedApi().DBMentions(getTwitterAccount().getAccountId());
            }
            // doInBackground writes the shared timelineItems field, and onPostExecute reads that
            // field rather than its list argument.
            UCLogger.i(TAG, "showContent showMentions Number: " + timelineItems.size());
            return timelineItems;
        }

        @Override
        protected void onPostExecute(List list) {
            super.onPostExecute(list);

            // Trace: the first empty load turns mAttempt from 1 to 2 and updates again; the second
            // turns it to 3 and updates again; the third fails 3 < 3 and shows the empty view, so
            // there are at most two extra network updates. The refreshing flag is cleared first
            // because updateContent returns early while it is set. No retry happens while the top
            // gap is visible.
            if (timelineItems.size() == 0 && !topGapVisible && mAttempt < MAX_ATTEMPTS) {
                mAttempt++;
                setStatusOfRefreshing(false);
                MentionsFragment.this.updateContent();
            } else {
                mAttempt = 1;
                ((TweetAdapter) getListAdapter()).setTweets(timelineItems, prefs.getLastReadMessageTimestamp(getTimelineKey()));
                setStatusOfRefreshing(false);
                try {
                    if (timelineItems.size() == 0 && !topGapVisible) {
                        showEmptyViews();
                    } else {
                        hideEmptyViews();
                        // The saved timeline position is restored only when there is something to
                        // scroll to.
                        jump_to_timeline_position();
                    }
                    if (getActivity() != null)
                        NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION, MentionsFragment.this.timelineItems, getActivity());
                    // Mentions are now on screen, so the counters are reset and a tab-switch
                    // broadcast is sent.
                    app2.getPrefs().resetMentionCounters(getActivity());
                    sendTabSwitchBroadcast();
                    setEmptyText(R.string.no_mentions);
                } catch (Exception e) {
                    // Failures in the UI steps are only printed; the finally block still hides the
                    // progress bar.
                    e.printStackTrace();
                } finally {
                    hideProgressBar();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this, a cancelled load would leave the progress bar showing.
            MentionsFragment.this.hideProgressBar();
        }
    }

    @Override
    protected void resetMessageIndicators() {
        if (getActivity() == null) return;

        // The reset and broadcast run only when there is a positive count to clear.
        if (BridavikPreferences.getMentionsCount(getActivity()) > 0) {
            prefs.resetMentionCounters(getActivity());
            api.resetCounter(COUNTER_TAG);
            sendTabSwitchBroadcast();
        }

    }

    @Override
    protected void initContent() {
        // init data structure
        adapter = new TweetAdapter(getActivity(), null, prefs.getLastReadMessageTimestamp(getTimelineKey()));
        // The adapter starts without data; ShowContentRunner fills it later through setTweets.
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
    }

    @Override
    public void updateContent() {
        initApplication();
        // Skips the update while another is running or when the application is missing, but still
        // ends the pull gesture.
        if (getStatusOfRefreshing() || app2 == null){
            getPullToRefreshListView().onRefreshComplete();
            return;
        }

        // When offline, a connection error is broadcast unless the app is already in an error
        // state, and no task is started.
        if(!NetworkManager.getInstance().isNetworkAvailable()){
            getPullToRefreshListView().onRefreshComplete();
            if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                NetworkException ne = new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence));
                NetworkManager.broadcastError(MentionsFragment.this, ne, getActivity());
            }
            return ;
        }

        // A rate-limited API is handled the same way as offline, with a rate-limit message.
        if(app2.getCachedApi().getTwitterApi().isRateLimited()){
            getPullToRefreshListView().onRefreshComplete();
            if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                NetworkException ne = new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_rate_limit_title));
                NetworkManager.broadcastError(MentionsFragment.this, ne, getActivity());
            }
            return ;
        }

        // Set before the task starts; ShowContentRunner.onPostExecute clears it through
        // setStatusOfRefreshing(false).
        setStatusOfRefreshing(true);

        AbsAsyncTask<MentionsFragment, Void, Void, String> updateMentionsTask = new AbsAsyncTask<MentionsFragment, Void, Void, String>(this) {
            @Override
            protected String doInBackground(Void... params) {
                try {

                    // make sure the api knows which account we are talking about
                    if (getTwitterAccount() != null && getTwitterAccount().hasCredentials()) {
                        app2.getCachedApi().getTwitterApi().setAccount(getTwitterAccount());
                    } else {
                        app2.getCachedApi().getTwitterApi().setAccount(AccountManager.getInstance().getActiveAccount());
                    }


                    // The fetched mentions end up in the cache that showContent later reads
                    // through DBMentions.
                    app2.getCachedApi().updateAllMentions(false, app2.getPrefs(), false, -1L);

                    // The task returns null on success and the exception text on failure.
                    // onTaskFinished treats both the same, so showContent always runs and clears
                    // the refreshing flag.
                    return null;

                } catch (Exception e) {
                    if (!UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
                        NetworkManager.broadcastError(MentionsFragment.this, e, getActivity());
                    }

                    return e.toString();
                }
            }

            @Override
            protected void onTaskFinished(MentionsFragment activity, String result) {
                super.onTaskFinished(activity, result);
                UCLogger.i(TAG, "onSafePostExecute");
                saveTimelinePosition(true);
                showContent();
                getPullToRefreshListView().onRefreshComplete();
            }

            @Override
            protected boolean isProgressEnabled() {
                // A progress overlay is shown only for a first load into an empty list, and never
                // when there is no adapter.
                return MentionsFragment.this.getListAdapter() != null?
                        MentionsFragment.this.getListAdapter().isEmpty() : false;
            }

        };
        updateMentionsTask.execute();
    }

    @Override
    protected boolean isAutoRefreshAllowed() {
        return true;
    }

    @Override
    protected boolean isUnreadMarkingEnabled() {
        // Unread marking is off only when the unread option is exactly "none".
        return !prefs.getUnreadOptions().equals("none");
    }

    @Override
    protected boolean shouldSaveTimelinePosition() {
        return true;
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return true;
    }

    @Override
    public boolean canShowAll() {
        return true;
    }

    @Override
    public String getCaption() {
        // The caption comes from the UI listener's string lookup, so uiListener must be set before
        // this is called.
        return (uiListener.getTxt(R.string.general_mentions)).toString();
    }

    @Override
    public String getSyncPositionFragmentTagWithoutAccountId() {
        // Unlike getTimelineKey, this leaves out the account id.
        return TAG;
    }

    @Override
    protected boolean isAutoRefreshEnabled() {
        return true;
    }

}
