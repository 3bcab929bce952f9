/* Stand-in for Google Analytics' Tracker: see GoogleAnalytics. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Logs each hit with the screen name and ad-ID flag, where the real Tracker sends hits to Google
 * Analytics.
 */
public class Tracker {

	private final String trackingId;
	private boolean advertisingIdCollection = false;
	private String screenName = null;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("GAv4", trackingId + " " + hit + " screen=" + screenName + " adid=" + advertisingIdCollection);
	}
}
