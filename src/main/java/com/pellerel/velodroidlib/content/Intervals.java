/*
 * Keeps interval values as Integers in a private list of its own and not in the ArrayList it
 * extends. addInterval appends to that private list, and size reports its count. The copy
 * constructor walks other's private list by index, so the new object holds the same values in the
 * same order.
 */
package com.pellerel.velodroidlib.content;

import android.util.Log;

import com.pellerel.velodroidlib.Constants;

import java.util.ArrayList;

public class Intervals extends ArrayList<Integer>{
	
	private ArrayList<Integer> intervals;
	
	/**
	 * Copies the elements of the other's private list one by one.
	 */
	public Intervals(Intervals other) {
		
		this.intervals = new ArrayList<Integer>();
		for (int i=0; i<other.size(); i++) {
			if (Constants.DEBUG) {
				Log.d("Velodroid", "Interval copy constructor:" + other.intervals.get(i));
			}
			intervals.add(other.intervals.get(i));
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
	
	/**
	 * Overrides the inherited size, so it counts only values added through addInterval.
	 */
	public int size() {
		return intervals.size();
	}
	

}
