/*
 * Pull-to-refresh list that lets callers turn pull-down and pull-up refresh on or off separately
 * at run time. Both directions start enabled. Each readiness check passes only when both its flag
 * and the library's own check pass. Construction also blocks scrolling during a refresh and turns
 * off footer dividers while keeping header dividers.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Wrapper of PullToRefreshListView for performing additional updating from pulling list up or down
 * It's just overriding isReadyForPullStart and isReadyForPullEnd methods for disabling pulls down or up manually
 *
 */
public class UberPullToRefreshListView extends PullToRefreshListView {



    public UberPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
        init();
    }

    public UberPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UberPullToRefreshListView(Context context) {
        super(context);
        init();
    }

    private void init(){
        setDisableScrollingWhileRefreshing(true);
        getRefreshableView().setFooterDividersEnabled(false);
        getRefreshableView().setHeaderDividersEnabled(true);
    }

    public void setHeaderAndFooterTextColor(int color) {
        getHeaderLayout();
        getFooterLayout();
    }

    private boolean isPullUpEnabled = true;
    private boolean isPullDownEnabled = true;

    @Override
    protected boolean isReadyForPullStart()
    {
        // Pull-down is the start of the list; returning false here stops the gesture from starting
        // even when the list is at its top.
        return isPullDownEnabled && super.isReadyForPullStart();
    }

    @Override
    protected boolean isReadyForPullEnd()
    {
        // Pull-up is the end of the list; returning false here stops the gesture even when the
        // list is scrolled to the bottom.
        return isPullUpEnabled && super.isReadyForPullEnd();
    }

    public void setPullDownEnabled(boolean enable)
    {
        isPullDownEnabled = enable;
    }

    public void setPullUpEnabled(boolean enable)
    {
        isPullUpEnabled = enable;
    }

    public void setPullEnabled(boolean enable)
    {
        // Sets both directions to the same value at once.
        isPullDownEnabled = isPullUpEnabled = enable;
    }

}
