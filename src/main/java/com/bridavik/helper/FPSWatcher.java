package com.bridavik.helper;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Stack;
import java.util.Timer;

public class FPSWatcher {
  static TextView mFPSTextView;
  private static PopupWindow mFPSPopupWindow;
  static final Stack mFPSStack = new Stack();
  private static Timer mFPSTimer;
  static volatile int mFPS;
  static int mMaxFPS;
  private static boolean mInitialized;

  /**
   * Counts frames only after initialization; init is empty, so mInitialized stays false and this
   * never counts.
   */
  public static void incFrame() {
    if (!mInitialized) {
      return;
    }
    mFPS++;
  }

  public static void init(Context context, View view) {
  }
}
