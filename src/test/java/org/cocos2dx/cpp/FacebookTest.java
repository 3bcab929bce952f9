/*
 * Each test starts a Facebook login through AppActivity, takes the login activity it starts for
 * result, and answers it with an intent carrying a token, user id and name. It then checks toasts,
 * callbackShare lines and the profile getters. Success and logout each report callbackShare, while
 * cancel and error report nothing and only toast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Facebook login, logout and profile, answered through the login screen stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private Activity activity;

	@Before
	public void launch() {
		ShadowAppActivity.callbacks.clear();
		// Any AsyncTask then runs at once on the thread that starts it, so work the app hands to
		// one is done before the asserts.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	private void answerLogin(int resultCode, Intent result) {
		AppActivity.staticFacebookLogin();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
		shadowOf(activity).receiveResult(login, resultCode, result);
		// Idling the main looper runs what the login result posted to the UI thread before the
		// caller checks toasts and getters.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent account(String name) {
		// Each name gets its own token, so two accounts never share one.
		return new Intent().putExtra(LoginManager.EXTRA_TOKEN, "token-" + name)
				.putExtra(LoginManager.EXTRA_USER_ID, "1").putExtra(LoginManager.EXTRA_NAME, name);
	}

	@Test
	public void loginGivesTheProfileAndLogoutEndsIt() throws Exception {
		answerLogin(Activity.RESULT_OK, account("Ann"));
		assertEquals("Facebook login successed", ShadowToast.getTextOfLatestToast());
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(1));
		assertTrue(AppActivity.isFacebookLoggedIn());
		assertEquals("1", AppActivity.getFbId());
		assertEquals("Ann", AppActivity.getFbNm());

		AppActivity.facebookLogout();
		assertFalse(AppActivity.isFacebookLoggedIn());
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(1));
	}

	@Test
	public void aNameWithACommaStaysWhole() {
		// A comma in the name must not split it: the whole "Ann, B" comes back.
		answerLogin(Activity.RESULT_OK, account("Ann, B"));
		assertEquals("Ann, B", AppActivity.getFbNm());
	}

	@Test
	public void cancelAndErrorOnlyToastAndTheProfileIsFetchedAgain() throws Exception {
		answerLogin(Activity.RESULT_OK, account("Ann"));
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(1));

		answerLogin(Activity.RESULT_CANCELED, null);
		assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast());
		answerLogin(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
		assertEquals("Error in Facebook login denied", ShadowToast.getTextOfLatestToast());
		// Neither the cancel nor the error reported callbackShare within a second.
		assertNull(ShadowAppActivity.nextCallback(1));

		// Those logins cleared the cached profile: the getters fetch it through Graph "me".
		assertEquals("1", AppActivity.getFbId());
		assertEquals("Ann", AppActivity.getFbNm());
	}

	@Test
	public void withoutNetworkTheProfileStaysEmpty() {
		// With no active network, a successful login still leaves both getters returning the empty
		// string.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		answerLogin(Activity.RESULT_OK, account("Ann"));
		assertEquals("", AppActivity.getFbId());
		assertEquals("", AppActivity.getFbNm());
	}
}
