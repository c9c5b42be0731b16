/*
 * Exercises MyTracksProviderUtils against the app's content provider under Robolectric: storing,
 * listing, updating and deleting tracks along with their points, personal records, totals over a
 * time window, the interval list, and the location iterator. The track helper sets only the
 * statistics a test checks; a zero maximum elevation or grade skips the extremity update, so the
 * stored value stays unset. The point helper derives time and altitude from the latitude, so one
 * number identifies a point in every check.
 */
package com.pellerel.velodroidlib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.location.Location;

import com.pellerel.velodroidlib.statistics.RideStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTracksProviderUtilsTest {

	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(RuntimeEnvironment.getApplication());

	private long track(long startTime, double distance, long movingTime, double gain, double maxSpeed,
			double maxElevation, double maxGrade) {
		Track track = new Track();
		RideStatistics stats = track.getStatistics();
		stats.setStartTime(startTime);
		stats.setTotalDistance(distance);
		stats.setMovingTime(movingTime);
		stats.setTotalElevationGain(gain);
		stats.setMaxSpeed(maxSpeed);
		// Skipped for zero, so an unset maximum elevation reads back as negative infinity.
		if (maxElevation > 0) stats.updateElevationExtremities(maxElevation);
		if (maxGrade > 0) stats.updateGradeExtremities(maxGrade);
		return ContentUris.parseId(utils.insertTrack(track));
	}

	private long point(long trackId, double latitude) {
		ExtendedLocation location = new ExtendedLocation("gps");
		location.setLatitude(latitude);
		location.setLongitude(8.5);
		location.setAltitude(400 + latitude);
		// A latitude of 47.1 gives time 47100 and altitude 447.1, as checked at the end of the
		// iterator test.
		location.setTime((long) (latitude * 1000));
		location.setGrade(0.04);
		location.setNetwork_elevation(1);
		return ContentUris.parseId(utils.insertTrackPoint(location, trackId));
	}

	/**
	 * Drains the iterator while collecting each point's id into ids, checks that grade and network
	 * elevation survive the round trip, then closes the iterator.
	 */
	private List<Double> latitudes(MyTracksProviderUtils.LocationIterator iterator, List<Long> ids) {
		List<Double> latitudes = new ArrayList<Double>();
		while (iterator.hasNext()) {
			ExtendedLocation location = iterator.next();
			latitudes.add(location.getLatitude());
			ids.add(iterator.getLocationId());
			assertEquals(0.04, location.getGrade(), 1e-9);
			assertEquals(1, location.getNetwork_elevation());
		}
		iterator.close();
		return latitudes;
	}

	@Test
	public void tracksAreStoredListedAndDeletedWithTheirPoints() {
		assertEquals(0, utils.getLastTrackId());
		// Start times are 2000, 3000 and 1000, while insertion order is a, b, c.
		long a = track(2000, 0, 0, 0, 0, 0, 0);
		long b = track(3000, 0, 0, 0, 0, 0, 0);
		long c = track(1000, 0, 0, 0, 0, 0, 0);
		point(a, 1);
		point(b, 2);
		point(b, 3);

		List<Long> order = new ArrayList<Long>();
		for (Track t : utils.getAllTracksOrderedByTime()) order.add(t.getId());
		// Listing orders by start time, newest first; getLastTrackId instead gives c, the last one
		// inserted.
		assertEquals(Arrays.asList(b, a, c), order);
		assertEquals(c, utils.getLastTrackId());
		assertEquals(3, utils.getTrackCount());

		Track stored = utils.getTrack(a);
		assertEquals("", stored.getStartLocation());
		assertEquals(-1L, stored.getRwgpsTripId());
		// A fresh track has an empty start location, RideWithGPS trip id -1 and maximum elevation
		// negative infinity.
		assertEquals(Double.NEGATIVE_INFINITY, stored.getStatistics().getMaxElevation(), 0);
		stored.setName("Loop");
		stored.setStopLocation("Zurich");
		stored.setRwgpsTripId(42);
		stored.getStatistics().updateLatitudeExtremities(47.5);
		utils.updateTrack(stored);
		stored = utils.getTrack(a);
		// A top latitude of 47.5 is stored as 47.5 × 1,000,000 = 47500000.
		assertEquals("Loop Zurich 42 47500000", stored.getName() + " " + stored.getStopLocation() + " "
				+ stored.getRwgpsTripId() + " " + stored.getStatistics().getTop());

		// Deleting a track removes its points too, so the last location left is a's point at
		// latitude 1.
		utils.deleteTrack(b);
		assertNull(utils.getTrack(b));
		assertFalse(utils.getLocationIterator(b, 0, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY).hasNext());
		assertEquals(1.0, utils.getLastLocation().getLatitude(), 1e-6);
		assertEquals(2, utils.getTrackCount());

		utils.deleteAllTracks();
		assertEquals(0, utils.getTrackCount());
		assertNull(utils.getLastLocation());
	}

	@Test
	public void personalRecordNamesTheBestRides() {
		// Longest distance is b (80 km), longest time a (7200000 ms), biggest climb c (800), top
		// speed b (15), highest elevation b (1200) and steepest grade c (0.12).
		long a = track(1, 50000, 7200000, 300, 12, 900, 0.08);
		long b = track(2, 80000, 6000000, 200, 15, 1200, 0.05);
		long c = track(3, 20000, 1000000, 800, 9, 700, 0.12);
		PersonalRecord record = utils.getPersonalRecord();
		assertEquals(80000, record.getLongestRideDistance(), 0);
		assertEquals(b, record.getLongestRideDistanceid());
		assertEquals(a, record.getLongestRideTimeid());
		assertEquals(c, record.getBiggestClimbid());
		assertEquals(b, record.getHighestSpeedid());
		assertEquals(b, record.getHighestElevationid());
		assertEquals(c, record.getHighestGradientid());
	}

	@Test
	public void cumulativeStatsSumTheRidesStartingInTheWindow() {
		// With no rides in the window the result is null, not a zero total.
		assertNull(utils.getCumulativeStatsForDuration(0, Long.MAX_VALUE));
		track(1000, 10000, 100, 50, 0, 0, 0);
		track(2000, 20000, 200, 60, 0, 0, 0);
		track(3000, 40000, 400, 70, 0, 0, 0);
		// The window includes its start and excludes its end: 1000 to 3000 sums the first two
		// rides, 10000 + 20000 = 30000 m, while 3000 to 3001 picks up only the third.
		RideStatistics sum = utils.getCumulativeStatsForDuration(1000, 3000);
		assertEquals(30000, sum.getTotalDistance(), 0);
		assertEquals(300, sum.getMovingTime());
		assertEquals(110, sum.getTotalElevationGain(), 0);
		assertEquals(40000, utils.getCumulativeStatsForDuration(3000, 3001).getTotalDistance(), 0);
		assertNull(utils.getCumulativeStatsForDuration(3001, 9000));
	}

	@Test
	public void intervalsRoundTripInOrder() {
		assertEquals(0, utils.getIntervals().size());
		// Each call replaces the whole stored list and keeps the order it was given.
		utils.updateIntervals(new ArrayList<Integer>(Arrays.asList(300, 60, 120)));
		assertEquals(Arrays.asList(300, 60, 120), utils.getIntervals());
		utils.updateIntervals(new ArrayList<Integer>(Arrays.asList(45)));
		assertEquals(Arrays.asList(45), utils.getIntervals());
	}

	@Test
	public void iteratorStartsAtTheIndexWithinItsTrack() {
		long a = track(1, 0, 0, 0, 0, 0, 0);
		long b = track(2, 0, 0, 0, 0, 0, 0);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 1; i <= 5; i++) {
			ids.add(point(a, 47 + i / 10.0));
			// Points of both tracks are inserted in turn, so a's points are not contiguous in the
			// table.
			point(b, 10 + i);
		}
		List<Long> seen = new ArrayList<Long>();
		assertEquals(Arrays.asList(47.3, 47.4, 47.5),
				latitudes(utils.getLocationIterator(a, 2, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY), seen));
		assertEquals(ids.subList(2, 5), seen);
		assertEquals(Arrays.asList(47.5, 47.4, 47.3, 47.2, 47.1),
				latitudes(utils.getLocationIterator(a, 0, true, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY), seen));
		assertEquals(47.5, utils.getLastLocationOnTrack(a).getLatitude(), 1e-6);
		// getLastLocation looks across all tracks, so it returns b's last point at latitude 15.
		assertEquals(15, utils.getLastLocation().getLatitude(), 1e-6);

		MyTracksProviderUtils.LocationIterator iterator =
				utils.getLocationIterator(a, 0, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
		Location first = iterator.next();
		assertEquals(47100L, first.getTime());
		assertEquals(447.1, first.getAltitude(), 1e-9);
		iterator.close();
		// After close the iterator reports no more points.
		assertFalse(iterator.hasNext());
	}
}
