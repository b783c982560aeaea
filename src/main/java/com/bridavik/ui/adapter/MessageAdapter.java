/*
 * Shows a direct-message conversation on top of TweetAdapter, reading messages from the inherited
 * entities list. Two view types choose a left or right layout from each message's outbox flag, and
 * each row binds text, date, avatar and media preview into an inherited ViewHolder. The avatar is
 * loaded through imageFetcher when one is set and through AvatarLoadingHelper otherwise. The
 * avatar's arrow position depends on whether a media preview ends up visible. refresh posts
 * notifyDataSetChanged to a Handler made at construction.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.ui.widgets.ThumbViewWithArrow;
import com.solronex.helper.UCLogger;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends TweetAdapter {

    private final String TAG = "MessageAdapter";

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the adapter, and refresh runs there.
     */
    private Handler localHandler;

    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    public MessageAdapter(Activity activityContext, List listMessages) {
        super(activityContext, listMessages, -1);
        localHandler = new Handler();
    }

    @Override
    public long getItemId(int position) {
        // Positions out of range return -1 instead of throwing.
        if (position >= 0 && position < getCount()) {
            DirectMessage message = (DirectMessage) entities.get(position);
            return message.getId();
        }
        return -1;
    }


    @Override
    public int getViewTypeCount() {
        // ListView keeps a separate recycle pool for each view type, so a convertView passed in
        // always has the layout for its position's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DirectMessage message = (DirectMessage) entities.get(position);
        // Messages the account sent go on the right, received ones on the left.
        if (message.outbox) {
            return VIEW_TYPE_RIGHT;
        } else {
            return VIEW_TYPE_LEFT;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        DirectMessage message;

        if (convertView == null) {

            int type = getItemViewType(position);
            switch (type) {
                case VIEW_TYPE_LEFT:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_direct_message, parent, false);
                    break;
                case VIEW_TYPE_RIGHT:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_direct_message_right, parent, false);
                    break;
            }

            // The arrow color is set once, when the row is created, from the theme's background
            // color.
            holder = createViewHolder(convertView);
            ((ThumbViewWithArrow) holder.icon).setArrowColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());

            // The listener is attached once per row. It reads the screen name from the icon's tag
            // at click time, so it follows whatever message the row was last bound to.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, " User icon clicked");
                    // Clicks before any tag has been set are ignored.
                    if (parent == null || v == null || v.getTag() == null)return;

                    ActivityHelper.showProfile(parent.getContext(),v.getTag().toString());
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        message = (DirectMessage) entities.get(position);
        if (message != null) {

            ImageView imgView = holder.icon;
            if (null != imgView) {
                // This tag is the screen name that the icon click listener opens as a profile.
                holder.icon.setTag(message.user_screenname);
            }

            holder.text.setText(message.getDisplayText());
            // The text view's tag holds the message id, boxed as a Long.
            holder.text.setTag(new Long(message.getId()));

            Date createdDate = new Date(message.getCreatedAt());
            holder.date.setText(DateFormat.format("MMM d, yyyy", createdDate));

            // When imageFetcher is set it takes precedence and loads the avatar at
            // biggerAvatarSize.
            if (imageFetcher != null) {
                UCLogger.d("DMAdapter", "Using ImageFetcher!");
                imageFetcher.loadImage(message.getUserAvatarForResolution(), biggerAvatarSize, holder.icon);
            } else {
                AvatarLoadingHelper.loadProfileImage(this, holder.icon, message.getAvatarHash(), message.getUserAvatarForResolution());
            }

            if (getTweetSubItemsDetector() != null) {
                getTweetSubItemsDetector().detect(convertView, holder.text, null, message.getDisplayText(), position);
            }

            // The arrow check below reads the preview visibility as left by this call, so the
            // order matters.
            bindMediaPreview(message, holder, false, true);

            // With a visible preview, the arrow position is set to the string "null". Otherwise
            // left rows get "right" and right rows get "left".
            if (holder.imgPreview != null && holder.imgPreview.getVisibility() == View.VISIBLE) {
                ((ThumbViewWithArrow) holder.icon).setPosition("null");
            } else {
                if (getItemViewType(position) == VIEW_TYPE_LEFT) {
                    ((ThumbViewWithArrow) holder.icon).setPosition("right");
                } else if (getItemViewType(position) == VIEW_TYPE_RIGHT) {
                    ((ThumbViewWithArrow) holder.icon).setPosition("left");
                }
            }
        }

        return convertView;
    }


    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    /**
     * Posting instead of calling directly makes notifyDataSetChanged run on the handler's thread,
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
