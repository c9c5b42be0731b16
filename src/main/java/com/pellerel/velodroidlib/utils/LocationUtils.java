package com.pellerel.velodroidlib.utils;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * utility methods to work with Location and GeoPoint classes.
 * 
 */
public class LocationUtils {
	/**
	 * Provides the distance from a point to a line segment.
	 * 
	 * @param point
	 *            the point to be measured
	 * @param start
	 *            the beginning of the line segment
	 * @param end
	 *            the end of the line segment
	 * 
	 * @return the distance from the point to the line segment.
	 */
	public static double distance(Location point, Location start, Location end) {
		// Endpoints at the same coordinates give a zero-length segment; returning early avoids
		// dividing by zero when computing u.
		if (start.getLatitude() == end.getLatitude() && start.getLongitude() == end.getLongitude()) {
			return end.distanceTo(point);
		}

		final double s0lat = point.getLatitude() * UnitConversions.TO_RADIANS;
		final double s0lng = point.getLongitude() * UnitConversions.TO_RADIANS;
		final double s1lat = start.getLatitude() * UnitConversions.TO_RADIANS;
		final double s1lng = start.getLongitude() * UnitConversions.TO_RADIANS;
		final double s2lat = end.getLatitude() * UnitConversions.TO_RADIANS;
		final double s2lng = end.getLongitude() * UnitConversions.TO_RADIANS;

		double s2s1lat = s2lat - s1lat;
		double s2s1lng = s2lng - s1lng;
		// u is the point's projection onto the segment as a fraction of its length, treating
		// radian coordinates as flat: 0 is start, 1 is end, 0.5 the midpoint.
		double u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng)
				/ (s2s1lat * s2s1lat + s2s1lng * s2s1lng);
		// Projections before start or past end are clamped to the nearer endpoint.
		if (u <= 0) {
			return point.distanceTo(start);
		}
		if (u >= 1) {
			return point.distanceTo(end);
		}

		// Both the point and the projected position are expressed as offsets from start in
		// degrees, and the distance is measured between those offsets.
		Location startClosePoint = new Location("");
		startClosePoint.setLatitude(point.getLatitude() - start.getLatitude());
		startClosePoint.setLongitude(point.getLongitude() - start.getLongitude());
		Location startEnd = new Location("");
		startEnd.setLatitude((end.getLatitude() - start.getLatitude()) * u);
		startEnd.setLongitude((end.getLongitude() - start.getLongitude()) * u);
		return startClosePoint.distanceTo(startEnd);
	}

	/**
	 * Determines if the GeoPoint specifies a plausible location.
	 * 
	 * @param geoPoint
	 *            the GeoPoint to be validated.
	 * @return an indication of plausibility.
	 */
	public static boolean isValidGeoPoint(GeoPoint geoPoint) {
		// GeoPoint holds microdegrees, so 45.5 degrees is 45500000; latitude must be strictly
		// under 90 degrees here, while isValidLocation accepts exactly 90.
		return Math.abs(geoPoint.getLatitudeE6()) < (90L * 1000000) && Math.abs(geoPoint.getLongitudeE6()) <= (180L * 1000000);
	}

	/**
	 * Determines if the Location specifies a plausible location.
	 * 
	 * @param location
	 *            the Location to be validated.
	 * @return an indication of plausibility.
	 */
	public static boolean isValidLocation(Location location) {
		return location != null && Math.abs(location.getLatitude()) <= 90.0 && Math.abs(location.getLongitude()) <= 180.0;
	}

	/**
	 * Converts GeoPoint (microdegrees as int) to Location (degrees as double).
	 * 
	 * @param geoPoint
	 *            the GeoPoint to convert.
	 * @return the Location.
	 */
	public static Location getLocation(GeoPoint geoPoint) {
		Location location = new Location("");
		location.setLatitude((double) geoPoint.getLatitudeE6() / 1000000);
		location.setLongitude((double) geoPoint.getLongitudeE6() / 1000000);
		return location;
	}

	/**
	 * Converts Location (degrees as double) to GeoPoint (microdegrees as int).
	 * 
	 * @param location
	 *            the Location to convert.
	 * @return the GeoPoint.
	 */
	public static GeoPoint getGeoPoint(Location location) {
		// The int cast truncates toward zero: 12.3456789 degrees becomes 12345678.
		return new GeoPoint((int) (location.getLatitude() * 1000000), (int) (location.getLongitude() * 1000000));
	}

	private LocationUtils() {} // this should not be instantiated
}
