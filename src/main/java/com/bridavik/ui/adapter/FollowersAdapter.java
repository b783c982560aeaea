/*
 * Shows a list of users, each row with an avatar, a display name, an "@" screen name and verified
 * and protected badges. The constructor reads font sizes, the avatar pixel size and a high-res
 * avatar flag from the app preferences. getView inflates or reuses a row through a cached
 * ViewHolder and fills it from the user at that position. addThreadedList and setUsers post their
 * list changes through runOnUiThread, so background callers can feed data. clear() does not post
 * and runs on the caller's thread.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class FollowersAdapter extends BaseAdapter {

    private static final String TAG = FollowersAdapter.class.getName();

    /**
     * Backs getCount, getItem and getItemId, and is changed in this class only by clear,
     * addThreadedList and setUsers.
     */
    protected List<User> mFollowers = new ArrayList<>();

    /**
     * These defaults are replaced in the constructor by the preference values. fontSize sizes the
     * name text and displayNameFontSize sizes the screen-name text, both in dip.
     */
    protected int fontSize = 12;
    protected int displayNameFontSize = 10;
    protected String userQuery;

    protected Activity activity;

    protected Linkify.TransformFilter urlTransformFilter;

    private int avatar_image_size = 10;

    private final boolean use_high_res_avatars;


    private boolean canLoadMore;

    public FollowersAdapter(Activity activity, String userQuery) {
        BridavikApplication app = BridavikApplication.getApp();
        BridavikPreferences prefs = app.getPrefs();
        this.activity = activity;
        this.fontSize = prefs.getFontSize();
        this.displayNameFontSize = prefs.getDisplayNameFontSize();
        this.avatar_image_size = this.activity.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        this.use_high_res_avatars = prefs.useHighResAvatars();
        this.userQuery = userQuery;

        // Trims the matched text and then drops its first character; for example " @alice" trims
        // to "@alice" and becomes "alice".
        urlTransformFilter = new Linkify.TransformFilter() {

            @Override
            public String transformUrl(Matcher match, String url) {
                return url.trim().substring(1);
            }
        };
    }

    @Override
    public int getCount() {
        return mFollowers.size();
    }

    @Override
    public Object getItem(int position) {
        return mFollowers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the user's id rather than the position, so ids stay tied to users
        // when the list shifts.
        return mFollowers.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        User user = (User) getItem(position);
        ViewHolder holder = null;
        // A recycled view is reused only if it contains an R.id.text view. Otherwise a fresh row
        // is inflated, so a view of another shape is never cast to this ViewHolder.
        if (convertView == null || convertView.findViewById(R.id.text) == null) {
            // Inflated with a null parent, so the inflater applies no layout params from the XML
            // root.
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_large_item_follower, null);
            holder = new ViewHolder();
            holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
            holder.protectedIcon = (ImageView) convertView.findViewById(R.id.icon_protected);
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.icon_verified);
            holder.userNameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.screenNameText = (TextView) convertView.findViewById(R.id.user_screenname);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a null user, the row is returned as it is, so a recycled row keeps what it showed
        // before.
        if (user != null) {
            ImageView profileImage = ((ImageView) holder.userImage);
            // With no image url, nothing is loaded and a recycled row keeps the previous user's
            // avatar.
            if (user.profileImageUrl != null) {
                AvatarLoadingHelper.loadProfileImage(this, profileImage, user.getAvatarHash(),user.profileImageUrl);
            }


            holder.verifiedIcon.setVisibility(user.verified ? View.VISIBLE : View.GONE);
            holder.protectedIcon.setVisibility(user.isProtectedUser() ? View.VISIBLE : View.GONE);

            // Any exception while setting text is printed and logged, so one bad user cannot break
            // the whole list.
            try {
                holder.userNameText.setText(user.name);
                holder.screenNameText.setText("@" + user.screenName);

                holder.userNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                holder.screenNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "FollowersAdapter::getView failed ", ex);
            }
        }

        return convertView;
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void clear() {
        mFollowers.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces. runOnUiThread runs the change at once on the UI thread and
     * posts it from any other thread, so the count changes only after the runnable runs.
     */
    public void addThreadedList(final List followers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFollowers.addAll(followers);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Clear and addAll run in one runnable, so the list never sees the empty state between them.
     */
    public void setUsers(final List users) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFollowers.clear();
                mFollowers.addAll(users);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Stored in the row's tag so that later binds skip the findViewById lookups.
     */
    static private class ViewHolder {
        ImageView userImage;
        ImageView protectedIcon;
        ImageView verifiedIcon;
        TextView userNameText;
        TextView screenNameText;
    }
}
