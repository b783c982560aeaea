/*
 * Lets several page-change listeners receive events from one ViewPager. Each constructor hands the
 * parent a single internal listener, and that listener forwards each event to every listener
 * collected by the overridden setOnPageChangeListener, in the order they were added. Any exception
 * thrown while saving instance state is printed, and null is returned in place of the state.
 */
package com.bridavik.ui.widgets.sdkfixes;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ViewPager that forwards page changes to every listener registered through
 * setOnPageChangeListener and swallows exceptions thrown while saving state.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
        // Field initializers run after super() returns, so mListener is already built when it is
        // handed to the parent here.
        super.setOnPageChangeListener(mListener);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(mListener);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            return super.onSaveInstanceState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Listeners only ever get added here, never removed.
     */
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();

    private final OnPageChangeListener mListener = new OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {
            OnPageChangeListener oc = null;
            // The update clause runs after the body has assigned oc, so each listener is called
            // once; with an empty list nothing is called.
            for (Iterator<OnPageChangeListener> iterator =
                mListeners.iterator(); iterator.hasNext(); oc.onPageScrollStateChanged(state)) {
                oc = iterator.next();
            }

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
            OnPageChangeListener oc = null;
            for (Iterator<OnPageChangeListener> iterator =
                mListeners.iterator(); iterator.hasNext(); oc.onPageScrolled(arg0, arg1, arg2)) {
                oc = iterator.next();
            }

        }

        public void onPageSelected(int arg0) {
            OnPageChangeListener oc = null;
            for (Iterator<OnPageChangeListener> iterator =
                mListeners.iterator(); iterator.hasNext(); oc.onPageSelected(arg0)) {
                oc = iterator.next();
            }

        }

    };

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Null and duplicate listeners are ignored, so passing null neither adds nor clears
        // anything.
        if ((listener != null) && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
