/*
 * Lists the users suggested for one category and lets the user follow or unfollow them. The
 * category comes from a constructor or, after recreation, from saved state, and onViewCreated
 * restores it, builds the UserActionHelper and starts the load. A static LoadSuggestedUsersTask
 * fetches the users off the UI thread through its owner's api and sets the adapter or the empty
 * views when it finishes. Follow and unfollow callbacks update a local set of followed users and
 * post a delayed broadcast asking the timeline to refresh. setListShown uses the list's item count
 * and whether the latest task is still running to choose between the list, the empty view and the
 * progress bar.
 */
package com.bridavik.fragments.whatshotfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dialog.AccountDialog;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.UserActionHelper;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.SuggestedUsersAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SuggestedUsersFragment extends BaseTimelineFragment {

    private LoadSuggestedUsersTask loadTask;

    private String mCategory;
    private BridavikApplication application;
    private HashSet<User> mFollowedUsers;

    private final String TAG = "SuggestedUsersFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private boolean isLoading() {
        // Only the most recent task is tracked, and any status other than FINISHED counts as
        // loading.
        return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onViewCreated only when mCategory is still null.
        outState.putString("category", mCategory);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so mCategory and the followed
        // set survive rotation.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity's application must be a BridavikApplication, or this cast throws.
        application = (BridavikApplication) activity.getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A category set by a constructor or kept in the retained instance takes precedence over
        // saved state.
        if (mCategory == null && savedInstanceState != null)
            mCategory = savedInstanceState.getString("category");
        // Only showProgress, hideProgress, the toast, text lookup and the follow and unfollow
        // callbacks do anything here, since the block and friendship methods are stubs that report
        // false and 0.
        mUserActionsHelper = new UserActionHelper(new UserActionHelper.UserActionListener() {

            @Override
            public CharSequence getTextById(int resourceId) {
                return CrashAvoidanceHelper.getText(SuggestedUsersFragment.this, resourceId);
            }

            @Override
            public void onCheck(Bundle user) {
            }

            @Override
            public boolean getBlockStatus() {
                return false;
            }

            @Override
            public void setBlockStatus(boolean status) {
            }

            @Override
            public int getFriendshipStatus() {
                return 0;
            }

            @Override
            public void setFriendshipStatus(int status) {
            }

            @Override
            public void showToastMessage(String text) {
                CrashAvoidanceHelper.showToast(SuggestedUsersFragment.this.getActivity(), text);
            }

            @Override
            public void onFollow(Bundle user) {
                // The user is read from the "EXTRA_USER" parcelable, and a null bundle gives null,
                // which followed ignores, but the refresh is still scheduled.
                User followedUser = user != null ? (User) user.getParcelable("EXTRA_USER") : null;
                followed(followedUser);
                scheduleTimelineUpdate();
            }

            @Override
            public void onUnfollow(Bundle user) {
                User unfollowedUser = user != null ? (User) user.getParcelable("EXTRA_USER") : null;
                unfollowed(unfollowedUser);
                scheduleTimelineUpdate();
            }

            @Override
            public void hideProgress() {
                hideProgressBar();
            }

            @Override
            public void showProgress() {
                showProgressBar();
            }

            @Override
            public void onUnblocked(Bundle user) {
            }

            @Override
            public void onBlocked(Bundle user) {
            }
        });
        showContent();
    }

    @Override
    public String getCaption() {
        // When detached this returns an empty string, because a fragment's getText needs an
        // attached context.
        return getActivity() == null ? "" : getText(R.string.title_suggestedUsers).toString();
    }

    @Override
    protected void showContent() {
        // With no category nothing loads, and each call replaces loadTask, so isLoading reflects
        // only the latest task.
        if (mCategory != null) {
            loadTask = new LoadSuggestedUsersTask(this);
            loadTask.execute(mCategory);
        }
    }

    /**
     * A static nested class holds no implicit reference to the fragment, and it reaches its owner
     * through ownerRef.
     */
    private static class LoadSuggestedUsersTask extends AbsAsyncTask<SuggestedUsersFragment, String, Void, List<User>> {

        private static final String BUNDLE_USERNAME = "username";

        public LoadSuggestedUsersTask(SuggestedUsersFragment t) {
            super(t);
        }

        @Override
        protected void showProgressIfEnabled(SuggestedUsersFragment owner) {
            super.showProgressIfEnabled(owner);
        }

        @Override
        protected void onTaskFinished(SuggestedUsersFragment t, List<User> result) {
            super.onTaskFinished(t, result);
            // A null result, which comes from an exception, or a detached fragment gives the empty
            // views, while an empty list still installs an adapter and then shows the empty views.
            if (result != null && t.getActivity() != null) {
                t.setListAdapter(new SuggestedUsersAdapter(t, result));
                if (result.size() == 0)
                    t.showEmptyViews();
            } else {
                t.showEmptyViews();
            }
        }

        @Override
        protected List<User> doInBackground(String... args) {
            try {
                String category = null;
                if (args != null && args.length > 0)
                    category = args[0];
                // A missing category returns an empty list, not null, so it takes the adapter path
                // in onTaskFinished.
                if (category == null)
                    return new ArrayList<User>(0);
                List<User> users = ownerRef.get().api.getTwitterApi().getSuggestedUsers(category);
                if (users != null)
                    return users;
                else
                    return new ArrayList<User>(0);
            } catch (Exception e) {
                UCLogger.i("SuggestedUsers EXCEPTION", ": " + e.toString());
                e.printStackTrace();
                // After broadcasting the error, the method returns null, which onTaskFinished
                // turns into the empty views.
                NetworkManager.broadcastError(ownerRef.get(), e, ownerRef.get().getActivity());
            }
            return null;
        }
    }

    public SuggestedUsersFragment() {
    }

    /**
     * The category is stored directly here, while the no-argument constructor leaves it to saved
     * state.
     */
    public SuggestedUsersFragment(String cat) {
        mCategory = cat;
    }

    public SuggestedUsersFragment(String cat, BridavikApplication app) {
        application = app;
        mCategory = cat;
    }

    private User findUser(String screenName) {
        if (screenName != null) {
            for (User user : getFollowedUsers()) {
                // The search covers only users followed in this fragment and ignores case, so
                // "Alice" matches a stored "alice".
                if (user != null && user.getScreenName() != null && user.getScreenName().equalsIgnoreCase(screenName)) {
                    return user;
                }
            }
        }
        return null;
    }

    private void followed(User user) {
        // Set membership depends on User's equals and hashCode.
        if (user != null && !getFollowedUsers().contains(user)) {
            getFollowedUsers().add(user);
        }
    }

    private HashSet<User> getFollowedUsers() {
        // The set is created lazily, so callers never see null.
        if (mFollowedUsers == null) {
            mFollowedUsers = new HashSet<User>();
        }
        return mFollowedUsers;
    }

    private UserActionHelper getUserActionHelper() {
        return mUserActionsHelper;
    }

    private UserActionHelper mUserActionsHelper;

    public void follow(String screenName, AccountDialog.AccountDialogCallbackListener listener) {
        // The listener's onSuccess runs before the follow request is handed to the helper.
        listener.onSuccess();
        getUserActionHelper().follow(screenName);
    }

    @Override
    public void setListShown(boolean shown) {
        ListView list = getListView();
        // For example, with shown true, 0 items and a running task, the list and empty view are
        // hidden and the progress bar shows, and once the task finishes with 0 items the empty
        // view appears.
        boolean hasItems = list.getCount() > 0;
        list.setVisibility(shown && hasItems ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!hasItems && !isLoading() ? View.VISIBLE : View.GONE);
        if (shown && isLoading()) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    private void unfollowed(User user) {
        if (user != null && getFollowedUsers().contains(user)) {
            getFollowedUsers().remove(user);
        }
    }

    public void unfollow(String screenName) {
        // Names not in the local followed set are ignored, so only users followed from this screen
        // can be unfollowed here.
        User user = findUser(screenName);
        if (user != null) {
            getUserActionHelper().unfollow(user);
        }
    }

    @Override
    protected void initContent() {
        getPullToRefreshListView().setPullEnabled(false);
    }

    @Override
    public void updateContent() {
        showContent();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment.
     */
    private Handler mHandler = new Handler();

    // Asks the timeline to refresh shortly after a follow state change.
    void scheduleTimelineUpdate() {
        // The refresh broadcast goes out 2000 ms later, and if the fragment has been detached by
        // then, the failure is caught and logged.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent i = new Intent();
                    i.setAction(BridavikMain.BRIDAVIK_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                } catch (Exception exc) {
                    UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2000);
    }
}
