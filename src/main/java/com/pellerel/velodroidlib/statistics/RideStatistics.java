/*
 * Holds one ride's values as plain fields: set methods replace a value, add methods accumulate
 * into it, and the update methods widen a minimum and maximum pair with a new sample. Only the
 * average moving speed is computed rather than stored, from distance and moving time.
 */
package com.pellerel.velodroidlib.statistics;

/**
 * The statistics of one ride: times in milliseconds, distances and elevations in metres, speeds
 * in metres per second, latitude and longitude extremities in microdegrees. The elevation and
 * grade extremities start at infinity (max at Double.NEGATIVE_INFINITY) until a value is seen.
 */
public class RideStatistics {

	/**
	 * -1 marks a time that has not been set.
	 */
	private long startTime = -1L;
	private long stopTime = -1L;
	private long totalTime;
	private long movingTime;
	private double totalDistance;
	private double totalElevationGain;
	private double currentSpeed;
	private double maxSpeed;
	private double currentElevation;
	private double minElevation = Double.POSITIVE_INFINITY;
	private double maxElevation = Double.NEGATIVE_INFINITY;
	private double currentGrade;
	private double minGrade = Double.POSITIVE_INFINITY;
	private double maxGrade = Double.NEGATIVE_INFINITY;
	/**
	 * The bounds start at the opposite ends of the int range, so the first update sets both sides
	 * of a pair: a first latitude of 45.5 makes top and bottom 45500000.
	 */
	private int top = Integer.MIN_VALUE;
	private int bottom = Integer.MAX_VALUE;
	private int left = Integer.MAX_VALUE;
	private int right = Integer.MIN_VALUE;
	private int network_elevation;
	private long initPointsCount;

	public RideStatistics() {
	}

	/**
	 * Copies every field, so the copy can change without touching the source.
	 */
	public RideStatistics(RideStatistics other) {
		startTime = other.startTime;
		stopTime = other.stopTime;
		totalTime = other.totalTime;
		movingTime = other.movingTime;
		totalDistance = other.totalDistance;
		totalElevationGain = other.totalElevationGain;
		currentSpeed = other.currentSpeed;
		maxSpeed = other.maxSpeed;
		currentElevation = other.currentElevation;
		minElevation = other.minElevation;
		maxElevation = other.maxElevation;
		currentGrade = other.currentGrade;
		minGrade = other.minGrade;
		maxGrade = other.maxGrade;
		top = other.top;
		bottom = other.bottom;
		left = other.left;
		right = other.right;
		network_elevation = other.network_elevation;
		initPointsCount = other.initPointsCount;
	}

	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getStopTime() { return stopTime; }
	public void setStopTime(long stopTime) { this.stopTime = stopTime; }
	public long getTotalTime() { return totalTime; }
	public void setTotalTime(long totalTime) { this.totalTime = totalTime; }
	public long getMovingTime() { return movingTime; }
	public void setMovingTime(long movingTime) { this.movingTime = movingTime; }
	/**
	 * Moving time accumulates in milliseconds, one interval per call.
	 */
	public void addMovingTime(long time) { movingTime += time; }
	public double getTotalDistance() { return totalDistance; }
	public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }
	public void addTotalDistance(double distance) { totalDistance += distance; }
	public double getTotalElevationGain() { return totalElevationGain; }
	public void setTotalElevationGain(double gain) { this.totalElevationGain = gain; }
	public void addTotalElevationGain(double gain) { totalElevationGain += gain; }

	/** Distance over moving time in metres per second, 0 before any moving time. */
	public double getAverageMovingSpeed() {
		// 12000 m over 2400000 ms gives 12000 / 2400 = 5 m/s; dividing by 1000.0 keeps the
		// fractional seconds.
		return movingTime > 0 ? totalDistance / (movingTime / 1000.0) : 0;
	}

	public double getCurrentSpeed() { return currentSpeed; }
	public void setCurrentSpeed(double speed) { this.currentSpeed = speed; }
	public double getMaxSpeed() { return maxSpeed; }
	public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }
	/**
	 * Only the maximum is kept. Because it starts at 0, a negative speed never lowers it, and the
	 * current speed is set separately.
	 */
	public void updateSpeedExtremities(double speed) { maxSpeed = Math.max(maxSpeed, speed); }

	public double getCurrentElevation() { return currentElevation; }
	public void setCurrentElevation(double elevation) { this.currentElevation = elevation; }
	public double getMinElevation() { return minElevation; }
	public void setMinElevation(double elevation) { this.minElevation = elevation; }
	public double getMaxElevation() { return maxElevation; }
	public void setMaxElevation(double elevation) { this.maxElevation = elevation; }
	public void updateElevationExtremities(double elevation) {
		// Since the bounds start at infinity, the first elevation sets both the minimum and the
		// maximum.
		minElevation = Math.min(minElevation, elevation);
		maxElevation = Math.max(maxElevation, elevation);
	}

	public double getCurrentGrade() { return currentGrade; }
	public void setCurrentGrade(double grade) { this.currentGrade = grade; }
	public double getMinGrade() { return minGrade; }
	public void setMinGrade(double grade) { this.minGrade = grade; }
	public double getMaxGrade() { return maxGrade; }
	public void setMaxGrade(double grade) { this.maxGrade = grade; }
	public void updateGradeExtremities(double grade) {
		minGrade = Math.min(minGrade, grade);
		maxGrade = Math.max(maxGrade, grade);
	}

	/** The northernmost latitude seen, in microdegrees. */
	public int getTop() { return top; }
	/** The southernmost latitude seen, in microdegrees. */
	public int getBottom() { return bottom; }
	/** The westernmost longitude seen, in microdegrees. */
	public int getLeft() { return left; }
	/** The easternmost longitude seen, in microdegrees. */
	public int getRight() { return right; }

	/** Sets the extremities, in microdegrees. */
	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void updateLatitudeExtremities(double latitude) {
		// The cast truncates toward zero, so 45.1234567 gives 45123456. Any real latitude, times
		// 1E6, stays well inside the int range.
		int microDegrees = (int) (latitude * 1E6);
		top = Math.max(top, microDegrees);
		bottom = Math.min(bottom, microDegrees);
	}

	public void updateLongitudeExtremities(double longitude) {
		// Longitude is truncated the same way; ±180 becomes ±180000000, which fits in an int.
		int microDegrees = (int) (longitude * 1E6);
		right = Math.max(right, microDegrees);
		left = Math.min(left, microDegrees);
	}

	/** 1 when the current elevation came from the elevation web service, else 0. */
	public int getNetwork_elevation() { return network_elevation; }
	public void setNetwork_elevation(int network_elevation) { this.network_elevation = network_elevation; }

	/** The number of fixes it took to fill the elevation buffers at the start of the ride. */
	public long getInitPointsCount() { return initPointsCount; }
	public void setInitPointsCount(long count) { this.initPointsCount = count; }

	@Override
	public String toString() {
		// Lists only the times, distance, elevation gain and maximum speed.
		return "start " + startTime + ", stop " + stopTime + ", total time " + totalTime
				+ ", moving time " + movingTime + ", distance " + totalDistance
				+ ", elevation gain " + totalElevationGain + ", max speed " + maxSpeed;
	}
}
