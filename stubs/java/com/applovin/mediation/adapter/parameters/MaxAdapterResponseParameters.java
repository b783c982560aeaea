/*
 * Stand-in for AppLovin MAX's adapter response parameters
 * (com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters), which are not served
 * here.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

import java.util.Map;

public interface MaxAdapterResponseParameters {

	Bundle getServerParameters();

	Map<String, Object> getLocalExtraParameters();

	String getThirdPartyAdPlacementId();
}
