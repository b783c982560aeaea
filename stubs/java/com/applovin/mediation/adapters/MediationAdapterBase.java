/*
 * Stand-in for AppLovin MAX's adapter base class (com.applovin.mediation.adapters.MediationAdapterBase),
 * which is not served here. It only keeps the SDK the adapter was created for.
 */
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {

	private final AppLovinSdk sdk;

	public MediationAdapterBase(AppLovinSdk sdk) {
		this.sdk = sdk;
	}
}
