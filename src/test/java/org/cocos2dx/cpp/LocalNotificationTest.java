/*
 * Schedules notifications by tag through AppActivity, finds each scheduled alarm by the tag
 * written as its intent's type, and fires it. It then reads the notification
 * LocalNotificationReceiver posts under the tag as its id. The wall clock is fixed so that trigger
 * times can be checked exactly.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications through AlarmManager and LocalNotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private Activity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// With the clock at 1700000000000 ms, a delay of 60 s must give a trigger at 1700000000000
		// + 60000 = 1700000060000 ms.
		SystemClock.setCurrentTimeMillis(1700000000000L);
	}

	private ScheduledAlarm alarmFor(int tag) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms are matched by the saved intent's MIME type, which holds the tag as a string.
			// Because PendingIntent matching compares types, the tag also keeps each tag's alarm
			// apart.
			if (String.valueOf(tag).equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the tag's alarm and gives the text of the notification posted under that tag. */
	private String fire(int tag) {
		alarms.fireAlarm(alarmFor(tag));
		// Firing sends the broadcast, and idling the main looper lets the receiver run and post
		// before the notification is looked up by the tag.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(tag);
		return notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void eachTagHasItsAlarmUntilCancelled() {
		AppActivity.showLocalNotification("Come back", 60, 3);
		AppActivity.showLocalNotification("Later", 60, 4);
		assertEquals(AlarmManager.RTC_WAKEUP, alarmFor(3).getType());
		assertEquals(1700000060000L, alarmFor(3).getTriggerAtMs());

		AppActivity.cancelLocalNotification(3);
		assertNull(alarmFor(3));
		assertNotNull(alarmFor(4));
		assertEquals("Later", fire(4));
	}

	@Test
	public void schedulingATagAgainShowsTheNewText() {
		AppActivity.showLocalNotification("Come back", 60, 3);
		AppActivity.showLocalNotification("Hi", 60, 3);
		// Scheduling tag 3 again replaces its alarm rather than adding one, and firing it shows
		// the newer text.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("Hi", fire(3));
	}
}
