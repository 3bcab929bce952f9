/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Its login screen is
 * the activity that LoginManager starts for a result; whoever answers it (a person, or a test)
 * hands back the account, and GraphRequest answers "me" from the signed-in token.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	static Context context;

	/** Keeps the context, whose network GraphRequest needs, as the real service does. */
	public static void sdkInitialize(Context applicationContext) {
		// Only stores the context, unlike the SDK, which also loads its app settings here.
		context = applicationContext;
	}
}
