/*
 * Stand-in for Google Analytics (an analytics service that can't be had here): GoogleAnalytics,
 * Tracker and HitBuilders log each hit under the tag GAv4 instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		// A new object on each call, unlike the library's shared instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
