/*
 * Holds the state that the auto-complete adapters share. This is a database handle taken from a
 * singleton once at construction, the caret position that selects the word to complete, flags for
 * a trailing refresh row and a running refresh, and the exact-match result. Callers set the caret
 * and refresh flags. Subclass filters and getView read them.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.bridavik.dao.sqlite.TwitterApiPlus;

/**
 * Abstract class that contains some common logic for AutoCompleteTextView adapters
 */
@SuppressWarnings("WeakerAccess")
public abstract class AutoCompleteBaseAdapter extends BaseAdapter implements ListAdapter, Filterable {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private SQLiteDatabase mDb;
    private boolean mHasRefreshItem;
    private boolean mRefreshInProgress;
    private int mCursorPosition;
    private boolean mExactlyItemIsFound;
    private Object mExactlyItem;
    private boolean mIsEmptySearchAllowed;

    public AutoCompleteBaseAdapter(final Context context) {
        // The handle is fetched once and kept, so every filter query made through getDb uses this
        // same reference.
        mDb = TwitterApiPlus.getInstance().getDB();
        mContext = context;
        // A null context leaves the inflater null, so subclasses that inflate through
        // getLayoutInflater need a non-null context.
        mLayoutInflater = context != null ? LayoutInflater.from(context) : null;
    }

    /**
     * Clearing the flag also drops the stored item, so getExactlyItem returns null whenever no
     * match is recorded. Setting it true leaves the item to setExactlyItem.
     */
    protected void setExactlyItemIsFound(boolean exactlyItemIsFound) {
        mExactlyItemIsFound = exactlyItemIsFound;
        if (!exactlyItemIsFound) {
            mExactlyItem = null;
        }
    }

    protected int getCursorPosition() {
        return mCursorPosition;
    }

    protected SQLiteDatabase getDb() {
        return mDb;
    }

    protected Object getExactlyItem() {
        return mExactlyItem;
    }

    protected boolean hasRefreshItem() {
        return mHasRefreshItem;
    }

    protected boolean isEmptySearchAllowed() {
        return mIsEmptySearchAllowed;
    }

    protected boolean isExactlyItemIsFound() {
        return mExactlyItemIsFound;
    }

    protected boolean isRefreshInProgress() {
        return mRefreshInProgress;
    }

    public Context getContext() {
        return mContext;
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    protected void setEmptySearchAllowed(boolean isEmptySearchAllowed) {
        this.mIsEmptySearchAllowed = isEmptySearchAllowed;
    }

    protected void setExactlyItem(Object exactlyItem) {
        this.mExactlyItem = exactlyItem;
    }

    /**
     * Filters pass this offset to the word extractor, so only the word around the caret is
     * completed.
     */
    public void setAutoCompleteTextViewCursorPosition(int cursorPosition) {
        this.mCursorPosition = cursorPosition;
    }

    public void setRefreshInProgress(boolean refreshInProgress) {
        this.mRefreshInProgress = refreshInProgress;
    }

    public void setRefreshItemVisibility(boolean hasRefreshItem) {
        this.mHasRefreshItem = hasRefreshItem;
    }

    /**
     * Receives a value loaded outside the filtering path, such as the users adapter's next page.
     */
    public interface LoadPageListener<T> {
        void onComplete(T t);
    }
}
