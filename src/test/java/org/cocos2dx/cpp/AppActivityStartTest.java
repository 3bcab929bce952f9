/*
 * Launches AppActivity under Robolectric and checks its start-up. After setup runs create, start
 * and resume, the Cocos2dx context, the Firebase Analytics field and the Cognito sync manager must
 * be set. The reward bridge's log under tag AdfurikunReward must then name each lifecycle step in
 * order. restart must both finish the activity and start it again.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The start: Android launches AppActivity and takes it through its whole lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest {

	@Test
	public void launchesAndHandsEachLifecycleStepToTheRewardBridge() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity activity = controller.get();
		assertSame(activity, Cocos2dxActivity.getContext());
		assertNotNull(AppActivity.mFirebaseAnalytics);
		assertNotNull(CognitoSyncClientManager.getInstance());

		// The log is read only after destroy, so the expected list holds one entry per step, in
		// order, from the bridge's creation to onDestroy.
		controller.pause().stop().destroy();
		List<String> steps = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdfurikunReward")) {
			steps.add(item.msg);
		}
		assertEquals("[bridge for org.cocos2dx.cpp.AppActivity, onStart, onResume, onPause, onStop, onDestroy]", steps.toString());
	}

	@Test
	public void restartFinishesAndStartsTheGameAgain() {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity.restart();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Besides finishing the old activity, restart must have started a new AppActivity, whose
		// intent is still readable after the old one is destroyed.
		assertEquals(AppActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
