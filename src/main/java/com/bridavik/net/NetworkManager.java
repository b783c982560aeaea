/*
 * A process-wide singleton that reports connectivity and sends network error and info broadcasts.
 * The static broadcast methods stand alone: each builds an Intent with ACTION_NETWORK_ERROR or
 * ACTION_NETWORK_INFO, puts a code or a message under NETWORK_ERROR or NETWORK_ERROR_STRING, and
 * sends it through the given Context. The instance side needs init with the Application before
 * isNetworkAvailable queries the system. It caches the connected and Wi-Fi flags for three seconds
 * and runs submitted tasks on its own executor.
 */
package com.bridavik.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.bridavik.R;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkManager
{

    public static final String TAG = "NetworkManager";
    LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * The queue is unbounded, so the pool never grows past its one core thread, and submitted
     * tasks run one at a time in order.
     */
    private java.util.concurrent.ThreadPoolExecutor executor = new java.util.concurrent.ThreadPoolExecutor(1,
            3, 20, TimeUnit.SECONDS, taskQueue);
    Application application;
    boolean connected;
    boolean highSpeed;
    private static NetworkManager instance;

    public final static String NETWORK_ERROR_STRING = "NETWORK_ERROR_STRING";
    public final static String NETWORK_ERROR = "NETWORK_ERROR";
    public final static String ACTION_NETWORK_ERROR = "com.bridavik.networkerror";
    public static final String ACTION_NETWORK_INFO = "com.bridavik.info";


    /**
     * Starting at 0 makes the first isNetworkAvailable call query the system.
     */
    long lastCheckTime = 0;
    long checkIntervalMillis = 3000;

    private NetworkManager()
    {

    }

    /**
     * Sends nothing when there is no Context or the fragment is hidden, and drops exceptions whose
     * text mentions NullPointerException after logging them. For a TwitterException, reasons 1 and
     * 3 map to connection-failed and not-found texts. A message containing "rate limit" then
     * replaces that text; otherwise the reason goes under NETWORK_ERROR. Other exceptions send
     * their toString.
     */
    public static void broadcastError(Fragment fragment, Exception e, Context c)
    {
        if (c == null || (fragment != null && fragment.isHidden()))
        {
            return;
        }
        UCLogger.printStackTrace(e);
        if (e.toString().contains("NullPointerException"))
        {
            return;
        }
        UCLogger.i(TAG, "Sending network error");

        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_ERROR);
        final boolean isTwitterException = (e instanceof TwitterException);
        if (isTwitterException)
        {
            TwitterException te = (TwitterException) e;
            if (te.getReason() == 1)
            {
                intent.putExtra(NETWORK_ERROR_STRING, c.getString(R.string.connection_failed));
            }
            if (te.getReason() == 3)
            {
                intent.putExtra(NETWORK_ERROR_STRING, c.getString(R.string.general_not_found_string));
            }
        }
        else
        {
            intent.putExtra(NETWORK_ERROR_STRING, e.toString());
        }

        if (isTwitterException)
        {
            // Lowercasing lets "Rate Limit" match in any case.
            final String message = e.getMessage().toLowerCase();
            if (message.contains("rate limit"))
            {
                intent.putExtra(NETWORK_ERROR_STRING, c.getString(R.string.apicall_rate_limit));
            }
            else
            {
                intent.putExtra(NETWORK_ERROR, ((TwitterException) e).getReason());
            }
        }
        c.sendBroadcast(intent);
    }

    /**
     * Unlike the exception overload, fragment must be non-null here, because isHidden is called on
     * it directly.
     */
    public static void broadcastInfo(Fragment fragment, int info, Context c)
    {
        if (c == null || fragment.isHidden())
        {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_INFO);
        intent.putExtra(NETWORK_ERROR, info);
        c.sendBroadcast(intent);
    }


    /**
     * The same info broadcast without a fragment check, for callers outside a fragment.
     */
    public static void broadcastInfo(int info, Context c)
    {
        if (c == null)
        {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_INFO);
        intent.putExtra(NETWORK_ERROR, info);
        c.sendBroadcast(intent);
    }

    /**
     * Sends only the numeric code; fragment must be non-null, as isHidden is called on it
     * directly.
     */
    public static void broadcastError(Fragment fragment, int errorCode, Context c)
    {
        if (c == null || fragment.isHidden())
        {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_ERROR);
        intent.putExtra(NETWORK_ERROR, errorCode);
        c.sendBroadcast(intent);
    }

    public static void broadcastError(int errorCode, Context c)
    {
        if (c == null)
        {
            return;
        }
        UCLogger.i(TAG, "Sending network error");
        Intent intent = new Intent();
        intent.setAction(ACTION_NETWORK_ERROR);
        intent.putExtra(NETWORK_ERROR, errorCode);
        c.sendBroadcast(intent);
    }


    /**
     * Synchronized, so concurrent first calls create a single instance.
     */
    public synchronized static NetworkManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Returns true when init has not run or the check throws, so both cases read as connected.
     * Otherwise it refreshes the flags only when more than 3000 ms have passed since the last
     * refresh. For example, with lastCheckTime at 10,000, a call at 12,000 returns the cached
     * value and a call at 13,001 queries ConnectivityManager.
     */
    public boolean isNetworkAvailable()
    {
        if (application == null)
        {
            UCLogger.i(TAG, "context not available. It's safe to return connection available for now");
            return true;
        }
        try
        {
            if (lastCheckTime + checkIntervalMillis < System.currentTimeMillis())
            {
                UCLogger.i(TAG, "Updating connection available status");
                lastCheckTime = System.currentTimeMillis();
                ConnectivityManager connMgr = (ConnectivityManager) application
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); // Check for network type and availability
                if (networkInfo != null)
                {
                    highSpeed = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
                else
                {
                    highSpeed = false;
                }
                // Connected requires an active network that reports isConnected; high speed means
                // that network is Wi-Fi.
                connected = networkInfo != null && networkInfo.isConnected();
                highSpeed = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
            return connected;
        } catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * The Thread is used only as a Runnable: its run method executes on the pool's worker thread,
     * and the Thread itself is never started.
     */
    public void executeTask(Thread task)
    {
        executor.execute(task);
    }

    public void init(Application application)
    {
        this.application = application;
    }

    /**
     * Returns the flag from the last refresh in isNetworkAvailable without refreshing it, so it
     * stays false until that refresh has run.
     */
    public boolean isNetworkHighSpeed()
    {
        return highSpeed;
    }

}
