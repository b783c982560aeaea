/*
 * Stand-in for AppLovin MAX's mediation adapter contract (com.applovin.mediation.adapter.MaxAdapter),
 * which is not served here. The MAX stand-in calls the adapter its waterfall names (see
 * com.applovin.mediation.ads.MaxWaterfall).
 */
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {

	/**
	 * Only DOES_NOT_APPLY in this stub; MAX also has INITIALIZED_SUCCESS, INITIALIZED_FAILURE and
	 * other states.
	 */
	enum InitializationStatus {
		DOES_NOT_APPLY
	}

	interface OnCompletionListener {
		void onCompletion(InitializationStatus status, String errorMessage);
	}

	void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener);

	String getSdkVersion();

	String getAdapterVersion();

	void onDestroy();
}
