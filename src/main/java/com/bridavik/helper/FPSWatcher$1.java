package com.bridavik.helper;

import com.bridavik.net.api.twitter.TwitterApiWrapper;

import java.util.TimerTask;

class FPSWatcher$1 extends TimerTask
{
  /**
   * Each tick keeps the peak frame count, hands the count to the UI thread through the stack and
   * resets the counter.
   */
  public void run()
  {
    if (FPSWatcher.mFPS > FPSWatcher.mMaxFPS)
      FPSWatcher.mMaxFPS = FPSWatcher.mFPS;
    FPSWatcher.mFPSStack.push(Integer.valueOf(FPSWatcher.mFPS));
    FPSWatcher.mFPS = 0;
    // mFPSTextView must be set before the timer runs; a null view here throws NullPointerException
    // on the timer thread.
    FPSWatcher.mFPSTextView.post(new Runnable()
    {
      public void run()
      {
        // The popped value only serves as a trigger; the text shows the rate limit, not the frame
        // count.
        if (FPSWatcher.mFPSStack.pop() != null)
          FPSWatcher.mFPSTextView.setText("Ratelimit: " + String.valueOf(TwitterApiWrapper.server_rate_limit));
      }
    });
  }
}
