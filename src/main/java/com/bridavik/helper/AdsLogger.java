/*
 * Process-wide counters for ad requests, for three networks' requests and failures, and for
 * overall failures, logged as a summary by flush. The public ENABLE flag gates everything: when it
 * is false, clear and flush return at once and increments do nothing. The constructor runs clear,
 * so if ENABLE is off then, the map stays empty until inc or flush rebuilds it after enabling.
 * Counters are running totals; flush reports them without resetting.
 */
package com.bridavik.helper;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AdsLogger {
    public static boolean ENABLE = false;
    public static String TAG = "AdsLogger";

    private static AdsLogger instance = new AdsLogger();
    /**
     * Holds exactly the eight named counters once clear has run with ENABLE on; get and inc expect
     * one of those keys.
     */
    HashMap<String, AtomicLong> counters = new HashMap<String, AtomicLong>();




    private AdsLogger() {
        clear();
    }

    private void inc(String name) {
        if (ENABLE) {
            // An empty map means the counters were never set up while ENABLE was on, so they are
            // created before the increment.
            if (counters.isEmpty()) {
                clear();
            }
            counters.get(name).addAndGet(1);
        }
    }

    public void clear() {
        if (!ENABLE) {
            return;
        }
        counters.clear();
        counters.put("requests_count", new AtomicLong(0));
        counters.put("admarvel_count", new AtomicLong(0));
        counters.put("verve_count", new AtomicLong(0));
        counters.put("admob_count", new AtomicLong(0));
        counters.put("fail_count", new AtomicLong(0));
        counters.put("admarvel_fail_count", new AtomicLong(0));
        counters.put("verve_fail_count", new AtomicLong(0));
        counters.put("admob_fail_count", new AtomicLong(0));
    }

    public void flush() {
        if (!ENABLE) {
            return;
        }
        if (counters.isEmpty()) {
            clear();
        }
        long reqCount = get("requests_count");
        // No requests means nothing to report, and dividing by zero below would throw.
        if ( reqCount ==0) {
            return;
        }

        long failCount = get("fail_count");

        long adm = get("admarvel_count");
        long admFailCount = get("admarvel_fail_count");
        // Percentages are of total requests, using integer division that truncates. For example,
        // 20 requests and 8 network requests with 2 failures give (8-2)*100/20 = 30.
        long admSuccessRequests = (adm - admFailCount) * 100 / reqCount;

        long verve = get("verve_count");
        long verveFailCount = get("verve_fail_count");
        long verveSuccessRequests = (verve - verveFailCount) * 100 / reqCount;

        long admob = get("admob_count");
        long admobFailCount = get("admob_fail_count");
        long admobSuccessRequests = (admob - admobFailCount) * 100 / reqCount;

        long failPercents = failCount * 100 / reqCount;

        Log.i(TAG, "Ads statistics: " +
                "\n\t requests count: " + reqCount + ", fails count: " + failCount +
                "\n\t admarvel requests count: " + adm + ", admarvel fails count: " + admFailCount +
                "\n\t verve requests count: " + verve + ", verve fails count: " + verveFailCount +
                "\n\t admob requests count: " + admob + ", admob fails count: " + admobFailCount +
                "\n_______________________________________" +
                "\n\t summary: " +
                "\n\t requests count: " + reqCount + ", success counts: " + (reqCount - failCount) + ", amount: " + 100 * (reqCount - failCount) / reqCount  + "%" +
                "\n\t admarvell success requests: " + admSuccessRequests + "%" +
                "\n\t verve success requests: " + verveSuccessRequests + "%" +
                "\n\t admob success requests: " + admobSuccessRequests + "%" +
                "\n\t fails: " + failPercents + "%" +
                "\n");
    }

    private long get(String name) {
        return counters.get(name).get();
    }

    public static AdsLogger getInstance() {
        return instance;
    }

    public void logFail() {
        inc("fail_count");
    }

    public void logAdmarvel() {
        inc("admarvel_count");
    }

    public void logVerve() {
        inc("verve_count");
    }

    public void logAdMob() {
        inc("admob_count");
    }

    public void logRequest() {
        inc("requests_count");
    }

    public void logAdmarvelFail() {
        inc("admarvel_fail_count");
    }

    public void logVerveFail() {
        inc("verve_fail_count");
    }

    public void logAdMobFail() {
        inc("admob_fail_count");
    }
}
