/*
 * Parses the install referrer extra into key/value pairs, posts them to analytics, then checks
 * remote server switches. Each step has its own catch, so a failure in the first does not stop the
 * second.
 */
package com.bridavik.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.legacytasks.BridavikCheckInService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      try
      {
         String referrer = intent.getStringExtra("referrer");
         Map<String, String> params = new HashMap<String, String>();
         if (referrer != null)
         {
            // Removes every "referrer=" occurrence and URL-decodes the rest. For example,
            // "utm_source=a&utm_medium=b" becomes {utm_source=a, utm_medium=b}.
            referrer = URLDecoder.decode(referrer.replace("referrer=", ""));
            String[] items = referrer.split("&");
            for (String itemString : items)
            {
               String[] item = itemString.split("=");
               // A pair with no "=" throws here, and the catch below then skips posting entirely.
               // A repeated key keeps its last value.
               params.put(item[0], item[1]);
            }
         }
         // With no referrer extra, the map is empty but is still posted.
         AnalyticsHelper.getInstance().postParams(params);
      }
       catch (Exception e) {
           e.printStackTrace();
       }
       try {
           BridavikCheckInService.checkRemoteServerSwitches(new BridavikPreferences(context));
       }
       catch (Exception e) {
           e.printStackTrace();
       }
   }
}
