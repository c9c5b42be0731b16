/*
 * A mutable holder of personal bests, each value paired with a long id field: ride time and
 * distance, climb, gradient, speed, elevation and power. The twelve-argument constructor takes its
 * parameters in a different order from the fields: distance and its id come first, then time,
 * elevation gain, speed, elevation and grade. It never sets the power pair, which stays at 0.
 */
package com.pellerel.velodroidlib.content;

public class PersonalRecord {
	private long longestRideTime;
	private long longestRideTimeid;
	private double longestRideDistance;
	private long longestRideDistanceid;
	private double biggestClimb;
	private long biggestClimbid;
	private double highestGradient;
	private long highestGradientid;
	private double highestSpeed;
	private long highestSpeedid;
	private double highestElevation;
	private long highestElevationid;
	private double highestPower;
	private long highestPowerid;
	
	public PersonalRecord( ) {
	
	}
	
	/**
	 * Example: new PersonalRecord(42.5, 7, 3600, 9, ...) sets longestRideDistance to 42.5 with id
	 * 7, and longestRideTime to 3600 with id 9.
	 */
	public PersonalRecord( double lngstRideDistance, long lngstRideDistanceId, long lngstRideTime,
			long lngstRideTimeId, double hghstelevationGain, long hghstElevationGainId,
			double hghstSpeed, long hghstSpeedId, double hghstElevation, long hghstElevationId,
			double hghstGrade, long hghstGradeId ) {
		longestRideTime = lngstRideTime;
		longestRideTimeid = lngstRideTimeId;
		longestRideDistance = lngstRideDistance;
		longestRideDistanceid = lngstRideDistanceId;
		// Elevation gain is stored as biggestClimb; the separate highestElevation field holds the
		// peak elevation.
		biggestClimb = hghstelevationGain;
		biggestClimbid = hghstElevationGainId;
		// The grade pair comes last in the parameter list but is stored here, before speed and
		// elevation.
		highestGradient = hghstGrade;
		highestGradientid = hghstGradeId;
		highestSpeed = hghstSpeed;
		highestSpeedid = hghstSpeedId;
		highestElevation = hghstElevation;
		highestElevationid = hghstElevationId;
	}
	
	public long getLongestRideTime() {
		return longestRideTime;
	}
	public void setLongestRideTime(long rideTime) {
		this.longestRideTime = rideTime;
	}	
	public long getLongestRideTimeid() {
		return longestRideTimeid;
	}
	public void setLongestRideTimeid(long rideTimeid) {
		this.longestRideTimeid = rideTimeid;
	}	
	public double getLongestRideDistance() {
		return longestRideDistance;
	}
	public void setLongestRideDistance(double rideDistance) {
		this.longestRideDistance = rideDistance;
	}	
	public long getLongestRideDistanceid() {
		return longestRideDistanceid;
	}
	public void setLongestRideDistanceid(long rideDistanceid) {
		this.longestRideDistanceid = rideDistanceid;
	}			
	public double getBiggestClimb() {
		return biggestClimb;
	}
	public void setBiggestClimb( double biggestClimb ) {
		this.biggestClimb = biggestClimb;
	}
	
	public long getBiggestClimbid() {
		return biggestClimbid;
	}
	public void setBiggestClimbid( long biggestClimbid ) {
		this.biggestClimbid = biggestClimbid;
	}
	public double getHighestPower() {
		return highestPower;
	}
	public void setHighestPower( double highestPower ) {
		this.highestPower = highestPower;
	}	
	public long getHighestPowerid() {
		return highestPowerid;
	}
	public void setHighestPowerid( long highestPowerid ) {
		this.highestPowerid = highestPowerid;
	}
	public double getHighestGradient() {
		return highestGradient;
	}
	public void setHighestGradient( double highestGradient ) {
		this.highestGradient = highestGradient;
	}
	
	public long getHighestGradientid() {
		return highestGradientid;
	}
	public void setHighestGradientid( long highestGradientid ) {
		this.highestGradientid = highestGradientid;
	}
	public double getHighestSpeed() {
		return highestSpeed;
	}
	public long getHighestSpeedid() {
		return highestSpeedid;
	}
	public void setHighestSpeed(double speed) {
	 this.highestSpeed = speed;
	}
	public void setHighestSpeedid(long speedid) {
		 this.highestSpeedid = speedid;
		}
	public double getHighestElevation() {
		return highestElevation;
	}
	public long getHighestElevationid() {
		return highestElevationid;
	}	
	public void setHighestElevation(double elevation) {
		 this.highestElevation = elevation;
	}
	public void setHighestElevationid(long elevationid) {
		 this.highestElevationid = elevationid;
	}	
	/**
	 * Covers only time, distance, elevation gain and grade with their ids; speed, elevation and
	 * power are left out.
	 */
	public String toString()
	{
		// Each id follows its own value, so a reader of the log can match a best to its id.
		return "Ride Time:" + String.valueOf(getLongestRideTime()) + " id:" + String.valueOf(getLongestRideTimeid()) +
				"Ride Distance:" + String.valueOf(getLongestRideDistance()) + " id:" + String.valueOf(getLongestRideDistanceid()) +
				"Elevation Gain:" + String.valueOf(getBiggestClimb()) + " id:" + String.valueOf(getBiggestClimbid()) +
				"Max Grade:" + String.valueOf(getHighestGradient()) + " id:" + String.valueOf(getHighestGradientid());
	}
}
