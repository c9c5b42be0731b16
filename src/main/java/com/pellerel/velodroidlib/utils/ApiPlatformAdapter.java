package com.pellerel.velodroidlib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.HandlerThread;

/**
 * Interface with behaviour that needs to adapt to the actual API level of the
 * platform.
 */
public interface ApiPlatformAdapter {
	public void startForeground(Service rideService, NotificationManager mNotificationManager, int notificationResource,
			Notification notification);

	/**
	 * Undoes startForeground for the given service; pass the same notificationResource used when
	 * starting.
	 */
	public void stopForeground(Service rideService, NotificationManager mNotificationManager, int notificationResource);

	public boolean stopHandlerThread(HandlerThread handlerThread);
}
