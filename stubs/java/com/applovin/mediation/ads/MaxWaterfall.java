/*
 * Part of the AppLovin MAX stand-in (com.applovin.mediation.ads), not a class of the MAX SDK: it
 * stands in for the waterfall that MAX's ad server sends for an ad unit, which can't be had here.
 * The waterfall is one mediation adapter, given by system properties:
 *   applovin.max.adapter       class name of the mediation adapter MAX loads for every ad unit
 *   applovin.max.app_id        the server parameter "app_id" handed to that adapter
 *   applovin.max.placement_id  the third-party placement id handed to that adapter
 * With no adapter given, every ad load answers no fill.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

final class MaxWaterfall {

	static final String ADAPTER_PROPERTY = "applovin.max.adapter";
	static final String APP_ID_PROPERTY = "applovin.max.app_id";
	static final String PLACEMENT_ID_PROPERTY = "applovin.max.placement_id";

	/** What MAX hands the app for a loaded ad; the stand-in reports nothing about it. */
	static final MaxAd AD = new MaxAd() {
	};

	private MaxWaterfall() {
	}

	/**
	 * Creates the adapter the way MAX does: the named class, built with the SDK instance.
	 * Returns null when no adapter is given.
	 */
	static MaxAdapter createAdapter(Context context) throws ReflectiveOperationException {
		String className = System.getProperty(ADAPTER_PROPERTY);
		if (TextUtils.isEmpty(className)) {
			return null;
		}
		Class<?> adapterClass = Class.forName(className);
		// The class is looked up on every load. A class with no public constructor taking an
		// AppLovinSdk makes this throw, and both ad classes then answer with NO_FILL.
		return (MaxAdapter) adapterClass.getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(context));
	}

	static MaxAdapterInitializationParameters initializationParameters() {
		return new MaxAdapterInitializationParameters() {
		};
	}

	/**
	 * The parameters of one ad request: the waterfall's server parameters and placement, and a
	 * copy of the local extras the app set on its ad.
	 */
	static MaxAdapterResponseParameters responseParameters(Map<String, Object> localExtraParameters) {
		final Bundle serverParameters = new Bundle();
		String appId = System.getProperty(APP_ID_PROPERTY);
		if (appId != null) {
			serverParameters.putString("app_id", appId);
		}
		final String placementId = System.getProperty(PLACEMENT_ID_PROPERTY);
		// The map is copied, so a setLocalExtraParameter call after the load starts does not reach
		// that request.
		final Map<String, Object> localExtras = new HashMap<>(localExtraParameters);

		return new MaxAdapterResponseParameters() {
			@Override
			public Bundle getServerParameters() {
				return serverParameters;
			}

			@Override
			public Map<String, Object> getLocalExtraParameters() {
				return localExtras;
			}

			@Override
			public String getThirdPartyAdPlacementId() {
				return placementId;
			}
		};
	}
}
