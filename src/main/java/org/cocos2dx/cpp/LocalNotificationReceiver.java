/*
 * Builds and posts the notification for one fired alarm. The intent's notification_id is both the
 * notification id and the request code of the tap's pending intent. Its message extra becomes the
 * text, with the app name as the title.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.gr.java.conf.sod.R;

/**
 * Receives the alarm that AppActivity.showLocalNotification sets and posts its message as a
 * notification under the alarm's tag; a tap on it opens the game.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "local_notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("notification_id", 0);
		String title = context.getString(R.string.app_name);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		// On Android 8 (O) and later the channel must exist before a builder can use its id;
		// creating it again with the same id on each alarm adds no second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		PendingIntent open = PendingIntent.getActivity(context, id, new Intent(context, AppActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(open)
				.setAutoCancel(true);
		// Posting under an id already shown replaces that notification, so a tag fired again shows
		// only its newest text.
		manager.notify(id, builder.build());
	}
}
