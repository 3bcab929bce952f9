/*
 * Stand-in for the Facebook SDK's LoginManager (see com.facebook.FacebookSdk): starts the login
 * screen for a result, and turns that result into the registered callback's call. The result
 * Intent carries the account (EXTRA_USER_ID, EXTRA_NAME, EXTRA_TOKEN) or an EXTRA_ERROR message.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_ERROR = "error";
	/** Request code of the login screen; the game's shares use 10. */
	public static final int LOGIN_REQUEST_CODE = 1001;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		// Starts any activity that answers ACTION_LOGIN, not the SDK's own login screen; with
		// none, this throws ActivityNotFoundException.
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_TOKEN) != null) {
					AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
							data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_NAME));
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void logOut() {
		// Only drops the token; the SDK also clears the current profile.
		AccessToken.setCurrentAccessToken(null);
	}
}
