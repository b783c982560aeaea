package com.valvonex.sdk.customevent;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Required configuration data to request and show any type of ad content through a
 * custom event.
 */
public class CustomEventConfig {

    private String className = null;
    private String data = null;
    private List<String> adRequestedTrackingUrlList = new ArrayList<>();
    private List<String> adReceivedTrackingUrlList = new ArrayList<>();
    private List<String> adUsedTrackingUrlList = new ArrayList<>();

    private boolean isMediatedAd = false;

    private String requestToken = null;
    /**
     * Zero until setExpirationTime is called; nothing in this class checks it.
     */
    private long expirationTime = 0;
    private long customJsPassbackTimeout = 0;
    /**
     * Default load timeout of 6000 ms, used only until the constructor overwrites it with the
     * caller's value.
     */
    private long loadCustomEventTimeout = 6000L;
    private AdEngine adEngine = null;

    private double adWidth;
    private double adHeight;

    /**
     * Constructs a CustomEventConfig
     * @param className         class name for mediated or valvonex custom events
     * @param data              data to parse
     * @param requestTrackingUrlList    list of ad requested URLs
     * @param receivedTrackingUrlList   list of ad received URLs
     * @param usedTrackingUrlList       list of ad used URLs
     * @param adEngine          ad engine that serves the ad, or null for mediated
     *                          custom events
     * @param loadCustomEventTimeout    the max time allowed for custom events to load
     * @param adWidth           the width of the ad, in dp
     * @param adHeight          the height of the ad, in dp
     */
    public CustomEventConfig(String className, String data,
                             List<String> requestTrackingUrlList,
                             List<String> receivedTrackingUrlList,
                             List<String> usedTrackingUrlList, AdEngine adEngine,
                             long loadCustomEventTimeout, double adWidth,
                             double adHeight) {
        this.className = className;
        this.data = data;
        // The three lists are copied into this object's own lists, so later changes to the
        // caller's lists do not show here; a null list argument throws NullPointerException.
        this.adRequestedTrackingUrlList.addAll(requestTrackingUrlList);
        this.adReceivedTrackingUrlList.addAll(receivedTrackingUrlList);
        this.adUsedTrackingUrlList.addAll(usedTrackingUrlList);
        this.adEngine = adEngine;
        this.loadCustomEventTimeout = loadCustomEventTimeout;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    /**
     * Checks cross class equality
     * @param o the object being compared to
     * @return true if the objects are equal, false if not
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CustomEventConfig that = (CustomEventConfig) o;
        // Ad width, ad height and the ad engine are not compared, so two configs differing only in
        // size or engine are equal.
        return ((isMediatedAd == that.isMediatedAd) &&
                (expirationTime == that.expirationTime) &&
                (customJsPassbackTimeout == that.customJsPassbackTimeout) &&
                (loadCustomEventTimeout == that.loadCustomEventTimeout) &&
                (Util.objectEquals(className, that.className)) &&
                (Util.objectEquals(data, that.data)) &&
                (Util.objectEquals(adRequestedTrackingUrlList, that.adRequestedTrackingUrlList)) &&
                (Util.objectEquals(adReceivedTrackingUrlList, that.adReceivedTrackingUrlList)) &&
                (Util.objectEquals(adUsedTrackingUrlList, that.adUsedTrackingUrlList)) &&
                (Util.objectEquals(requestToken, that.requestToken)));
    }

    /**
     * Returns a hash code for object comparison
     * @return a hash code for the object
     */
    @Override
    public int hashCode() {
        // Only className and data feed the hash; every field they leave out is also compared by
        // equals, so equal objects still get equal hashes.
        int result = 7;
        result = 31 * result + (className == null ? 0 : className.hashCode());
        result = 31 * result + (data == null ? 0 : data.hashCode());
        return result;
    }

    /**
     * Returns the ad engine for this ad
     * @return the ad engine used for this custom event
     */
    public AdEngine getAdEngine() {
        return adEngine;
    }

    /**
     * Returns the ad height
     * @return the height of the ad contained in this configuration, in dp
     */
    public double getAdHeight() {
        return adHeight;
    }

    /**
     * Returns the list of ad received tracking URLs
     * @return the list of ad received tracking URLs
     */
    public List<String> getAdReceivedTrackingUrlList() {
        // Returns the internal list itself, so changes made by the caller alter this config and
        // its equality.
        return adReceivedTrackingUrlList;
    }

    /**
     * Returns the list of ad requested tracking URLs
     * @return the list of ad requested tracking URLs
     */
    public List<String> getAdRequestedTrackingUrlList() {
        return adRequestedTrackingUrlList;
    }

    /**
     * Returns the list of ad used tracking URLs
     * @return the list of ad used tracking URLs
     */
    public List<String> getAdUsedTrackingUrlList() {
        return adUsedTrackingUrlList;
    }

    /**
     * Returns the ad width in dp
     * @return the width of the ad content in this configuration, in dp
     */
    public double getAdWidth() {
        return adWidth;
    }

    /**
     * Returns the class name of this custom event.  The class name should be fully qualified
     * package/file name.
     * @return the class name of this custom event
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the timeout that should be configured for a JavaScript custom
     * passback.
     * @return the timeout for a JavaScript custom passback, in milliseconds
     */
    public long getCustomJsPassbackTimeout() {
        return customJsPassbackTimeout;
    }

    /**
     * Returns the data associated with Valvonex custom events.
     * @return  the data associated with Valvonex custom events, null if not set
     */
    public String getData() {
        return data;
    }

    /**
     * The absolute epoch time at which this ad configuration expires and thus should not
     * be used.
     * @return the absolute epoch time, in milliseconds, at which this ad configuration
     * expires.
     */
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * Returns the maximum amount of time Valvonex will wait for a custom event to load successfully
     * before declaring failure and continuing with downstream logic.
     * @return the timeout value for slow loading custom events in milliseconds
     */
    public long getLoadCustomEventTimeout() {
        // Holds the caller's value from the constructor, so the 6000 ms default applies only if
        // the caller passes it.
        return loadCustomEventTimeout;
    }

    /**
     * Returns the request token.
     * @return the request token, null if not set
     */
    public String getRequestToken() {
        return requestToken;
    }

    /**
     * Sets the height of this ad.
     * @param adHeight the value to set the ad height to, in dp
     */
    public void setAdHeight(double adHeight) {
        this.adHeight = adHeight;
    }

    /**
     * Sets the width of this ad.
     * @param adWidth the value to set the ad width to, in dp
     */
    public void setAdWidth(double adWidth) {
        this.adWidth = adWidth;
    }

    /**
     * Sets the class name of this custom event object.
     * @param className the value to set
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Sets the timeout for a JavaScript custom passback
     * @param customJsPassbackTimeout   the timeout for a JavaScript custom passback,
     *                                  in milliseconds
     */
    public void setCustomJsPassbackTimeout(long customJsPassbackTimeout) {
        this.customJsPassbackTimeout = customJsPassbackTimeout;
    }

    /**
     * Sets the data associated with the custom event
     * @param data  the data associated with the custom event
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Sets the time at which this ad configuration expires
     * @param expirationTime    the time at which this ad configuration expires,
     *                          in epoch time in milliseconds
     */
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * Sets the time to allow before timing out a custom event load operation
     * @param loadCustomEventTimeout    the time to allow before timing out a custom event
     *                                  load operation, in milliseconds
     */
    public void setLoadCustomEventTimeout(long loadCustomEventTimeout) {
        this.loadCustomEventTimeout = loadCustomEventTimeout;
    }

    /**
     * Sets the request token.
     * @param requestToken  the request token to be set
     */
    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }
}
