// Stand-in for the analytics SDK's entry point (com.google.analytics.tracking.android.GoogleAnalytics),
// which no registry serves: one instance with one tracker that sends nothing; it keeps the
// app's opt-out choice.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Tracker defaultTracker = new Tracker();
	private boolean appOptOut;

	/**
	 * The context is ignored here, whereas the SDK's version uses it to set itself up.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}
}
