/*
 * Keeps one Cognito credentials provider and one sync manager in static fields for the whole
 * process. init builds both from a context, getInstance hands out the sync manager, and addLogins
 * adds a sign-in token to the provider. Both read fields that stay null until init runs, so init
 * must come first.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the one Cognito credentials provider and sync manager of the game's identity pool.
 * init runs in AppActivity.onCreate, before any cloud save or login.
 */
public class CognitoSyncClientManager {

	// Placeholder: the game's own identity pool id goes here.
	private static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
	private static final Regions REGION = Regions.AP_NORTHEAST_1;

	private static CognitoCachingCredentialsProvider credentialsProvider = null;
	private static CognitoSyncManager syncClient = null;

	public static void init(Context context) {
		credentialsProvider = new CognitoCachingCredentialsProvider(context, IDENTITY_POOL_ID, REGION);
		syncClient = new CognitoSyncManager(context, REGION, credentialsProvider);
	}

	/**
	 * Adds a sign-in provider's token, such as "graph.facebook.com", to the identity's logins.
	 */
	public static void addLogins(String providerName, String token) {
		// When getLogins gives null, a new map is started. Otherwise a token under the same
		// provider name replaces the earlier one and other providers' tokens stay, and the map is
		// set back on the provider.
		Map<String, String> logins = credentialsProvider.getLogins();
		if (logins == null) {
			logins = new HashMap<String, String>();
		}
		logins.put(providerName, token);
		credentialsProvider.setLogins(logins);
	}

	public static CognitoSyncManager getInstance() {
		return syncClient;
	}
}
