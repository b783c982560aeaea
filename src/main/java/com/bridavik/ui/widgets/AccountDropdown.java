/*
 * Shows the stored accounts as a single-choice list followed by one extra row for adding or
 * editing accounts, and mirrors the chosen account into a header indicator. The inner adapter
 * renders from a copied account list that updateAccounts takes from AccountManager under its lock.
 * setSelection saves the chosen row's account as active and writes its username into the
 * indicator's subtitle. setTheme caches theme colours and font size in fields that are applied on
 * each row bind, so it ends by reloading accounts to rebind the visible rows. A separate main
 * layout, set through setMainView, is what showView, closeView and toggleView show or hide.
 */
package com.bridavik.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.async.LoadAvatarImageTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountDropdown extends ListView {

    private static final String TAG = "AccountDropdown";

    /**
     * Text size in dip for both row lines; it stays 12 until setTheme reads the font size
     * preference.
     */
    private float textSize = 12f;
    /**
     * Applied to the display name, while secondTextColor is applied to the username; both are 0
     * until setTheme runs.
     */
    private int textColor;
    private int secondTextColor;
    /**
     * Container shown and hidden by showView, closeView and toggleView; each of those returns
     * early while it is null.
     */
    private View mainLayout;
    /**
     * A field initializer runs before the constructor bodies, so the adapter already exists when
     * they call updateAccounts and setAdapter.
     */
    private AccountDropdownAdapter mAdapter = new AccountDropdownAdapter();
    private class ViewHolder {
        public int id;
        public TextView displayName;
        public TextView userName;
        public CachedImageView image;
    }

    /**
     * The settings row always sits at the last position, after every account.
     */
    private static final int VIEW_TYPE_ACCOUNT = 0;
    private static final int VIEW_TYPE_SETTINGS = 1;

    public class AccountDropdownAdapter extends BaseAdapter {

        private List<TwitterAccount> mAccountsList = new ArrayList<TwitterAccount>();

        @Override
        public int getCount() {
            // Zero rows in the layout editor, where updateAccounts also returns without loading
            // anything.
            if (isInEditMode()) {
                return 0;
            }

            // One extra row for the add/edit entry; for example, two accounts give a count of 3,
            // with positions 0 and 1 as accounts and position 2 as the entry.
            return mAccountsList.size() + 1;
        }

        @Override
        public TwitterAccount getItem(int position) {
            // Out-of-range positions, such as the trailing add/edit row, fall back to the first
            // account; with no accounts the result is null.
            TwitterAccount item = null;
            try {
                item = mAccountsList.get(position);
            } catch (IndexOutOfBoundsException e) {
                if (mAccountsList != null && !mAccountsList.isEmpty()) {
                    return mAccountsList.get(0);
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // having different ids to handle onClick events
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled account rows and add/edit rows apart, so a convertView
            // handed to getView always carries the holder built for its own layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == (getCount() - 1) ? VIEW_TYPE_SETTINGS : VIEW_TYPE_ACCOUNT;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {

            if (getItemViewType(position) == VIEW_TYPE_ACCOUNT) {

                if (view == null) {
                    LayoutInflater mInflater = LayoutInflater.from(getContext());
                    view = mInflater.inflate(R.layout.partial_accounts_dropdown_item, null);
                    ViewHolder holder = new ViewHolder();
                    holder.displayName = (TextView) view.findViewById(R.id.acc_dropdown_display_name);
                    holder.userName = (TextView) view.findViewById(R.id.acc_dropdown_username);
                    holder.image = (CachedImageView) view.findViewById(R.id.acc_dropdown_image);
                    view.setTag(holder);
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.id = getItem(position).getAccountId();

                // Visibility is set on every bind rather than only at inflation, so a recycled row
                // is shown whatever state it was left in.
                if (holder.image != null) {
                    holder.image.setVisibility(View.VISIBLE);
                }
                holder.userName.setVisibility(View.VISIBLE);

                holder.displayName.setText(getItem(position).getUserFullName());
                holder.userName.setText("@" + getItem(position).getUsername());

                // The avatar task receives the manager's account, looked up by user id rather than
                // taken from the row's list item, and a new task starts on every bind.
                TwitterAccount account = AccountManager.getInstance().getAccountByUserId(getItem(position).getUserId());
                new LoadAvatarImageTask(holder.image, account).execute();

                // apply theme
                holder.displayName.setTextColor(textColor);
                holder.userName.setTextColor(secondTextColor);
                // font size for displayName should be the same as name
                holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                holder.userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            } else {
                if (view == null) {
                    LayoutInflater mInflater = LayoutInflater.from(getContext());
                    view = mInflater.inflate(R.layout.partial_accounts_dropdown_addedit, null);
                    ViewHolder holder = new ViewHolder();
                    holder.displayName = (TextView) view.findViewById(R.id.acc_dropdown_display_name);
                    view.setTag(holder);
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.displayName.setText(R.string.acc_prefs_add_edit_account);
            }

            return view;
        }

        public void setAccountsList(final List<TwitterAccount> accounts) {
            // Without an Activity context the swap runs on the caller's thread; otherwise it is
            // posted with runOnUiThread, which runs it at once when already on the UI thread.
            // Either way, the list replacement and the adapter notification happen together on one
            // thread.
            if (getContext() == null || !(getContext() instanceof Activity)) {
                mAccountsList = accounts;
                mAdapter.notifyDataSetChanged();
            } else {
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAccountsList = accounts;
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

        }

    }

    // CONSTRUCTORS
    public AccountDropdown(Context context, AttributeSet attribs) {
        super(context, attribs);
        // Accounts are loaded before the adapter is attached; the two constructors differ only in
        // how the ListView is built.
        updateAccounts();
        createAccountIndicator(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(mAdapter);
    }

    public AccountDropdown(Context context) {
        super(context);
        updateAccounts();
        createAccountIndicator(context);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(mAdapter);
    }

    private ActionBarHeaderView accountIndicator;

    private void createAccountIndicator(Context context) {
        accountIndicator = new ActionBarHeaderView(context);
    }

    public ActionBarHeaderView getAccountIndicator() {
        return accountIndicator;
    }

    public void closeView() {
        if (mainLayout == null) {
            return;
        }
        mainLayout.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return mainLayout.getVisibility() == View.VISIBLE;
    }

    public void hideIndicator() {
        accountIndicator.setTitleMode(ActionBarHeaderView.TitleMode.SIMPLE);
        accountIndicator.turnOffClickCallback();
    }

    public void restoreSelectionFromPersistenceStorage() {
        // Selects the row of the account AccountManager reports as active; through setSelection,
        // that account is stored as active again and the indicator is refreshed.
        int selectedAccountId =
                AccountManager.getInstance().getActiveAccount().getAccountId();
        setSelectionByAccountId(selectedAccountId);
    }

    public void saveSelectionToPersistenceStorage(int position) {
        // For a position past the accounts, getItem's fallback makes the first account active.
        TwitterAccount account = mAdapter.getItem(position);
        AccountManager.getInstance().setActiveAccount(account);
    }

    private void setSelectionByAccountId(int accountId) {
        // Reloads first so positions match the manager's current accounts. The loop stops before
        // the last row, which is the add/edit entry, and leaves the selection unchanged when no id
        // matches.
        updateAccounts();
        for (int idx=0; idx < mAdapter.getCount() - 1; ++idx) {
            if (mAdapter.getItem(idx).getAccountId() == accountId) {
                setSelection(idx);
                break;
            }
        }
    }

    public void setMainView(View view) {
        mainLayout = view;
    }

    @Override
    public void setSelection(int position) {
        // Every selection, including a restore, persists the account and updates the indicator
        // subtitle.
        super.setSelection(position);
        saveSelectionToPersistenceStorage(position);
        updateCurrentAccountView();
    }

    public void setTheme() {
        BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();
        int backgroundColor = params.getBackgroundColor();
        int textColor = params.getPrimaryColor();
        int secondTextColor = params.getSecondaryColor();
        // Stored for getView; visible rows pick these up when updateAccounts below notifies the
        // adapter.
        this.textColor = textColor;
        this.secondTextColor = secondTextColor;

        BridavikPreferences prefs = new BridavikPreferences(getContext());
        textSize = prefs.getFontSize();

        // Chooses the dark action bar background for the dark theme and the light one for any
        // other theme.
        if (prefs.getThemeName() == BridavikPreferences.ThemeName.DARK) {
            setBackgroundResource(R.drawable.abc_ab_solid_dark_holo);
        }
        else {
            setBackgroundResource(R.drawable.abc_ab_solid_light_holo);
        }

        updateAccounts();
    }

    public void showIndicator() {
        accountIndicator.setTitleMode(ActionBarHeaderView.TitleMode.WITH_SUB_TITLE);
        accountIndicator.turnOnClickCallback();
    }

    public void showView() {
        if (mainLayout == null) {
            return;
        }
        mainLayout.setVisibility(View.VISIBLE);
    }

    public void toggleView() {
        if (mainLayout == null) {
            return;
        }
        // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE becomes
        // GONE.
        mainLayout.setVisibility(mainLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void updateAccounts() {
        if (isInEditMode()) {
           return;
        }
        // A copy: the manager refills its own list on sign-in threads, and the rows may change
        // only here, where the adapter is told. reloadAccounts holds the manager's lock.
        AccountManager manager = AccountManager.getInstance();
        List<TwitterAccount> accounts;
        synchronized (manager) {
            accounts = new ArrayList<TwitterAccount>(manager.getAccounts());
        }
        // The copy is handed over whole, and setAccountsList may install it later on the UI
        // thread.
        mAdapter.setAccountsList(accounts);
    }

    public void updateCurrentAccountView() {
        if (accountIndicator != null) {
            // The subtitle shows "@" plus the active account's username; both constructors create
            // the indicator.
            accountIndicator.setSubTitle("@" + AccountManager.getInstance().getActiveAccount().getUsername());
        }
    }

}
