/*
 * Shared behaviour for tweet timeline list fragments. It saves and restores the scroll position
 * per account, marks visible tweets and direct messages read when scrolling stops, and opens a
 * tapped tweet either in a detail pane or as its own screen. The lifecycle drives the flow:
 * onPause saves the position and the auto-update timestamp, and onResume may refresh when two
 * minutes have passed since that timestamp. The scroll listener set up in onViewCreated feeds read
 * marking and the scroll hooks. Subclasses turn features on through the protected hooks near the
 * end, which all return false except isJumpToTopEnabled, and choose the key their stored state
 * lives under.
 */
package com.bridavik.fragments.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dialog.TweetDialog;
import com.bridavik.fragments.SingleTweetFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.MessageHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseTweetTimelineFragment extends BaseTimelineFragment implements DialogInterface.OnDismissListener {


    private static final String TAG = "BaseTweetTimelineFragment";
    protected TwitterAccount account;
    /**
     * Items backing the timeline, which the position restore scans by creation timestamp; it holds
     * no header rows, so its indexes are item indexes, not list rows.
     */
    protected List timelineItems = new ArrayList();
    protected BridavikApplication app2;
    /**
     * Despite its name, it records the first visible list row reported by onScroll or set by a
     * position restore; zero here triggers onScrolledToTop when scrolling stops.
     */
    private int lastVisibleItemPosition;

    /**
     * Limits the cache-limit toast to one showing; onScroll clears it once the first visible row
     * is back below the tweet cache size.
     */
    private boolean cacheLimitMessageShown;

    public BaseTweetTimelineFragment() {
        super();
        // The account is looked up when the fragment is constructed, so it is the active account
        // at that moment, or null when AccountManager has no instance.
        app2 = BridavikApplication.getApp();
        setTwitterAccount(getActiveTwitterAccount());
    }

    /**
     * Shows the toast only when the position exceeds the configured tweet cache size: with a cache
     * of 200, position 201 shows it and position 200 stays silent.
     */
    private void checkForCacheLimit(final int position) {
        if (!cacheLimitMessageShown && getActivity() != null && prefs != null) {
            if (position > prefs.getCacheSizeForTweets()) {
                Toast.makeText(getActivity(), String.format(getText(R.string.info_timeline_cache_limit_reached).toString(), String.valueOf(prefs.getCacheSizeForTweets())), Toast.LENGTH_LONG).show();
                cacheLimitMessageShown = true;
            }
        }
    }

    private TwitterAccount getActiveTwitterAccount() {
        final AccountManager am = AccountManager.getInstance();
        if (am != null) {
            return am.getActiveAccount();
        }
        return null;
    }

    /**
     * The indexes arrive already shifted by the header count, so firstVisible may be negative and
     * is clamped to 0, and lastVisible is capped at the adapter count and used as an exclusive
     * bound. Example: with one header and rows 0 to 5 visible, the caller passes -1 and 4, so
     * items 0 to 3 are marked. Items are flagged read locally and the adapter redraws, then both
     * ID lists go to the API, possibly empty.
     */
    private void handleUnreadMarks(int firstVisible, int lastVisible) {
        if (isUnreadMarkingEnabled() == false) return;

        if (prefs.isUnreadAutomanaged() && getListAdapter() != null) {
            final ArrayList<Long> tweetIDs = new ArrayList<Long>();
            final ArrayList<Long> dmIDs = new ArrayList<Long>();

            // iterate over visible range
            final ListAdapter adapter = getListAdapter();

            firstVisible = Math.max(0, firstVisible);
            lastVisible = Math.min(lastVisible, adapter.getCount());
            for (int i = firstVisible; i < lastVisible; i++) {
                Object msg = adapter.getItem(i);
                // Gaps are skipped, and any other item that is not a Tweet is cast to
                // DirectMessage, so the adapter may only hold those three kinds.
                if (msg != null && !(msg instanceof TimelineGap)) {
                    if (msg instanceof Tweet) {
                        final Tweet tweet = (Tweet) msg;
                        tweetIDs.add(tweet.id);
                        tweet.isRead = true;
                    }
                    else {
                        final DirectMessage directMessage = (DirectMessage) msg;
                        dmIDs.add(directMessage.getId());
                        directMessage.isRead = true;
                    }
                }
            }
            ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            this.api.setTweetRead(tweetIDs);
            this.api.setDirectsRead(dmIDs);
        }
    }

    protected void initApplication() {
        // Falls back to the hosting activity's Application when the static getter gave null at
        // construction.
        if (app2 == null && getActivity() != null) {
            app2 = (BridavikApplication) getActivity().getApplication();
        }
    }

    /**
     * Runs after a TweetDialog closes, with the action it performed. The callback shows the empty
     * views once the adapter has become empty. Action 12290 runs it inside the switch and again
     * after it, 12291 runs it once after the switch, and every other id returns without running
     * it.
     */
    protected void handleDialogResult(final int actionId) {
        final Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                ListAdapter adapter = getListAdapter();
                if (adapter != null && adapter.isEmpty()) {
                    showEmptyViews();
                }
                return true;
            }
        };
        switch (actionId) {
            case 12290:
                callback.handleMessage(null);
                break;
            case 12291:
                break;
            default:
                return;
        }
        callback.handleMessage(null);
    }

    protected void openTweetPreview(final Tweet tweet) {
        if (getActivity() == null) {
            return;
        }

        // Without a single_tweet_fragment container, the tweet opens through ActivityHelper as its
        // own screen; with one, a new SingleTweetFragment replaces the pane content.
        if (getActivity().findViewById(R.id.single_tweet_fragment) == null) {
            if (tweet != null) {
                ActivityHelper.openTweet(getActivity(), tweet, tweet.id);
            }
        }
        else {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            final SingleTweetFragment singleTweetFragment = new SingleTweetFragment();
            singleTweetFragment.setCanDM(true);
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state; updateTweet is then called on the new fragment.
            transaction.replace(R.id.single_tweet_fragment, singleTweetFragment).commitAllowingStateLoss();
            singleTweetFragment.updateTweet(tweet);
        }
    }

    protected void showTweetDialog(final Tweet tweet) {
        if (getActivity() == null) {
            return;
        }

        // The dialog is handed the TweetAdapter from getTweetAdapter, so lists with other adapters
        // get no dialog.
        if (!(getListAdapter() instanceof TweetAdapter)) {
            return;
        }

        // The tweet's favorite flag is brought in line with the cached API before the dialog shows
        // it.
        app2.getCachedApi().adjustFavoriteSettingInTweet(tweet);

        final TweetDialog dial = new TweetDialog(getActivity(), tweet, uiListener);
        dial.setTweetAdapter(getTweetAdapter());
        // Registering this fragment routes the dismissal to onDismiss, which passes the dialog's
        // performedAction to handleDialogResult.
        dial.setOnDismissListener(this);
        dial.show();
    }

    protected void saveAutoUpdateTimestamp() {
        // The stored timestamp is only overwritten once at least 120000 ms have passed since it
        // was set. If it was set at time t, a pause at t+90 s keeps it and a pause at t+120 s
        // replaces it. performAutoRefreshIfEnabled uses the same key and threshold.
        if (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(this.getTimelineKey()) >= 2 * 60 * 1000) {
            prefs.setFragmentAutoUpdateTag(this.getTimelineKey(), System.currentTimeMillis());
        }
    }

    /**
     * Stores the first visible item's timestamp and ID, the account ID and that row's pixel offset
     * under getTimelineKey, plus item 0's timestamp as last read. The argument is not read here.
     * Exceptions inside the try are printed and swallowed. enabled is reset to true in every case,
     * which lets the account-selection subclass jump to a saved position again.
     */
    protected void saveTimelinePosition(final boolean isCalledFromUpdateFunction) {
        if (!shouldSaveTimelinePosition()) {
            return;
        }
        final ListView lv = getListView();
        final ListAdapter la = getListAdapter();

        final int headerViewCount = lv.getHeaderViewsCount();
        int xPos = lv.getFirstVisiblePosition();

        // The header count is only removed when the position is at least the header count; a
        // smaller position is used as is.
        if (xPos >= headerViewCount) {
            // Example: with one header, first visible row 3 becomes item 2, while row 0 stays 0
            // and reads item 0.
            xPos = xPos - headerViewCount;
        }

        try {
            if (la != null && la.getCount() > 0 && xPos >= 0) {
                Object androidMessage = null;
                try {
                    // An out-of-range index falls back to the last item.
                    androidMessage = la.getItem(xPos);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    androidMessage = la.getItem(la.getCount() - 1);
                }
                final long timestampFirstVisibleMessage = MessageHelper.getCreatedAtTimeStamp(androidMessage);
                // Treats the item as a CommunicationEntity; if the cast fails, the outer catch
                // handles it.
                final long firstVisibleMessageId = ((CommunicationEntity) androidMessage).id;
                final long accountId = this.account.getAccountId();
                int yPos = 0;
                // getItemView returns the first child, whose top offset becomes yPos so the
                // restore can put the row back at the same pixel offset.
                View top = getItemView(lv, xPos);
                if (top != null) {
                    yPos = top.getTop();
                    UCLogger.d(TAG, "yPos = " + yPos);
                }

                this.api.saveTimelineState(getTimelineKey(), timestampFirstVisibleMessage, firstVisibleMessageId, accountId, yPos, -1);
                prefs.setLastReadMessageTimestamp(getTimelineKey(), MessageHelper.getCreatedAtTimeStamp(la.getItem(0)));
            }
        }
        catch (Exception e) {
            // fails if no context to save
            e.printStackTrace();
        }
        enabled = true;
    }

    /**
     * Restores the saved position once: the state is read for the current account and deleted
     * after use. It does nothing without an account, with remembering disabled, or with no items.
     * With no saved state, only lastVisibleItemPosition is set to 0.
     */
    public void jumpToTimelinePosition() {
        if (account == null) {
            return;
        }
        if (prefs != null && !prefs.isEnableRememberTimeline()) return;

        final String tag = this.getTimelineKey();

        if (timelineItems.size() == 0) {
            return;
        }

        final TimelineState st = this.api.getTimelineState(tag, account.getAccountId());
        int position = 0;
        if (st != null) {
            final int size = timelineItems.size();

            // Picks the first item, scanning from index 0, whose creation timestamp is not later
            // than the saved one. For timestamps 500, 400, 300 and a saved 420 that is index 1; if
            // every item is later, position stays 0.
            for (int i = 0; i < size; i++) {
                final Object androidMessage = timelineItems.get(i);
                if (MessageHelper.getCreatedAtTimeStamp(androidMessage) > st.getTimestamp()) {
                    continue;
                }

                // log the restored position
                if (timelineItems.get(i) instanceof Tweet) {
                    final Tweet tweet = (Tweet) timelineItems.get(i);
                    UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + size + "): " + i + " at Timestamp " + new Date(MessageHelper
                            .getCreatedAtTimeStamp(androidMessage)) + " :" + tweet.getText());
                }
                position = i;

                break;
            }
            // Keeps position within 0 to size.
            if (position > timelineItems.size()) {
                position = timelineItems.size();
            }
            if (position < 0) {
                position = 0;
            }
            // position is passed as the list row without adding the header count, and the saved
            // yPos restores the pixel offset.
            getListView().setSelectionFromTop(position, st.getyPos());
            this.api.deleteTimelineState(tag, account.getAccountId());
        }
        lastVisibleItemPosition = position;
    }

    /**
     * Scrolls to row 0 only when the hook allows it and the pull-to-refresh list exists; the
     * result is returned from onOptionsItemSelected.
     */
    public boolean jumpToTop() {
        if (!isJumpToTopEnabled()) {
            return false;
        }

        if (getPullToRefreshListView() != null) {
            getListView().setSelection(0);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource ID doubles as the menu item ID, and the lookup keeps a recreated
        // menu from getting the item twice.
        if (menu.findItem(R.string.menu_jump_to_top) == null) {
            menu.add(Menu.NONE, R.string.menu_jump_to_top, 3, R.string.menu_jump_to_top);
        }
    }

    @Override
    public final void onDismiss(DialogInterface dia) {
        if (dia instanceof TweetDialog) {
            handleDialogResult(((TweetDialog) dia).performedAction);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_jump_to_top) {
            return jumpToTop();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved before the timestamp; both are keyed by getTimelineKey.
        saveTimelinePosition(false);
        saveAutoUpdateTimestamp();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.string.menu_jump_to_top) != null) {
            // Visibility follows isJumpToTopEnabled each time the menu is prepared.
            menu.findItem(R.string.menu_jump_to_top).setVisible(this.isJumpToTopEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        performAutoRefreshIfEnabled();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Records the first visible row, header rows included, and re-arms the cache-limit
                // toast once that row is below the cache size.
                lastVisibleItemPosition = firstVisibleItem;
                if (prefs != null && firstVisibleItem < prefs.getCacheSizeForTweets()) {
                    cacheLimitMessageShown = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Work happens only when scrolling settles, and only for TweetAdapter lists.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (getListAdapter() instanceof TweetAdapter) {
                        // Row positions become item indexes by subtracting the header count; the
                        // result can be -1, which handleUnreadMarks clamps.
                        int firstVisible = view.getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                        int lastVisible = view.getLastVisiblePosition() - getListView().getHeaderViewsCount();
                        handleUnreadMarks(firstVisible, lastVisible);

                        onScrollStopped();
                        // Clearing enabled records that the user scrolled, so the
                        // account-selection subclass will not jump to a saved position until
                        // saveTimelinePosition sets it again.
                        enabled = false;
                        // Row 0 counts as the top even when a header occupies it.
                        if (lastVisibleItemPosition == 0) {
                            onScrolledToTop();
                        }
                    }
                }
            }
        });

        // With a detail pane present, the list keeps a single checked row drawn with list_selector
        // so the previewed tweet stays highlighted; otherwise no row can be checked.
        Fragment f = getFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        if (f != null) {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            getListView().setSelector(R.drawable.list_selector);
            getListView().setDrawSelectorOnTop(true);
        }
        else {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Refreshes only when the subclass allows it, at least two minutes have passed since the
     * stored timestamp, and either auto refresh is on or the active account syncs with the
     * desktop. Missing prefs or no active account skip the check entirely.
     */
    public void performAutoRefreshIfEnabled() {
        if (prefs == null) {
            // This happen when fast switching between accounts and fragment does not receive prefs object early enough.
            UCLogger.i(TAG, "prefs is null - this happens when fast switching between accounts and fragment does not receive prefs object early enough. delayed 80ms not");
            return;
        }

        if (AccountManager.getInstance().getActiveAccount() == null) {
            UCLogger.i(TAG, "Accounts have been remove - skipping update...");
            return;
        }

        UCLogger.i(TAG, "ECHOSYNC REFRESH ON LAUNCH - time since last update: " + (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(this.getTimelineKey())) + " auto: " + prefs.isAutoRefresh());
        if (isAutoRefreshAllowed() && System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(this.getTimelineKey()) >= 2 * 60 * 1000) {
            if (prefs.isAutoRefresh() || AccountManager.getInstance().getActiveAccount().isSyncDesktop()) {
                UCLogger.i(TAG, "ECHOSYNC REFRESH ON LAUNCH TRIGGERED");
                onRefresh(false);
            }
        }
    }

    @Override
    protected void onKeyItemSelected(Object item) {
        // Key selection and long click open the action dialog, while a plain click opens the
        // preview; non-tweet items such as gaps are ignored.
        if (item instanceof Tweet) {
            showTweetDialog((Tweet) item);
        }
    }

    @Override
    protected void onItemClicked(Object item) {
        if (item instanceof Tweet) {
            openTweetPreview((Tweet) item);
        }
    }

    protected void openTweetFromClick(final Tweet tweet) {
        openTweetPreview(tweet);
    }

    @Override
    protected void onItemLongClicked(Object item) {
        if (item instanceof Tweet) {
            showTweetDialog((Tweet) item);
        }
    }

    /**
     * Returns the first child view of the ListView; the position is not used.
     */
    private View getItemView(final ListView lv, int pos) {
        return lv.getChildAt(0);
    }

    /**
     * Key for the saved position and the auto-update timestamp; subclasses that keep this value
     * share one stored state.
     */
    protected String getTimelineKey() {
        return TAG;
    }

    protected boolean isAutoRefreshAllowed() {
        return false;
    }

    protected boolean isUnreadMarkingEnabled() {
        return false;
    }

    protected boolean isJumpToTopEnabled() {
        return true;
    }

    protected boolean shouldSaveTimelinePosition() {
        return false;
    }

    /**
     * Empty hooks called by the scroll listener when scrolling stops; onScrolledToTop is called
     * only when row 0 is first visible.
     */
    protected void onScrolledToTop() {

    }

    protected void onScrollStopped() {

    }

    public TwitterAccount getTwitterAccount() {
        return account;
    }

    public void setTwitterAccount(TwitterAccount account) {
        this.account = account;
    }
}
