/*
 * Shows one row per direct-message thread, backed by its own messages list rather than the
 * inherited entities. updateList loads the active account's direct messages in the background.
 * onPostExecute then groups them by a thread key built from the sender and recipient ids. For each
 * thread it keeps the first message as the row and the first message not sent by the account as
 * the response, whose sender names the row. Rows reuse the tweet layout with a relative date,
 * truncated text, an avatar and a media preview. refresh posts notifyDataSetChanged through a
 * Handler.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.DirectMessage;
import com.solronex.async.AsyncTask;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageThreadsdapter extends TweetAdapter {

    /**
     * Called after the lists are rebuilt and notifyDataSetChanged has run, on the thread where
     * onPostExecute runs.
     */
    public interface UpdateListListener {
        void onComplete(MessageThreadsdapter adapter);
    }

	/**
	 * Thread rows, holding the first message met for each thread key in load order.
	 */
	ArrayList<DirectMessage> messages = new ArrayList<>();
	/**
	 * Used as a set of thread keys already met; each key maps to itself.
	 */
	HashMap<String, String> seenThreadKeys = new HashMap<>();
    /**
     * For each thread key, the first later message in that thread not sent by the account. Its
     * sender's name replaces the row's name.
     */
    private HashMap<String, DirectMessage> mResponses = new HashMap<>();
    private Handler localHandler;

    public MessageThreadsdapter(Activity activityContext, List listMessages) {
		super(activityContext, listMessages, -1);
        localHandler = new Handler();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int arg0) {
		return true;
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 0, so all rows share one recycle pool.
        return 0;
    }

    @Override
	protected Spannable formatUserName(String userName, String userScreenName) {
		// nameType picks the layout of the name. For NAME_AND_SCREENNAME, name "Ann" with screen
		// name "ann" gives getSpannable("Ann", "@ann"). A null name falls back to the screen name
		// alone, and if both are missing the result is an empty string.
		switch (nameType) {
		case NAME_ONLY:
			if (userName != null) {
                return (TweetAdapter.getSpannable(userName, null,userScreenNameColor, appHighlightColor, boldSpan));
            }
			else
				return new SpannableString("");
		case SCREENNAME_ONLY:
			if (userScreenName != null) {
                return (TweetAdapter.getSpannable(userScreenName, null, userScreenNameColor, appHighlightColor, boldSpan));
            }
			else
				return new SpannableString("");
		case NAME_AND_SCREENNAME:
			if (userName != null) {
                return TweetAdapter.getSpannable(userName, "@"+userScreenName,userScreenNameColor, appHighlightColor, boldSpan);
            }
			else if (userScreenName != null) {
                return  TweetAdapter.getSpannable(userScreenName, userName, userScreenNameColor, appHighlightColor, boldSpan);
            }
			else
				return new SpannableString("");
		default:
			return new SpannableString("");
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        TweetAdapter.ViewHolder holder = null;

		if (null == convertView) {
			// Inflated with no parent, so the XML root's layout params are not applied by the
			// inflater.
			convertView = inflater.inflate(R.layout.list_item_tweet, null);

			holder = new TweetAdapter.ViewHolder();
			holder.text = (TextViewCrashSafe) convertView.findViewById(R.id.text);
            BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
            holder.text.setLinkTextColor(theme.getLinkColor());
            holder.text.setTextColor(tweetplaintextColor);

			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.date.setTextColor(theme.getPrimaryColor());
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameFontSize);
			holder.mediaCount = (TextView) convertView.findViewById(R.id.media_count);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.imgPreview = (ImageView) convertView.findViewById(R.id.tweet_image);

            // The main holder is anchored left of the date view, so the name and text do not run
            // under the date.
            View holderView = convertView.findViewById(R.id.main_holder);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holderView.getLayoutParams();
            p.addRule(RelativeLayout.LEFT_OF, holder.date.getId());
            holderView.setLayoutParams(p);

            convertView.setTag(holder);
		}
		else {
            holder = (TweetAdapter.ViewHolder) convertView.getTag();
		}

		DirectMessage message = messages.get(position);
        String responseKey;

		holder.date.setText(TimeFormatUtils.getCreatedAsDistance(message.getCreatedAt()));
		// The larger id comes first, so both directions of a conversation share one key; ids 42
		// and 7 give "427" whichever side sent the message.
		if (message.sender_id > message.recipient_id) {
            responseKey = "" + message.sender_id + message.recipient_id +"";
		}
		else {
            responseKey =  "" + message.recipient_id + message.sender_id +"";
		}

		// If a reply from the other party was recorded, its sender names the row. Otherwise the
		// message's own display name is used.
		if (mResponses.containsKey(responseKey)) {
            DirectMessage m = mResponses.get(responseKey);
            holder.username.setText(formatUserName(m.user_name, m.user_screenname));
        }
        else {
            holder.username.setText(formatUserName(message.getDisplayUsername(), message.getDisplayUserScreenName()));
        }
		// Text longer than the limit is cut to limit minus 5 characters, then " ..." is added.
		// With a limit of 140, that is 135 characters plus 4, or 139 in all.
		if (message.getDisplayText().length() > prefs.getCharLimit()) {
			Spannable sbStr = new SpannableStringBuilder(message.getDisplayText().subSequence(0,prefs.getCharLimit() - 5));
			((SpannableStringBuilder) sbStr).append(" ...");
			holder.text.setText(sbStr.toString());
		} else {
			holder.text.setText(message.getDisplayText());
		}

		// Unlike MessageAdapter, no explicit size is passed to the fetcher here.
		if (imageFetcher != null) {
			imageFetcher.loadImage(message.getDisplayAvatar(), holder.icon);
		} else {
			AvatarLoadingHelper.loadProfileImage(this, holder.icon, message.getAvatarHash(true),message.getDisplayAvatar());
		}

        bindMediaPreview(message, holder, false, false);

		// The typeface is reset on each bind, so a recycled row keeps no earlier style.
		holder.text.setTypeface(null, Typeface.NORMAL);

		if (getTweetSubItemsDetector() != null)
			getTweetSubItemsDetector().detect(convertView, holder.text, null,
											  message.getDisplayText(), position);
		addSelectorIfNeeded(position, parent, convertView);
		return convertView;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers change the adapter's rows.
	 */
	public ArrayList<DirectMessage> getMessages() {
		return this.messages;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		try {
			return this.messages.get(position).getId();
		} catch (IndexOutOfBoundsException e) {
			// A position out of range falls back to the position itself as the id.
			return position;
		}
	}

	/**
	 * Does nothing when there is no active account or it lacks credentials, and in that case the
	 * listener is never called.
	 */
	public void updateList(UpdateListListener listener) {

		if (!(AccountManager.getInstance().getActiveAccount() == null)) {
            if (AccountManager.getInstance().getActiveAccount().hasCredentials()) {
                UpdateListAsyncTask updateListTask = new UpdateListAsyncTask(this, listener);
                updateListTask.execute();
            }
        }
	}

    /**
     * Static, so the task holds only the adapter and listener passed to it, not a hidden outer
     * reference.
     */
    private static class UpdateListAsyncTask extends AsyncTask<Void, Void, List<DirectMessage>> {

        private final MessageThreadsdapter mAdapter;
        private final UpdateListListener mListener;

        public UpdateListAsyncTask(MessageThreadsdapter adapter, UpdateListListener listener) {
            mAdapter = adapter;
            mListener = listener;
        }


        @Override
        protected List<DirectMessage> doInBackground(Void... params) {
            // A null adapter yields an empty list, and onPostExecute then skips all work.
            if (mAdapter == null) {
                return Collections.emptyList();
            }

            TwitterApiPlus twitter = TwitterApiPlus.getInstance();
            // Loads the direct messages for the account active when the task runs through
            // TwitterApiPlus.
            return twitter.DBgetDirectMessages(AccountManager.getInstance().getActiveAccount());
        }

        @Override
        protected void onPostExecute(List<DirectMessage> messages) {
            super.onPostExecute(messages);

            if (mAdapter != null) {
                // All three collections are rebuilt from scratch, so threads from an earlier load
                // do not survive.
                mAdapter.seenThreadKeys.clear();
                mAdapter.messages.clear();
                mAdapter.mResponses.clear();

                // Messages are read in the order returned, so the first message met for each key
                // decides that thread's row.
                for(DirectMessage m : messages) {
                    String key;
                    if (m.sender_id > m.recipient_id) {
                        key = "" + m.sender_id + m.recipient_id +"";
                    }
                    else {
                        key =  "" + m.recipient_id + m.sender_id +"";
                    }

                    if (!mAdapter.seenThreadKeys.containsKey(key)) {
                        mAdapter.seenThreadKeys.put(key, key);
                        // A thread's first message becomes a row only if its filter user id
                        // differs from the account user id. The key is marked as seen either way,
                        // so no later message of that thread can become a row.
                        if (m.getFilterUserId() != m.account_user_id) {
                            mAdapter.messages.add(m);
                        }
                    }
                    else if ((m.account_user_id != m.sender_id)  && !mAdapter.mResponses.containsKey(key)) {
                        // if there is a message for this thread not sent by the account user, put it in the response list
                        mAdapter.mResponses.put(key, m);
                    }
                }
                // Notifies before calling the listener, so the listener sees the adapter already
                // updated.
                mAdapter.notifyDataSetChanged();

                if (mListener != null) {
                    mListener.onComplete(mAdapter);
                }
            }
        }

    }

    /**
     * Posts through the handler, so notifyDataSetChanged runs on the thread that built the adapter
     * whatever thread calls refresh.
     */
    public void refresh() {
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}
