/*
 * Puts the recording service into and out of the foreground on API 26 and up, where the
 * notification must name a channel, and stops handler threads. startForeground and stopForeground
 * rely on the caller passing the same notification id.
 */
package com.pellerel.velodroidlib.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.HandlerThread;

import com.pellerel.velodroidlib.R;

/**
 * The ApiPlatformAdapter for API level 26 and up, where a foreground notification needs a
 * notification channel.
 */
public class Api26Adapter implements ApiPlatformAdapter {
	static final String CHANNEL_ID = "recording";

	@Override
	public void startForeground(Service rideService, NotificationManager mNotificationManager, int notificationResource,
			Notification notification) {
		// Runs on every start; creating a channel with an id that already exists does not add a
		// second channel.
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				rideService.getString(R.string.ride_recording), NotificationManager.IMPORTANCE_LOW));
		// recoverBuilder turns the built notification back into a builder, so the channel id can
		// be added before it is shown.
		rideService.startForeground(notificationResource,
				Notification.Builder.recoverBuilder(rideService, notification).setChannelId(CHANNEL_ID).build());
	}

	@Override
	public void stopForeground(Service rideService, NotificationManager mNotificationManager, int notificationResource) {
		// STOP_FOREGROUND_REMOVE takes the notification down with the foreground state, and cancel
		// then clears anything still posted under that id.
		rideService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
		mNotificationManager.cancel(notificationResource);
	}

	@Override
	public boolean stopHandlerThread(HandlerThread handlerThread) {
		// quitSafely lets messages already due run before the looper stops; it returns false when
		// the looper is already quitting.
		return handlerThread.quitSafely();
	}
}
