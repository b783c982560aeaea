/*
 * Rate-limits ad requests with a shared pool of at most BUFFER permits. canProceed takes one
 * permit, waiting up to the throttle timeout while the pool is empty. init starts a timer that
 * refills the pool and wakes any waiters. Until init runs, only the initial ten permits exist.
 */
package com.valvonex.sdk.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class AdRequestThrottler {
    private static final String LOG_TAG = "AdRequestThrottler";
    private static final int BUFFER = 10;
    private static Timer requestProducerTimer = null;
    private static final AtomicInteger availableRequests = new AtomicInteger(BUFFER);

    public static boolean canProceed() {
        synchronized (availableRequests) {
            long throttleStartTime = System.currentTimeMillis();
            long throttleStopTime = throttleStartTime + Config.getRequestThrottleTimeout();

            // The loop waits on the same monitor that the refill task notifies, and it rechecks
            // both the pool and the deadline after each wakeup; an interrupt is logged and the
            // loop keeps waiting.
            while (availableRequests.get() == 0 && System.currentTimeMillis() < throttleStopTime) {
                Vlog.h(LOG_TAG, "Request throttled");

                try {
                    availableRequests.wait(Config.getRequestThrottleTimeout());
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            // The deadline has passed with the pool still empty, so the caller is refused and no
            // permit is taken.
            if (availableRequests.get() < 1) {
                return false;
            }

            availableRequests.decrementAndGet();
        }

        return true;
    }

    public static void init() {
        // When the rate is below 1, one permit is added per longer interval; for example, 0.5
        // gives round(1000/0.5)=2000 ms with 1 permit. Otherwise permits are added every second,
        // so 2.0 gives 2 permits each 1000 ms.
        long permitInterval = (Config.getMaxRequestsPerSec() < 1) ? Math.round(1000.0 / Config.getMaxRequestsPerSec()) : 1000;
        int permitsPerRun = (Config.getMaxRequestsPerSec() < 1) ? 1 : (int)Math.round(Config.getMaxRequestsPerSec());

        // Calling init again cancels the previous timer, so only one refill schedule runs at a
        // time.
        if (requestProducerTimer != null) {
            requestProducerTimer.cancel();
            requestProducerTimer = null;
        }

        requestProducerTimer = new Timer();
        requestProducerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (availableRequests) {
                    // The pool is capped at BUFFER; for example, 9 permits plus 2 gives 10, not
                    // 11.
                    availableRequests.set(Math.min(BUFFER, availableRequests.get() + permitsPerRun));
                    availableRequests.notifyAll();
                }
            }
        }, 0, permitInterval);
    }
}
