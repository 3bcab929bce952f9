/*
 * Stand-in for the game's C++ side (its native library can't run here): a Robolectric shadow of
 * AppActivity, registered in robolectric.properties, that receives the native callbacks and keeps
 * each one, in order, as a line such as "callbackCloudSave 0 1700000000".
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

	public static final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	/** The next callback received, or null when none comes within the given seconds. */
	public static String nextCallback(int seconds) throws InterruptedException {
		return callbacks.poll(seconds, TimeUnit.SECONDS);
	}

	@Implementation
	protected static void callbackShare() {
		callbacks.add("callbackShare");
	}

	@Implementation
	protected static void callbackCloudSave(int mode, String savetime) {
		callbacks.add("callbackCloudSave " + mode + " " + savetime);
	}

	@Implementation
	protected static void callbackCloudSaveTime(int mode, String savetime, String loadCount) {
		callbacks.add("callbackCloudSaveTime " + mode + " " + savetime + " " + loadCount);
	}

	@Implementation
	protected static void callbackCloudLoad(int mode, String savetime, String loadCount, String data) {
		callbacks.add("callbackCloudLoad " + mode + " " + savetime + " " + loadCount + " " + data);
	}
}
