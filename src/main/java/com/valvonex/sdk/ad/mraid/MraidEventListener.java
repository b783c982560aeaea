/*
 * Base type for the per-ad callbacks sent by the event manager; every method has an empty body, so
 * a subclass overrides only the events it needs.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

public abstract class MraidEventListener {
	
    public void onAdDismissedByAd() {}	
    public void onAdDismissedByApp() {}	

    public void onHelperActivityFinished() {}
    
    public void onActivityStackPop(Activity activity) {}
    
    public void onActivityStackPush(Activity activity) {}	

    /**
     * The manager passes the same Rect to every listener for a request id.
     */
    public void onAdViewVisibilityUpdated(Rect visibility) {}
    
    public void onShouldPauseBannerRefresh() {}

    public void onShouldResumeBannerRefresh() {}

    public void onOrientationRulesChanged(boolean allowOrientationChange, String forcedOrientation) {}
    public void onExpandedAdCollapsedByUser() {}
    public void onExpandedAdCollapsedByAd() {}

}
