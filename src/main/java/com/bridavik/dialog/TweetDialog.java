/*
 * Builds a context menu of actions for one tweet and carries out the one the user picks.
 * onPrepareShow adds items keyed by string resource ids, and some items depend on whether the
 * tweet is public, is already favourited, replies to another status or was sent by a stored
 * account. onItemSelected dismisses the dialog and switches on that key to start activities or
 * call TwitterHandler helpers. The public performedAction field records a favourite, unfavourite
 * or deletion request so callers can read it afterwards. The adapter from setTweetAdapter is
 * passed on to the deletion, spam and unfavourite calls.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.SingleTweetActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class TweetDialog extends BaseDialog {
	/**
	 * These are result codes for performedAction, which stays PERFORMED_NONE unless a favourite,
	 * unfavourite, spam report or delete item is chosen.
	 */
	public static final int PERFORMED_NONE = 0x3000;
	public static final int PERFORMED_FAVOURITE = 0x3001;
	public static final int PERFORMED_UNFAVOURITE = 0x3002;
	public static final int PERFORMED_ITEM_DELETION = 0x3003;
	private static final String TAG = "TweetDialog";
	/**
	 * Set to null in the constructor; the read-later item is offered and handled only when this
	 * holds at least one URL.
	 */
	final String[] urls;
	private final BridavikApplication mApplication;
	private final FavListener mFavListener;
	private final TwitterApiPlus mTwitterApiPlus;
	private final Tweet mCurrentStatus;
	private TweetAdapter mAdapter;
	private ReadLaterHelper mReadLaterHelper;
	/**
	 * The default of 12 is replaced by the preference font size when the prefs exist, and it sizes
	 * the URL choice list.
	 */
	private int mReadLaterDialogFontSize = 12;
    public int performedAction = PERFORMED_NONE;

	public TweetDialog(Activity activity, Tweet tweet, UIInteractionListener interactionListener) {
		super(activity, interactionListener);
		mCurrentStatus = tweet;
		urls = null;
		mApplication = (BridavikApplication) activity.getApplication();
		mTwitterApiPlus = mApplication.getCachedApi();
		mFavListener = new FavListener();
		if (mApplication != null && mApplication.getPrefs() != null) {
			mReadLaterDialogFontSize = mApplication.getPrefs().getFontSize();
		}
	}

	private boolean isMyUserName(String username) {
		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		if ((username != null) && (account != null)) {
			String sUser = null;
			String sMyUser = null;
			if ((username.length() > 0) && (username.charAt(0) == '@')) {
				sUser = username.substring(1);
			} else {
				sUser = username;
			}

			sMyUser = account.getUsername();
			if ((sMyUser.length() > 0) && (sMyUser.charAt(0) == '@')) {
				sMyUser = sMyUser.substring(1);
			}
			
			if (sUser.equalsIgnoreCase(sMyUser)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Items appear in the order they are added. Each key is the string resource id that
	 * onItemSelected switches on, and the retweet item keeps the dialog_retweet key even when its
	 * label reads as unretweet.
	 */
	@Override
	protected void onPrepareShow() {
		
		// Show Profile
		addItem(new ContextMenuItem(R.string.general_show_profile, CrashAvoidanceHelper.getString(getContext(), R.string.general_show_profile)));
		
		// Reply
		addItem(new ContextMenuItem(R.string.dialog_reply, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_reply)));
		
		// Read Later
		if (urls != null && urls.length > 0) {
			// The read-later entry appears only when the active service has stored credentials,
			// and its title includes the service name.
			String serviceName = getReadLaterHelper().getActiveService();
			if (getReadLaterHelper().hasCredentials(serviceName)) {
				String sTitleAddToReadLater = String.format(CrashAvoidanceHelper.getString(getContext(), R.string.dialog_add_to_read_later), serviceName);
				addItem(new ContextMenuItem(R.string.dialog_add_to_read_later, sTitleAddToReadLater));
			}
		}
		
		// Conversation, quote and retweet are offered only for public tweets, and the conversation
		// item also needs a positive in_reply_to_status_id.
		if (mCurrentStatus.is_public) {
			
			// conversation
			if (mCurrentStatus.in_reply_to_status_id > 0) {
				addItem(new ContextMenuItem(R.string.dialog_open_conversation, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_open_conversation)));
			}

			// Quote
			addItem(new ContextMenuItem(R.string.menu_quote, CrashAvoidanceHelper.getString(getContext(), R.string.menu_quote)));

			// Retweet
			TwitterAccount account = AccountManager.getInstance().getActiveAccount();
			if (TwitterHandler.isMyRetweet(mCurrentStatus, account)) {
				addItem(new ContextMenuItem(R.string.dialog_retweet, CrashAvoidanceHelper.getString(getContext(), R.string.unretweet)));
			} else {
				addItem(new ContextMenuItem(R.string.dialog_retweet, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_retweet)));
			}
		}
		
		// Favorite
		if (mCurrentStatus.favorite) {
			addItem(new ContextMenuItem(R.string.dialog_removefav, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_removefav)));
		} else {
			addItem(new ContextMenuItem(R.string.dialog_favorite, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_favorite)));
		}

		// A delete item is added for each stored account whose user id equals the tweet's sender
		// id, so deletion is offered when a signed-in account wrote the tweet.
		for (TwitterAccount twitterAccount : AccountManager.getInstance().getAccounts()) {
			if (twitterAccount.getUserId() == mCurrentStatus.sender_id) {
				// Delete
				addItem(new ContextMenuItem(R.string.general_delete, CrashAvoidanceHelper.getString(getContext(), R.string.general_delete)));
			}
		}
		
		// Send DM
		addItem(new ContextMenuItem(R.string.general_send_direct_message, CrashAvoidanceHelper.getString(getContext(), R.string.general_send_direct_message)));
		
		// Share
		addItem(new ContextMenuItem(R.string.dialog_button_share, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_button_share)));

		addItem(new ContextMenuItem(R.string.dialog_copytoclipboard, getContext().getString(R.string.dialog_copytoclipboard)));
		addItem(new ContextMenuItem(R.string.dialog_reportspam, getContext().getString(R.string.dialog_reportspam)));
	}

	@Override
	protected void onItemSelected(ContextMenuItem item) {
		// Dismissing first closes the menu before any activity or follow-up dialog starts.
		dismiss();

		switch (item.getKey()) {
			case R.string.dialog_open_conversation:
				Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
				intent.putExtra("EXTRA_TWEET", mCurrentStatus);
				intent.putExtra("EXTRA_CONVERSATION", true);
				getActivity().startActivity(intent);
				break;
				
			case R.string.dialog_add_to_read_later:
				ReadLaterHelper.OnServiceResultListener resultListener = new ReadLaterHelper.OnServiceResultListener() {
					@Override
					public void onFailed(Exception exception) {
						if (exception != null) {
							CrashAvoidanceHelper.showToast(getActivity(),
									R.string.dialog_add_to_read_later_failed,
									Toast.LENGTH_LONG);
						}
					}

					@Override
					public void onSuccess() {
						CrashAvoidanceHelper.showToast(getActivity(),
								R.string.dialog_add_to_read_later_success,
								Toast.LENGTH_LONG);
					}
				};

				// Falls back to -1 when there is no current tweet.
				final long statusId = (mCurrentStatus != null) ? mCurrentStatus.getId() : -1;

				if (urls != null) {
					// A single URL goes straight to the read-later service. With several URLs, the
					// user first picks one from a choice list, and the index check ignores any
					// choice outside the array.
					if (urls.length == 1) {
						getReadLaterHelper().addToReadLater(getContext(), statusId, urls[0], resultListener);
					} else if ((urls != null) && (urls.length > 0)) {
						DialogFactory.createChoiceDialog(getContext(), CrashAvoidanceHelper.getString(getContext(), R.string.pref_dialog_choose_url), urls, mReadLaterDialogFontSize, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (urls != null && which < urls.length) {
									getReadLaterHelper().addToReadLater(getContext(), statusId, urls[which], resultListener);
								}
							}
						}, null).show();
					}
				}
		
				break;
		
			case R.string.dialog_copytoclipboard:
				TwitterHandler.tweetCopyToClipBoard(getContext(), mCurrentStatus);
				break;
		
			case R.string.dialog_button_showmap: {
				// The map query is built from the tweet's latitude and longitude.
				Intent showmap =
						   new Intent(android.content.Intent.ACTION_VIEW, 
								      Uri.parse("http://maps.google.com/maps?q=" + mCurrentStatus.latitude + "," + mCurrentStatus.longitude + " "));
				
				showmap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showmap.putExtra("com.android.browser.application_id", getContext().getPackageName()); 
				getContext().startActivity(showmap);
			} break;
			
			case R.string.dialog_favorite:
			case R.string.dialog_removefav:
				// Both favourite keys go to FavListener, which chooses the add or remove call by
				// key.
				mFavListener.onClick(item.getKey());
				break;
		
			case R.string.dialog_retweet:
				TwitterHandler.tweetRetweet(getActivity(), mCurrentStatus, interactionListener);
	            break;
	
			case R.string.dialog_button_share:
				TwitterHandler.tweetShare(getContext(), mCurrentStatus, interactionListener);				
				break;
	
			case R.string.dialog_reportspam:
				DialogFactory.createReportSpamDialog(getActivity(), mCurrentStatus, interactionListener, mAdapter).show();
				// Marked as a deletion as soon as the spam dialog is shown, before the user
				// confirms anything in it.
				performedAction = PERFORMED_ITEM_DELETION;
	            break;
	
			case R.string.general_delete:
				TwitterHandler.deleteTweet(mApplication, getActivity(), mCurrentStatus, interactionListener, mAdapter);
				performedAction = PERFORMED_ITEM_DELETION;
	            break;
	
			case R.string.general_send_direct_message:
				ActivityHelper.sendDirectMessage(getContext(), mCurrentStatus.user_screenname, -1);
	            break;
	
			case R.string.dialog_reply:
				if (mCurrentStatus == null) {
					break;
				}

				// The reply text starts with the author's handle unless that is the active user,
				// then each distinct mention from the text that is not the active user, separated
				// by spaces. For example, if bob's tweet yields matches "@carol" and "@bob", the
				// text is "@bob @carol", with start 4 and end 11.
				StringBuilder stringBuilder = new StringBuilder();
				List<String> lUserNames = new ArrayList<String>();
				
				int start = -1;
				int end = -1;

				String replyTo = mCurrentStatus.user_screenname;
				if (!isMyUserName(replyTo)) {
					stringBuilder.append("@" + replyTo);
					lUserNames.add("@" + replyTo);
					// The extra 1 accounts for the '@' in front of the name.
					start = replyTo.length() + 1; // cursor position: right after @userName
				}
				
				// stops at the first match that is not longer than one character
				Matcher matcherMentions = TwitterApiPlus.USER_MATCHER.matcher(mCurrentStatus.getText());
				// The loop stops at the first match that is one character or shorter after
				// trimming, so later mentions are skipped even if they are longer.
				while (matcherMentions.find() && matcherMentions.group().trim().length() > 1) {
					String usr = matcherMentions.group().trim();
					// This duplicate check is case-sensitive, unlike isMyUserName.
					if (!lUserNames.contains(usr)) {

						if (!isMyUserName(usr)) {
							if (stringBuilder.length() > 0) {
								stringBuilder.append(' ');
							}
							stringBuilder.append(usr);
							lUserNames.add(usr);
						}
					}
				}
				
				// try to insert the current user name, if no other users have been added
				if (stringBuilder.length() < 1) {
					stringBuilder.append("@" + mCurrentStatus.getUser_screenname());
				}
				// end marks the end of the prefilled handles, and start stays -1 when the author
				// is the active user.
				end = stringBuilder.toString().length();
				
				if (stringBuilder.length() > 0) {

					MentionEntity[] mentions = mCurrentStatus.getMentions();
					if (mentions != null && mentions.length > 0) {
						String replyExt = "";
						for (MentionEntity entity : mentions) {
							if (replyExt.length() > 0) {
								replyExt += ",";
							}							
							replyExt += entity.getId();
						}
					}
					
					// Passes the id of the tweet being replied to, a quoted "@author: text" line
					// and the mention entities; start and end are passed on as positions in the
					// prefilled text.
					ActivityHelper.showTweetBox(getContext(),
							                    stringBuilder.toString(),
							                    mCurrentStatus.getUser_screenname(),
							                    mCurrentStatus.id, -1, -1,
							                    "@" + mCurrentStatus.user_screenname + ": " + mCurrentStatus.getText(), null,
							                    mentions,
							                    start,
							                    end);
				} else {
					Toast.makeText(getContext(), R.string.dialog_no_users_to_reply, Toast.LENGTH_SHORT).show();
				}
				break;
	
			case R.string.menu_quote:
				if (mCurrentStatus == null) {
					break;
				}				
				ActivityHelper.showTweetBoxQuoted(getContext(), mCurrentStatus);
				break;
	
			case R.string.general_show_profile:
				if (mCurrentStatus != null) {
					ActivityHelper.showProfile(getContext(), mCurrentStatus.user_screenname, mCurrentStatus.account_id);
				}
				break;
			default:
				super.onItemSelected(item);
				break;
		}
	}

	/**
	 * Starts the favourite or unfavourite request and learns of its completion through the
	 * ActionListener callbacks. The dialog is made non-cancelable before the request starts.
	 * makeFavorite receives no adapter, while destroyFavorite receives mAdapter.
	 */
	class FavListener implements TwitterHandler.ActionListener {
		private boolean mHasError;
		public void onClick(int id) {
			setCancelable(false);
			if (R.string.dialog_favorite == id) {
				TwitterHandler.makeFavorite(mApplication, getActivity(), mCurrentStatus, interactionListener, null, this);
				performedAction = PERFORMED_FAVOURITE;
			} else if (R.string.dialog_removefav == id) {
				TwitterHandler.destroyFavorite(mApplication, getActivity(), mCurrentStatus, interactionListener, mAdapter, this);
				performedAction = PERFORMED_UNFAVOURITE;
			}
		}

		@Override
		public void onDone() {
			try {
				if (mAdapter != null) {
					dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onError(Exception result) {
			mHasError = true;
		}
	}

	/**
	 * Created lazily and then cached, so a later account switch does not change it. It is bound to
	 * the active account only when BridavikCustomization.INDIVIDUAL_READ_LATER_PREFERENCE is true;
	 * otherwise null is passed.
	 */
	public ReadLaterHelper getReadLaterHelper() {
		if (mReadLaterHelper == null) {
			TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();
			mReadLaterHelper = new ReadLaterHelper((BridavikCustomization.INDIVIDUAL_READ_LATER_PREFERENCE) ? activeAccount : null);
		}
		return mReadLaterHelper;
	}

	@Override
	public void show() {
		super.show();
		setTitle(getContext().getText(R.string.dialogtitle_tweet_options));
	}

	/**
	 * Set this before the user picks an item. The adapter is handed to the delete, spam report and
	 * unfavourite calls, and it decides whether onDone dismisses the dialog.
	 */
	public void setTweetAdapter(TweetAdapter adapter) {
		mAdapter = adapter;
	}

}
