/*
 * Schedules the periodic background service through AlarmManager, and reschedules it when its
 * custom action is broadcast. startBackgroundService stops any running instance and builds a
 * PendingIntent for BackgroundService with request code 1 and FLAG_UPDATE_CURRENT. It then sets a
 * repeating wake-up alarm whose period is the update interval in minutes and shows the
 * notification icon.
 */
package com.bridavik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridavik.BridavikApplication;
import com.bridavik.BridavikMain;
import com.solronex.helper.UCLogger;

public class IntentReceiver extends BroadcastReceiver {

    private static final String TAG = "BridavikBgService";

    /*
	 * This is the custom intent the BroadcastReceiver is configured to listen
	 * for.
	 */
    public static final String RUN_BG_SERVICE_INTENT = "com.bridavik.service.IntentReceiver.RUN_BG_SERVICE_INTENT";

    public static void startBackgroundService()
    {
        BridavikApplication app = BridavikApplication.getApp();

        // Stopped first so the new alarm replaces an existing schedule rather than running
        // alongside it.
        BridavikMain.stopBackgroundService();

        //input parameters
        Intent alarmSender = new Intent(BridavikApplication.getApp().getApplicationContext(), BackgroundService.class);
        //work up the PendingIntent
        PendingIntent alarmIntent = PendingIntent.getService(BridavikApplication.getApp().getApplicationContext(), 1, alarmSender, PendingIntent.FLAG_UPDATE_CURRENT );
        //Set our next runtime of the service
        long nextRunTime = System.currentTimeMillis() + app.getPrefs().getUpdateInterval() * 1000 * 60;
        // Evaluated as (credentials and interval below 10000) or a non-empty outbox count, so a
        // non-empty outbox schedules the alarm either way. The first run is one interval from now:
        // an interval of 15 gives 15 * 1000 * 60 = 900000 ms, and 1440 gives 86400000 ms, which
        // still fits in an int.
        if (app.getCachedApi().getTwitterApi().getAccount().hasCredentials()
            && app.getPrefs().getUpdateInterval() < 10000 || app.getCachedApi().outboxCount() > 0) {
            if(alarmIntent == null){
               UCLogger.i(TAG, "::startBackgroundService alarmSender is NULL");
            }
            UCLogger.i(TAG, "::startBackgroundService interval: " + app.getPrefs().getUpdateInterval());
            Context context = BridavikApplication.getApp().getApplicationContext();

            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            //Start our background service after registering an alarm at the specified interval.
            if(app.getPrefs().getUpdateInterval() == 15 || app.getPrefs().getUpdateInterval() == 30
                    || app.getPrefs().getUpdateInterval() == 60 || app.getPrefs().getUpdateInterval() == 24*60) {
                // The preset intervals of 15, 30, 60 and 1440 minutes use inexact repeating, which
                // lets the system batch wake-ups. Any other value gets an exact repeating alarm.
                UCLogger.i(TAG, "using inexact repeating to save power");
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextRunTime, app.getPrefs().getUpdateInterval() * 1000 * 60, alarmIntent);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, nextRunTime, app.getPrefs().getUpdateInterval() * 1000 * 60, alarmIntent);
                UCLogger.i(TAG, "Background service interval time: "+app.getPrefs().getUpdateInterval() * 1000 * 60);
            }

            // Shown only when an alarm was scheduled in this call.
            BridavikMain.showNotificationIcon();

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Restart the background service when our custom intent arrives
        if (intent != null &&
                intent.getAction().equals(IntentReceiver.RUN_BG_SERVICE_INTENT)) {
            // Only the matching action reschedules; other actions are ignored.
            IntentReceiver.startBackgroundService();
        }
    }
}
