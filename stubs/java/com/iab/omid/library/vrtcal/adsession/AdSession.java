/*
 * Stand-in for the IAB Open Measurement SDK's ad session
 * (com.iab.omid.library.vrtcal.adsession.AdSession), which is not served here. It keeps the
 * session's state (ad view, friendly obstructions, started, finished) and measures nothing; like
 * the OM SDK it refuses to be used before activation or after finish.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.view.View;

import com.iab.omid.library.vrtcal.Omid;

import java.util.ArrayList;
import java.util.List;

public final class AdSession {

	private final AdSessionConfiguration configuration;
	private final AdSessionContext context;
	private final List<View> friendlyObstructions = new ArrayList<>();
	private View adView;
	private boolean started;
	private boolean finished;

	private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
		this.configuration = configuration;
		this.context = context;
	}

	public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
		if (!Omid.isActive()) {
			throw new IllegalStateException("Method called before OM SDK activation");
		}
		if (configuration == null || context == null) {
			throw new IllegalArgumentException("Configuration and context are required");
		}
		return new AdSession(configuration, context);
	}

	public void registerAdView(View adView) {
		checkNotFinished();
		this.adView = adView;
	}

	public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
		checkNotFinished();
		if (!friendlyObstructions.contains(view)) {
			friendlyObstructions.add(view);
		}
	}

	public void removeFriendlyObstruction(View view) {
		checkNotFinished();
		friendlyObstructions.remove(view);
	}

	public void start() {
		checkNotFinished();
		started = true;
	}

	public void finish() {
		finished = true;
		adView = null;
		friendlyObstructions.clear();
	}

	boolean isStarted() {
		return started && !finished;
	}

	AdSessionConfiguration getConfiguration() {
		return configuration;
	}

	private void checkNotFinished() {
		if (finished) {
			throw new IllegalStateException("AdSession is finished");
		}
	}
}
