package com.bridavik.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.ui.ImageCache;
import com.solronex.helper.util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the scrolling list of a widget (R.id.list_scrollable) with the items of the widget's mode
 * from WidgetsItemsContainer. A tap on a row fills the list's template intent with the item, which
 * the widget turns into the context menu.
 */
public class WidgetScrollService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		return new ItemsFactory(getApplicationContext(), appWidgetId);
	}

	static class ItemsFactory implements RemoteViewsFactory {

		private final Context context;
		private final int appWidgetId;
		private List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();
		private int mode;

		ItemsFactory(Context context, int appWidgetId) {
			this.context = context;
			this.appWidgetId = appWidgetId;
		}

		@Override
		public void onCreate() {
			onDataSetChanged();
		}

		/**
		 * Takes the current list of the widget's mode; the rows shown stay as they are until the
		 * next call.
		 */
		@Override
		public void onDataSetChanged() {
			WidgetsItemsContainer container = WidgetsItemsContainer.getInstance();
			mode = container.getWidgetMode(appWidgetId);
			items = container.getItems(appWidgetId);
		}

		@Override
		public void onDestroy() {
			items = new ArrayList<CommunicationEntity>();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			CommunicationEntity entity = items.get(position);
			BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
			RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_scroll_row);

			row.setTextViewText(R.id.TextTouitSender, entity.user_name + " @" + entity.user_screenname);
			row.setTextViewText(R.id.TextTouitText, entity.text);
			row.setTextViewText(R.id.TextTouitTime, TimeFormatUtils.getCreatedAsDistance(entity.createdAt));
			ImageCache.assignRemoteImageToIcon(entity.getAvatarHash(), entity.getUser_avatar(), row, R.id.ImageFromTouit, 72, false);

			Intent fillIn = new Intent();
			fillIn.putExtra(BaseScrollableWidget.EXTRA_LIST_VIEW_ROW_NUMBER, position);
			if (entity instanceof Tweet) {
				Tweet tweet = (Tweet) entity;
				if (tweet.retweeted_status_id > 0) {
					row.setTextViewText(R.id.widget_row_retweeted_by, CrashAvoidanceHelper.getString(context, R.string.general_retweeted_by) + " " + tweet.retweeted_username);
					row.setViewVisibility(R.id.widget_row_retweeted_by, View.VISIBLE);
				} else {
					row.setViewVisibility(R.id.widget_row_retweeted_by, View.GONE);
				}
				fillIn.putExtra("EXTRA_STATUS_ID", entity.id);
				fillIn.putExtra("EXTRA_TWEET", entity);
				fillIn.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.TWEET);
			} else {
				row.setViewVisibility(R.id.widget_row_retweeted_by, View.GONE);
				fillIn.putExtra("EXTRA_MESSAGE", entity);
				fillIn.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.DM);
			}
			switch (mode) {
				case BaseWidget.TYPE_MENTIONS:
					fillIn.putExtra("TabName", "TAB_MENTIONS");
					break;
				case BaseWidget.TYPE_DIRECT_MESSAGES:
					fillIn.putExtra("TabName", "TAB_DIRECT_MESSAGES");
					break;
				default:
					fillIn.putExtra("TabName", "TAB_TIMELINE");
					break;
			}
			row.setOnClickFillInIntent(R.id.widget_row, fillIn);

			row.setTextColor(R.id.TextTouitSender, theme.getTweetNameColor());
			row.setTextColor(R.id.TextTouitText, theme.getPrimaryColor());
			row.setTextColor(R.id.TextTouitTime, theme.getSmallTextColor());
			row.setTextColor(R.id.widget_row_retweeted_by, theme.getSecondaryColor());
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
