/*
 * Static registry that routes MRAID events to listeners keyed by ad request id. Callers register
 * with addListener and unregister with removeListener. Each fire method copies the id's list and
 * calls one callback on each listener in registration order. The shared map is guarded by locking
 * on itself, but callbacks run outside that lock, so a listener can add or remove listeners during
 * dispatch without breaking the loop.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MraidEventManager {
		
	/**
	 * A list is created on the first add for an id, and no code here removes the key again, even
	 * when its list becomes empty.
	 */
	private static Map<String, List<MraidEventListener>> listeners = new HashMap<String, List<MraidEventListener>>();
		
	public static void addListener(String requestId, MraidEventListener listener) {
		synchronized (listeners) {
			// Registering the same listener twice stores it twice, so it is then notified twice
			// per event.
			if (listeners.get(requestId) == null) {
				listeners.put(requestId,  new ArrayList<MraidEventListener>());
			}
			listeners.get(requestId).add(listener);
		}
	}
	
	public static void removeListener(String requestId, MraidEventListener listener) {
		synchronized (listeners) {
			if (listeners.get(requestId) == null) {
				return;
			}
			// Removes only the first entry equal to the listener; an unregistered listener leaves
			// the list as it is.
			listeners.get(requestId).remove(listener);
		}
	}

	/**
	 * Returns a copy so callers iterate without holding the lock; an unknown id gives an empty
	 * list, so the fire methods then do nothing.
	 */
	private static List<MraidEventListener> findListeners(String requestId) {
		List<MraidEventListener> newListeners = new ArrayList<MraidEventListener>();
		synchronized (listeners) {
			if (listeners.get(requestId) != null) {
				newListeners.addAll(listeners.get(requestId));
			}
		}
		return newListeners;	
	}

	public static void fireActivityStackPopEvent(String requestId, Activity activity) {
		// Because this is a snapshot, a listener removed during dispatch still gets this event,
		// and one added during dispatch first hears the next one.
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onActivityStackPop(activity);
		}
	}
	
	public static void fireActivityStackPushEvent(String requestId, Activity activity) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onActivityStackPush(activity);
		}
	}
	
	/**
	 * A listener that mutates the rect changes what later listeners in the loop receive.
	 */
	public static void fireAdViewVisibilityUpdatedEvent(String requestId, Rect visibility) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onAdViewVisibilityUpdated(visibility);
		}
	}

	public static void fireAdDismissedByAdEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onAdDismissedByAd();
		}
	}

	public static void fireAdDismissedByAppEvent(String requestId) {
		List<MraidEventListener> listeners  = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onAdDismissedByApp();
		}
	}

	public static void fireHelperActivityFinishedEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onHelperActivityFinished();
		}
	}
	
	public static void fireShouldPauseBannerRefreshEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onShouldPauseBannerRefresh();
		}
	}

	public static void fireShouldResumeBannerRefreshEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onShouldResumeBannerRefresh();
		}
	}

	public static void fireOrientationRulesChangedEvent(String requestId, boolean allowOrientationChange, String forcedOrientation) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onOrientationRulesChanged(allowOrientationChange, forcedOrientation);
		}
	}
	
	public static void fireExpandedAdCollapsedByUserEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onExpandedAdCollapsedByUser();
		}
	}
	
	public static void fireExpandedAdCollapsedByAdEvent(String requestId) {
		List<MraidEventListener> listeners = findListeners(requestId);
		for (MraidEventListener listener : listeners) {
			listener.onExpandedAdCollapsedByAd();
		}
	}
	
	
}
