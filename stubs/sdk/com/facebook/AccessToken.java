/* Stand-in for the Facebook SDK's AccessToken: see FacebookSdk. */
package com.facebook;

public class AccessToken {

	private static AccessToken currentAccessToken = null;

	private final String token;
	final String userId;
	final String name;

	/** The token of the account with that user id and name, as the login screen hands it back. */
	public AccessToken(String token, String userId, String name) {
		this.token = token;
		this.userId = userId;
		this.name = name;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		// Kept only in memory, unlike the SDK, which also caches the current token on the device.
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}
}
