package com.valvonex.sdk.customevent;

import java.util.HashSet;
import java.util.Set;

/**
 * Static manager for keeping track of whether a custom event has been reserved.
 */
public class CustomEventReservationManager {

    /**
     * Plain HashSet guarded by synchronizing on itself; every access must stay inside such a
     * block. Membership uses the events' own equals and hashCode.
     */
    private static final Set<CustomEvent> reservedCustomEvents =
            new HashSet<>();

    /**
     * Returns true if the custom event object has been reserved, false if not.
     * @param customEvent the instance of custom event
     * @return  true if the custom event has been reserved, false if not
     */
    public static boolean isReserved(CustomEvent customEvent) {
        if (customEvent == null) {
            return false;
        }
        synchronized (reservedCustomEvents) {
            return reservedCustomEvents.contains(customEvent);
        }
    }

    /**
     * Reserves the custom event instance.
     * @param customEvent   the custom event instance.  A request will be made
     *                      for reserving the reference.
     * @return  true if the custom event was reserved, false if not (null, or
     *          already reserved)
     */
    public static boolean reserve(CustomEvent customEvent) {
        if (customEvent == null) {
            return false;
        }

        synchronized (reservedCustomEvents) {
            // Set.add returns false when the event is already present, so two callers cannot both
            // reserve the same instance.
            return reservedCustomEvents.add(customEvent);
        }
    }

    /**
     * Un-reserves the custom event instance if it is reserved.
     * @param customEvent   the custom event instance to be unreserved.
     */
    public static void unreserve(CustomEvent customEvent) {
        if (customEvent == null) {
            return;
        }

        synchronized (reservedCustomEvents) {
            // Removing an event that was never reserved is a no-op.
            reservedCustomEvents.remove(customEvent);
        }
    }
}
