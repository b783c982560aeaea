/*
 * Shows a list of suggestion categories loaded in the background and opens a users screen for the
 * category the user taps. Loading starts from onViewCreated and again on each updateContent, and
 * both go through showContent. showContent shows the progress bar, runs a GetSuggestionsAsyncTask,
 * and lets its listener either fill the list or show the empty views. The adapter is created on
 * the first non-empty result and is refilled in place after that. Pull-to-refresh is turned off,
 * so reloads come only through updateContent.
 */
package com.bridavik.fragments.whatshotfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridavik.activity.SuggestedUsersActivity;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.model.twitter.Suggestion;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.tasks.BaseAsyncTask;
import com.bridavik.net.tasks.GetSuggestionsAsyncTask;
import com.bridavik.ui.adapter.SuggestedGroupsAdapter;
import com.solronex.helper.UCLogger;

import java.util.List;

public class SuggestedGroupsFragment extends BaseTweetTimelineFragment {

    private final String TAG = "SuggestedGroupsFragment";
    private List<Suggestion> mSuggestions;
    private SuggestedGroupsAdapter mGroupsAdapter;

    /**
     * Any arguments passed here are attached to the fragment, but onCreate only logs that they
     * exist and reads nothing from them.
     */
    public static SuggestedGroupsFragment newInstance(Bundle arguments) {
        SuggestedGroupsFragment fragment = new SuggestedGroupsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            UCLogger.d(TAG, "Got some args. No args types are supported.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showContent();
    }

    // Opens the suggested users of the tapped category.
    @Override
    protected void onItemClicked(Object item) {
        super.onItemClicked(item);
        // Only Suggestion items react to a tap, and the next screen gets only the category slug.
        if (item != null && item instanceof Suggestion) {
            Suggestion suggestion = (Suggestion) item;
            Intent intent = new Intent(getActivity(), SuggestedUsersActivity.class);
            intent.putExtra("EXTRA_CATEGORY", suggestion.getSlug());
            startActivity(intent);
        }
    }

    @Override
    protected void showContent() {
        // The listener must be set before execute at the end of this method, so that both
        // callbacks reach it.
        final GetSuggestionsAsyncTask task = new GetSuggestionsAsyncTask(api);
        task.setResponseListener(new BaseAsyncTask.ResponseListener<GetSuggestionsAsyncTask.GetSuggestionsResult>() {

            @Override
            public void failed(Exception ex) {
                // Errors are broadcast with no fragment passed, and the list falls back to the
                // empty views.
                NetworkManager.broadcastError(null, ex, getActivity());
                showEmptyViews();
                hideProgressBar();
            }

            @Override
            public void success(GetSuggestionsAsyncTask.GetSuggestionsResult result) {
                // A null result or a null list shows the empty views and then falls through to
                // hide the progress bar, while an empty list hides it and returns early.
                if (result != null) {
                    List<Suggestion> suggestions = result.suggestions;
                    if (suggestions != null) {
                        mSuggestions = suggestions;
                        if (mSuggestions != null && mSuggestions.size() != 0) {
                            // The adapter is built once with the header font size, or 0 when prefs
                            // is null, and later loads only swap its items, so setListAdapter is
                            // not called again.
                            if (mGroupsAdapter == null) {
                                mGroupsAdapter = new SuggestedGroupsAdapter(getActivity(), mSuggestions, prefs != null ? prefs.getHeaderFontSize() : 0);
                                setListAdapter(mGroupsAdapter);
                            } else {
                                mGroupsAdapter.setItems(mSuggestions);
                            }
                        } else {
                            showEmptyViews();
                            hideProgressBar();
                            return;
                        }
                    } else
                        showEmptyViews();
                } else
                    showEmptyViews();
                hideProgressBar();
            }
        });
        // The progress bar is shown before the task starts, and every listener branch hides it
        // again.
        showProgressBar();
        task.execute();
    }

    @Override
    protected void initContent() {
        // Pull gestures are disabled, so updateContent is the only way to reload.
        getPullToRefreshListView().setPullEnabled(false);
    }

    @Override
    public void updateContent() {
        showContent();
    }

}
