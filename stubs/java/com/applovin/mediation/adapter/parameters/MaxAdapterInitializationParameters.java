/*
 * Stand-in for AppLovin MAX's adapter initialization parameters
 * (com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters), which are not
 * served here.
 */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters {
}
