/*
 * Holds the winning custom event from a mediation run together with the config that produced it.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.customevent.CustomEvent;
import com.valvonex.sdk.customevent.CustomEventConfig;

import java.util.List;

public class AdMediationTaskResultValue {
    private CustomEvent customEvent;
    private CustomEventConfig customEventConfig;
    /**
     * Every config the mediator reached, in order, including ones skipped before loading, with the
     * winning config as the last entry.
     */
    private List<CustomEventConfig> attemptedCustomEventConfigs;

    public AdMediationTaskResultValue(CustomEvent customEvent,
                                      CustomEventConfig customEventConfig,
                                      List<CustomEventConfig> attemptedCustomEventConfigs) {
        this.customEvent = customEvent;
        this.customEventConfig = customEventConfig;
        this.attemptedCustomEventConfigs = attemptedCustomEventConfigs;
    }

    public List<CustomEventConfig> getAttemptedCustomEventConfigs() {
        return attemptedCustomEventConfigs;
    }

    public CustomEvent getCustomEvent() {
        return customEvent;
    }

    public CustomEventConfig getCustomEventConfig() {
        return customEventConfig;
    }
}
