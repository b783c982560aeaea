/*
 * Tweet adapter for a conversation. It starts from an empty list with -1 as TweetAdapter's third
 * argument and hides each row's conversation label. Its load-in-progress and can-load-more flags
 * are only stored here.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.R;

import java.util.ArrayList;

public class ConversationAdapter extends TweetAdapter {
    static final String LOG_TAG = "ConversationAdapter";

    boolean loadInProgress = false;
    private boolean canLoadMore;

    public ConversationAdapter(Activity context) {
        super(context, new ArrayList<>(), -1L);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View labelView = view.findViewById(R.id.conversation_label);
        // Hidden after the parent builds the row, and again on every call, because rows are
        // reused.
        labelView.setVisibility(View.GONE);
        return view;
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(final boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }
}
