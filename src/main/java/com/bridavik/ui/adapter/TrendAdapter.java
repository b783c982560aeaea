/*
 * TweetAdapter variant that shows trends as centered one-line or two-line rows built from
 * Android's stock simple_list_item layouts. getView inflates and styles a row only when no view is
 * recycled and keeps its TextViews in a ViewHolder tag. It fills the title from the entry's text
 * and, in two-column mode, the subtitle from its user_name. Entries come from the inherited
 * entities list, and the inherited detector, when set, is run over each bound title.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;

import java.util.List;

public class TrendAdapter extends TweetAdapter {
	/**
	 * Holds the holder of the row bound most recently; getView reassigns it on every call.
	 */
	protected ViewHolder holder;
	public boolean use_two_column_view;
	
    private static class ViewHolder{
        TextView titleView;
        TextView subtitleView;
    }

	public TrendAdapter(Activity activity, List<? extends Tweet> values,
			boolean use_two_column_view, boolean dark_theme) {
		super(activity, values, -1L);
		this.use_two_column_view = use_two_column_view;
	}
	
	@Override
	public int getCount() {
		return entities.size();
	}
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// Styling happens only when a row is first inflated; recycled rows keep their title and
    	// subtitle appearance and only receive new text.
    	if( convertView == null ) {
    	    holder = new ViewHolder();
    	    BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
    		// Inflate before looking up the child views
    		convertView = LayoutInflater.from(activity).inflate(use_two_column_view
    				? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1, null);
	    	holder.titleView = convertView.findViewById(android.R.id.text1);
	    	holder.titleView.setLinkTextColor( linkColor );
	    	holder.titleView.setTypeface( null, android.graphics.Typeface.BOLD );
	    	holder.titleView.setGravity( Gravity.CENTER );
	    	holder.titleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP,18 );
    		if( use_two_column_view ) {
                holder.subtitleView = convertView.findViewById(android.R.id.text2);
    			holder.subtitleView.setTextSize( TypedValue.COMPLEX_UNIT_DIP,12 );
    			holder.subtitleView.setPadding(0, 0, 0, 8);
    			holder.subtitleView.setLinkTextColor( linkColor );
    			holder.subtitleView.setTextColor( theme.getPrimaryColor() );
    		}
    		convertView.setBackgroundDrawable(null);
            convertView.setTag(holder);
        } else {
	    	holder = (ViewHolder) convertView.getTag();	    	
        }

        final CommunicationEntity trend = (Tweet) entities.get(position);
    	holder.titleView.setText(trend.getText());
		if( use_two_column_view ) {
			holder.subtitleView.setText(trend.user_name);
		}
 
    	// The detector receives the display text rather than the raw text set on the title.
    	if ( getTweetSubItemsDetector() != null ) {
    		getTweetSubItemsDetector().detect(convertView, holder.titleView, null, trend.getDisplayText(), position);
        }
         
		return convertView;
	}
}
