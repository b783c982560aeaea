/*
 * Keeps a list of renderer listeners and sends each event to all of them. The list is locked for
 * every add, notify and clear. destroy() empties the list only after a delay.
 */
package com.valvonex.sdk.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractAdRenderer implements AdRenderer{

    private List<AdRendererListener> listenerList = new ArrayList<>();

    /**
     * The first listener may be null, since notifyListeners skips null entries.
     */
    public AbstractAdRenderer(AdRendererListener adRendererListener) {
        synchronized (listenerList) {
            listenerList.add(adRendererListener);
        }
    }

    public void addListener(AdRendererListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    /**
     * Listeners are called while the list lock is held, on the caller's thread. A listener that
     * adds a listener during the loop would change the list mid-iteration, and the ArrayList
     * iterator throws ConcurrentModificationException.
     */
    protected void notifyListeners(final AdRendererEvent adRendererEvent) {
        synchronized (listenerList) {
            for (AdRendererListener adRendererListener : listenerList) {
                if (adRendererListener != null) {
                    adRendererListener.onEvent(adRendererEvent);
                }
            }
        }
    }

    public void destroy() {
        // The clear runs on a new Timer thread after 500 ms. Events notified before then still
        // reach every listener.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (listenerList) {
                    listenerList.clear();
                }
            }
        }, 500);
    }
}
