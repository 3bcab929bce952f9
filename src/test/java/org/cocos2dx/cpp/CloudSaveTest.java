/*
 * Each test first signs into Facebook, then drives cloud save, save time and load through
 * AppActivity's static calls. It reads their results as the callback lines that ShadowAppActivity
 * queues: name, mode, save time, load count and data. Mode 0 is a finished call, and mode 1 an
 * unreachable service with empty fields. CognitoServer holds the dataset saveData, so tests read
 * its values directly or change them as another device would to force a sync conflict.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standin.CognitoServer;

/** Cloud save, save time and load through the Cognito SDK and the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {

	private static final String DATA = "c2F2ZQ==";
	// Each test signs in as its own account: the SDK's local store outlives one test.
	private final String token = "token-" + UUID.randomUUID();

	@Before
	public void signIn() throws Exception {
		// start does nothing while the server already runs. It is still needed before each test
		// because one test stops the server, and the @After starts it again for the next one.
		CognitoServer.start();
		ShadowAppActivity.callbacks.clear();
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		AppActivity.staticFacebookLogin();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent()
				.putExtra(LoginManager.EXTRA_TOKEN, token).putExtra(LoginManager.EXTRA_USER_ID, "1").putExtra(LoginManager.EXTRA_NAME, "Ann"));
		// Taking the login's callbackShare off the queue here means the first callback each test
		// reads is from its own cloud call.
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(5));
	}

	@After
	public void restartService() throws Exception {
		CognitoServer.start();
	}

	/** Saves at the device time 1700000000.5 s, hence the save time "1700000000". */
	private void save(String data) throws Exception {
		SystemClock.setCurrentTimeMillis(1700000000500L);
		AppActivity.staticCloudSave(data);
		// nextCallback(20) gives the call about 20 seconds of polls before the assertion would see
		// null.
		assertEquals("callbackCloudSave 0 1700000000", ShadowAppActivity.nextCallback(20));
	}

	private void load(String loadCount) throws Exception {
		AppActivity.staticCloudLoad();
		assertEquals("callbackCloudLoad 0 1700000000 " + loadCount + " " + DATA, ShadowAppActivity.nextCallback(20));
	}

	private void saveTime(String loadCount) throws Exception {
		AppActivity.staticCloudSaveTime();
		assertEquals("callbackCloudSaveTime 0 1700000000 " + loadCount, ShadowAppActivity.nextCallback(20));
	}

	@Test
	public void cloudSaveStoresDataAndSaveTime() throws Exception {
		save(DATA);
		assertEquals(DATA, CognitoServer.value(token, "saveData", "data"));
		assertEquals("1700000000", CognitoServer.value(token, "saveData", "savetime"));
	}

	@Test
	public void cloudSaveTimeReportsTheSaveTimeAndLoadCount() throws Exception {
		save(DATA);
		// No load has happened yet, so the reported load count is 0.
		saveTime("0");
	}

	@Test
	public void cloudLoadCountsTheDaysLoads() throws Exception {
		save(DATA);
		// Two loads on the same day report 1 and then 2.
		load("1");
		load("2");
	}

	@Test
	public void aStoredLoadDateOfAnotherDayStartsTheCountAgain() throws Exception {
		save(DATA);
		load("1");
		// A loadDate of another day, written as by another device, makes the next save time report
		// 0 and the next load count from 1 again, instead of 2.
		CognitoServer.putFromAnotherDevice(token, "saveData", "loadDate", "20000101");
		saveTime("0");
		load("1");
	}

	@Test
	public void withoutAFacebookTokenNothingIsCalledBack() throws Exception {
		AppActivity.facebookLogout();
		assertEquals("callbackShare", ShadowAppActivity.nextCallback(5));
		AppActivity.staticCloudSave(DATA);
		AppActivity.staticCloudSaveTime();
		AppActivity.staticCloudLoad();
		// nextCallback(1) gives null after about a second of polls in which none of the three
		// calls reported anything.
		assertNull(ShadowAppActivity.nextCallback(1));
	}

	@Test
	public void anUnreachableServiceEndsInModeOne() throws Exception {
		CognitoServer.stop();
		AppActivity.staticCloudSave(DATA);
		// The trailing spaces are the empty save time, load count and data that mode 1 carries.
		assertEquals("callbackCloudSave 1 ", ShadowAppActivity.nextCallback(30));
		AppActivity.staticCloudSaveTime();
		assertEquals("callbackCloudSaveTime 1  ", ShadowAppActivity.nextCallback(30));
		AppActivity.staticCloudLoad();
		assertEquals("callbackCloudLoad 1   ", ShadowAppActivity.nextCallback(30));
	}

	@Test
	public void aConflictOnSaveKeepsTheDevicesValue() throws Exception {
		save(DATA);
		// putFromAnotherDevice raises the record's sync count on the server, so the device's next
		// save is patched against an older count and meets ResourceConflictException. The save
		// still reports mode 0, and the server ends with the device's value.
		CognitoServer.putFromAnotherDevice(token, "saveData", "data", "other");
		save("bmV3");
		assertEquals("bmV3", CognitoServer.value(token, "saveData", "data"));
	}

	@Test
	public void aConflictOnLoadKeepsTheServicesValue() throws Exception {
		save(DATA);
		load("1");
		// After the conflict on load, the reported count is the server's 5, not the device's next
		// count of 2.
		CognitoServer.putFromAnotherDevice(token, "saveData", "loadCount", "5");
		load("5");
	}
}
