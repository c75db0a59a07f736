/*
 * Posts and removes one ongoing notification that names the open connection, for code that binds
 * to this service. onBind hands out a LocalBinder whose getServiceInstance returns the running
 * service, and the caller then calls notify with the connection alias and a line of text, and
 * later cancel. Both methods use the same NOTIFICATION_ID, so each notify replaces the shown entry
 * instead of adding another, and cancel removes it.
 */
package com.melrobex.mysqlviewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Shows the connected server in the notification area while a connection is open.
 */
public class NotificationService extends Service {
	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "connection";

	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		NotificationService getServiceInstance() {
			return NotificationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void notify(String alias, String content) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8.0 a notification must name a channel; creating a channel whose id already
		// exists keeps the existing one, so calling this on every notify is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Connection", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// A tap reopens MainActivity; SINGLE_TOP reuses it when it is already on top instead of
		// stacking a second copy.
		Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setSmallIcon(R.drawable.ic_sync_24px)
			.setContentTitle(alias)
			.setContentText(content)
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void cancel() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
