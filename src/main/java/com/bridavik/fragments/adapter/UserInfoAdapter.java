/*
 * Shows a user's profile statistics (tweets, favorites, following, followers and listed count) as
 * rows, each with a label, a formatted number and a themed icon. getItem builds the row data for
 * positions 0 to 4 on demand. Each UserField is cached by its string resource id, so its label is
 * resolved only once. The count and icon are reassigned on every call from the current user.
 * getView inflates or recycles a row and styles it with theme colors and font sizes from the
 * preferences.
 */
package com.bridavik.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.User;
import com.bridavik.ui.adapter.TweetAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

public class UserInfoAdapter extends ArrayAdapter<UserInfoAdapter.UserField> {

    private final int mTweets;
    private final int mFavorites;
    private final int mFollowing;
    private final int mMentioned;
    private final int mFollowers;
    /**
     * getCount returns this minus one, so the list has five rows.
     */
    private final int mCount = 6;
    private final int mListed;
    /**
     * Groups digits in threes, so 1234567 is shown as 1,234,567, using the default locale's
     * separator.
     */
    private final NumberFormat mNumberFormatter;
	private final Context mContext;
    private User mUser;
	/**
	 * Cached row data keyed by string resource id. getItem keeps returning the same object per key
	 * and overwrites its count and icon each time.
	 */
	private final Hashtable<Integer, UserField> mItems = new Hashtable<Integer, UserField>();

    public UserInfoAdapter(Context context, User user) {
        super(context, 0);

        mContext = context;
        mUser = user;

        mNumberFormatter = new DecimalFormat("###,###,###,###");
        mTweets = R.string.general_tweets;
        mFavorites = R.string.general_favorites;
        mFollowing = R.string.general_following;
        mFollowers = R.string.general_followers;
        mListed = R.string.adpt_listed;
        mMentioned = R.string.profile_mentions;
    }

    /**
     * The parameter is any string resource id, despite its name shadowing a field. It returns the
     * cached field, or resolves the label, stores the new field and returns it.
     */
    private UserField getItemByKey(int mTweets) {
        if (mItems.containsKey(mTweets)) {
            return mItems.get(mTweets);
        } else {
            String label = mContext.getResources().getString(mTweets);
            UserField field = new UserField(label);
            mItems.put(mTweets, field);
            return field;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserField field;

        // Inflates a new row only when there is no recycled view to reuse.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.lst_item_user_info_row, null);
        }

        // Returns null for positions outside 0 to 4, and the row is then returned without being
        // filled.
        field = getItem(position);
        if( field != null ) {
            final BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
            BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
            TextView lblView = (TextView) row.findViewById(R.id.label);
            lblView.setText(field.label);
            lblView.setTextColor(theme.getPrimaryColor());
            lblView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());

            TextView cntView = (TextView) row.findViewById(R.id.value);
            cntView.setTextColor(theme.getPrimaryColor());
            cntView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());

            ImageView image = (ImageView) row.findViewById(R.id.icon);

            long count = field.count;
            // -1 is the marker getItem sets when there is no user, and it hides the number
            // entirely.
            if (count != -1) {

                cntView.setText(this.mNumberFormatter.format(count));
                cntView.setVisibility(View.VISIBLE);
            }
            else {
                cntView.setVisibility(View.GONE);
            }

            if (field.icon != null) {
                image.setImageDrawable(field.icon);
                image.setVisibility(View.VISIBLE);
            }
        }

        TweetAdapter.addSelectorIfNeeded(position, parent, row);
        return row;
    }

    @Override
    public UserField getItem(int position) {
        // Each case looks up the cached field and writes the user's count, or -1 when mUser is
        // null, plus a drawable resolved by name from the current theme.
        UserField item;
        switch (position) {
            case 0:
                item = getItemByKey(this.mTweets);
                item.count = mUser != null ? mUser.statuses_count : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_social_chat");
                return item;
            case 1:
                item = getItemByKey(this.mFavorites);
                item.count = mUser != null ? mUser.favorites_count : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_favorites");
                return item;
            case 2:
                item = getItemByKey(this.mFollowing);
                item.count = mUser != null ? mUser.friends_count : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_socialgroup");
                return item;
            case 3:
                item = getItemByKey(this.mFollowers);
                item.count = mUser != null ? mUser.followers_count : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_socialgroup");
                return item;
            case 4:
                item = getItemByKey(this.mListed);
                item.count = mUser != null ? mUser.listed_count : -1;
                item.icon = ThemeHelper.getStyledDrawableByName(getContext(), "ic_lists");
                return item;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Gives 5, matching cases 0 to 4 in getItem.
        return mCount - 1;
    }

    /**
     * Mutable holder whose fields getItem rewrites and getView reads directly. count is -1 when
     * there is no user.
     */
    static class UserField {
		protected String label;
		protected long count;
        protected Drawable icon;

		public UserField(String label) {
			this.label = label;
		}
	}

    /**
     * Only replaces the user. Rows pick up the new values the next time getItem runs.
     */
    public void setUser(User user) {
        mUser = user;
    }
}
