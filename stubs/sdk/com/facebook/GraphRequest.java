/*
 * Stand-in for the Facebook SDK's GraphRequest (see FacebookSdk): the "me" request answers the
 * asked fields, id and name, of the account that signed in with the token, and fails without a
 * token or a network.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public GraphResponse executeAndWait() {
		if (accessToken == null) {
			return new GraphResponse(null, "An active access token must be used");
		}
		NetworkInfo network = ((ConnectivityManager) FacebookSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return new GraphResponse(null, "No network");
		}
		// Built from the token's id and name, not fetched from the Graph API; put with null drops
		// other fields.
		JSONObject me = new JSONObject();
		try {
			for (String field : parameters.getString("fields", "id").split(",")) {
				me.put(field, field.equals("id") ? accessToken.userId : field.equals("name") ? accessToken.name : null);
			}
		} catch (JSONException e) {
			return new GraphResponse(null, e.getMessage());
		}
		return new GraphResponse(me, null);
	}

	public void executeAsync() {
		// The callback runs on this thread, not on the main thread as in the SDK.
		new Thread(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = executeAndWait();
				callback.onCompleted(response.getJSONObject(), response);
			}
		}).start();
	}
}
