/*
 * A plain mutable holder for three totals: ride time as a long, and ride distance and elevation
 * gain as doubles. All start at zero and are set without any checks.
 */
package com.pellerel.velodroidlib.content;

public class CumulativeStats {
	private long rideTime;
	private double rideDistance;
	private double elevationGain;

	public long getRideTime() {
		return rideTime;
	}
	public void setRideTime( long rdTime ) {
		rideTime = rdTime;
	}	
	
	public double getRideDistance() {
		return rideDistance;
	}
	public void setRideDistance( double rdDistance ) {
		rideDistance = rdDistance;
	}		
	public double getElevationGain() {
		return elevationGain;
	}
	public void setElevationGain( double elevGain ) {
		elevationGain = elevGain;
	}
}
