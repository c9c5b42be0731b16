package com.pellerel.velodroidlib.content;

import android.util.Log;

import com.pellerel.velodroidlib.Constants;

import java.util.ArrayList;

/**
 * Entries live in the private list, not in the inherited ArrayList storage. Only addInterval and
 * size see them.
 */
public class Intervals extends ArrayList<Integer>{
	
	private ArrayList<Integer> intervals;
	
	/**
	 * Copies the elements of I's private list one by one.
	 */
	public Intervals(Intervals I) {
		
		this.intervals = new ArrayList<Integer>();
		for (int i=0; i<I.size(); i++) {
			if (Constants.DEBUG) {
				Log.d("Velodroid", "Interval copy constructor:" + I.intervals.get(i));
			}
			intervals.add(I.intervals.get(i));
		}
		
	}

	public Intervals() {
		intervals = new ArrayList<Integer>();
	}

	public void addInterval (int interval) {
		if (Constants.DEBUG) {
			Log.d("Velodroid", "Creating an interval with an interval of:" + interval );
		}
		intervals.add(interval);
	}
	
	public int size() {
		return intervals.size();
	}
	

}
