/*
 * Loads one profile with GetUserAsyncTask, binds it into a list header and the UserInfoAdapter
 * rows, and then works out the active account's relation to that user. The relation arrives in two
 * steps. UserActionHelper.check reports cached block and friendship state through the listener,
 * and onCheck then starts GetUsersFriendshipAsyncTask, whose server answer overwrites
 * mFriendshipStatus and mFollowedBy. These fields, together with mBlocked and mUser, are shared by
 * the helper callbacks, the header button, the options menu and updateRelationViews, which redraws
 * the button, the follows-you label and the menu from them. Loads start from showContent,
 * pull-down, profile-change broadcasts and account switches, and each one cancels the one still
 * running.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bridavik.R;
import com.bridavik.activity.FavoritesActivity;
import com.bridavik.activity.FollowersActivity;
import com.bridavik.activity.FollowingActivity;
import com.bridavik.activity.ListsActivity;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.adapter.UserInfoAdapter;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.fragments.twitterprofile.TweetFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UserActionHelper;
import com.bridavik.model.twitter.FriendshipLookupStatus;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.BroadcastHelper;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.tasks.BaseAsyncTask;
import com.bridavik.net.tasks.GetUserAsyncTask;
import com.bridavik.net.tasks.GetUsersFriendshipAsyncTask;
import com.solronex.async.AsyncTask;
import com.squareup.picasso.PicassoTools;

/**
 * Profile page of one user: banner, avatar, names, bio, location and link in the list header, the
 * counts of UserInfoAdapter as rows below it. The user comes from the "username" argument, or,
 * with EXTRA_IS_OWN_ACCOUNT set (main screen page), from the active account, following account
 * switches. Other users can be followed, unfollowed, blocked, reported and messaged; the own
 * profile is edited through EditProfileFragment.
 */
public class ProfileFragment extends BaseTweetTimelineWithAccountSelection {

	/**
	 * Also returned as the timeline key by getTimelineKey.
	 */
	private static final String TAG = "ProfileFragment";

	/**
	 * Key in both the arguments and the saved state for the screen name to load.
	 */
	public static final String EXTRA_USERNAME = "username";
	/**
	 * Key in both the arguments and the saved state. When true, the screen name is replaced by the
	 * active account's and the account indicator is shown.
	 */
	public static final String EXTRA_IS_OWN_ACCOUNT = "EXTRA_IS_OWN_ACCOUNT";

	/**
	 * Row positions of UserInfoAdapter.
	 */
	private static final int ROW_TWEETS = 0;
	private static final int ROW_FAVORITES = 1;
	private static final int ROW_FOLLOWING = 2;
	private static final int ROW_FOLLOWERS = 3;
	private static final int ROW_LISTS = 4;

	/**
	 * Told the user's full name once the profile has loaded.
	 */
	public interface OnTitleChangeListener {
		/**
		 * Called from setUser with User.getName each time a load succeeds while the view exists.
		 */
		public void onTitleChanged(String title);
	}

	/**
	 * The name used for every load. It stays the lookup key after mUser is set, while
	 * getScreenName prefers mUser's own spelling.
	 */
	private String mUsername;
	/**
	 * Makes the page follow account switches and count as the own profile without a name
	 * comparison.
	 */
	private boolean mIsOwnAccount;
	/**
	 * The last loaded profile. It is null before the first load answers and after an account
	 * switch. It is saved as a Parcelable, so a recreated page can draw at once.
	 */
	private User mUser;

	/**
	 * Written by the helper's setBlockStatus. It picks the unblock label for the button and the
	 * menu, and takes precedence over the follow state.
	 */
	private boolean mBlocked;
	/**
	 * Ordinal of TwitterApiPlus.FriendshipStatus, as UserActionHelper reports it.
	 */
	private int mFriendshipStatus;
	/**
	 * Whether the user follows the active account, as the last lookup at the server found; null
	 * before it answered. The helper's results read this direction from the follower cache,
	 * which holds only synced followers, so a follow or unfollow must not overwrite it.
	 */
	private Boolean mFollowedBy;

	/**
	 * Created in initContent; bindUser relies on it existing whenever mHeaderView does.
	 */
	private UserInfoAdapter mUserInfoAdapter;
	/**
	 * Created in onViewCreated. setUser skips the relation check while it is still null.
	 */
	private UserActionHelper mUserActionHelper;
	/**
	 * Kept so that a newer load can cancel one still running.
	 */
	private GetUserAsyncTask mGetUserTask;
	/**
	 * Kept so that a newer lookup can cancel one still running.
	 */
	private GetUsersFriendshipAsyncTask mFriendshipTask;
	private OnTitleChangeListener mOnTitleChangeListener;

	/**
	 * Inflated in initContent. The binding methods return early while it is null.
	 */
	private View mHeaderView;
	private ImageView mBannerView;
	private ImageView mAvatarView;
	private TextView mNameView;
	private TextView mScreenNameView;
	private TextView mFollowsYouView;
	private TextView mBioView;
	private View mLocationHolder;
	private TextView mLocationView;
	private TextView mWebsiteView;
	/**
	 * Its label is set in updateRelationViews: edit, unblock, unfollow, pending or follow. It is
	 * INVISIBLE while no user is bound.
	 */
	private Button mActionButton;

	/**
	 * Reloads the user after the profile was edited or a follow, block or tweet changed its
	 * counts.
	 */
	private final BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can arrive while attached but without a view; only a page with a view
			// reloads.
			if (getView() != null) {
				loadUser();
			}
		}
	};

	/**
	 * onCreate reads EXTRA_USERNAME, EXTRA_IS_OWN_ACCOUNT and an optional preloaded user under
	 * UserActionHelper.EXTRA_USER from these arguments.
	 */
	public static ProfileFragment newInstance(Bundle args) {
		ProfileFragment fragment = new ProfileFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only one listener is kept, and a later call replaces it.
	 */
	public void setOnTitleChangeListener(OnTitleChangeListener listener) {
		mOnTitleChangeListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered for the whole time the fragment is attached, not just while it has a view,
		// and paired with the unregister in onDetach.
		BroadcastHelper.registerReceiver(activity, mProfileChangedReceiver, new String[]{EditProfileFragment.PROFILE_INFO_CHANGED, EditProfileFragment.PROFILE_AVATAR_CHANGED});
	}

	@Override
	public void onDetach() {
		// Done before super.onDetach, while getActivity still returns the activity the receiver
		// was registered with.
		BroadcastHelper.unregisterReceiver(getActivity(), mProfileChangedReceiver);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so a recreated page keeps the user it showed.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		// With neither bundle, the fields keep their defaults, and loadUser later stops at the
		// empty name.
		if (state != null) {
			mIsOwnAccount = state.getBoolean(EXTRA_IS_OWN_ACCOUNT, false);
			mUsername = state.getString(EXTRA_USERNAME);
			// A user supplied here is drawn by showContent before the fresh load answers.
			mUser = state.getParcelable(UserActionHelper.EXTRA_USER);
		}
		// account comes from the base class. If it is still null here, the bundle's name stays
		// until onAccountChanged replaces it.
		if (mIsOwnAccount && account != null) {
			mUsername = account.getUsername();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys onCreate reads, so restoring and first creation go through
		// one path.
		outState.putBoolean(EXTRA_IS_OWN_ACCOUNT, mIsOwnAccount);
		if (mUsername != null) {
			outState.putString(EXTRA_USERNAME, mUsername);
		}
		if (mUser != null) {
			outState.putParcelable(UserActionHelper.EXTRA_USER, mUser);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Block and friendship status live in this fragment's fields, and the helper reads and
		// writes them through these get and set callbacks.
		mUserActionHelper = new UserActionHelper(new UserActionHelper.UserActionListener() {

			@Override
			public void showToastMessage(String message) {
				CrashAvoidanceHelper.showToast(getActivity(), message);
			}

			@Override
			public boolean getBlockStatus() {
				return mBlocked;
			}

			@Override
			public void setBlockStatus(boolean blockStatus) {
				mBlocked = blockStatus;
			}

			@Override
			public int getFriendshipStatus() {
				return mFriendshipStatus;
			}

			@Override
			public void setFriendshipStatus(int friendshipStatus) {
				mFriendshipStatus = friendshipStatus;
			}

			@Override
			public CharSequence getTextById(int resId) {
				return CrashAvoidanceHelper.getText(ProfileFragment.this, resId);
			}

			@Override
			public void showProgress() {
				showProgressBar();
			}

			@Override
			public void hideProgress() {
				hideProgressBar();
			}

			@Override
			public void onCheck(Bundle result) {
				updateRelationViews();
				// The cached state is shown first; the server lookup then corrects it.
				loadFriendship();
			}

			@Override
			public void onUnblocked(Bundle result) {
				updateRelationViews();
			}

			@Override
			public void onBlocked(Bundle result) {
				// Blocking ends following either way.
				mFollowedBy = false;
				updateRelationViews();
			}

			@Override
			public void onUnfollow(Bundle result) {
				// An account switch sets mUser to null, so a late result only updates the
				// following flag on a loaded user.
				if (mUser != null) {
					mUser.setFollowing(false);
				}
				updateRelationViews();
			}

			@Override
			public void onFollow(Bundle result) {
				if (mUser != null) {
					mUser.setFollowing(true);
				}
				updateRelationViews();
			}
		});
	}

	@Override
	protected void initContent() {
		// Without an activity nothing is inflated. The views stay null and the binding methods
		// return early.
		if (getActivity() == null) return;

		// Passing false inflates with the list's layout parameters without attaching;
		// addHeaderView attaches it below.
		mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_header, getListView(), false);
		mBannerView = (ImageView) mHeaderView.findViewById(R.id.profile_banner);
		mAvatarView = (ImageView) mHeaderView.findViewById(R.id.profile_image);
		mNameView = (TextView) mHeaderView.findViewById(R.id.realname);
		mScreenNameView = (TextView) mHeaderView.findViewById(R.id.user_screenname);
		mFollowsYouView = (TextView) mHeaderView.findViewById(R.id.profile_follows_you);
		mBioView = (TextView) mHeaderView.findViewById(R.id.description);
		mLocationHolder = mHeaderView.findViewById(R.id.location_holder);
		mLocationView = (TextView) mHeaderView.findViewById(R.id.location);
		mWebsiteView = (TextView) mHeaderView.findViewById(R.id.profile_website);
		mActionButton = (Button) mHeaderView.findViewById(R.id.btnFollow);

		final BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
		mNameView.setTextColor(theme.getPrimaryColor());
		mScreenNameView.setTextColor(theme.getSecondaryColor());
		mFollowsYouView.setTextColor(theme.getSecondaryColor());
		mBioView.setTextColor(theme.getPrimaryColor());
		mBioView.setLinkTextColor(theme.getLinkColor());
		mLocationView.setTextColor(theme.getSecondaryColor());
		mWebsiteView.setLinkTextColor(theme.getLinkColor());

		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionButtonClicked();
			}
		});

		// The header has to be in place before the adapter is set.
		getListView().addHeaderView(mHeaderView, null, false);

		// mUser may still be null here. bindUser later passes the loaded user to the adapter.
		mUserInfoAdapter = new UserInfoAdapter(getActivity(), mUser);
		setListAdapter(mUserInfoAdapter);

		// Only pulling down (reload) means something here; there are no older pages.
		getPullToRefreshListView().setPullUpEnabled(false);
	}

	@Override
	protected void showContent() {
		// A restored or passed-in user is drawn at once. A fresh load always follows to bring the
		// counts up to date.
		if (mUser != null) {
			bindUser();
		}
		loadUser();
	}

	@Override
	public void updateContent() {
		loadUser();
	}

	@Override
	public void onRefresh(boolean append) {
		super.onRefresh(append);
		// append means a pull-up for older items, which initContent disables. If one still
		// arrives, only the refresh indicator is stopped.
		if (append) {
			getPullToRefreshListView().onRefreshComplete();
			return;
		}
		loadUser();
	}

	/**
	 * The own-account page switches to the new account's profile.
	 */
	@Override
	protected void onAccountChanged(TwitterAccount newAccount) {
		super.onAccountChanged(newAccount);
		// The comparison ignores case. Example: while showing alice, switching to Alice changes
		// nothing, but switching to bob clears the user and the block and friendship state, then
		// reloads.
		if (mIsOwnAccount && newAccount != null && !newAccount.getUsername().equalsIgnoreCase(mUsername)) {
			mUsername = newAccount.getUsername();
			mUser = null;
			mBlocked = false;
			mFriendshipStatus = 0;
			// Without a view, only the fields change here.
			if (getView() != null) {
				bindUser();
				loadUser();
			}
		}
	}

	@Override
	protected boolean showsAccountIndicator() {
		return mIsOwnAccount;
	}

	@Override
	protected boolean isJumpToTopEnabled() {
		return false;
	}

	@Override
	protected String getTimelineKey() {
		return TAG;
	}

	@Override
	protected void onItemClicked(Object item) {
		// Rows are opened by screen name, so nothing opens until a name is known.
		if (mUserInfoAdapter == null || TextUtils.isEmpty(getScreenName())) return;

		// UserInfoAdapter hands out one cached row object per position, so the row is found by
		// identity.
		int position = -1;
		for (int i = 0; i < mUserInfoAdapter.getCount(); i++) {
			if (mUserInfoAdapter.getItem(i) == item) {
				position = i;
				break;
			}
		}

		Bundle extras = new Bundle();
		extras.putString(EXTRA_USER_SCREEN_NAME, getScreenName());

		// An item that is not found leaves position at -1, which falls to default and does
		// nothing.
		switch (position) {
			case ROW_TWEETS:
				// Tweets open over this page instead of in a new activity, so Back returns to the
				// profile.
				showInPlace(TweetFragment.newInstance(extras));
				break;
			case ROW_FAVORITES:
				startActivity(new Intent(getActivity(), FavoritesActivity.class).putExtras(extras));
				break;
			case ROW_FOLLOWING:
				startActivity(new Intent(getActivity(), FollowingActivity.class).putExtras(extras));
				break;
			case ROW_FOLLOWERS:
				startActivity(new Intent(getActivity(), FollowersActivity.class).putExtras(extras));
				break;
			case ROW_LISTS:
				startActivity(new Intent(getActivity(), ListsActivity.class).putExtras(extras));
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu stays empty until a profile has loaded. bindUser and updateRelationViews
		// rebuild it through invalidateMenu.
		if (mUser == null) return;

		// The string resource id doubles as the menu item id, as elsewhere in the app.
		if (isOwnProfile()) {
			menu.add(0, R.string.profile_menu_edit, 0, R.string.profile_menu_edit);
		} else {
			menu.add(0, R.string.general_send_direct_message, 0, R.string.general_send_direct_message);
			// Only one of block or unblock is offered, based on mBlocked when the menu was built.
			if (mBlocked) {
				menu.add(0, R.string.profile_menu_unblock, 0, R.string.profile_menu_unblock);
			} else {
				menu.add(0, R.string.profile_menu_block, 0, R.string.profile_menu_block);
			}
			menu.add(0, R.string.dialog_reportspam, 0, R.string.dialog_reportspam);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		// Compared with string resource ids because onCreateOptionsMenu used them as the item ids.
		if (id == R.string.profile_menu_edit) {
			editProfile();
			return true;
		} else if (id == R.string.general_send_direct_message) {
			if (mUser != null) {
				ActivityHelper.openDMComposer(getActivity(), mUser);
			}
			return true;
		} else if (id == R.string.profile_menu_block) {
			// Block and report wait for the confirmation dialog; unblock and direct message act at
			// once.
			confirm(R.string.profile_menu_block, new Runnable() {
				@Override
				public void run() {
					mUserActionHelper.blockuser(mUser);
				}
			});
			return true;
		} else if (id == R.string.profile_menu_unblock) {
			mUserActionHelper.unblockuser(mUser);
			return true;
		} else if (id == R.string.dialog_reportspam) {
			confirm(R.string.dialog_reportspam, new Runnable() {
				@Override
				public void run() {
					mUserActionHelper.reportUser(mUser);
				}
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True for the page of the active account, whether opened from the main screen or by name.
	 */
	private boolean isOwnProfile() {
		// Example: a page opened by name for Alice while the active account is alice also counts
		// as own, through the case-insensitive comparison below.
		if (mIsOwnAccount) {
			return true;
		}
		String screenName = getScreenName();
		return account != null && account.getUsername() != null && screenName != null && account.getUsername().equalsIgnoreCase(screenName);
	}

	/**
	 * Before a load answers, this is the requested name; afterwards it is the server's spelling.
	 */
	private String getScreenName() {
		return mUser != null ? mUser.getScreenName() : mUsername;
	}

	private void loadUser() {
		// With no name or no app object nothing can load. The spinner and the pull-to-refresh
		// indicator are still released so they do not keep spinning.
		if (TextUtils.isEmpty(mUsername) || app == null) {
			hideProgressBar();
			if (getPullToRefreshListView() != null) {
				getPullToRefreshListView().onRefreshComplete();
			}
			return;
		}

		// Only one load runs at a time; a newer request replaces the running one.
		if (mGetUserTask != null && mGetUserTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetUserTask.cancel(true);
		}

		// A user already bound stays visible during a reload, so the spinner is shown only for a
		// blank page.
		if (mUser == null) {
			showProgressBar();
		}

		mGetUserTask = new GetUserAsyncTask();
		mGetUserTask.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {
			@Override
			public void userLoaded(User user) {
				hideProgressBar();
				if (getPullToRefreshListView() != null) {
					getPullToRefreshListView().onRefreshComplete();
				}
				// setUser also sends the title and starts the relation check.
				setUser(user);
			}

			@Override
			public void loadFailed(Exception exception) {
				hideProgressBar();
				if (getPullToRefreshListView() != null) {
					getPullToRefreshListView().onRefreshComplete();
				}
				// After a failed load, any user already shown stays on screen.
				NetworkManager.broadcastError(ProfileFragment.this, exception, getActivity());
			}
		});
		mGetUserTask.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(app, mUsername, 0));
	}

	private void setUser(User user) {
		mUser = user;

		// mUser is kept even without a view, so showContent can bind it later.
		if (getView() == null) return;

		bindUser();

		if (mOnTitleChangeListener != null) {
			mOnTitleChangeListener.onTitleChanged(user.getName());
		}

		// The own profile needs no relation lookup, because its button is Edit.
		if (!isOwnProfile() && mUserActionHelper != null) {
			// The check reports block and follow state from the cache and then starts the
			// friendship lookup.
			mUserActionHelper.check(user);
		}
	}

	/**
	 * Asks the server whether the active account follows the user and the user follows back.
	 */
	private void loadFriendship() {
		if (mUser == null || app == null) return;

		if (mFriendshipTask != null && mFriendshipTask.getStatus() != AsyncTask.Status.FINISHED) {
			mFriendshipTask.cancel(true);
		}

		GetUsersFriendshipAsyncTask.GetUsersFriendshipAsyncTaskParams params = new GetUsersFriendshipAsyncTask.GetUsersFriendshipAsyncTaskParams();
		// Only this one screen name is looked up. Entries for other ids are ignored below.
		params.userNames = mUser.getScreenName();

		mFriendshipTask = new GetUsersFriendshipAsyncTask(app);
		mFriendshipTask.setResponseListener(new BaseAsyncTask.ResponseListener<GetUsersFriendshipAsyncTask.GetUsersFriendshipResult>() {
			@Override
			public void success(GetUsersFriendshipAsyncTask.GetUsersFriendshipResult result) {
				if (result == null || result.statuses == null || mUser == null) return;
				for (FriendshipLookupStatus status : result.statuses) {
					// Entries are matched by id, not by screen name.
					if (status.getId() == mUser.getId() && status.getConnections() != null) {
						FriendshipLookupStatus.Connections connections = status.getConnections();
						mUser.setFollowing(connections.isFollowing());
						mFollowedBy = connections.isFollowingBy();
						// The pending flag comes from mUser, not from the lookup. Example:
						// following false, followedBy true and pending true give
						// PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY, which is stored as its
						// ordinal.
						mFriendshipStatus = getFriendshipStatus(connections.isFollowing(), connections.isFollowingBy(), mUser.isFollowRequestSent()).ordinal();
						updateRelationViews();
					}
				}
			}

			@Override
			public void failed(Exception e) {
				// The cached state from the check stays shown.
			}
		});
		mFriendshipTask.execute(params);
	}

	/**
	 * Same order of precedence as TwitterApiPlus.getFriendshipStatus.
	 */
	private static TwitterApiPlus.FriendshipStatus getFriendshipStatus(boolean following, boolean followedBy, boolean pending) {
		// Mutual following wins over everything: following and followedBy both true give
		// FOLLOWING_EACH_OTHER whatever pending is. Pending only counts when the account is not
		// following.
		if (following && followedBy) {
			return TwitterApiPlus.FriendshipStatus.FOLLOWING_EACH_OTHER;
		} else if (following) {
			return TwitterApiPlus.FriendshipStatus.FOLLOWING;
		} else if (followedBy && pending) {
			return TwitterApiPlus.FriendshipStatus.PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY;
		} else if (followedBy) {
			return TwitterApiPlus.FriendshipStatus.FOLLOWING_BY;
		} else if (pending) {
			return TwitterApiPlus.FriendshipStatus.PENDING_FRIENDSHIP_REQUEST;
		} else {
			return TwitterApiPlus.FriendshipStatus.NONE;
		}
	}

	/**
	 * Fills the header and the count rows from mUser; with no user they are cleared.
	 */
	private void bindUser() {
		// Before initContent there are no views to fill.
		if (mHeaderView == null) return;

		// The adapter gets the same user as the header, null included, so the rows and the header
		// never disagree.
		mUserInfoAdapter.setUser(mUser);
		mUserInfoAdapter.notifyDataSetChanged();

		if (mUser == null) {
			mBannerView.setImageDrawable(null);
			mAvatarView.setImageResource(R.drawable.ic_avatar_loading);
			mNameView.setText("");
			// Between an account switch and the load answering, the requested name is shown so the
			// header is not empty.
			mScreenNameView.setText(mUsername != null ? "@" + mUsername : "");
			mBioView.setVisibility(View.GONE);
			mLocationHolder.setVisibility(View.GONE);
			mWebsiteView.setVisibility(View.GONE);
			mFollowsYouView.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the button's space in the header.
			mActionButton.setVisibility(View.INVISIBLE);
			invalidateMenu();
			return;
		}

		if (!TextUtils.isEmpty(mUser.profileBannerUrl)) {
			// fit and centerCrop scale the banner to the view's measured size.
			PicassoTools.getPicasso().load(mUser.profileBannerUrl).fit().centerCrop().into(mBannerView);
		} else {
			mBannerView.setImageDrawable(null);
		}
		AvatarLoadingHelper.loadProfileImage(null, mAvatarView, mUser.getAvatarHash(), mUser.getProfileImageUrl());

		mNameView.setText(mUser.getName());
		mScreenNameView.setText("@" + mUser.getScreenName());

		// The bio and the website hide themselves, but the location hides its whole holder view
		// rather than just its text.
		setTextOrHide(mBioView, mBioView, mUser.getDescription());
		setTextOrHide(mLocationView, mLocationHolder, mUser.getLocation());
		setTextOrHide(mWebsiteView, mWebsiteView, mUser.getWebsite());

		updateRelationViews();
	}

	private static void setTextOrHide(TextView textView, View holder, String text) {
		// Null or empty text hides the holder and leaves the old text in place until text arrives
		// again.
		if (TextUtils.isEmpty(text)) {
			holder.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			holder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Follow button, "follows you" label and menu after the relation to the user changed.
	 */
	private void updateRelationViews() {
		// There is nothing to draw until both the header and a user exist.
		if (mHeaderView == null || mUser == null) return;

		mActionButton.setVisibility(View.VISIBLE);
		if (isOwnProfile()) {
			mActionButton.setText(R.string.profile_menu_edit);
			mFollowsYouView.setVisibility(View.GONE);
		} else {
			// The stored ordinal is turned back into the enum here.
			TwitterApiPlus.FriendshipStatus status = getFriendshipStatus();
			if (mBlocked) {
				mActionButton.setText(R.string.profile_menu_unblock);
			} else if (status == TwitterApiPlus.FriendshipStatus.FOLLOWING || status == TwitterApiPlus.FriendshipStatus.FOLLOWING_EACH_OTHER) {
				mActionButton.setText(R.string.general_unfollow);
			} else if (status == TwitterApiPlus.FriendshipStatus.PENDING_FRIENDSHIP_REQUEST || status == TwitterApiPlus.FriendshipStatus.PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY) {
				mActionButton.setText(R.string.profile_follow_pending);
			} else {
				mActionButton.setText(R.string.general_follow);
			}

			// The server answer in mFollowedBy wins, and only before it arrives is the direction
			// taken from the cached status. Example: with mFollowedBy null and status FOLLOWING_BY
			// the label shows; with mFollowedBy false it hides whatever the status is.
			boolean followedBy = mFollowedBy != null ? mFollowedBy : (status == TwitterApiPlus.FriendshipStatus.FOLLOWING_BY
					|| status == TwitterApiPlus.FriendshipStatus.FOLLOWING_EACH_OTHER
					|| status == TwitterApiPlus.FriendshipStatus.PENDING_FRIENDSHIP_REQUEST_AND_FOLLOWING_BY);
			mFollowsYouView.setVisibility(followedBy ? View.VISIBLE : View.GONE);
		}

		invalidateMenu();
	}

	private TwitterApiPlus.FriendshipStatus getFriendshipStatus() {
		TwitterApiPlus.FriendshipStatus[] values = TwitterApiPlus.FriendshipStatus.values();
		// An ordinal outside the enum falls back to NONE. Example: 0 gives the first constant,
		// while -1 or values.length gives NONE.
		return mFriendshipStatus >= 0 && mFriendshipStatus < values.length ? values[mFriendshipStatus] : TwitterApiPlus.FriendshipStatus.NONE;
	}

	/**
	 * Edit on the own profile; otherwise unblock, unfollow (pending requests are refused by the
	 * helper) or follow, depending on the relation.
	 */
	private void onActionButtonClicked() {
		if (mUser == null) return;

		if (isOwnProfile()) {
			editProfile();
			return;
		}

		TwitterApiPlus.FriendshipStatus status = getFriendshipStatus();
		if (mBlocked) {
			mUserActionHelper.unblockuser(mUser);
		} else if (status == TwitterApiPlus.FriendshipStatus.NONE || status == TwitterApiPlus.FriendshipStatus.FOLLOWING_BY) {
			mUserActionHelper.follow(mUser);
		} else {
			mUserActionHelper.unfollow(mUser);
		}
	}

	private void editProfile() {
		if (mUser == null) return;
		Bundle args = new Bundle();
		// After an edit, this page reloads only through the broadcasts registered in onAttach.
		args.putParcelable(EditProfileFragment.EXTRA_USER, mUser);
		showInPlace(EditProfileFragment.newInstance(args));
	}

	/**
	 * The action runs only on Yes. No, or dismissing the dialog, does nothing.
	 */
	private void confirm(int titleResId, final Runnable action) {
		new AlertDialog.Builder(getActivity())
				.setTitle(titleResId)
				.setMessage(R.string.dialog_are_you_sure)
				.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				})
				.setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	/**
	 * Shows the fragment over this page, with Back returning here. The profile screen has a
	 * fragment container; on the main screen the fragment covers the activity content.
	 */
	private void showInPlace(Fragment fragment) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		int containerId = activity.findViewById(R.id.fragment_container) != null ? R.id.fragment_container : android.R.id.content;

		// Using add plus hide instead of replace keeps this fragment and its loaded user alive.
		// Popping the back stack undoes both steps.
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction()
				.add(containerId, fragment)
				.hide(this)
				.addToBackStack(null)
				.commit();
		// Run now so that the new fragment's view exists for the clickable step below.
		fm.executePendingTransactions();

		// Touches must not fall through to the page underneath.
		if (fragment.getView() != null) {
			fragment.getView().setClickable(true);
		}
	}

	/**
	 * Rebuilds the menu through onCreateOptionsMenu, and is skipped while detached.
	 */
	private void invalidateMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}
}
