/*
 * Shows the active account's muted users, muted keywords (the hashtags tab) and muted clients,
 * with one list adapter per tab and a tabs action bar to switch between them. onCreateView
 * inflates the layout, and onViewCreated calls init, which builds the adapters, the MuteHelper
 * listener and the tabs, then calls updateContent to load all three lists in background
 * AsyncTasks. Clicking the add-entry row refreshes auto-complete data once per term type and then
 * asks MuteHelper to mute; clicking an existing entry unmutes it. A receiver registered in
 * onAttach and removed in onDetach reloads the lists or resets the once-per-type flags when a
 * broadcast arrives.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.AutoCompleteHelper.OnUpdateCompletedListener;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.MuteHelper.MuteActionListener;
import com.bridavik.helper.MuteHelper.MuteTermType;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.AddEntryListItem;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.BroadcastHelper;
import com.bridavik.ui.adapter.MutedClientsAdapter;
import com.bridavik.ui.adapter.MutedHashtagsAdapter;
import com.bridavik.ui.adapter.MutedUsersAdapter;
import com.bridavik.ui.widgets.UserActionBarItemView;
import com.bridavik.ui.widgets.UserActionBarView;

import java.util.ArrayList;

public class MutedFragment extends BaseTweetTimelineWithAccountSelection {

    /**
     * Broadcast action; the receiver answers it by reloading all three lists through
     * updateContent.
     */
    public static final String MUTES_MODIFIED = "bridavik.broadcast.mutes.modified";
    /**
     * Broadcast action that sets the three first-fetch flags back to true, so the next add-entry
     * click for each type refreshes auto-complete data again.
     */
    public static final String CLEAR_MUTE_SPECIFIC_FLAGS = "bridavik.broadcast.mutes.clearflags";
    private static final String TAG = "MutedFragment";

    private BridavikApplication mApplication;
    private LinearLayout mLayout;
    private TwitterApiPlus mApiPlus;
    private ProgressDialog mProgressDialog;
    /**
     * Created anew on every init call; its listener controls the progress dialog and redraws the
     * current list after a mute or unmute.
     */
    private MuteHelper mMuteHelper;
    private MutedUsersAdapter mMutedUsersAdapter;
    private MutedHashtagsAdapter mMutedHashtagsAdapter;
    private MutedClientsAdapter mMutedClientsAdapter;
    /**
     * Current tab: it picks the adapter shown, the tab selected when tabs are built, and the term
     * type passed to mute and unmute.
     */
    private MuteTermType mMuteTermType = MuteTermType.USER;
    private UserActionBarView mTabsActionBarView;
    /**
     * Each flag stays true until the first add-entry click for its type, which triggers a one-time
     * auto-complete refresh; the clear*Flag methods set it back to true.
     */
    private boolean mFirstHashtagsGetting = true;
    private boolean mFirstClientsGetting = true;
    private boolean mFirstUsersGetting = true;

    /**
     * Needs mLayout from onCreateView and an existing list view, so it runs from onViewCreated.
     * The adapters are created before initTabsActionBar because the tab handlers pass them to
     * showTweets, and updateContent runs last to fill them.
     */
    private void init() {
        if (mApplication == null) {
            // onStart may already have set mApplication; otherwise it is taken from the hosting
            // activity.
            mApplication = (BridavikApplication) getActivity().getApplication();
        }

        mMuteHelper = new MuteHelper(getActivity(), true);

        mMuteHelper.setListener(new MuteActionListener() {
            @Override
            public void muted(String str, MuteTermType type) {
                hideProgressBar();
                showTweets(getListAdapter());
            }

            @Override
            public void unmuted(String str, MuteTermType type) {
                hideProgressBar();
                showTweets(getListAdapter());
            }

            @Override
            public void error() {
                hideProgressBar();
            }

            @Override
            public void canceled() {
                hideProgressBar();
            }

            // Shows the blocking dialog while MuteHelper proceeds; error and canceled only dismiss
            // it.
            @Override
            public void continued() {
                showProgressBar();
            }
        });

        AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount account = null;

        if (accountManager != null) {
            account = accountManager.getActiveAccount();
        }

        // Account id 1 is used when the manager or the active account is missing, the same
        // fallback as getActiveAccountId.
        int accountId = 1;

        if (account != null) {
            accountId = account.getAccountId();
        }

        mMutedUsersAdapter = new MutedUsersAdapter(getActivity(), accountId);
        mMutedHashtagsAdapter = new MutedHashtagsAdapter(getActivity(), accountId);
        mMutedClientsAdapter = new MutedClientsAdapter(getActivity(), accountId);
        // The users list is shown first whatever mMuteTermType holds; initTabsActionBar may then
        // switch to another adapter.
        setListAdapter(mMutedUsersAdapter);
        mMutedUsersAdapter.notifyDataSetChanged();

        mApiPlus = mApplication.getCachedApi();

        // The empty view is set once here, with white text and the no-muted-users string.
        getListView().setEmptyView(mLayout.findViewById(R.id.empty));
        ((TextView) mLayout.findViewById(R.id.empty)).setTextColor(Color.WHITE);
        ((TextView) mLayout.findViewById(R.id.empty)).setText(R.string.no_muted_users);

        initTabsActionBar();

        // Pull-to-refresh is off; the lists are reloaded only through updateContent.
        getPullToRefreshListView().setPullEnabled(false);

        // Returning false leaves every key event to the list view's default handling.
        getListView().setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        updateContent();
    }

    private void initTabsActionBar() {
        // If the layout has no tabs bar, nothing below runs and the users list stays shown.
        mTabsActionBarView = (UserActionBarView) mLayout.findViewById(R.id.tabs_action_bar);

        if (mTabsActionBarView != null) {
            // Old items are removed first, so a repeated init does not add the three tabs twice.
            mTabsActionBarView.removeAllItems();
            mTabsActionBarView.setTabsMode(true);
            mTabsActionBarView.setOnActionListener(new UserActionBarView.OnActionListener() {
                @Override
                public void itemSelected(UserActionBarItemView item, int selection) {
                    // The tab's type string picks both the term type and the adapter; any other
                    // type string only moves the selection.
                    if ((item != null) && (item.getType() != null)) {
                        mTabsActionBarView.setCurrentItem(item);

                        if (item.getType().equals("users")) {
                            mMuteTermType = MuteTermType.USER;
                            showTweets(mMutedUsersAdapter);
                        } else if (item.getType().equals("hashtags")) {
                            mMuteTermType = MuteTermType.HASHTAG;
                            showTweets(mMutedHashtagsAdapter);
                        } else if (item.getType().equals("clients")) {
                            mMuteTermType = MuteTermType.CLIENT;
                            showTweets(mMutedClientsAdapter);
                        }
                    }
                }

                @Override
                public void itemConfigured(UserActionBarItemView actionItem, UserActionBarItemView userToUpdate, int position) {
                }

                @Override
                public void additionalItemSelected(UserActionBarItemView item, int selection) {
                }

                @Override
                public void accountViewClick() {
                }
            });

            // Tabs are only added for the dark and light themes
            switch (mApplication.getPrefs().getSelectedTheme()) {
                case R.style.ThemeSherlockCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.DARK);
                    break;
                case R.style.ThemeSherlockLightCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.LIGHT);
                    break;
                // Any other theme returns before tabs are added, so no tab is selected and the
                // users adapter set in init stays shown.
                default:
                    return;
            }

            Context context = getActivity();

            UserActionBarItemView usersTab =
                    mTabsActionBarView.addItem(new UserActionBarItemView(context, null, false, "users", getResources().getText(R.string.selector_users).toString()), true);

            UserActionBarItemView hashtagsTab =
                    mTabsActionBarView.addItem(new UserActionBarItemView(context, null, false, "hashtags", getResources().getText(R.string.selector_hashtags).toString()), true);

            UserActionBarItemView clientsTab =
                    mTabsActionBarView.addItem(new UserActionBarItemView(context, null, false, "clients", getResources().getText(R.string.selector_clients).toString()), true);

            // Selects the tab that matches the current mMuteTermType and shows its adapter.
            switch (mMuteTermType) {
                case USER:
                    mTabsActionBarView.setCurrentItem(usersTab);
                    showTweets(mMutedUsersAdapter);
                    break;
                case HASHTAG:
                    mTabsActionBarView.setCurrentItem(hashtagsTab);
                    showTweets(mMutedHashtagsAdapter);
                    break;
                case CLIENT:
                    mTabsActionBarView.setCurrentItem(clientsTab);
                    showTweets(mMutedClientsAdapter);
                    break;
            }
        }
    }

    /**
     * The arguments may hold the "hasOptionsMenu" flag, which is read in onCreate.
     */
    public static MutedFragment newInstance(Bundle arguments) {
        MutedFragment fragment = new MutedFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void onAccountChanged(TwitterAccount activeAccount) {
        super.onAccountChanged(activeAccount);

        updateContent();
    }

    @Override
    public void hideProgressBar() {
        // The null check makes extra calls harmless; clearing the field means later calls do
        // nothing until showProgressBar creates a new dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void initContent() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so broadcasts are handled the whole time the
        // fragment is attached, including before its view exists.
        BroadcastHelper.registerReceiver(activity, mUpdateMutesBroadcastReceiver, new String[]{MUTES_MODIFIED, CLEAR_MUTE_SPECIFIC_FLAGS});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing key counts as true; with no arguments at all, setHasOptionsMenu is never
            // called.
            setHasOptionsMenu(bundle.getBoolean("hasOptionsMenu", true));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in mLayout, which init and initTabsActionBar search
        // for the empty view and the tabs bar.
        mLayout = (LinearLayout) inflater.inflate(R.layout.main_mutedusers, null);

        return mLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BroadcastHelper.unregisterReceiver(getActivity(), mUpdateMutesBroadcastReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces mApplication with the application singleton on every start.
        mApplication = BridavikApplication.getApp();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The themed background is applied before init builds the list and tabs.
        view.setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
        init();
    }

    @Override
    protected void onItemClicked(Object item) {
        super.onItemClicked(item);
        String name = null;

        // A MutedUser gives its screen name and a String gives the keyword or client text; both
        // are unmuted under the current tab's term type.
        if (item instanceof MutedUser) {
            name = ((MutedUser) item).user_screen_name;
        } else if (item instanceof String) {
            name = (String) item;
        } else if (item instanceof AddEntryListItem) {
            // ProgressDialog.show displays the dialog at once. continueMute dismisses it after
            // both success and failure, so a failed refresh still goes on to the mute step.
            final ProgressDialog pd = ProgressDialog.show(getActivity(), "", getString(R.string.general_loading_please_wait), true);
            final OnUpdateCompletedListener listener = new OnUpdateCompletedListener() {
                @Override
                public void onSuccess() {
                    continueMute();
                }

                @Override
                public void onFailed(Exception e) {
                    continueMute();
                }

                private void continueMute() {
                    pd.dismiss();
                    getMuteHelper().mute(mMuteTermType, "mute screen");
                }
            };

            // Example: the first add click on the hashtags tab clears mFirstHashtagsGetting and
            // calls updateHashtags, and the mute starts from the listener. A second click calls
            // listener.onSuccess directly, which dismisses the dialog and mutes straight away.
            switch (mMuteTermType) {
                case USER:
                    if (mFirstUsersGetting) {
                        mFirstUsersGetting = false;
                        pd.show();
                        AutoCompleteHelper.updateFriends(BridavikApplication.getApp(), getView(), listener);
                    } else
                        listener.onSuccess();
                    break;
                case HASHTAG:
                    if (mFirstHashtagsGetting) {
                        mFirstHashtagsGetting = false;
                        pd.show();
                        AutoCompleteHelper.updateHashtags(null, listener);
                    } else
                        listener.onSuccess();
                    break;
                case CLIENT:
                    if (mFirstClientsGetting) {
                        mFirstClientsGetting = false;
                        pd.show();
                        AutoCompleteHelper.updateClients(null, listener);
                    } else
                        listener.onSuccess();
                    break;
            }

            // Returning here keeps the add row from reaching unmute.
            return;
        }

        getMuteHelper().unmute(name, mMuteTermType, "mute screen");
    }

    @Override
    public void showProgressBar() {
        // An indeterminate dialog with no title, kept in mProgressDialog so hideProgressBar can
        // dismiss it.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.general_loading_please_wait), true);
        mProgressDialog.show();
    }

    @Override
    public void updateContent() {
        new AsyncTask<Void, Void, ArrayList<MutedUser>>() {
            @Override
            protected ArrayList<MutedUser> doInBackground(Void... params) {
                return BridavikApplication.getApp().getCachedApi().getMutedUsersList(getActiveAccountId());
            }

            @Override
            protected void onPostExecute(ArrayList<MutedUser> result) {
                super.onPostExecute(result);

                // The adapter is null only if init has not run; in that case it is created here
                // and made the visible list.
                if (mMutedUsersAdapter == null) {
                    mMutedUsersAdapter = new MutedUsersAdapter(getActivity(), getActiveAccountId());
                    setListAdapter(mMutedUsersAdapter);
                }

                mMutedUsersAdapter.setItems(result);
            }
        }.execute();

        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return BridavikApplication.getApp().getCachedApi().getMutedKeywordList(getActiveAccountId());
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);

                // Same rule as the users task: an adapter created here also replaces the visible
                // list.
                if (mMutedHashtagsAdapter == null) {
                    mMutedHashtagsAdapter = new MutedHashtagsAdapter(getActivity(), getActiveAccountId());
                    setListAdapter(mMutedHashtagsAdapter);
                }

                mMutedHashtagsAdapter.setItems(result);
            }
        }.execute();

        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                // The list is changed in place before being returned to onPostExecute.
                ArrayList<String> clients = BridavikApplication.getApp().getCachedApi().getMutedClientsList(getActiveAccountId());

                // Strip the leading '%' marker from stored client entries
                for (int i = 0; i < clients.size(); i++) {
                    String client = clients.get(i);

                    // Example: "%abc" becomes "abc"; the length check keeps an empty entry from
                    // throwing at charAt(0), and entries without the marker stay unchanged.
                    if (client.length() > 0 && client.charAt(0) == '%')
                        clients.set(i, client.substring(1));
                }

                return clients;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);

                // Same rule as the other tasks: an adapter created here becomes the visible list.
                if (mMutedClientsAdapter == null) {
                    mMutedClientsAdapter = new MutedClientsAdapter(getActivity(), getActiveAccountId());
                    setListAdapter(mMutedClientsAdapter);
                }

                mMutedClientsAdapter.setItems(result);
            }
        }.execute();
    }

    private MuteHelper getMuteHelper() {
        return mMuteHelper;
    }

    // Same fallback as init(): account id 1 when no active account is available.
    private int getActiveAccountId() {
        AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount account = (accountManager != null) ? accountManager.getActiveAccount() : null;

        // Reads the manager again on every call, so background tasks use whichever account is
        // active when they run.
        return (account != null) ? account.getAccountId() : 1;
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        // Returning false keeps an ad unit from appearing above this list.
        return false;
    }

    /**
     * Public so that other code can reset the flag; the receiver clears all three flags together.
     */
    public void clearClientsFlag() {
        mFirstClientsGetting = true;
    }

    public void clearHashtagsFlag() {
        mFirstHashtagsGetting = true;
    }

    public void clearUsersFlag() {
        mFirstUsersGetting = true;
    }

    @Override
    protected void showContent() {
    }

    @Override
    public String getCaption() {
        // The caption text comes from uiListener, inherited from the base class.
        return uiListener.getTxt(R.string.general_mute).toString();
    }

    /**
     * Posted to the UI thread because MuteHelper callbacks call it; it needs a non-null activity.
     * It swaps the adapter, refreshes BaseAdapter data and ends any pull-to-refresh state.
     */
    public void showTweets(final ListAdapter adapter) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setListAdapter(adapter);

                if (adapter instanceof BaseAdapter)
                    ((BaseAdapter) adapter).notifyDataSetChanged();

                getPullToRefreshListView().onRefreshComplete();
            }
        });
    }

    /**
     * A final field set at construction, so it already exists when onAttach registers it. A null
     * intent, a null action or an unknown action is ignored.
     */
    private final BroadcastReceiver mUpdateMutesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = null;

            if (intent != null)
                action = intent.getAction();

            if (action != null) {
                if (action.equals(MutedFragment.MUTES_MODIFIED)) {
                    updateContent();
                } else if (action.equals(CLEAR_MUTE_SPECIFIC_FLAGS)) {
                    clearClientsFlag();
                    clearHashtagsFlag();
                    clearUsersFlag();
                }
            }
        }
    };
}
