/*
 * Runs block, unblock, report, follow, unfollow and status-check actions on a user through
 * background tasks, and reports the outcome to a caller-supplied UserActionListener. Each action
 * that takes a User stores it in mUser and rejects a user whose name is null or empty. It then
 * starts a task that holds the single shared communication entity. That entity forwards every
 * callback to the listener and drops it when the listener is null. Tasks do API and cache work in
 * doInBackground, then return a Bundle with the block flag, the friendship status ordinal and the
 * user; onTaskFinished hides progress, writes that state back through the entity and fires the
 * matching callback, while a null Bundle means failure and produces an error toast.
 */
package com.bridavik.helper;

import android.os.Bundle;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;

/**
 * Keeps one listener, application, cached API and current user for its whole life. mUser is
 * overwritten by every action and by FollowAsyncTask, so the finish toasts of overlapping actions
 * name whichever user was stored last.
 */
public class UserActionHelper {

    /**
     * Bundle keys written by buildResultBundle. The block-flag key is private, while the
     * friendship and user keys are public so listeners can read the result Bundle.
     */
    private static final String EXTRA_IS_BLOCKED = "EXTRA_IS_BLOCKED";
    public static final String EXTRA_FRIENDSHIP_STATUS = "EXTRA_FRIENDSHIP_STATUS";
    public static final String EXTRA_USER = "EXTRA_USER";
    private static final String TAG = UserActionHelper.class.getSimpleName();

    /**
     * Implemented by the caller. The getters and setters let tasks read and store block and
     * friendship state that the caller holds. Each on* method receives the result Bundle; onCheck
     * receives null when a check produced no Bundle.
     */
    public interface UserActionListener {

        public void showToastMessage(String message);
        public boolean getBlockStatus();
        public void setBlockStatus(boolean blockStatus);
        public int getFriendshipStatus();
        public void setFriendshipStatus(int friendshipStatus);
        public CharSequence getTextById(int resId);
        public void showProgress();
        public void hideProgress();
        public void onCheck(Bundle result);
        public void onUnblocked(Bundle result);
        public void onBlocked(Bundle result);
        public void onUnfollow(Bundle result);
        public void onFollow(Bundle result);
    }

    /**
     * The empty fragment overrides let the entity stand in as a BaseBridavikFragment, both as the
     * tasks' owner and as the first argument to NetworkManager.broadcastError. The listener
     * methods are left to the subclass.
     */
    private static abstract class UserActionCommunicationEntityBase extends BaseBridavikFragment implements UserActionListener {
        @Override
        protected void showContent() {}

        @Override
        public void updateContent() {}
    }

    /**
     * Non-static, so it reads the enclosing helper's listener, application, API and user. While
     * the listener is null, every forwarded call does nothing or returns false, 0 or null.
     */
    private final class UserActionCommunicationEntity extends UserActionCommunicationEntityBase {

        private UserActionCommunicationEntity() {
            super();
        }

        @Override
        public void hideProgress() {
            if(getUserActionListener() != null) {
                getUserActionListener().hideProgress();
            }
        }

        @Override
        public void showProgress() {
            if(getUserActionListener() != null) {
                getUserActionListener().showProgress();
            }
        }

        @Override
        public boolean getBlockStatus() {
            return (getUserActionListener() != null ? getUserActionListener().getBlockStatus() : false);
        }

        @Override
        public int getFriendshipStatus() {
            return (getUserActionListener() != null ? getUserActionListener().getFriendshipStatus() : 0);
        }

        /**
         * An exception from the listener becomes a fixed English text, so the message built in
         * onTaskFinished still gets a string. A null listener yields null, which both string
         * concatenation and String.format render as "null".
         */
        @Override
        public CharSequence getTextById(int resId) {
            try {
                return (getUserActionListener() != null ? getUserActionListener().getTextById(resId) : null);
            } catch (Exception e) {
                // not attached
                return "Activity not attached.";
            }
        }

        @Override
        public void onCheck(Bundle result) {
            if(getUserActionListener() != null) {
                getUserActionListener().onCheck(result);
            }
        }

        @Override
        public void onUnblocked(Bundle result) {
            if(getUserActionListener() != null) {
                getUserActionListener().onUnblocked(result);
            }
        }

        /**
         * Block, follow and unfollow broadcast a profile update through the application after
         * notifying the listener. Check and unblock do not, and nothing is broadcast when there is
         * no listener.
         */
        @Override
        public void onBlocked(Bundle result) {
            if(getUserActionListener() != null) {
                getUserActionListener().onBlocked(result);
                TwitterHandler.broadcastProfileUpdate(getApplication());
            }
        }

        @Override
        public void onFollow(Bundle result) {
            if(getUserActionListener() != null) {
                getUserActionListener().onFollow(result);
                TwitterHandler.broadcastProfileUpdate(getApplication());
            }
        }

        @Override
        public void onUnfollow(Bundle result) {
            if(getUserActionListener() != null) {
                getUserActionListener().onUnfollow(result);
                TwitterHandler.broadcastProfileUpdate(getApplication());
            }
        }

        @Override
        public void setBlockStatus(boolean blockStatus) {
            if(getUserActionListener() != null) {
                getUserActionListener().setBlockStatus(blockStatus);
            }
        }

        @Override
        public void setFriendshipStatus(int friendshipStatus) {
            if(getUserActionListener() != null) {
                getUserActionListener().setFriendshipStatus(friendshipStatus);
            }
        }

        /**
         * Listener exceptions are printed and swallowed, so a failing toast cannot break a task's
         * finish step.
         */
        @Override
        public void showToastMessage(String message) {
            try {
                if(getUserActionListener() != null) {
                    getUserActionListener().showToastMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * These four delegate to the enclosing helper, so the static task classes, which only hold
         * the entity, can reach helper state.
         */
        public BridavikApplication getApplication() {
            return UserActionHelper.this.getApplication();
        }

        public TwitterApiPlus getTwApiPlus() {
            return UserActionHelper.this.getTwApiPlus();
        }

        public User getUser() {
            return UserActionHelper.this.getUser();
        }

        public void setUser(User user) {
            UserActionHelper.this.setUser(user);
        }
    }

    /**
     * Fetched once in the constructor; mTwApiPlus stays null if no application instance exists at
     * that time.
     */
    private BridavikApplication mApplication;
    private TwitterApiPlus mTwApiPlus;
    private UserActionListener mUserActionListener;
    /**
     * User of the latest action; tasks read it back through the entity to build toast text.
     */
    private User mUser;
    /**
     * The tasks hold their owner weakly, so the helper keeps the one entity they share; a new
     * entity per task, held by nothing else, could be collected before the task ran.
     */
    private final UserActionCommunicationEntity mCommunicationEntity = new UserActionCommunicationEntity();

    /**
     * The listener is stored as given. The cached API is only read when
     * BridavikApplication.getApp() returns non-null.
     */
    public UserActionHelper(UserActionListener userActionListener) {
        this.mUserActionListener = userActionListener;
        this.mApplication = BridavikApplication.getApp();
        if (mApplication != null) {
            this.mTwApiPlus = mApplication.getCachedApi();
        }
    }

    /**
     * For an invalid user this returns silently, and the listener gets no callback.
     */
    public void blockuser(User user) {
        setUser(user);
        if(!isValidUser()) {
            return;
        }
        new BlockUserAsyncTask(mCommunicationEntity).execute(user);
    }

    /**
     * Returns whether a check task was started. False means the user was null or had a null or
     * empty name, and no onCheck will follow.
     */
    public boolean check(User user) {
        setUser(user);
        if(!isValidUser()) {
            return false;
        }
        new CheckUserAsyncTask(mCommunicationEntity).execute(user);
        return true;
    }

    /**
     * After validation only the screen name is passed on. The follow task then replaces mUser with
     * the user returned by befriendAndCache.
     */
    public void follow(User user) {
        setUser(user);
        if(!isValidUser()) {
            return;
        }
        follow(user.getScreenName());
    }

    public void reportUser(User user) {
        setUser(user);
        if(!isValidUser()) {
            return;
        }
        new ReportUserAsyncTask(mCommunicationEntity).execute(user);
    }

    public void unblockuser(User user) {
        setUser(user);
        if(!isValidUser()) {
            return;
        }
        new UnblockUserAsyncTask(mCommunicationEntity).execute(user);
    }

    public void unfollow(User user) {
        setUser(user);
        if(!isValidUser()) {
            return;
        }
        UserActionCommunicationEntity communicationEntity = mCommunicationEntity;
        // statuses 4 and 5 are pending requests, which cannot be cancelled
        if(communicationEntity.getFriendshipStatus() == 4 ||
                communicationEntity.getFriendshipStatus() == 5) {
            // CrashAvoidanceHelper.getString supplies the template, which String.format fills with
            // the screen name. No task is started, so the toast is the only thing the listener
            // sees.
            String message = String.format(CrashAvoidanceHelper.getString(getApplication(),
                    R.string.info_cannot_cancel_pending_request), user.getScreenName());
            communicationEntity.showToastMessage(message);
        } else {
            // The application's sound player runs on the calling thread before the task is queued.
            getApplication().getSoundThemePlayer().playUnfollow();
            new UnfollowAsyncTask(communicationEntity).execute(user);
        }
    }

    /**
     * Starts a follow task straight from a screen name. It skips the validity check and leaves
     * mUser unchanged until the task stores the user it gets back.
     */
    public void follow(String screen_name) {
        new FollowAsyncTask(mCommunicationEntity).execute(screen_name);
    }

    // ASYNC TASKS

    private abstract static class BaseAsyncTask<Params, Result> extends AbsAsyncTask<UserActionCommunicationEntity, Params, Void, Result> {
        /**
         * At construction the shared API wrapper is switched to the currently active account, so
         * the action applies to whichever account is active when the task is created. With no API,
         * no wrapper or no active account, the wrapper keeps its current account.
         */
        public BaseAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);

            if (ownerRef != null &&
                    ownerRef.getTwApiPlus() != null &&
                    ownerRef.getTwApiPlus().getTwitterApi() != null) {
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();
                if (account != null) {
                    ownerRef.getTwApiPlus().getTwitterApi().setAccount(account);
                }
            }
        }

        /**
         * Returns Bundle.EMPTY, not null, when the entity is gone or the user is null. Callers
         * treat that as success with no keys, so getInt gives its default 0 and getBoolean gives
         * false. Otherwise it reads the block set and friendship status from the TwitterApiPlus
         * singleton for the wrapper's account.
         */
        protected Bundle buildResultBundle(User user) {
            UserActionCommunicationEntity ownerRef = this.ownerRef.get();
            if (ownerRef == null || user == null) {
                return Bundle.EMPTY;
            }

            TwitterApiWrapper api = ownerRef.getTwApiPlus().getTwitterApi();

            Bundle result = new Bundle();
            TwitterAccount acc = api.getAccount();

            // The block flag is whether the user's id is in the set that getBlocks returns for
            // this account, read after the action has run.
            result.putBoolean(EXTRA_IS_BLOCKED, TwitterApiPlus.getInstance().getBlocks(acc).contains(user.getId()));
            // Stored as the enum ordinal. This is the value the listener later holds and that
            // unfollow compares against 4 and 5.
            result.putInt(EXTRA_FRIENDSHIP_STATUS, TwitterApiPlus.getInstance().getFriendshipStatus(acc, user).ordinal());
            result.putParcelable(EXTRA_USER, user);

            return result;
        }

        /**
         * Adds the entity's showProgress to the base hook. Subclass overrides call super first, so
         * progress still shows before their sounds play.
         */
        @Override
        protected void showProgressIfEnabled(UserActionCommunicationEntity ownerRef) {
            super.showProgressIfEnabled(ownerRef);
            if(ownerRef != null) {
                ownerRef.showProgress();
            }
        }

        /**
         * Hides progress before any subclass handles the result, because every override calls
         * super first.
         */
        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Result result) {
            super.onTaskFinished(ownerRef, result);
            if(ownerRef != null) {
                ownerRef.hideProgress();
            }
        }
    }

    /**
     * Checks the display name from getName, not the screen name the tasks send to the API. A user
     * whose name is "" is rejected even if it has a screen name.
     */
    private boolean isValidUser() {
        return getUser() != null &&
            getUser().getName() != null &&
            !getUser().getName().equals("");
    }

    /**
     * Changes nothing through the API; it only builds the result Bundle and stores its state
     * through the listener.
     */
    private static class CheckUserAsyncTask extends BaseAsyncTask<User, Bundle> {

        public CheckUserAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        @Override
        protected Bundle doInBackground(User... params) {
            // With no argument this returns null, which onTaskFinished reports as onCheck(null). A
            // null user gives Bundle.EMPTY, which is stored as status 0 and not blocked.
            return params != null && params.length != 0 ? buildResultBundle(params[0]) : null;
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);

            if (result != null && ownerRef != null) {
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
                ownerRef.onCheck(result);
            } else if (ownerRef != null) {
                ownerRef.onCheck(null);
            }
        }
    }

    private static class UnblockUserAsyncTask extends BaseAsyncTask<User, Bundle> {
        public UnblockUserAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        @Override
        protected Bundle doInBackground(User... params) {
            // With no argument this returns null, which onTaskFinished treats as failure and
            // answers with the error toast.
            if (params == null || params.length == 0) {
                return null;
            }
            User user = params[0];
            String name = user.getScreenName();
            try {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if (ownerRef != null) {
                    // TwitterApiPlus is updated by user id before the wrapper's call by screen
                    // name. If the wrapper call throws, the first change stays, and the catch
                    // broadcasts the error and returns null.
                    ownerRef.getTwApiPlus().unblockUser(ownerRef.getTwApiPlus().getTwitterApi().getAccount(), user.getId());
                    ownerRef.getTwApiPlus().getTwitterApi().unblockUser(name);
                    AnalyticsHelper.getInstance().event("unblock_user", null);
                    AnalyticsHelper.getInstance().trackUnBlockUser();
                }
                
                // Also reached when the entity was collected. In that case buildResultBundle
                // returns Bundle.EMPTY and nothing was changed.
                return buildResultBundle(user);
            } catch (Exception e) {
                // The entity is passed as the fragment argument of broadcastError, which it can be
                // because it extends BaseBridavikFragment.
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    NetworkManager.broadcastError(ownerRef, e, ownerRef.getApplication());
                }
                return null;
            }
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);
            // Without the entity there is nowhere to report, so the result is dropped.
            if (ownerRef == null) {
                return;
            }
            if (result != null) {
                User user = ownerRef.getUser();
                if (user != null) {
                    String message = ownerRef.getTextById(R.string.info_user_unblocked_1)
                            + " " + user.getScreenName() + " "
                            + ownerRef.getTextById(R.string.info_user_unblocked_2);
                    ownerRef.showToastMessage(message);
                }
                // Both values come from the rebuilt Bundle, so if the id is still in the block
                // set, the listener is told the user is blocked.
                ownerRef.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.onUnblocked(result);
            } else {
                ownerRef.showToastMessage("Some error occured while unblocking!");
            }
        }
    }

    private static class BlockUserAsyncTask extends BaseAsyncTask<User, Bundle> {

        public BlockUserAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        /**
         * Plays the mute sound when the task starts, after the progress shown by the base hook.
         */
        @Override
        protected void showProgressIfEnabled(UserActionCommunicationEntity ownerRef) {
            super.showProgressIfEnabled(ownerRef);
            if (ownerRef == null) {
                return;
            }
            ThemeHelper.playMuteSound(ownerRef.getApplication());
        }

        @Override
        protected Bundle doInBackground(User... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            User user = params[0];
            // A null user yields Bundle.EMPTY, which onTaskFinished treats as success: it shows
            // the toast, sets blocked to true and stores status 0.
            if (user == null) {
                return Bundle.EMPTY;
            }
            String name = user.getScreenName();
            try {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    TwitterApiPlus apiPlus = ownerRef.getTwApiPlus();
                    // Order: record the block by id, block remotely by screen name, log analytics,
                    // then drop the user's tweets and remove the user from this account's
                    // following and followers. An exception at any step skips every later step.
                    apiPlus.blockUser(apiPlus.getTwitterApi().getAccount(), user.getId());
                    apiPlus.getTwitterApi().blockUser(name);
                    AnalyticsHelper.getInstance().event("block_user", null);
                    AnalyticsHelper.getInstance().trackBlockUser();
                    ownerRef.getTwApiPlus().removeAllTweetsByUsername(params[0].getScreenName());
                    ownerRef.getTwApiPlus().removeFromFollowing(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
                    ownerRef.getTwApiPlus().removeFromFollowers(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
                    // Marks the User object as not followed before it is put into the result
                    // Bundle.
                    user.following = 0;
                }
                return buildResultBundle(user);
            } catch (Exception e) {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    NetworkManager.broadcastError(ownerRef, e, ownerRef.getApplication());
                }
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);
            if (ownerRef == null) {
                return;
            }
            if (result != null) {
                User user = ownerRef.getUser();
                if (user != null) {
                    String message = String.format("%s %s %s",
                            ownerRef.getTextById(R.string.info_user_blocked_1),
                            user.getScreenName(),
                            ownerRef.getTextById(R.string.info_user_blocked_2));
                    ownerRef.showToastMessage(message);
                }
                // Block status is set to true rather than read from the Bundle, unlike the check
                // and unblock paths.
                ownerRef.setBlockStatus(true);
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.onBlocked(result);
            } else {
                ownerRef.showToastMessage("Some error occured while blocking!");
            }
        }
    }

    /**
     * Records a block by id as the block task does, but calls the wrapper's reportUser instead of
     * blockUser, then clears the same tweet and follow data. Success reaches the listener as
     * onBlocked.
     */
    private static class ReportUserAsyncTask extends BaseAsyncTask<User, Bundle> {

        public ReportUserAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        @Override
        protected void showProgressIfEnabled(UserActionCommunicationEntity ownerRef) {
            super.showProgressIfEnabled(ownerRef);
            if (ownerRef == null) {
                return;
            }
            ThemeHelper.playMuteSound(ownerRef.getApplication());
        }

        @Override
        protected Bundle doInBackground(User... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            User user = params[0];
            if (user == null) {
                return Bundle.EMPTY;
            }
            String name = user.getScreenName();
            try {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if (ownerRef != null) {
                    TwitterApiPlus apiPlus = ownerRef.getTwApiPlus();
                    apiPlus.blockUser(apiPlus.getTwitterApi().getAccount(), user.getId());

                    apiPlus.getTwitterApi().reportUser(name);
                    AnalyticsHelper.getInstance().event("report_user", null);
                    AnalyticsHelper.getInstance().trackReportUser();
                    ownerRef.getTwApiPlus().removeAllTweetsByUsername(params[0].getScreenName());
                    ownerRef.getTwApiPlus().removeFromFollowing(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
                    ownerRef.getTwApiPlus().removeFromFollowers(params[0], apiPlus.getTwitterApi().getAccount().getAccountId());
                    user.following = 0;
                }
                return buildResultBundle(user);
            } catch (Exception e) {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    NetworkManager.broadcastError(ownerRef, e, ownerRef.getApplication());
                }
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);
            if (ownerRef == null) {
                return;
            }
            if (result != null) {
                User user = ownerRef.getUser();
                if (user != null) {
                    String message = String.format("%s %s %s %s",
                            ownerRef.getTextById(R.string.info_user_blocked_1),
                            user.getScreenName(),
                            ownerRef.getTextById(R.string.info_user_reported),
                            ownerRef.getTextById(R.string.info_and_blocked));
                    ownerRef.showToastMessage(message);
                }
                // Same outcome as a block: the state is forced to blocked, and onBlocked also
                // broadcasts a profile update.
                ownerRef.setBlockStatus(true);
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.onBlocked(result);
            } else {
                ownerRef.showToastMessage("Some error occured while reporting!");
            }
        }
    }

    private static class UnfollowAsyncTask extends BaseAsyncTask<User, Bundle> {
        @Override
        protected void showProgressIfEnabled(UserActionCommunicationEntity ownerRef) {
            super.showProgressIfEnabled(ownerRef);
            if (ownerRef == null) {
                return;
            }
            ThemeHelper.playUnfollowSound(ownerRef.getApplication());
        }

        public UnfollowAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        @Override
        protected Bundle doInBackground(User... params) {
            if (params == null || params.length == 0) {
                return null;
            }
            try {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                // Stays null when the entity is gone, so buildResultBundle returns Bundle.EMPTY
                // and the finish step still reports an unfollow.
                User breakedFriendship = null;
                if (ownerRef != null) {
                    // Tweets are removed before the friendship is broken. The Bundle describes the
                    // User returned by breakFriendshipExcludeFromCache, not the one passed in, and
                    // a null return gives Bundle.EMPTY, status 0 and not blocked.
                    ownerRef.getTwApiPlus().removeAllTweetsByUsername(params[0].getScreenName());
                    breakedFriendship = ownerRef.getTwApiPlus().breakFriendshipExcludeFromCache(params[0].getScreenName());
                    if (breakedFriendship != null) {
                        breakedFriendship.following = 0;
                    }
                }
                return buildResultBundle(breakedFriendship);
            } catch (Exception e) {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    NetworkManager.broadcastError(ownerRef, e, ownerRef.getApplication());
                }
                return null;
            }
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);
            if (ownerRef == null) {
                return;
            }
            if (result != null) {
                User user = ownerRef.getUser();
                if (user != null) {
                    String message = ownerRef.getTextById(R.string.info_unfollow) + " " + user.getScreenName();
                    ownerRef.showToastMessage(message);
                }
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
                ownerRef.onUnfollow(result);
            } else {
                ownerRef.showToastMessage("Some error occured while following!");
            }
        }
    }

    private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {
        @Override
        protected void showProgressIfEnabled(UserActionCommunicationEntity ownerRef) {
            super.showProgressIfEnabled(ownerRef);
            // Plays the follow sound when the task starts.
            ThemeHelper.playFollowSound(ownerRef.getApplication());
            ownerRef.showProgressBar();
        }

        public FollowAsyncTask(UserActionCommunicationEntity ownerRef) {
            super(ownerRef);
        }

        @Override
        protected Bundle doInBackground(String... params) {
            // Only the first screen name is used.
            String name = params[0];
            try {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    // When befriendAndCache returns a user, that user's id is also removed from
                    // the block records for this account, and the user is marked as followed.
                    User followedUser = ownerRef.getTwApiPlus().befriendAndCache(name);
                    if (followedUser != null) {
                        ownerRef.getTwApiPlus().unblockUser(ownerRef.getTwApiPlus().getTwitterApi().getAccount(), followedUser.getId());
                        followedUser.following = 1;
                    }
                    // Overwrites the helper's mUser, so the finish toast names the user returned
                    // here. A null return clears mUser, which makes onTaskFinished skip the toast.
                    ownerRef.setUser(followedUser);
                    return buildResultBundle(followedUser);
                } else {
                    return Bundle.EMPTY;
                }
            } catch (Exception e) {
                UserActionCommunicationEntity ownerRef = this.ownerRef.get();
                if(ownerRef != null) {
                    NetworkManager.broadcastError(ownerRef, e, ownerRef.getApplication());
                }
                return null;
            }
        }

        @Override
        protected void onTaskFinished(UserActionCommunicationEntity ownerRef, Bundle result) {
            super.onTaskFinished(ownerRef, result);
            if (ownerRef == null) {
                return;
            }
            if (result != null) {
                User user = ownerRef.getUser();
                if (user != null) {
                    String message = ownerRef.getTextById(R.string.info_now_following) + " " + user.getScreenName();
                    ownerRef.showToastMessage(message);
                }
                ownerRef.setFriendshipStatus(result.getInt(EXTRA_FRIENDSHIP_STATUS, 0));
                ownerRef.setBlockStatus(result.getBoolean(EXTRA_IS_BLOCKED));
                ownerRef.onFollow(result);
            } else {
                ownerRef.showToastMessage("Some error occured while following!");
            }
        }
    }

    // GETTERS SETTERS

    private BridavikApplication getApplication() {
        return mApplication;
    }

    /**
     * Written by every User-taking action and by FollowAsyncTask's background step.
     */
    private void setUser(User user) {
        this.mUser = user;
    }

    private User getUser() {
        return mUser;
    }

    private TwitterApiPlus getTwApiPlus() {
        return mTwApiPlus;
    }

    private UserActionListener getUserActionListener() {
        return mUserActionListener;
    }
}
