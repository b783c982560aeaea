/*
 * A follower list adapter that draws each user as a large row with avatar, name and screen name,
 * and reports filter results to an optional listener. The constructor allows empty searches and,
 * when preload is set, filters with an empty string so the list fills without a query.
 * notifyDataSetChanged reports success, while notifyDataSetInvalidated reports an exact match
 * through onExcellent or otherwise onFailed. loadNextPage forwards to the filter only when it is
 * an AutoCompleteUsersFilter.
 */
package com.bridavik.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.User;

public class OwnFollowersAdapter extends AutoCompleteFollowersAdapter {
	
	private OwnFollowersAdapterListener mListener;

	public OwnFollowersAdapter(Context context, boolean preload) {
		super(context);
		setEmptySearchAllowed(true);
		if (preload)
			getFilter().filter("");
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused through convertView, and each field is rewritten below, so nothing from
        // a previous user remains.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_large_item_follower, parent, false);
        }
        
        ImageView iconView = (ImageView) convertView.findViewById(R.id.user_image);
        TextView nameView = (TextView) convertView.findViewById(R.id.user_name);
        TextView screenNameView = (TextView) convertView.findViewById(R.id.user_screenname);
        
        User entity = (User) getItem(position);
        
        // An entity with this fixed id is drawn with the loading avatar and an empty screen name;
        // any other entity gets its avatar, or the loading image when it has no URL.
        if (entity.id != 2131821448) {
            if (entity.profileImageUrl != null) {
                AvatarLoadingHelper.loadProfileImage(this, iconView, entity.getAvatarHash(), entity.profileImageUrl);
            } else {
                iconView.setImageResource(R.drawable.ic_avatar_loading);
            }
            screenNameView.setText("@" + entity.screenName);
        } else {
        
        	iconView.setImageResource(R.drawable.ic_avatar_loading);
        	screenNameView.setText("");
        }
        nameView.setText(entity.name);
        // The screen name is stored as the row's tag.
        convertView.setTag(entity.screenName);
        // TODO: we shouldn't use a fontsize that is dependent of the prefs, since it can change at any time.
        BridavikPreferences prefs = BridavikApplication.getApp().getPrefs();
        // Font sizes are read from preferences on every bind, so a change appears on the next
        // redraw.
        int fontSize = prefs.getFontSize();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        screenNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getDisplayNameFontSize());

        return convertView;
    }

	public void loadNextPage() {
		Filter filter = getFilter();
		// Does nothing for any other filter type; the instanceof test also rejects null.
		if (filter != null && filter instanceof AutoCompleteUsersAdapter.AutoCompleteUsersFilter) {
			AutoCompleteUsersAdapter.AutoCompleteUsersFilter f = (AutoCompleteUsersAdapter.AutoCompleteUsersFilter) filter;
			f.loadNextPage();
		}

	}
	
	public interface OwnFollowersAdapterListener {
		public void onFailed(ListAdapter adapter);
		public void onSuccess(ListAdapter adapter);
		public void onExcellent(Object entityFound);
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The listener is optional; when none is set, only the base notification happens.
		if (mListener != null) {
			mListener.onSuccess(this);
			
		}
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		if (mListener != null) {
			// An exact match goes to onExcellent; any other result is reported as a failure.
			if (isExactlyItemIsFound()) {
				mListener.onExcellent(getExactlyItem());
			}
			else {
				mListener.onFailed(this);
			}
			
		}
	}

	public OwnFollowersAdapterListener getListener() {
		return mListener;
	}

	public void setListener(OwnFollowersAdapterListener listener) {
		mListener = listener;
	}
	
}
