/*
 * Stand-in for Amazon Publisher Services' bid request (com.amazon.device.ads.DTBAdRequest), which
 * is not served here. It reaches no bidder: every loadAd is answered with onFailure (no fill) on
 * the main thread, through the callback passed in.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private List<DTBAdSize> sizes;

	public DTBAdRequest() {
	}

	public void setSizes(DTBAdSize... sizes) {
		this.sizes = Arrays.asList(sizes);
	}

	public void loadAd(final DTBAdCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(new AdError("No ad fill for " + sizes));
			}
		});
	}
}
