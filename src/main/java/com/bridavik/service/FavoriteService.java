/*
 * Likes a tweet from a queued intent and reports the outcome with a toast. Work runs on the
 * IntentService worker thread. The Handler created in onCreate belongs to the thread that created
 * the service, so toasts are posted back there. Before liking, it can clear the notification that
 * started it and switch the active account to a given user. The like call then uses whichever
 * account is active.
 */
package com.bridavik.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.NotificationHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import org.jsoup.helper.StringUtil;

public class FavoriteService extends IntentService
{
   public static final String EXTRA_TWEET_ID = "tweet_id";
   public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

   private static final String TAG = "FavoriteService";

   private Handler handler;

   public FavoriteService()
   {
      super("FavoriteService");
   }

   public FavoriteService(String name)
   {
      super(name);
   }
   
     @Override
   public void onCreate()
   {
	   super.onCreate();
	   // Created here rather than in onHandleIntent so it is bound to the creating thread's
	   // looper, not the worker thread's.
	   handler = new Handler();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
		  
	   if(intent.hasExtra("notification_id")){
			 // Notification type and id each default to 0 when their extras are missing.
			 NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.build(intent.getIntExtra("notification_type", 0)), intent.getLongExtra("notification_id", 0),this);
		  }
	   
	   
	   // Only positive ids switch accounts; a missing extra reads as -1 and leaves the current
	   // account. This changes the app-wide active account, not just this call.
	   if(intent.hasExtra(EXTRA_USER_ID)  && intent.getLongExtra(EXTRA_USER_ID, -1) > 0){
		  AccountManager.getInstance().setAccountByUserId(intent.getLongExtra(EXTRA_USER_ID, -1));
	   }
		
      long tweet_id = intent.getLongExtra(EXTRA_TWEET_ID, -1);
      // A missing id reads as -1, so missing or non-positive ids skip the like and show no toast.
      if (tweet_id > 0)
      {
         try
         {
            TwitterApiPlus.getInstance().createFavorite(tweet_id, AccountManager.getInstance().getActiveAccount());

            handler.post(new Runnable() {
               @Override
               public void run()
               {
                  Toast.makeText(getApplication(), getString(R.string.info_added_to_favorites), Toast.LENGTH_LONG).show();
               }
            });
         }
         catch (TwitterException e)
         {
            UCLogger.e(TAG, "", e);
            String msg = e.getMessage();
            // A blank message gives the generic connection-failed text, and a message containing
            // "status found with that ID" gives the deleted-like text. Any other message is shown
            // as the API returned it.
            if (StringUtil.isBlank(msg))
               msg = getString(R.string.alert_connection_failed);
            else if (msg.contains("status found with that ID"))
               msg = getString(R.string.toast_like_deleted);
            // Copied into a final local so the anonymous Runnable can capture it.
            final String errorMessage = msg;

            handler.post(new Runnable() {
               @Override
               public void run()
               {
                  Toast.makeText(getApplication(), errorMessage, Toast.LENGTH_LONG).show();
               }
            });

         }
         catch (Exception e)
         {
            UCLogger.e(TAG, "", e);
            handler.post(new Runnable() {
               @Override
               public void run()
               {
                  Toast.makeText(getApplication(), getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }
}
