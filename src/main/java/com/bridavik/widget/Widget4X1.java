/*
 * Shows one cached tweet at a time, with buttons to step to the next tweet, reload and compose;
 * tapping the tweet text opens the context menu. Button taps come back as broadcasts to this class
 * and are handled in onReceive. onReceive either moves the shared position or resets it and starts
 * a DBTweetsLoader. Every redraw goes through updateWithTweetPosition, which rebuilds the whole
 * RemoteViews for the tweet at that position.
 */
package com.bridavik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.activity.SendTweet;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.Tweet;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;

import java.io.File;

@SuppressWarnings("nls")
public class Widget4X1 extends BaseWidget {
	
	private static final String TAG = "Widget4X1";

    /**
     * Static, so one index is shared by every instance and every widget id of this provider;
     * reload resets it to 0.
     */
    private static int position = 0;
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts built by this class carry the widget id; any other intent falls back to
        // INVALID_APPWIDGET_ID.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if(action != null){
			if (intent.getAction().equals(ACTION_NEXT_TWEET)) {
				// advance to the next tweet, staying on the last one
				if(items.getTweets().size() - 1 > position)
					position++;
				// With three tweets, position stops at 2, and further taps just redraw that tweet.
				updateWithTweetPosition(context, appWidgetId);
			}
			else
	        if (intent.getAction().equals(ACTION_RELOAD_ALL)) {
				Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.widget_updating), Toast.LENGTH_SHORT).show();
				// Reload shows a toast, goes back to the first tweet and loads from the database
				// through DBTweetsLoader with the true flag.
				position = 0;
				DBTweetsLoader loader = new DBTweetsLoader();
				loader.execute(new TweetLoaderParams(context, AppWidgetManager.getInstance(context), appWidgetId, true));
			}
        }
		// Every intent is also passed to the superclass, so the standard widget broadcasts are
		// still handled.
		super.onReceive(context, intent);
	}
	
	private static final String ACTION_NEXT_TWEET = "next_tweet";
	private static final String ACTION_RELOAD_ALL = "reload";
	private static final String ACTION_NEW_TWEET = "new_tweet";

    public Widget4X1() {
		super();
	}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId, false);
        }
    }
  
	@Override
	public int getLayoutId() {
		return R.layout.widget_4x1_new;
	}

	@Override
	public void updateWidgetLayout(Context context, int appWidgetId) {
            updateWithTweetPosition(context, appWidgetId);
	}

	/**
	 * If the tweet list is empty, get(position) throws; the outer catch logs it and leaves the
	 * widget unchanged.
	 */
	private void updateWithTweetPosition(Context context, int appWidgetId){
		try {
			Tweet tweet = (Tweet) items.getTweets().get(position);
	        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

	        Intent intent = new Intent(context, getClass());
			intent.setAction(ACTION_NEXT_TWEET);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Next and reload share this request code but differ by action, so they remain
			// separate PendingIntents.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
			views.setOnClickPendingIntent(R.id.ImageButtonRight, pendingIntent);
	        
	        intent = new Intent(context, getClass());
			intent.setAction(ACTION_RELOAD_ALL);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
			views.setOnClickPendingIntent(R.id.ImageButtonCenter, pendingIntent);
			
			intent = new Intent(context, SendTweet.class);
			intent.setAction(ACTION_NEW_TWEET);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// With request code 0 and extras ignored in matching, this PendingIntent is shared by
			// all widget instances.
			pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.ImageButtonLeft, pendingIntent);
			
			Intent i = WidgetsContextMenu.getIntent(context);
			// A random action keeps this PendingIntent distinct, so it carries the current tweet's
			// extras rather than an earlier tweet's.
			i.setAction(Math.random() + "");
			i.putExtra("EXTRA_STATUS_ID", tweet.id);
			i.putExtra("EXTRA_TWEET", tweet);
			i.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.TWEET);
			pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
			views.setOnClickPendingIntent(R.id.TextTouitText, pendingIntent);
			
		    // Uses the display name when no screen name is set.
		    String text = tweet.user_screenname;
	        if(text == null)
	            text = tweet.user_name;
			views.setTextViewText(R.id.TextTouitSender, text);
	        
		    text = tweet.text+"";
			views.setTextViewText(R.id.TextTouitText, text);
			
			text = TimeFormatUtils.getCreatedAsDistance(tweet.createdAt);
			views.setTextViewText(R.id.TextTouitTime, text);
			// The avatar is shown only when its cache file, named by the avatar hash, exists and
			// is not empty. Errors while loading it, including out-of-memory, are logged, and the
			// rest of the view still updates.
			File f = new File(BridavikPreferences.getImageCachePath()+tweet.getAvatarHash());
			if (f.exists() && f.length() > 0) {
				try {
				    views.setImageViewUri(R.id.ImageFromTouit, Uri.fromFile(f));
				} catch (Exception e) {
					UCLogger.e(TAG, "", e);
				} catch (OutOfMemoryError e) {
					UCLogger.e(TAG, "out of memory", e);
				}
			}
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception e1) {
			UCLogger.e(TAG, "", e1);
		}
	}
}
