/*
 * Runs once a broadcast arrives. onReceive hands the context to an InitTask, whose background step
 * loads preferences and the active account into this receiver's fields, and whose post step reads
 * them back. The post step only continues when the account has push notifications or site streams
 * turned off, and when it has credentials with an update interval below 10000. It then starts the
 * background service and, if the preference asks for it, posts an ongoing status-bar notification
 * that opens BridavikMain. Any exception in that step is logged and swallowed.
 */
package com.bridavik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.bridavik.BridavikMain;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

public class BootService extends BroadcastReceiver
{

   final String tag = "TwidroydBootService";
   /**
    * Written by InitTask.doInBackground and read in onPostExecute; it stays null until the task
    * has run.
    */
   public BridavikPreferences prefs;

   protected PendingIntent pendingIntent;
   TwitterAccount activeAccount;

   @Override
   public void onReceive(Context context, Intent intent)
   {
      InitTask initTask = new InitTask();
      // Returns at once and the work happens in the task, so the log line below is written before
      // that work finishes.
      initTask.execute(context);
      Log.i(tag, "::onReceive android.intent.action.BOOT_COMPLETED finished");

   }

   private class InitTask extends AsyncTask<Context, Void, Context>
   {
      @Override
      protected void onPreExecute(){}

      /**
       * {@inheritDoc}
       */
      @Override
      protected Context doInBackground(Context... contexts)  {
         //Preload our helpers
         prefs = new BridavikPreferences(contexts[0]);
         // May be null when no account is active; onPostExecute then logs and stops.
         activeAccount = AccountManager.getInstance().getActiveAccount();
         return contexts[0];
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected void onPostExecute(Context context)  {
         if (activeAccount == null) {
            UCLogger.e(tag, "No accounts found.");
            return;
         }

         // Fallback polling runs only if push notifications or site streams are off; with both on,
         // nothing is started.
         if(!activeAccount.isPushNotificationsEnabled()  ||
                 !activeAccount.isSitestreamEnabled()) {
            try {
               SystemClock.elapsedRealtime();

               //Quick properties
               int SoonInterval = prefs.getUpdateInterval() / 3;

               if (activeAccount.hasCredentials() && prefs.getUpdateInterval() < 10000) {
                  Log.i(tag, "::onReceive ++++++++++++++ Launching Twidroid Service - interval: " + prefs.getUpdateInterval() + " +++++++++++++");
                  BridavikMain.startBackgroundService();
                  // Shadows the outer field with the same value, so the null check below guards
                  // the notification block.
                  BridavikPreferences prefs = BootService.this.prefs;
                  if (prefs != null && prefs.isShow_notification_icon()) {
                     // Add an icon to the status bar
                     Intent intent = new Intent(context, BridavikMain.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND);
                     // Uses request code 0 and no flags; the extra forcerefresh=true reaches
                     // BridavikMain when the notification is tapped.
                     PendingIntent pendingIntent = PendingIntent.getActivity(context,
                             0, intent, 0);

                     // get the notification manager
                     NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                     // Built as ongoing so it stays in the status bar. The string resource id
                     // passed to notify serves as the notification id, so a later notify with that
                     // id replaces this icon instead of adding a second one.
                     Notification.Builder builder  = new Notification.Builder(context);
                     builder.setContentTitle("Bridavik")
                             .setSmallIcon(R.drawable.ic_stat_notify)
                             .setOngoing(true)
                             .setContentIntent(pendingIntent);
                     // set the icon in the status bar
                     notificationManager.notify(R.string.info_new_tweets, builder.build());
                  }

               } else
                  Log.i(tag, "++++++++++ Twidroid Background Notifications ***DISABLED*** +++++++++++");

            } catch (Exception e) {
               Log.i(tag, "::onReceive ++++++++++++++ Twidroid Service start failed. +++++++++++++++ " + e.toString());
            }
         }
      }

   }

}
