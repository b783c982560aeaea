/*
 * Home-screen widget showing the total sizes of the cached tweet, mention and direct-message
 * lists, where tapping the logo opens the main activity.
 */
package com.bridavik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bridavik.BridavikMain;
import com.bridavik.R;

public class Widget2X1 extends BaseWidget {

	private static final String TAG = "Widget2X1";

    public Widget2X1() {
		super();
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Each widget id is passed to the inherited updateAppWidget with false.
		final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

	@Override
	public void updateWidgetLayout(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
		// The counts come from the full list sizes held in items, not from new-item counters.
		views.setTextViewText(R.id.tweetcount, Integer.toString(items.getTweets().size()));
		views.setTextViewText(R.id.mentioncount, Integer.toString(items.getMentions().size()));
		views.setTextViewText(R.id.dmscount, Integer.toString(items.getDM().size()));
		Intent intent = new Intent(context, BridavikMain.class);
		// Request code 0 and an unchanged intent give every widget instance the same
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonLogo, pendingIntent);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public int getLayoutId() {
		return R.layout.widget_post;
	}
}
