/*
 * Keeps the device awake for the caller by holding a partial CPU wake lock and, when Wi-Fi is on,
 * a Wi-Fi lock, with one flag tracking both. aquireWakeLock does nothing while the flag is set.
 * releaseWakeLock frees whichever lock is held and clears the flag, so calls are meant to come in
 * pairs.
 */
package com.bridavik.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.solronex.helper.UCLogger;

public class WakelockHelper {
        WifiManager.WifiLock wifiLock = null;
        WifiManager wifiManager;
        PowerManager.WakeLock wakeLock;
        /**
         * Set when either lock is acquired and cleared only by releaseWakeLock. has_wifi_lock
         * returns this flag, so it can be true while only the CPU lock is held.
         */
        boolean locked = false;
        private String TAG = WakelockHelper.class.getSimpleName();
        private Context context;

        public WakelockHelper(Context context) {
                this.context = context;
        }

        public void aquireWakeLock() {
                UCLogger.i(TAG, "Acquiring wake lock");
                // Repeated calls before a release are ignored, so the locks are taken at most once
                // per acquire and release pair.
                if(locked)
                        return;
                
                try {
                        PowerManager pm = (PowerManager) this.context
                                        .getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                        "DoNotGoToSleep");
                        
                        // With no timeout, the partial lock keeps the CPU running until it is
                        // released.
                        wakeLock.acquire();
                        locked = true;
                } catch (Exception e) {
                        e.printStackTrace();
                }
                // Wifi locking
                wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
                // The Wi-Fi lock is taken only if Wi-Fi is enabled at this moment. With Wi-Fi off,
                // only the CPU lock is held.
                if (wifiManager.isWifiEnabled()) {
                        UCLogger.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");

                        wifiLock = wifiManager.createWifiLock(TAG);
                        if(wifiLock != null) {
                                try {
                                        wifiLock.acquire();
                                        locked = true;
                                } catch (Exception e) {
                                        Log.i(TAG, "Wake Lock exception: " + e.toString());
                                }
                        }
                }
        }

        public void releaseWakeLock() {
                UCLogger.i(TAG, "Release wake lock");

                if(locked) {
                        try{
                                // isHeld guards each release, and each lock has its own try, so a
                                // failure freeing one lock does not stop the other from being
                                // freed.
                                if(wakeLock.isHeld()){
                                        wakeLock.release();
                                }
                                
                        } catch(Exception e) {
                                e.printStackTrace();
                        }
                        try {
                                if(wifiLock != null && wifiLock.isHeld()) {
                                        wifiLock.release();
                                }
                               
                        } catch (Exception e) {
                                Log.i(TAG, "Wake Lock exception: " + e.toString());
                        }
                        // Cleared even if a release threw, so the next acquire creates new locks.
                        locked = false;

                }
        }

        public boolean has_wifi_lock() {
                return locked;
        }

}
