/*
 * Keeps the name and description given at construction; every call to share sends that same text.
 */
package com.pellerel.velodroidlib.utils;

import android.app.Activity;
import android.content.Intent;

import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;

/**
 * Shares a ride's text description through the apps that take plain text, with the ride's name
 * as the subject. The description is made by the caller, so the track itself is not read here.
 */
public class ShareHelper {

	private final Activity activity;
	private final String name;
	private final String description;

	public ShareHelper(Activity activity, String name, String description, MyTracksProviderUtils providerUtils,
			long trackId) {
		this.activity = activity;
		this.name = name;
		this.description = description;
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, description);
		// createChooser has the system show the app picker on every share, not a remembered
		// default app.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_track)));
	}
}
