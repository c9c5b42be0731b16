/*
 * Times a repeating sequence of intervals while a track is recorded, driven by repeated run calls
 * from TrackRecordingService. start resets the sequence and clock. Each run computes the
 * milliseconds left in the current interval and reports them to the service. When that reaches
 * zero or below, run optionally plays the alarm ringtone and sends an analytics event, advances to
 * the next interval and restarts its clock. At the end of the list it either wraps to the first
 * interval or stops for good, depending on the loop preference.
 */
package com.pellerel.velodroidlib.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.pellerel.velodroidlib.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class IntervalTrackerTask implements PeriodicTask {

	private long currentIntervalStartTime;
	/**
	 * Interval lengths in seconds, run in order; a null or empty list makes run do nothing.
	 */
	private ArrayList<Integer> intervalList;
	private int currentInterval;
	private long remainingInInterval;
	private boolean mute;
	private boolean loop;
	/**
	 * Once set, run returns at once, and start does not clear it.
	 */
	private boolean stop;
	private Context context;
	
	public IntervalTrackerTask(ArrayList<Integer>_intervalList) {
		intervalList = _intervalList;
		currentInterval = 0;
		remainingInInterval = 0;
		stop = false;
	}
	
	/**
	 * Mute and loop both default to true when the preferences hold no value. They are reloaded
	 * only when an interval expires.
	 */
	private void setIntervalsPreferences() {
		SharedPreferences settings =context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		mute =  settings.getBoolean(context.getString(R.string.intervals_mute_key), true);
		loop =  settings.getBoolean(context.getString(R.string.intervals_loop_key), true);
	}
	
	@Override
	public void start() {
		currentInterval = 0;
		currentIntervalStartTime = System.currentTimeMillis();
	}

	
	@Override
	public void run(TrackRecordingService service) {
		if ( stop ) return;
		if ( intervalList != null && intervalList.size() != 0 ) {
			// Seconds are turned into an end time in milliseconds. For example, an interval of 60
			// started at T, with the clock now at T+45000, gives 15000 left; at T+61000 it gives
			// -1000 and the interval expires.
			remainingInInterval = intervalList.get(currentInterval)*1000 + currentIntervalStartTime - System.currentTimeMillis();
			service.setRemainingInCurrentInterval(remainingInInterval);
			if ( remainingInInterval <= 0 ) {
				// TrackRecordingService is used as the Context here, both for the preferences,
				// ringtone and analytics lookups in this branch and later in tryPlaySound.
				context = service;
				setIntervalsPreferences();
				tryPlaySound();
				currentInterval++;
				service.setCurrentInterval(currentInterval);
				currentIntervalStartTime = System.currentTimeMillis();
				Tracker tracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
				if(tracker != null)  {
					tracker.sendEvent(
							context.getResources().getString(R.string.ga_category_ride),
							context.getResources().getString(R.string.ga_action_interval_timeout), 
							context.getResources().getString(R.string.ga_action_interval_timeout), 
							0L);
				}
				
			}
			// This can only be true just after an increment, when the preferences have already
			// been loaded. With the list [30, 60] and loop on, the second expiry reports 2 to the
			// service and then wraps to 0. With loop off the task stops instead.
			if ( currentInterval == intervalList.size() ) { 
				if ( loop ) {
					currentInterval = 0; 
				}
				else {
					stop = true;
				}
			}
		}
	}
	
	/**
	 * Sounds only when unmuted and a default alarm ringtone resolves; if there is none, it stays
	 * silent.
	 */
	private void tryPlaySound() {
		if ( !mute ) {
			Ringtone aRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
			if ( null != aRingtone ) {
				aRingtone.play();
			}
		}
		
	}

	@Override
	public void shutdown() {
	}

}
