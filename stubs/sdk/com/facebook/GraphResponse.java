/* Stand-in for the Facebook SDK's GraphResponse: see FacebookSdk. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject jsonObject;
	/**
	 * Only a message, seen only through toString, unlike the SDK's getError.
	 */
	private final String error;

	GraphResponse(JSONObject jsonObject, String error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	/** The answer, or null when the request failed. */
	public JSONObject getJSONObject() {
		return jsonObject;
	}

	@Override
	public String toString() {
		return "{Response: " + (error == null ? jsonObject : "error " + error) + "}";
	}
}
