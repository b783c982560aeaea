/*
 * Stand-in for AppLovin MAX's banner adapter listener
 * (com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener), which is not served here.
 */
package com.applovin.mediation.adapter.listeners;

import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {

	void onAdViewAdLoaded(View adView);

	void onAdViewAdLoadFailed(MaxAdapterError error);

	void onAdViewAdDisplayed();

	void onAdViewAdClicked();

	void onAdViewAdExpanded();

	void onAdViewAdCollapsed();
}
