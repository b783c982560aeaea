/*
 * Declares a single no-argument callback, onUpdateFinished, for listeners to implement.
 */
package com.bridavik.widget;

public interface WidgetOnUpdateListener {
    public void onUpdateFinished();
}
