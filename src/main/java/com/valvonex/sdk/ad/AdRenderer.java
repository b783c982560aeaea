/*
 * Contract for a renderer that builds an ad view, drives its display, and reports events to
 * listeners.
 */
package com.valvonex.sdk.ad;

import android.view.View;

public interface AdRenderer {

    View getView();
    void start();
    void dismiss();
    void pause();
    void resume();
    void load();
    void destroyRenderer();
    void destroyAd();

    void addListener(AdRendererListener listener);
}
