/*
 * Declares a single-method callback for receiving ad renderer events, so a lambda can implement
 * it.
 */
package com.valvonex.sdk.ad;

public interface AdRendererListener {
    void onEvent(AdRendererEvent adRendererEvent);
}
