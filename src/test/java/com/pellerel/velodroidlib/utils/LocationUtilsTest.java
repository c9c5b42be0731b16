/*
 * Robolectric tests for LocationUtils. They check the distance from a point to the segment between
 * two Locations against Location.distanceTo to the expected nearest point. They also check the
 * latitude and longitude validity rules, and the conversion between Location and microdegree
 * GeoPoint. The at() helper builds Locations with only latitude and longitude set, so no other
 * field affects the results.
 */
package com.pellerel.velodroidlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

	private static Location at(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void distanceToASegmentClampsToItsEnds() {
		Location start = at(0, 0);
		Location end = at(0, 0.01);
		// Beside the middle of the segment: the distance across to it.
		assertEquals(at(0.001, 0.005).distanceTo(at(0, 0.005)), LocationUtils.distance(at(0.001, 0.005), start, end), 1);
		// Before the start and past the end: the distance to that end.
		assertEquals(at(0, -0.01).distanceTo(start), LocationUtils.distance(at(0, -0.01), start, end), 0.001);
		assertEquals(at(0, 0.02).distanceTo(end), LocationUtils.distance(at(0, 0.02), start, end), 0.001);
		// A segment of no length: the distance to its point.
		assertEquals(at(0.01, 0).distanceTo(start), LocationUtils.distance(at(0.01, 0), start, at(0, 0)), 0.001);
		// Two fixes at the same place taken at different times.
		Location later = at(0, 0);
		// Only the time differs from start, so the segment still has zero length, and the expected
		// distance is the same as in the case just above.
		later.setTime(5000);
		assertEquals(at(0.01, 0).distanceTo(start), LocationUtils.distance(at(0.01, 0), start, later), 0.001);
	}

	@Test
	public void validityAndConversions() {
		// Latitude exactly 90 and longitude exactly -180 count as valid, 90.5 does not, and a null
		// Location gives false rather than throwing.
		assertTrue(LocationUtils.isValidLocation(at(90, -180)));
		assertFalse(LocationUtils.isValidLocation(at(90.5, 0)));
		assertFalse(LocationUtils.isValidLocation(null));
		// For GeoPoints a latitude of 90000000 microdegrees is rejected, while -89999999 together
		// with a longitude of exactly 180000000 is accepted, so the latitude limit here differs
		// from the Location check above.
		assertFalse(LocationUtils.isValidGeoPoint(new GeoPoint(90000000, 0)));
		assertTrue(LocationUtils.isValidGeoPoint(new GeoPoint(-89999999, 180000000)));

		GeoPoint point = LocationUtils.getGeoPoint(at(12.3456789, -7.5));
		// 12.3456789° becomes 12345678, not 12345679, so the conversion truncates beyond six
		// decimals instead of rounding.
		assertEquals(12345678, point.getLatitudeE6());
		assertEquals(-7500000, point.getLongitudeE6());
		// Converting back gives 12.345678, so a round trip keeps only microdegree precision.
		assertEquals(12.345678, LocationUtils.getLocation(point).getLatitude(), 1e-9);
	}
}
