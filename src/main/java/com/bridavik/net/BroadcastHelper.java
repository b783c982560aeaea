/*
 * Holds the action names and extra key for chime broadcasts, and wraps registering and
 * unregistering a receiver against a Context.
 */
package com.bridavik.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solronex.helper.UCLogger;

public class BroadcastHelper
{
    private static final String TAG = "BroadcastHelper";

    public static final String BASE_BROADCAST_ACTION_STRING = "com.solronex.wax.action";

    public static final String BROADCAST_ACTION_CHIME_POSTED = BASE_BROADCAST_ACTION_STRING + ".chime_posted";
    public static final String BROADCAST_ACTION_CHIME_HIDDEN = BASE_BROADCAST_ACTION_STRING + ".chime_hidden";

    public static final String EXTRA_PARAM_CHIME = "EXTRA_PARAM_CHIME";

    /**
     * Builds one IntentFilter that holds every action in the array, so a single receiver gets all
     * of them. Pair each call with unregisterReceiver on the same Context and receiver.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String[] actions)
    {
        IntentFilter filter = new IntentFilter();
        for(String action : actions)
        {
            filter.addAction(action);
        }
        context.registerReceiver(receiver, filter);
        UCLogger.i(TAG, "Broadcast receiver registered for " + actions.toString());
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver)
    {
        context.unregisterReceiver(receiver);
        UCLogger.i(TAG, "Broadcast receiver unregistered");
    }

    /**
     * Compares the incoming action against the posted-chime constant; calling equals on the
     * constant keeps a null action from throwing.
     */
    public void onReceive(Context context, Intent intent)
    {
        String BROADCAST_ACTION = intent.getAction();

        if(BROADCAST_ACTION_CHIME_POSTED.equals(BROADCAST_ACTION))
        {

        }
    }

}
