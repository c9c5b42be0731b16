package com.pellerel.velodroidlib;

import com.google.analytics.tracking.android.Tracker;

/**
 * An activity that provides an analytics tracker.
 *
 */
public interface TrackingActivity {
	/**
	 * May be null; RidesList checks before sending events.
	 */
	public Tracker getTracker();
}
