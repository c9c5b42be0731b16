/*
 * Holds one ride's identity, texts, furthest point, upload id and point count, plus a
 * RideStatistics object with the measured values. The provider utilities map it to and from a
 * tracks row, field for field.
 */
package com.pellerel.velodroidlib.content;

import com.pellerel.velodroidlib.statistics.RideStatistics;

/**
 * A ride as stored in the tracks table. The id is -1 until the track is stored, the RideWithGPS
 * trip id is -1 until the ride is uploaded, and the texts are "" when unknown, never null.
 */
public class Track {

	/**
	 * While the id stays -1, no id is sent on insert, so the provider assigns one.
	 */
	private long id = -1L;
	private String name = "";
	private String description = "";
	private String category = "";
	private String startLocation = "";
	private String stopLocation = "";
	private double furthestLocLat;
	private double furthestLocLon;
	private long rwgpsTripId = -1L;
	private int numberOfPoints;
	/**
	 * Starts as an empty RideStatistics, so getStatistics returns null only after setStatistics is
	 * given null. The object is returned as is, so changes made through getStatistics change the
	 * track.
	 */
	private RideStatistics statistics = new RideStatistics();

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getStartLocation() {
		return startLocation;
	}
	public void setStartLocation(String startLocation) {
		// A null start location is stored as "", so the text written to the row is never null.
		this.startLocation = startLocation == null ? "" : startLocation;
	}
	public String getStopLocation() {
		return stopLocation;
	}
	public void setStopLocation(String stopLocation) {
		this.stopLocation = stopLocation == null ? "" : stopLocation;
	}
	/** The latitude of the point furthest from the start, in degrees. */
	public double getFurthestLocLat() {
		return furthestLocLat;
	}
	public void setFurthestLocLat(double latitude) {
		this.furthestLocLat = latitude;
	}
	/** The longitude of the point furthest from the start, in degrees. */
	public double getFurthestLocLon() {
		return furthestLocLon;
	}
	public void setFurthestLocLon(double longitude) {
		this.furthestLocLon = longitude;
	}
	public long getRwgpsTripId() {
		return rwgpsTripId;
	}
	public void setRwgpsTripId(long rwgpsTripId) {
		// createTrack also maps a NULL column to this -1.
		this.rwgpsTripId = rwgpsTripId;
	}
	public int getNumberOfPoints() {
		return numberOfPoints;
	}
	public void setNumberOfPoints(int numberOfPoints) {
		this.numberOfPoints = numberOfPoints;
	}
	public RideStatistics getStatistics() {
		return statistics;
	}
	public void setStatistics(RideStatistics statistics) {
		this.statistics = statistics;
	}
}
