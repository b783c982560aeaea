/*
 * List adapter for suggested users, each row showing an avatar, name, @screen name and a
 * follow/unfollow button. The constructor reads font sizes and avatar settings from the app
 * preferences and seeds checkedItems with the ids of users already followed; that list drives the
 * button labels. Releasing a touch on the button asks the owning fragment to follow or unfollow.
 * For unfollow, checkedItems is updated at once; for follow, it is updated only from the success
 * callback. setUsers and addThreadedList post their list changes to the UI thread, so they can be
 * called from another thread.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dialog.AccountDialog;
import com.bridavik.fragments.whatshotfragments.SuggestedUsersFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.User;
import com.bridavik.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SuggestedUsersAdapter extends BaseAdapter {
    private static final String TAG = SuggestedUsersAdapter.class.getName();
    protected List<User> users = new ArrayList<User>();
    protected Activity activity;
    protected Linkify.TransformFilter transformFilter;

    /**
     * Default sizes, kept when the constructor returns early because no activity is available.
     */
    protected int fontSize = 12;
    protected int displayNameFontSize = 10;

    private boolean canLoadMore;
    private int avatar_image_size = 10;
    private boolean use_high_res_avatars;
    private SuggestedUsersFragment fragment;
    /**
     * Ids of the users currently shown as followed; isChecked and the button labels read it, and
     * the touch handler updates it.
     */
    private ArrayList<Long> checkedItems;

    public SuggestedUsersAdapter(SuggestedUsersFragment fragment, List<User> users) {
        this.activity = fragment != null ? fragment.getActivity() : null;
        // Without a fragment or an attached activity the constructor stops here, leaving the
        // default sizes and the empty users list.
        if (activity == null) {
            return;
        }

        BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
        fontSize = prefs.getFontSize();
        displayNameFontSize = prefs.getDisplayNameFontSize();
        avatar_image_size = activity.getResources().getDimensionPixelSize(R.dimen.avatar_size);
        use_high_res_avatars = prefs.useHighResAvatars();

        this.fragment = fragment;
        this.users = users;

        transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                // Trims the match and drops its first character, so " @name " becomes "name".
                return url.trim().substring(1);
            }
        };
        fillCheckedItems(users);
    }

    private void fillCheckedItems(List<User> users) {
        checkedItems = new ArrayList<>();
        for (User user : users) {
            // Any nonzero following value counts as followed; for example, following = 1 puts the
            // user's id into checkedItems.
            if (user.following != 0) {
                checkedItems.add(user.id);
            }
        }
    }

    /**
     * Empties the list the adapter holds, which after the constructor is the same list object the
     * caller passed in.
     */
    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final User user = (User) getItem(position);

        // Check if we need to create a new view or reuse an old one
        if( (convertView != null) && (convertView.findViewById( R.id.text ) != null) ) {
            // Reuse this view; there is an existing view in the given position
            holder = (ViewHolder) convertView.getTag();
        } else {
            // Create a new view based on our layout template
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_suggesteduser, null);

            holder = new ViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.user_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
            holder.screenNameView = (TextView) convertView.findViewById(R.id.user_screenname);
            holder.followButton = (Button) convertView.findViewById(R.id.suggesteduser_follow);
            convertView.setTag(holder);
        }

        // Render the view based on the user contained in the given position of the model
        if (user != null) {

            try {
                String url = user.getProfileImageUrl().toString();
                String localName = BridavikPreferences.getImageCachePath() + user.getAvatarHash();

                boolean result = ImageCache.getImage(this, holder.avatarView, localName, url, avatar_image_size, use_high_res_avatars, true, true);
                // When ImageCache.getImage returns false the avatar is cleared, so a recycled row
                // does not keep the previous user's picture.
                if (!result) {
                    holder.avatarView.setImageDrawable(null);
                }
                holder.nameView.setText(user.name);
                holder.screenNameView.setText("@" + user.screenName);

                // Set font size
                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                holder.screenNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);

                // Set listener for follow/unfollow
                holder.followButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View tview, MotionEvent event) {
                        int action = event.getAction();
                        // Only the finger-up event toggles state and consumes the event; other
                        // actions return false so the button's own touch handling still runs.
                        if(MotionEvent.ACTION_UP == action) {
                            // currentState is read at release time, so it reflects any change made
                            // since the row was bound.
                            final boolean currentState = isChecked(user.id);
                            if (currentState) {
                                // Unfollow updates the local state and the label immediately,
                                // without waiting for the fragment's result.
                                checkedItems.remove(user.id);
                                fragment.unfollow(user.screenName);
                                restoreButtonState((Button) tview, !currentState);
                            } else {
                                // Follow changes the state and label only in onSuccess, so a
                                // cancel leaves the button showing follow.
                                fragment.follow(user.screenName, new AccountDialog.AccountDialogCallbackListener() {
                                    @Override
                                    public void onSuccess() {
                                        checkedItems.add(user.id);
                                        restoreButtonState((Button) tview, !currentState);
                                    }

                                    @Override
                                    public void onCancel() {}
                                });
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // Each bind resets the label from checkedItems, because a recycled button may
                // still show another user's state.
                restoreButtonState(holder.followButton, isChecked(user.id));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "FollowersAdapter::getView failed ", e);
            }
        }
        return convertView;
    }

    /**
     * true shows the unfollow label because the user is followed; false shows the follow label.
     */
    private void restoreButtonState(Button button, boolean currentState) {
        button.setText(currentState ? R.string.general_unfollow : R.string.general_follow);
    }

    public void addThreadedList(final List values) {
        // The list change and notifyDataSetChanged run together on the UI thread, where the list
        // view expects adapter data to change.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                users.addAll(values);
                notifyDataSetChanged();
            }
        });
    }

    public boolean canLoadMore() {
        return canLoadMore;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the users' ids rather than positions.
        return users.get(position).id;
    }

    public boolean isChecked(long id) {
        // Linear search of the list, so each check costs time in proportion to the number of
        // followed users.
        return checkedItems.contains(id);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setUsers(final List users) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuggestedUsersAdapter.this.users.clear();
                SuggestedUsersAdapter.this.users.addAll(users);
                notifyDataSetChanged();
            }
        });
    }

    // Utility class used as a holder for a view of a user item
    private static class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView screenNameView;
        Button followButton;
    }
}
