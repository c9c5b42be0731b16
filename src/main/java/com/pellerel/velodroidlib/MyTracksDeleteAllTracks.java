/*
 * A Handler bound to the main looper that, on any message, wipes all stored tracks through
 * MyTracksProviderUtils and then calls the optional completion callback on the same thread.
 */
package com.pellerel.velodroidlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pellerel.velodroidlib.content.MyTracksProviderUtils;

/**
 * Deletes every track with its points when it gets a message, then runs the given Runnable, if
 * any. The callers ask for confirmation before sending the message.
 */
public class MyTracksDeleteAllTracks extends Handler {

	private final Context context;
	private final Runnable done;

	public MyTracksDeleteAllTracks(Context context, Runnable done) {
		// The main looper makes handleMessage, the deletion and the callback run on the UI thread,
		// whatever thread sends the message.
		super(Looper.getMainLooper());
		this.context = context;
		this.done = done;
	}

	@Override
	public void handleMessage(Message msg) {
		if (Constants.DEBUG) Log.d("Velodroid", "MyTracksDeleteAllTracks: deleting all tracks");
		MyTracksProviderUtils.Factory.get(context).deleteAllTracks();
		if (done != null) {
			done.run();
		}
	}
}
