// Stand-in for the analytics SDK's activity helper (com.google.analytics.tracking.android.EasyTracker),
// which no registry serves: screen starts and stops are ignored, and its tracker is the
// GoogleAnalytics default tracker, which sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return GoogleAnalytics.getInstance(null).getDefaultTracker();
	}

	/**
	 * Ignored here; the SDK's EasyTracker reads its configuration through this context.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
