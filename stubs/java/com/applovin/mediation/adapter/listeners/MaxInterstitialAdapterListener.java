/*
 * Stand-in for AppLovin MAX's interstitial adapter listener
 * (com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener), which is not served
 * here.
 */
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxInterstitialAdapterListener {

	void onInterstitialAdLoaded();

	void onInterstitialAdLoadFailed(MaxAdapterError error);

	void onInterstitialAdDisplayed();

	void onInterstitialAdDisplayFailed(MaxAdapterError error);

	void onInterstitialAdClicked();

	void onInterstitialAdHidden();
}
