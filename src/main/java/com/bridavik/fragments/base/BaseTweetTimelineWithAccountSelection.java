/*
 * Adds account tracking and detail-pane previews to the tweet timeline. On start it binds the
 * activity's account dropdown and switches when the active account differs from the one shown.
 * While resumed, it also listens for a local account-changed broadcast carrying a dropdown
 * position. Each switch first saves the old account's scroll position, then points the API at the
 * new account. Restoring a position also opens the restored tweet in the single-tweet pane and
 * checks its row, adding the header count to turn item indexes into list rows.
 */
package com.bridavik.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.MessageHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.widgets.AccountDropdown;
import com.solronex.helper.UCLogger;

import java.util.Date;

public abstract class BaseTweetTimelineWithAccountSelection extends BaseTweetTimelineFragment {

    public static final String EXTRA_ACCOUNT = "account";

    /**
     * Instance field that shadows the base class's static TAG; getTimelineKey returns it, so this
     * class stores its state under a different key from the base default.
     */
    public final String TAG = "BaseTwetTimelineWithAccountSelection";
    public final String LAST_USER_ID_TAG = "LastUserID";
    public boolean saveSelectedAccount = false;
    protected AccountDropdown accountDropdown;
    protected AccountSwitcher accountSwitcher;
    /**
     * Item index, not list row, of the last position restored by jump_to_timeline_position.
     */
    public int last_visibleItem_position;
    /**
     * Set on each view creation and cleared by the first onResume that has an account, so
     * showContent runs once per view.
     */
    private boolean mShowContent = true;
    private AccountChangedReceiver mAccountChangedReceiver = new AccountChangedReceiver();

    @Override
    protected void saveTimelinePosition(final boolean isCalledFromUpdateFunction) {
        UCLogger.i(getTimelineKey(), "TPOS::saveTimelineposition (isCalledFromUpdateFunction: " + isCalledFromUpdateFunction + ") for: " + getTimelineKey());
        super.saveTimelinePosition(isCalledFromUpdateFunction);

    }

    /**
     * Saving happens before the field changes, so the position is stored under the old account ID.
     * A null new account clears the field without touching the API. Setting enabled lets a later
     * jump restore the saved position.
     */
    protected void onAccountChanged(TwitterAccount newAccount) {
        if (account == null) {
            UCLogger.i(getTimelineKey(), "TPOS onAccountChanged: to NULL!!!???");
        }
        else {
            saveTimelinePosition(false);
        }
        enabled = true;
        account = newAccount;
        if (api != null && account != null) {
            api.getTwitterApi().setAccount(this.account);
        }
    }

    protected void openPreviewAt(final int position, final int headerViewCount) {
        // Needs a resumed, user-visible fragment, a visible single_tweet_fragment and at least one
        // item. position is an item index, so header rows are added only for the checked row: item
        // 2 with one header checks row 3.
        if (!isResumed() || !getUserVisibleHint()) {
            UCLogger.w(TAG, "Won't open preview because fragment is not active!");
            return;
        }

        Fragment f = getFragmentManager().findFragmentById(R.id.single_tweet_fragment);

        if (f == null || !getUserVisibleHint() || !f.isVisible()) {
            return;
        }

        if (timelineItems == null || timelineItems.size() <= 0) {
            return;
        }

        //Ignore the offset(header) when getting the item from the list
        openTweetPreview((Tweet) timelineItems.get(position));

        if (getListView().getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
            getListView().setItemChecked(position + headerViewCount, true);
        }
    }

    /**
     * Keeps the dropdown for the broadcast receiver and switches only when no account is shown yet
     * or the active one differs; with no active account nothing changes.
     */
    protected void bindAccountDropdown(AccountDropdown ad) {
        accountDropdown = ad;
        AccountManager am = AccountManager.getInstance();

        TwitterAccount activeAccount = null;
        if (am != null) {
            activeAccount = am.getActiveAccount();
        }

        if (activeAccount == null) {
            return;
        }

        if (account == null || (account != null && !activeAccount.equals(account))) {
            onAccountChanged(activeAccount);
        }
    }

    /**
     * Returns the adapter's item ID for the last row, or 0 when the adapter is empty.
     */
    public long getMaxId() {
        if (getTweetAdapter().getCount() == 0) {
            return 0L;
        }

        return getTweetAdapter().getItemId(getTweetAdapter().getCount() - 1);
    }

    /**
     * Unlike jumpToTimelinePosition, it fills in a missing account from AccountManager, honours
     * the enabled flag, adds the header count to the row and opens the preview. Saved state is
     * read before the enabled check but deleted only after a restore, so a blocked jump leaves it
     * for later.
     */
    public void jump_to_timeline_position() {
        if (prefs != null && !prefs.isEnableRememberTimeline()) return;
        if (timelineItems.size() == 0) {
            UCLogger.i(TAG, "TPOS tweetlist is empty");
            return;
        }

        if (account == null) {
            this.account = AccountManager.getInstance().getActiveAccount();

            if (account == null) {
                return;
            }
            if (api != null) {
                api.getTwitterApi().setAccount(this.account);
            }
        }

        final TimelineState st = this.api.getTimelineState(getTimelineKey(), account.getAccountId());

        if (!enabled) {
            UCLogger.i(TAG, "TPOS no_user_scroll_interaction is false - not jumping to timeline position");
            return;
        }

        final int headerViewCount = getListView().getHeaderViewsCount();
        int position = 0;

        if (st != null) {
            final int size = timelineItems.size();

            // Same scan as the base class: the first item not newer than the saved timestamp,
            // otherwise 0.
            for (int i = 0; i < size; i++) {
                final Object androidMessage = timelineItems.get(i);
                if (MessageHelper.getCreatedAtTimeStamp(androidMessage) > st.getTimestamp()) {
                    continue;
                }

                // log the restored position
                if (timelineItems.get(i) instanceof Tweet) {
                    Tweet tweet = (Tweet) timelineItems.get(i);
                    UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + size + "): " + i + " at Timestamp " + new Date(MessageHelper
                            .getCreatedAtTimeStamp(androidMessage)) + " :" + tweet.getText());
                }
                position = i;
                break; // break out of for loop
            } // end of for loop
            if (position > timelineItems.size()) {
                position = timelineItems.size();
            }
            if (position < 0) {
                position = 0;
            }
            last_visibleItem_position = position;
            openPreviewAt(position, headerViewCount);
            // The header count is added to turn the item index into a list row, and the saved yPos
            // restores the pixel offset.
            getListView().setSelectionFromTop(position + headerViewCount, st.getyPos());
            this.api.deleteTimelineState(getTimelineKey(), account.getAccountId());
        }
        else {
            // first start - there's no timeline state
            openPreviewAt(0, headerViewCount);
            getListView().setSelection(0);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replaces the account read in the constructor with the API's account; the method is
        // final, so subclasses cannot change this.
        account = api.getAccount();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // accountSwitcher stays null when the activity does not implement AccountSwitcher, and
            // onStart then skips binding the dropdown.
            this.accountSwitcher = activity instanceof AccountSwitcher ? (BaseTweetTimelineWithAccountSelection.AccountSwitcher) activity : null;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountSwitcher");
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so broadcasts are only handled while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountChangedReceiver);
    }

    @Override
    public void onResume() {
        // showContent runs before super.onResume, which may start an auto refresh.
        if (account != null && mShowContent) {
            mShowContent = false;
            showContent();
        }
        super.onResume();
        //use LocalBroadcastManager to receive the account changed broadcasts
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAccountChangedReceiver, new IntentFilter("bridavik.broadcast.account.changed"));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (accountSwitcher != null) {
            bindAccountDropdown(accountSwitcher.getAccountDropdown());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mShowContent = true;

        //preload the background color from the current theme
        view.setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
    }

    @Override
    protected void onTimelineVisible() {
        super.onTimelineVisible();
        //select first visible item if something is already loaded
        ListView lv = getListView();
        if (lv == null) {
            return;
        }
        // Example: with one header, first visible row 4 gives item 3 with row 4 checked. First
        // visible row 0 is treated as the header count, giving item 0 with row 1 checked.
        int headerViewCount = lv.getHeaderViewsCount();
        int firstVisiblePosition = this.getListView().getFirstVisiblePosition();

        if (firstVisiblePosition == 0) {
            firstVisiblePosition = headerViewCount;
        }

        if (timelineItems == null || timelineItems.size() <= 0) {
            return;
        }

        int position = 0;
        if (firstVisiblePosition > headerViewCount) {
            position = firstVisiblePosition - headerViewCount;
        }
        //Ignore the offset(header) when getting the item from the list
        openTweetPreview((Tweet) timelineItems.get(position));

        if (lv.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
            lv.setItemChecked(firstVisiblePosition, true);
        }

    }

    @Override
    protected String getTimelineKey() {
        return TAG;
    }

    protected boolean isContentShown() {
        return mShowContent;
    }

    public boolean canShowAll() {
        return false;
    }

    @Override
    protected boolean showsAccountIndicator() {
        return true;
    }

    /**
     * Interface definition for an account switcher in the Activity
     */
    public interface AccountSwitcher {

        public AccountDropdown getAccountDropdown();

        public void setAccount(int account);
    }

    public String getSyncPositionFragmentTagWithoutAccountId() {
        return TAG;
    }

    @Override
    protected void updateAccountDropdown() {
        super.updateAccountDropdown();
    }

    /**
     * This BroadcastReceiver will receive the account changed broadcast
     */
    private class AccountChangedReceiver extends BroadcastReceiver {

        /**
         * Acts only when the intent carries the account extra and a dropdown is bound; the extra
         * is a dropdown position whose item becomes the new account.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("bridavik.broadcast.account.changed".equals(intent.getAction())) {
                UCLogger.d(TAG, "received account changed broadcast.");

                if (intent.hasExtra(EXTRA_ACCOUNT) && accountDropdown != null) {
                    int position = intent.getIntExtra(EXTRA_ACCOUNT, 0);
                    TwitterAccount selectedAccount = (TwitterAccount) accountDropdown.getItemAtPosition(position);
                    onAccountChanged(selectedAccount);
                }

            }
        }
    }

}
