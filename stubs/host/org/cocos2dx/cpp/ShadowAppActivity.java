/*
 * Stand-in for the game's C++ side (its native library can't run here): a Robolectric shadow of
 * AppActivity, registered in robolectric.properties, that receives the native callbacks and keeps
 * each one, in order, as a line such as "callbackCloudSave 0 1700000000".
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

	public static final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

	/**
	 * The next callback received, or null when none comes within the given seconds. The main
	 * looper runs meanwhile, for what the app posts to the UI thread. (Robolectric's clock stands
	 * still in this class, so the wait is counted in polls.)
	 */
	public static String nextCallback(int seconds) throws InterruptedException {
		String callback = null;
		for (int polls = seconds * 10000; callback == null && polls > 0; polls--) {
			shadowOf(Looper.getMainLooper()).idle();
			callback = callbacks.poll(100, TimeUnit.MICROSECONDS);
		}
		return callback;
	}

	/**
	 * The UI thread of an idle device runs at once what another thread hands it: here that other
	 * thread waits, up to 10 s, until the main looper has run it (nextCallback keeps it running).
	 */
	@Implementation
	@Override
	protected void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
			return;
		}
		// Android's Activity.runOnUiThread posts from another thread and returns at once. This one
		// blocks until the action has run, and a failure or timeout comes back as
		// IllegalStateException.
		FutureTask<Void> task = new FutureTask<Void>(action, null);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
