package com.valvonex.sdk.customevent;

/**
 * Common contract of every custom event, whether a Valvonex-rendered ad or a mediated one.
 * Instances are created by CustomEventFactory through the class's static getInstance method.
 */
public interface CustomEvent {

    /**
     * Releases everything the custom event holds (views, renderers, listeners).  The instance
     * must not be used afterwards.
     */
    void destroy();
}
