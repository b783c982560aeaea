/*
 * Delivers SDK callbacks to app listeners for banners, interstitials, digital audio ads and SDK
 * initialization. Every method starts a new Thread whose run checks that the listener, and for ad
 * events the ad, is non-null. It then invokes one listener callback and catches any Throwable it
 * throws, logging that as a warning. Callers return at once and callbacks run off the caller's
 * thread. Two events fired back to back may reach a listener in either order, since each has its
 * own thread. Methods are overloaded by listener type, so the declared argument types choose the
 * callback family, and no state is kept between calls.
 */
package com.valvonex.sdk.util;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdkListener;

public class SdkEventHandler
{
    private static final String LOG_TAG = "SdkEventHandler";

    /**
     * Fires onAdAudioCompleted for an audio ad. The listener and ad are final parameters, so the
     * anonymous Runnable can still read them after this method has returned.
     */
    public static void adAudioCompleted(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        // A new thread per event keeps a slow or blocking listener from holding up the caller. The
        // thread is started and never joined.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null listener or a null ad drops the event silently and nothing is logged,
                // because the check runs inside the thread.
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdAudioCompleted(audioAd);
                    }
                    catch (Throwable e)
                    {
                        // Catching Throwable rather than Exception also absorbs Errors raised in
                        // app code, so a failing listener only produces a warning and the thread
                        // ends normally.
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdAudioStarted. Even when a caller fires this before adAudioCompleted, the two
     * threads are independent, so the listener can see completion first.
     */
    public static void adAudioStarted(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdAudioStarted(audioAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Banner overload of adClicked. The interstitial and digital-audio overloads further down
     * share the name, and Java picks among them at compile time from the declared types of both
     * arguments.
     */
    public static void adClicked(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdClicked(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdCollapsed for a banner. A null banner suppresses the callback even when the
     * listener is set.
     */
    public static void adCollapsed(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdCollapsed(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Interstitial overload of adDismissed, paired by name with the digital-audio overload further
     * down.
     */
    public static void adDismissed(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdDismissed(interstitialAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdExpanded on a background thread, like every event here. A listener that touches
     * views therefore has to post that work back to the UI thread itself.
     */
    public static void adExpanded(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdExpanded(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdFailed for a banner. The reason is resolved inside the thread, and a null
     * failureReason becomes Reason.UNKNOWN, so this listener never receives null.
     */
    public static void adFailed(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdFailed(bannerAd, (failureReason != null) ? failureReason : Reason.UNKNOWN);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdFailedToLoad for an interstitial. The null-to-Reason.UNKNOWN swap is applied only
     * after the listener and ad have passed the null check.
     */
    public static void adFailedToLoad(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdFailedToLoad(interstitialAd, (failureReason != null) ? failureReason : Reason.UNKNOWN);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdFailedToShow with the reason defaulted when null. Example: adFailedToShow(l, ad,
     * null) runs l.onAdFailedToShow(ad, Reason.UNKNOWN) on the new thread.
     */
    public static void adFailedToShow(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdFailedToShow(interstitialAd, (failureReason != null) ? failureReason : Reason.UNKNOWN);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital-audio method that fires onAdFailedToStart. The listener and ad must both be
     * non-null, and a null reason is again replaced by Reason.UNKNOWN.
     */
    public static void adFailedToStart(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdFailedToStart(audioAd, (failureReason != null) ? failureReason : Reason.UNKNOWN);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Banner overload of adLoaded. The interstitial and digital-audio versions further down follow
     * the same thread-per-event pattern.
     */
    public static void adLoaded(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdLoaded(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdShown for an interstitial. A listener exception is logged as a warning with its
     * toString and otherwise ignored, so the caller never learns of it.
     */
    public static void adShown(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdShown(interstitialAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdStarted for a digital-audio ad. It is separate from adAudioStarted, which calls
     * onAdAudioStarted on the same listener type.
     */
    public static void adStarted(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdStarted(audioAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdVideoCompleted on a banner listener. As with every method here, control returns to
     * the caller before the callback has run.
     */
    public static void adVideoCompleted(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdVideoCompleted(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onAdVideoStarted on a banner listener; the only guard is the null check on listener
     * and banner.
     */
    public static void adVideoStarted(final ValvonexBannerListener eventListener, final ValvonexBanner bannerAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && bannerAd != null)
                {
                    try
                    {
                        eventListener.onAdVideoStarted(bannerAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike the other failure methods, this one passes failureReason on unchanged, so a null
     * reason reaches onSdkFailedToInitialize as null rather than Reason.UNKNOWN. There is no ad
     * argument, so only the listener is null-checked.
     */
    public static void sdkFailedToInitialize(final ValvonexSdkListener eventListener, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null)
                {
                    try
                    {
                        eventListener.onSdkFailedToInitialize(failureReason);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Fires onSdkInitialized. The listener alone gates delivery, and a null listener leaves the
     * started thread to end without doing anything.
     */
    public static void sdkInitialized(final ValvonexSdkListener eventListener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null)
                {
                    try
                    {
                        eventListener.onSdkInitialized();
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Interstitial overload of adClicked. A call with bare null literals for both arguments is
     * ambiguous between the three overloads, so callers need typed variables or casts.
     */
    public static void adClicked(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdClicked(interstitialAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital-audio overload of adDismissed, firing onAdDismissed on that listener type.
     */
    public static void adDismissed(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdDismissed(audioAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital-audio load failure, mapping a null reason to Reason.UNKNOWN just like the
     * interstitial overload.
     */
    public static void adFailedToLoad(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd, final Reason failureReason)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdFailedToLoad(audioAd, (failureReason != null) ? failureReason : Reason.UNKNOWN);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Interstitial overload of adLoaded, firing onAdLoaded once both arguments are non-null.
     */
    public static void adLoaded(final ValvonexInterstitialListener eventListener, final ValvonexInterstitial interstitialAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && interstitialAd != null)
                {
                    try
                    {
                        eventListener.onAdLoaded(interstitialAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital-audio overload of adClicked, with the same null guard and Throwable handling.
     */
    public static void adClicked(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdClicked(audioAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * Digital-audio overload of adLoaded, the last of the three adLoaded variants, all with
     * identical null handling.
     */
    public static void adLoaded(final ValvonexDigitalAudioListener eventListener, final ValvonexDigitalAudio audioAd)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (eventListener != null && audioAd != null)
                {
                    try
                    {
                        eventListener.onAdLoaded(audioAd);
                    }
                    catch (Throwable e)
                    {
                        Vlog.w(LOG_TAG, "Exception firing SDK event: " + e.toString());
                    }
                }
            }
        }).start();
    }
}
