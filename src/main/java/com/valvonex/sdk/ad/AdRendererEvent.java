/*
 * One renderer notification: its type, plus a failure reason when one is known.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;

public class AdRendererEvent {

    public enum Type {
        LOADED,
        FAILED_TO_LOAD,
        RENDERED,
        FAILED_TO_RENDER,
        CLICKED,
        EXPANDED,
        COLLAPSED,
        VIDEO_STARTED,
        VIDEO_COMPLETED,
        DISMISSED
    }

    private Type type = null;
    /**
     * Stays UNKNOWN unless the two-argument constructor supplies a reason.
     */
    private Reason reason = Reason.UNKNOWN;

    public AdRendererEvent(Type type) {
        this.type = type;
    }

    public AdRendererEvent(Type type, Reason reason) {
        this.type = type;
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public Type getType() {
        return this.type;
    }
}
