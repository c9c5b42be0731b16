/*
 * Checks RideStatisticsBuilder's bookkeeping with a null context: refusing fixes when paused,
 * distance and moving time over moving fixes, elevation gain, latitude bounds, and the static
 * isValidSpeed limits. Every addLocation passes true as its last argument, so no web lookup is
 * involved.
 */
package com.pellerel.velodroidlib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fixes are fed as restored ones, which start no elevation web lookup. */
@RunWith(RobolectricTestRunner.class)
public class RideStatisticsBuilderTest {

	private static Location fix(double latitude, long time, float speed, double altitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(8.5);
		location.setTime(time);
		location.setSpeed(speed);
		location.setAltitude(altitude);
		return location;
	}

	@Test
	public void pausedBuilderRefusesFixes() {
		// Built from existing statistics with false, the builder takes no fixes.
		RideStatisticsBuilder restored = new RideStatisticsBuilder(null, new RideStatistics(), false);
		assertFalse(restored.addLocation(fix(47, 1000, 5, 0), 0, true));
		RideStatisticsBuilder builder = new RideStatisticsBuilder(null, 1000L, false);
		builder.pauseAt(5000);
		assertFalse(builder.addLocation(fix(47, 6000, 5, 0), 0, true));
		assertEquals(0, builder.getTotalLocationsAdded());
		// Total time runs from the start at 1000 to the pause at 5000.
		assertEquals(4000, builder.getStatistics().getTotalTime());
	}

	@Test
	public void distanceAndMovingTimeAddUpOverMovingFixesOnly() {
		RideStatisticsBuilder builder = new RideStatisticsBuilder(null, 0L, false);
		Location first = fix(47, 1000, 5, 0);
		Location moved = fix(47.001, 22000, 5, 0);
		Location last = fix(47.002, 42000, 5, 0);
		assertFalse("the first fix only seeds", builder.addLocation(first, 0, true));
		// Speed 0 adds no distance; its 1000 ms after the seed counts as idle.
		assertFalse("a stopped fix adds nothing", builder.addLocation(fix(47, 2000, 0, 0), 0, true));
		assertEquals(0, builder.getTotalDistance(), 0);
		assertEquals(1000, builder.getIdleTime());
		assertTrue(builder.addLocation(moved, 0, true));
		assertTrue(builder.addLocation(last, 0, true));
		assertEquals(first.distanceTo(moved) + moved.distanceTo(last), builder.getTotalDistance(), 1e-3);
		// Moving time 40000 runs from the stopped fix at 2000 to 42000, and total time 42000 from
		// the start at 0.
		assertEquals(40000, builder.getMovingTime());
		assertEquals(0, builder.getIdleTime());
		RideStatistics stats = builder.getStatistics();
		assertEquals(42000, stats.getTotalTime());
		// Top and bottom are latitudes × 1e6; the seed at 47 is not counted, so the bottom is
		// 47.001.
		assertEquals(47002000, stats.getTop());
		assertEquals(47001000, stats.getBottom());
		assertEquals(5, stats.getMaxSpeed(), 1e-6);
	}

	@Test
	public void restoredElevationGainIgnoresRisesOfTenMetresOrMore() {
		RideStatisticsBuilder builder = new RideStatisticsBuilder(null, 0L, false);
		// The first altitude only seeds, so counting starts at 105: +15 is ignored, then +5 and +5
		// give 10; the minimum is 105.
		double[] altitudes = { 100, 105, 120, 125, 130, 129 };
		for (int i = 0; i < altitudes.length; i++) {
			builder.addLocation(fix(47 + i * 0.001, 1000 * (i + 1), 5, altitudes[i]), 0, true);
		}
		RideStatistics stats = builder.getStatistics();
		assertEquals(10, stats.getTotalElevationGain(), 1e-9);
		assertEquals(130, stats.getMaxElevation(), 0);
		assertEquals(105, stats.getMinElevation(), 0);
	}

	@Test
	public void isValidSpeedBounds() {
		DoubleBuffer empty = new DoubleBuffer(3, 0.5, false);
		assertFalse(RideStatisticsBuilder.isValidSpeed(1000, 0, 0, 0, empty));
		// Zero speed fails and the upper bound lies between 127 and 128.5.
		assertFalse(RideStatisticsBuilder.isValidSpeed(1000, 128.5, 0, 128.5, empty));
		assertTrue(RideStatisticsBuilder.isValidSpeed(1000, 127, 0, 127, empty));
		// With 0 in the fourth argument, 10 passes and 10.5 fails.
		assertTrue(RideStatisticsBuilder.isValidSpeed(1000, 10, 0, 0, empty));
		assertFalse(RideStatisticsBuilder.isValidSpeed(1000, 10.5, 0, 0, empty));
		DoubleBuffer full = new DoubleBuffer(3, 0.5, false);
		// The buffer is filled with three 1s, giving an average of 1.
		for (int i = 0; i < 3; i++) full.setNext(1);
		assertTrue(RideStatisticsBuilder.isValidSpeed(1000, 5, 0, 5, full));
		assertFalse("more than 10 times the average", RideStatisticsBuilder.isValidSpeed(100000, 10, 0, 10, full));
		assertFalse("too far from the average", RideStatisticsBuilder.isValidSpeed(10, 1.5, 0, 1.5, full));
	}
}
