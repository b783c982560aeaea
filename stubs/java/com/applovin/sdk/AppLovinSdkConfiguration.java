/*
 * Stand-in for AppLovin's SDK configuration (com.applovin.sdk.AppLovinSdkConfiguration), which is
 * not served here. The stand-in SDK has no configuration to report.
 */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
