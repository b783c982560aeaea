/*
 * Connects a pull-to-refresh list view to the fragment and turns its gestures into refresh
 * requests: pull-down calls onRefresh(false), pull-up calls onRefresh(true), and subclasses
 * override onRefresh to load data. When the pull gesture is turned off in preferences, a reload
 * action in the options menu starts manualUpdateContent instead. The list is looked up in
 * onViewCreated, so applyTheme, getListView and getPullToRefreshListView only return or use a real
 * view after that point. Refresh and reset states of the list also play the theme's sounds.
 */
package com.bridavik.fragments.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.ui.adapter.TweetAdapter;
import com.bridavik.ui.widgets.UberPullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public abstract class BasePull2RefreshFragment extends BaseBridavikFragment
        implements PullToRefreshBase.OnRefreshListener2 {

    /**
     * Set and read only through setStatusOfRefreshing and getStatusOfRefreshing; no code here
     * changes it on its own, so it stays false until a caller sets it.
     */
    private boolean refreshingStatus;

    /**
     * Stays null until onViewCreated runs, and applyTheme dereferences it without a check, so
     * theming must happen after the view exists.
     */
    private UberPullToRefreshListView pullToRefreshListView;

    @Override
    protected void applyTheme() {
        super.applyTheme();

        int backgroundColor = ThemeHelper.getAdditionalThemeParameters().getBackgroundColor();

        pullToRefreshListView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The same preference that turns off the pull gesture in onViewCreated adds this item, so
        // there is always one way to reload. The string resource id doubles as the menu item id.
        if (prefs.isPullToRefreshDisabled()) {
            MenuItem item;
            item = menu.add(0, R.string.general_reload, 0, CrashAvoidanceHelper.getString(this, R.string.general_reload));
            item.setIcon(R.drawable.ic_menu_refresh);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Compares against the id chosen in onCreateOptionsMenu; the call still falls through to
        // super so the base class can handle its own items.
        if (id == R.string.general_reload) {
            manualUpdateContent();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down asks the subclass for newer content at the top of the list, so bottom is
        // false; onPullUpToRefresh passes true for the bottom end.
        hideProgressBar();
        onRefresh(false);
    }

    @Override
    public final void onPullUpToRefresh(PullToRefreshBase refreshView) {
        hideProgressBar();
        onRefresh(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the layout's list id to be an UberPullToRefreshListView, otherwise a
        // ClassCastException is thrown here.
        pullToRefreshListView = (UberPullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
        pullToRefreshListView.setPullEnabled(!prefs.isPullToRefreshDisabled());

        // Passing false keeps the list scrollable while a refresh is still running.
        pullToRefreshListView.setDisableScrollingWhileRefreshing(false);

        emptyTextView = (TextView) view.findViewById(R.id.empty);
        retryButton = (Button) view.findViewById(R.id.retry);
        emptyView = (LinearLayout) view.findViewById(R.id.center_holder);

        // The retry button is optional in the layout, so its click handler is only attached when
        // it is present.
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a TweetAdapter is emptied before the reload; any other adapter keeps
                    // its rows while manualUpdateContent runs.
                    if (getListAdapter() != null) {
                        if (getListAdapter() instanceof TweetAdapter) {
                            TweetAdapter ta = (TweetAdapter) getListAdapter();
                            ta.clearWithNotify();
                        }
                    }
                    manualUpdateContent();
                }
            });
        }

        // The holder containing the empty text and retry button is shown whenever the list has no
        // rows.
        pullToRefreshListView.setEmptyView(emptyView);

        // play the theme sounds for pull-to-refresh events
        pullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
                    PullToRefreshBase.Mode direction) {
                // Only REFRESHING and RESET produce a sound; every other state is ignored. The
                // null check skips the sound when the fragment is no longer attached to an
                // activity.
                switch (state) {
                    case REFRESHING:
                        if (getActivity() != null)
                            ((BridavikApplication) getActivity().getApplication()).getSoundThemePlayer()
                                    .playPullToRefresh();
                        break;
                    case RESET:
                        if (getActivity() != null)
                            ((BridavikApplication) getActivity().getApplication()).getSoundThemePlayer().playRefreshed();
                        break;
                }
            }
        });
    }

    /**
     * Receives false for a pull-down and true for a pull-up.
     */
    public void onRefresh(boolean bottom) {
        // this is left to be implemented in the subclasses
    }

    @Override
    public ListView getListView() {
        // Returns null before onViewCreated has found the pull-to-refresh view.
        if (pullToRefreshListView != null)
            return pullToRefreshListView.getRefreshableView();
        else
            return null;
    }

    public UberPullToRefreshListView getPullToRefreshListView() {
        return pullToRefreshListView;
    }

    public final void setStatusOfRefreshing(boolean status) {
        refreshingStatus = status;
    }

    public final boolean getStatusOfRefreshing() {
        return refreshingStatus;
    }
}
