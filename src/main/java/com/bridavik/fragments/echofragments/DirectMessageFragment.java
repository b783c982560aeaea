/*
 * Shows an account's direct-message threads in a pull-to-refresh list. updateContent gives up when
 * a refresh is already running, when there is no network or when the API is rate limited.
 * Otherwise it fetches new messages on a background task and then calls showContent, which reloads
 * the threads adapter. If the reload comes back empty, one more fetch is tried before the empty
 * view is shown. A DIRECT_MESSAGE_CHANGED broadcast, registered from onAttach to onDetach, starts
 * a refresh. When the activity has a single_tweet_fragment pane, a chosen thread opens there;
 * otherwise it opens in SingleDirectMessageActivity.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.NetworkException;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.MessageThreadsdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class DirectMessageFragment extends BaseTweetTimelineWithAccountSelection {

    /** The Constant TAG. */
    public final static String TAG = "SingleDirectMessageFragment";
    /**
     * Built from the package name, giving
     * "com.bridavik.fragments.echofragments.DIRECT_MESSAGE_CHANGED".
     */
    public static final String DIRECT_MESSAGE_CHANGED = DirectMessageFragment.class.getPackage().getName() + ".DIRECT_MESSAGE_CHANGED";

    /**
     * Counts the extra fetches showContent has made after an empty reload, which is at most one.
     * It is reset whenever the account changes.
     */
    private int mAttempts;

    public static DirectMessageFragment newInstance(Bundle arguments) {
        final DirectMessageFragment fragment = new DirectMessageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected String getTimelineKey() {
        // With no account the key is the bare TAG. For account id 42 it is
        // "SingleDirectMessageFragment42", so each account keeps its own saved position.
        if(account == null){
            return TAG;
        }
        return TAG + account.getAccountId();
    }

    @Override
    protected void onAccountChanged(TwitterAccount account){
        super.onAccountChanged(account);
        // Resetting the counter gives the new account its own single retry on an empty result.
        mAttempts = 0;
        showContent();
    }

    @Override
    public int getUnreadItemsCount(){
        if(getActivity() == null)
            return 0;
        return BridavikPreferences.getDirectCount(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the host activity, so it must be unregistered from that activity when the
        // fragment detaches.
        activity.registerReceiver(this.messageDeletedReceiver, new IntentFilter(DIRECT_MESSAGE_CHANGED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(this.messageDeletedReceiver);
    }

    @Override
    public void onRefresh(boolean isVisibleToUser){
        UCLogger.i(TAG, "::onRefresh: " + isVisibleToUser);
        // Stops a second background fetch from starting while one is still running.
        if(getStatusOfRefreshing()){
            return;
        }
        super.onRefresh(isVisibleToUser);
        updateContent();
    }

    @Override
    public void onResume(){
        // Read before super.onResume so the check reflects whether content was shown on entry.
        final boolean loaded = isContentShown();
        super.onResume();
        resetMessageIndicators();
        if(!loaded){
            showContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_direct_messages);
        getPullToRefreshListView().setPullLabel(CrashAvoidanceHelper.getText(this, R.string.p2r_from_bottom_pull_label_messages).toString(), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
    }

    public void openDirectMessage(DirectMessage tweet){
        if(getActivity() == null)
            return;
        // Whether this view exists decides between opening the conversation beside the list and
        // launching a separate activity.
        final View tweetView = getActivity().findViewById(R.id.single_tweet_fragment);
        if(tweetView == null){
            final Intent intent = new Intent(getActivity(), SingleDirectMessageActivity.class);
            intent.putExtra("EXTRA_MESSAGE", tweet);
            getActivity().startActivity(intent);
        } else {
            final Bundle arguments = new Bundle();
            arguments.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", tweet.getDisplayTitle(false));
            arguments.putLong("EXTRA_CONVERSATION_USER_ID", tweet.getFilterUserId());
            // Marks the pane as allowed to skip its network refresh.
            arguments.putBoolean("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", true);
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            final SingleDirectMessageFragment fragment = SingleDirectMessageFragment.newInstance(arguments);
            ft.replace(R.id.single_tweet_fragment, fragment).commitAllowingStateLoss();
            // The pane is told to load the same arguments right after the replace is committed.
            fragment.updateContent(arguments);
        }
    }

    @Override
    protected void onTimelineVisible(){
        if(getActivity() == null) {
            return;
        }
        final View tweetView = getActivity().findViewById(R.id.single_tweet_fragment);
        if(tweetView == null) {
            return;
        }

        final ListView listView = getListView();
        if(listView == null){
            return;
        }
        // In a two-pane layout, the thread at the top of the list opens on its own so the pane is
        // not left empty.
        final int firstVisiblePosition = getListView().getFirstVisiblePosition();
        final ListAdapter listAdapter = getListAdapter();
        if(listAdapter != null){
            if(listAdapter instanceof MessageThreadsdapter && listAdapter.getCount() > 0) {
                final Object item = listAdapter.getItem(firstVisiblePosition);
                if(item instanceof DirectMessage) {
                    openDirectMessage((DirectMessage)item);
                    if(listView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
                        // List rows include header views but adapter positions do not. With one
                        // header, adapter item 0 is list row 1.
                        listView.setItemChecked(firstVisiblePosition + listView.getHeaderViewsCount(), true);
                    }
                }
            }
        }
    }

    @Override
    protected void onItemClicked(Object item){
        // Assumes every clicked item is a DirectMessage; onKeyItemSelected checks the type first.
        openDirectMessage((DirectMessage)item);
    }

    @Override
    protected void onItemLongClicked(Object item){
    }

    @Override
    protected void onKeyItemSelected(Object item){
        if(item instanceof DirectMessage){
            openDirectMessage((DirectMessage)item);
        }
    }

    @Override
    protected void showContent() {
        final ListAdapter listAdapter = getListAdapter();
        // Empty views stay hidden until the asynchronous reload reports its count.
        hideEmptyViews();
        if (listAdapter != null && listAdapter instanceof MessageThreadsdapter) {
            ((MessageThreadsdapter) listAdapter).updateList(new MessageThreadsdapter.UpdateListListener() {

                @Override
                public void onComplete(MessageThreadsdapter adapter) {
                    if (adapter.getCount() == 0) {
                        // First empty reload: mAttempts goes from 0 to 1 and a fetch runs, and its
                        // completion calls showContent again. Second empty reload: mAttempts is
                        // already 1, so the empty view is shown.
                        if(mAttempts < 1) {
                            mAttempts++;
                            updateContent();
                        } else {
                            hideProgressBar();
                            showEmptyViews();
                        }
                    } else {
                        hideProgressBar();
                    }
                    // The first thread is opened automatically only when the user can see this
                    // fragment.
                    if(getUserVisibleHint()){
                        onTimelineVisible();
                    }
                }
            });

        } else {
            // Without a threads adapter there is nothing to reload.
            hideProgressBar();
        }
    }

    @Override
    protected void resetMessageIndicators() {
        if(getActivity() == null) {
            return;
        }
        // Resets only a positive count, so the tab-switch broadcast is sent only when the
        // indicator actually changes.
        if (BridavikPreferences.getDirectCount(getActivity()) > 0) {
            prefs.resetDirectMessageCount(getActivity());
            sendTabSwitchBroadcast();
        }
    }

    @Override
    protected void initContent(){
        if(getActivity() == null) {
            return;
        }
        // Without an account that has credentials, setup goes on only if a cached API and an
        // active account exist.
        if (account == null || !account.hasCredentials()){
            if (app2 == null || app2.getCachedApi() == null || AccountManager.getInstance().getActiveAccount() == null){
                return;
            }
        }

        // The adapter starts with an empty list and is filled by showContent through updateList.
        TweetAdapter tweetAdapter = new MessageThreadsdapter(getActivity(), new ArrayList<DirectMessage>());
        tweetAdapter.setmImageFetcher(imageFetcher);
        setListAdapter(tweetAdapter);
    }

    @Override
    public void updateContent(){
        initApplication();

        // Every early return also ends the pull-to-refresh animation and hides the progress bar,
        // so no spinner is left running.
        if(getStatusOfRefreshing() || app2 == null) {
            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
            return;
        }

        if(!NetworkManager.getInstance().isNetworkAvailable()){
            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
            // The error is broadcast only when the application is not already in an error state,
            // which avoids repeated alerts.
            if(!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                NetworkManager.broadcastError(this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence)), getActivity());
            return;
        }

        if (app2.getCachedApi().getTwitterApi().isRateLimited()) {
            getPullToRefreshListView().onRefreshComplete();
            hideProgressBar();
            if(!UberCoreAPI.checkApplicationStatusIsError(getActivity())){
                NetworkManager.broadcastError(this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_rate_limit_title)), getActivity());
            }
            return;
        }
        // Set before the task starts and cleared in both onTaskCancelled and onTaskFinished, so a
        // refresh blocks others only while it runs.
        setStatusOfRefreshing(true);
        final AbsAsyncTask<DirectMessageFragment, Void, Void, List<DirectMessage>> task = new AbsAsyncTask<DirectMessageFragment, Void, Void, List<DirectMessage>>(this) {

            @Override
            protected boolean isProgressEnabled() {
                // The blocking progress indicator appears only when the list has nothing to show
                // yet.
                if(getListAdapter() != null){
                    return getListAdapter().isEmpty();
                }
                return true;
            }

            @Override
            protected List<DirectMessage> doInBackground(Void... params) {
                try {
                    // Uses the fragment's account if it has credentials, otherwise the active
                    // account from AccountManager.
                    TwitterAccount tAccount = DirectMessageFragment.this.account != null && DirectMessageFragment.this.account.hasCredentials()
                            ? DirectMessageFragment.this.account : AccountManager.getInstance().getActiveAccount();
                    // The time of the last direct-message check is read from preferences using the
                    // cached API's database.
                    long lastUpdate = app2.getPrefs().getLastDirectMessageCheck(app2.getCachedApi().getDB());
                    return app2.getCachedApi().UpdateDirectMessagesForAccount(tAccount, lastUpdate, app2.getCachedApi().getLatestDbForAccount(tAccount));

                } catch (Exception e) {
                    if(getActivity() != null && !UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                        NetworkManager.broadcastError(DirectMessageFragment.this, e, getActivity());
                    // Failures are reported and turned into an empty list instead of being thrown
                    // out of the background method.
                    return new ArrayList<DirectMessage>(0);
                }
            }

            @Override
            protected void onTaskCancelled(DirectMessageFragment result) {
                super.onTaskCancelled(result);
                setStatusOfRefreshing(false);
                getPullToRefreshListView().onRefreshComplete();
            }

            @Override
            protected void onTaskFinished(DirectMessageFragment result, List<DirectMessage> inserted) {
                super.onTaskFinished(result, inserted);
                UCLogger.i(TAG, "onSafePostExecute");
                setStatusOfRefreshing(false);
                // The returned list is not read here. The position is saved first, then
                // showContent reloads the adapter through updateList.
                saveTimelinePosition(true);
                showContent();
                getPullToRefreshListView().onRefreshComplete();
            }
        };
        task.execute();
    }

    @Override
    protected boolean isAutoRefreshAllowed() {
        return true;
    }

    @Override
    protected boolean isUnreadMarkingEnabled() {
        // Unread marking is off only when the option is exactly "none".
        return !prefs.getUnreadOptions().equals("none");
    }

    @Override
    protected boolean shouldSaveTimelinePosition() {
        return true;
    }

    @Override
    protected void applyTheme(){
        super.applyTheme();
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return true;
    }

    @Override
    public String getCaption() {
        return uiListener.getTxt(R.string.general_directs).toString();
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
    }

    /**
     * Any DIRECT_MESSAGE_CHANGED broadcast runs a full updateContent, which returns early if a
     * refresh is already running.
     */
    private BroadcastReceiver messageDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent();
        }
    };

}
