/*
 * Carries the outcome of a successful ad fetch: the configs in the server's order and the banner
 * refresh interval in milliseconds.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.ArrayList;
import java.util.List;

public class AdFetcherTaskResultValue {
    private List<CustomEventConfig> customEventConfigList = new ArrayList<>();
    /**
     * Null when no refresh interval applies, so callers must check it before unboxing.
     */
    private Long bannerRefreshInterval;

    public AdFetcherTaskResultValue(List<CustomEventConfig> customEventConfigList, Long bannerRefreshInterval) {

        this.customEventConfigList = customEventConfigList;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public Long getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public List<CustomEventConfig> getCustomEventConfigList() {
        return customEventConfigList;
    }
}
