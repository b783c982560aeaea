/*
 * Reports an ad's visible rectangle to the MRAID facade while the ad is alive. A listener
 * registered under the request id queues each visibility rect. A timer thread fires every 200 ms,
 * sends the queued rects that differ from the last one sent, and then clears the queue. An
 * activity pop stops queuing and queues an empty rect; a push resumes queuing. Either dismissal
 * event, or a direct call, runs destroy, which stops the timer, unregisters the listener and
 * flushes a final empty rect.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MraidExposureTracker {

    private String requestId;
    private MraidFacade mraidFacade;
    
    private List<Rect> rectList = new ArrayList<Rect>();
    private boolean isPaused = false;
    private Timer exposureUpdateTimer;
    /**
     * Starts as an empty rect, so an empty rect queued before any other rect is never reported.
     */
    private Rect lastUpdatedRect = new Rect();

    private MraidEventListener mraidEventListener = null;

    public MraidExposureTracker(String requestId, MraidFacade mraidFacade) {
        this.exposureUpdateTimer = new Timer();
        this.requestId = requestId;
        this.mraidFacade = mraidFacade;
        mraidEventListener = new MraidEventListener() {
        	public void onActivityStackPop(Activity activity) {
        		synchronized (rectList) {
        			isPaused = true;
        			rectList.clear();
        			rectList.add(new Rect());
        		}
        	}
        	
        	public void onActivityStackPush(Activity activity) {
        		synchronized (rectList) {
            		isPaused = false;
        		}
        	}
        	
        	public void onAdViewVisibilityUpdated(Rect visibility) {
                if (!isPaused) {
                    synchronized (rectList) {
                        rectList.add(visibility);
                    }
                }
            }

			@Override
			public void onAdDismissedByAd() {
				MraidExposureTracker.this.destroy();
			}

			@Override
			public void onAdDismissedByApp() {
				MraidExposureTracker.this.destroy();
			}
        	
        };

        MraidEventManager.addListener(requestId, mraidEventListener);

        exposureUpdateTimer.schedule(new TimerTask() {
            public void run() {
                updateAd();
            }
        }, 200, 200);
    }
    
    private void updateAd() {
        synchronized (rectList) {
            if (mraidFacade != null) {
                for (Rect rect : rectList) {
                    // Equality is by coordinates, not identity. For example, a queue of [A, A, B]
                    // with A already sent reports only B.
                    if (!rect.equals(lastUpdatedRect)) {
                        mraidFacade.onExposureUpdated(rect.left, rect.top, rect.width(), rect.height());
                        lastUpdatedRect = rect;
                    }
                }
            }
            rectList.clear();
        }
    }
    
    public void destroy() {
    	synchronized (rectList) {
    		if (exposureUpdateTimer != null) {
    			exposureUpdateTimer.cancel();
    			exposureUpdateTimer = null;
    		}
            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;
            rectList.clear();
            // Queues an empty rect and flushes it at once, so the facade gets a final 0,0,0,0
            // exposure unless an empty rect was the last one sent.
            rectList.add(new Rect());
            updateAd();
            mraidFacade = null;
    	}	
    }
    
}
