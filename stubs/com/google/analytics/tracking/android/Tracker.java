// Stand-in for the analytics SDK's tracker (com.google.analytics.tracking.android.Tracker), which
// no registry serves: an analytics service is not rebuilt, so it records and sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void sendView(String screenName) {
	}

	public void sendException(String description, boolean fatal) {
	}
}
