/*
 * Finds the word around a cursor position by scanning outward to the nearest separator characters,
 * and rebuilds the hashtag and client lists kept by the cached TwitterApiPlus from its stored
 * timeline on a background AsyncTask. The hashtag, client and friend updates hide a view's item
 * and show its refreshProgress child before the work, reverse that afterwards, then call the
 * listener's onSuccess. The follower and friend updates run a SyncFriendsTask for the active
 * account, and onFailed is reached only when creating or starting that task throws.
 */
package com.bridavik.helper;

import android.view.View;
import android.view.ViewGroup;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.tasks.SyncFriendsTask;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

public class AutoCompleteHelper {
	private static final String TAG = "AutoCompleteHelper";
	/**
	 * onSuccess runs on completion even when no api was available; only the two sync methods ever
	 * call onFailed.
	 */
	public interface OnUpdateCompletedListener {
		public void onSuccess ();
		public void onFailed  (Exception exception);
	}

	/**
	 * Result of extractWord: the indices are the span's bounds in the source, with endIndex
	 * exclusive, and each separator is the character found at a bound, or null when the scan
	 * reached the sequence's edge.
	 */
	public static class Word {
		public final CharSequence text;
		public final Integer startIndex;
		public final Integer endIndex;
		public final Character startSeparator;
		public final Character endSeparator;

		public Word(CharSequence text, Integer startIndex, Integer endIndex,
                    Character startSeparator, Character endSeparator)
		{
			this.text = text;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.startSeparator = startSeparator;
			this.endSeparator = endSeparator;
		}
	}

	/**
	 * Word boundaries; trimming strips only spaces, so a leading '@', '#' or '%' stays in the
	 * extracted text.
	 */
	private static char[] mSeparators = new char[] { ' ', '@', '#', '%'};

	private static boolean isSeparator(char c) {
		for (int i = 0; i < mSeparators.length; i++) {
			if (c == mSeparators[i])
				return true;
		}
		return false;
	}


	private static TwitterApiPlus getApiPlus () {
		BridavikApplication app = getApplication();
		if (app != null) {
			return app.getCachedApi();
		}
		return null;
	}


	public static Word extractWord (CharSequence seq, int index) {
		if (seq == null || seq.length() == 0) {
			return new Word(seq, null, null, null, null);
		}

		CharSequence left = seq.subSequence(0, index);
		CharSequence right = seq.subSequence(index, seq.length());

		Integer start = null;
		Character startSymbol = null;
		Integer end = null;
		Character endSymbol = null;

		for (int i = left.length()-1; i > -1; --i) {
			char c = left.charAt(i);
			if (isSeparator(c)) {
				// The separator's own position becomes the start, so the start separator falls
				// inside the span.
				start = i;
				startSymbol = c;
				break;
			}
		}
		if (start == null) {
			// No separator to the left: the word runs from the beginning and startSymbol stays
			// null.
			start = 0;
		}

		for (int i = 0; i < right.length(); ++i) {
			char c = right.charAt(i);
			if (isSeparator(c)) {
				// Converts the offset in right back to a source index; as the exclusive end it
				// keeps the end separator out of the span.
				end = index + i;
				endSymbol = c;
				break;
			}
		}
		if (end == null) {
			end = seq.length();
		}

		CharSequence filter = seq.subSequence(start, end);

		return new Word(trimCharSequence(filter), start, end, startSymbol, endSymbol);
	}

	private static BridavikApplication getApplication () {
		return BridavikApplication.getApp();
	}

	private static TwitterAccount getSelectedAccount () {
		return AccountManager.getInstance().getActiveAccount();
	}



	/**
	 * Drops only ' ' characters from both ends, one at a time; an all-space sequence becomes
	 * empty.
	 */
	private static CharSequence trimCharSequence (CharSequence seq) {
		if (seq == null || seq.length() == 0) return seq;

		while (seq.length() > 0 && seq.charAt(0) == ' ') {
			seq = seq.subSequence(1, seq.length());
		}

		while (seq.length() > 0 && seq.charAt(seq.length()-1) == ' ') {
			seq = seq.subSequence(0, seq.length()-1);
		}

		return seq;
	}


	public static void updateHashtags (final View v, final OnUpdateCompletedListener listener) {
		new AsyncTask<View, Void, View>() {
			@Override
			protected View doInBackground(View... param) {
				View v = null;
				if (param != null && param.length > 0)
					v = param[0];
				TwitterApiPlus api = getApiPlus();
				// Without an application there is no api, so the stored list is left as it was,
				// yet onPostExecute still reports success.
				if (api == null) return v;
				// Clearing first keeps only tags found in the current stored timeline.
				api.clearHashTags();
				for (String ht : HashtagHelper.extractHashtagsFromTimeline(api.DBgetTimeline(-1, 0))) {
					api.insertHashTag(ht);
				}
				return v;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				hideItemContent(v);
			}

			@Override
			protected void onPostExecute(View v) {
				super.onPostExecute(v);
				showItemContent(v);
				if (listener != null)
					listener.onSuccess();
			}
		}.execute(v);
	}


	public static void hideItemContent (View v) {
		if (v != null && v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			View item = viewGroup.findViewById(R.id.item);
			if (item != null)
				item.setVisibility(View.GONE);
			View progress = viewGroup.findViewById(R.id.refreshProgress);
			if (progress != null)
				progress.setVisibility(View.VISIBLE);
		}
	}

	public static void showItemContent (View v) {
		if (v != null && v instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) v;
			View item = viewGroup.findViewById(R.id.item);
			if (item != null)
				item.setVisibility(View.VISIBLE);
			View progress = viewGroup.findViewById(R.id.refreshProgress);
			if (progress != null)
				progress.setVisibility(View.GONE);
		}
	}


	public static void updateClients (final View v, final OnUpdateCompletedListener listener) {
		new AsyncTask<View, Void, View>() {
			@Override
			protected View doInBackground(View... params) {
				View v = null;
				if (params != null && params.length > 0)
					v = params[0];
				TwitterApiPlus api = getApiPlus();
				if (api == null) return v;
				api.clearClients();
				for (Tweet tweet : api.DBgetTimeline(-1, 0)) {
					// Tweets without a source are skipped; each stored client gets a '%' prefix,
					// the same character isSeparator treats as a word boundary.
					if (tweet.source == null ) continue;
					api.insertClient("%" + tweet.source);
				}
				return v;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				hideItemContent(v);
			}

			@Override
			protected void onPostExecute(View v) {
				super.onPostExecute(v);
				showItemContent(v);
				if (listener != null)
					listener.onSuccess();
			}

		}.execute(v);
	}


	/**
	 * Does not change v's visibility. A null v throws when its context is read, and the catch
	 * hands that to onFailed.
	 */
	public static void updateFollowers(final View v, final OnUpdateCompletedListener listener) {
		try {
			new SyncFriendsTask() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (listener != null)
						listener.onSuccess();
				}
			}.execute(new TaskParams(getApplication(),
					getSelectedAccount(), v.getContext(), false));
		} catch (Exception e) {
			// The catch covers only building and starting the task; failures inside the running
			// task are not reported here.
			if (listener != null)
				listener.onFailed(e);
			e.printStackTrace();
		}
	}



	/**
	 * The task's context is the view's, or the application when no view is given; the task gets
	 * getApplication().
	 */
	public static void updateFriends (BridavikApplication application, final View v, final OnUpdateCompletedListener listener) {
		UCLogger.i(TAG, "SyncFriendsTask requested - resetting last sync time");

		// Unlike updateFollowers, this hides and restores v's content around the sync, accepts a
		// null v, and builds TaskParams without the false argument.
		try {
			new SyncFriendsTask() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					hideItemContent(v);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					showItemContent(v);
					if (listener != null)
						listener.onSuccess();
				}
			}.execute(new TaskParams(getApplication(),
					getSelectedAccount(), v != null ? v.getContext() : application));
		} catch (Exception e) {
			if (listener != null)
				listener.onFailed(e);
			e.printStackTrace();
		}
	}

} // class AutoCompleteHelper
