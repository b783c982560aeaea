/*
 * Draws a themed widget with new-item counters for timeline, mentions and direct messages, plus
 * buttons that open the main activity on the matching tab or open the compose screen. It also
 * shows an active-account label. For each widget id, onUpdate loads the three lists and then
 * redraws through updateWidgetLayout. updateWidgetLayout builds RemoteViews from the counters in
 * items and the current theme, then pushes them to AppWidgetManager.
 */
package com.bridavik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;

import java.util.Random;

@SuppressWarnings("nls")
public class Widget3X1 extends BaseWidget {

	public static final String ACTION_TWEET = "action_tweet";

    public Widget3X1() {
		super();
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            // The three loads run before the redraw so the counters it reads are filled first.
            loadTweets(context, appWidgetId, appWidgetManager, false);
            loadMentions(context, appWidgetId, appWidgetManager, false);
            loadDirectMessages(context, appWidgetId, appWidgetManager, false);
            
            updateWidgetLayout(context, appWidgetId);
        }
    }

	@Override
	public void updateWidgetLayout(Context context, int appWidgetId) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
		
		BaseThemeParameters themeParameters = ThemeHelper.getAdditionalThemeParameters();
		
		views.setTextViewText(R.id.tweetcount, Integer.toString(items.newTweetsCount));
		views.setTextViewText(R.id.mentioncount, Integer.toString(items.newMentionsCount));
		views.setTextViewText(R.id.dmscount, Integer.toString(items.newDMCount));
		// INVISIBLE rather than GONE hides a zero counter but keeps its space in the layout.
		views.setViewVisibility(R.id.tweetcount, items.newTweetsCount > 0 ? View.VISIBLE : View.INVISIBLE);
		views.setViewVisibility(R.id.mentioncount, items.newMentionsCount > 0 ? View.VISIBLE : View.INVISIBLE);
		views.setViewVisibility(R.id.dmscount, items.newDMCount > 0 ? View.VISIBLE : View.INVISIBLE);
		
		// Background, button icons and label colour follow the current theme on every rebuild.
		views.setInt(R.id.widget_3x1_main_layout, "setBackgroundResource", themeParameters.getWidgetRoundedCornersResourceId());
		views.setImageViewResource(R.id.ButtonTimeline, themeParameters.getHomeDrawableResourceId());
		views.setImageViewResource(R.id.ButtonMentions, themeParameters.getMentionsDrawableResourceId());
		views.setImageViewResource(R.id.ButtonMessages, themeParameters.getDirectDrawableResourceId());
		views.setImageViewResource(R.id.ButtonNewTweet, themeParameters.getComposeDrawableResourceId());
		views.setTextColor(R.id.widget_account_label, themeParameters.getSecondaryColor());
		
		Intent intent = new Intent(context, BridavikMain.class);
		// Using the widget id as the request code keeps the PendingIntents of different widget
		// instances apart.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonLogo, pendingIntent);
		
		intent = new Intent(context, BridavikMain.class);
		intent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
		intent.putExtra("EXTRA_SET_DMS", 0);
		// PendingIntent matching ignores extras, so a random action makes each tab intent
		// distinct. Without it, flags of 0 would return an earlier PendingIntent that still holds
		// its old TabName extras.
		intent.setAction(Integer.toString(new Random().nextInt()));
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonMessages, pendingIntent);
		
		intent = new Intent(context, BridavikMain.class);
		intent.putExtra("TabName", "TAB_MENTIONS");
		intent.putExtra("EXTRA_SET_MENTIONS", 0);
		intent.setAction(Integer.toString(new Random().nextInt()));
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonMentions, pendingIntent);

		intent = new Intent(context, BridavikMain.class);
		intent.setAction(Integer.toString(new Random().nextInt()));
		intent.putExtra("TabName", "TAB_TIMELINE");
		intent.putExtra("EXTRA_SET_TWEETS", 0);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonTimeline, pendingIntent);

		intent = new Intent(context, SendTweet.class);
		// A fixed action is enough here because this intent carries no extras.
		intent.setAction(ACTION_TWEET);
		pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);
		views.setOnClickPendingIntent(R.id.ButtonNewTweet, pendingIntent);

		// With no active account the label asks the user to log in; otherwise it shows the account
		// after an @ sign.
		if(AccountManager.getInstance().getActiveAccount() == null)
			views.setTextViewText(R.id.widget_account_label, "Please login.");
		else
			views.setTextViewText(R.id.widget_account_label, "@" + AccountManager.getInstance().getActiveAccount());
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public int getLayoutId() {
		return R.layout.widget_3x1;
	}
}
