/*
 * Counts frames in mFPS through incFrame once mInitialized is true. FPSTimerTask stores each
 * interval's count on a shared stack, keeps the peak in mMaxFPS, resets the counter, and posts a
 * label update to the UI.
 */
package com.bridavik.helper;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bridavik.net.api.twitter.TwitterApiWrapper;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class FPSWatcher {
  static TextView mFPSTextView;
  private static PopupWindow mFPSPopupWindow;
  static final Stack mFPSStack = new Stack();
  private static Timer mFPSTimer;
  static volatile int mFPS;
  static int mMaxFPS;
  private static boolean mInitialized;

  public static void incFrame() {
    if (!mInitialized) {
      return;
    }
    mFPS++;
  }

  public static void init(Context context, View view) {
  }

  private static class FPSTimerTask extends TimerTask
  {
    public void run()
    {
      if (FPSWatcher.mFPS > FPSWatcher.mMaxFPS)
        FPSWatcher.mMaxFPS = FPSWatcher.mFPS;
      // Each push is matched by one pop in the posted runnable. The label shows
      // TwitterApiWrapper.server_rate_limit, not the popped count.
      FPSWatcher.mFPSStack.push(Integer.valueOf(FPSWatcher.mFPS));
      FPSWatcher.mFPS = 0;
      FPSWatcher.mFPSTextView.post(new Runnable()
      {
        public void run()
        {
          if (FPSWatcher.mFPSStack.pop() != null)
            FPSWatcher.mFPSTextView.setText("Ratelimit: " + String.valueOf(TwitterApiWrapper.server_rate_limit));
        }
      });
    }
  }
}
