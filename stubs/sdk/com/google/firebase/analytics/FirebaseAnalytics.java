/*
 * Stand-in for Firebase Analytics (an analytics service that can't be had here): each event is
 * logged under the tag FA instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

	public static FirebaseAnalytics getInstance(Context context) {
		// A new object each call, not the library's single instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FA", "event " + name + " " + params);
	}
}
