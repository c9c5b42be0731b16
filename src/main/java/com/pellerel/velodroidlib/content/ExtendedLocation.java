/*
 * A Location that also carries a grade and a network elevation; both are zero after either
 * constructor. Power is accepted but never stored, so getPower returns 0.
 */
package com.pellerel.velodroidlib.content;

import android.location.Location;
import android.util.Log;

import com.pellerel.velodroidlib.Constants;

public class ExtendedLocation extends Location {

	private double grade;
	private int network_elevation;
	
	
	public ExtendedLocation(String provider) {
		
		super(provider);
		this.grade = 0;
		this.network_elevation = 0;
	}


	/**
	 * Copies only the Location fields, so if l is itself an ExtendedLocation, its grade and
	 * network elevation are not carried over.
	 */
	public ExtendedLocation(Location l) {
		super(l);
		if (Constants.DEBUG) {
			Log.d("Velodroid", "Creating an ExtLoc from Loc, previous lat:" + l.getLatitude());
		}
		this.grade = 0;
		this.network_elevation = 0;
	}


	public void setGrade(double grade) {
		this.grade = grade;
	}
	
	public double getGrade(){
		return this.grade;
	}
	
	public void setPower(double power) {
	}
	
	public double getPower(){
		return 0;
	}
	
	@Override
	public void reset() {
		// Only grade is cleared here; network_elevation keeps its value.
		this.grade = 0;
		super.reset();
	}


	public int getNetwork_elevation() {
		return network_elevation;
	}


	public void setNetwork_elevation(int network_elevation) {
		this.network_elevation = network_elevation;
	}
	

}
