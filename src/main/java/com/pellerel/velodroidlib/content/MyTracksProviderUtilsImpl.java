/*
 * Implements the ride store on the ContentResolver. Every method builds a query, insert, update or
 * delete against URIs under the provider's authority, and converts between cursor rows or
 * ContentValues and Track and ExtendedLocation objects. Coordinates are stored as integer
 * microdegrees and scaled on the way in and out. Each read closes its cursor before returning,
 * except the location iterator, which hands its cursor to the caller to close. Cumulative totals
 * and personal records are computed in Java over the rows read.
 */
package com.pellerel.velodroidlib.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.statistics.RideStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * MyTracksProviderUtils over the ContentResolver, at the provider of R.string.database_authority.
 */
public class MyTracksProviderUtilsImpl implements MyTracksProviderUtils {

	private final ContentResolver resolver;
	private final Uri tracksUri;
	private final Uri pointsUri;
	private final Uri intervalsUri;
	private final Uri waypointsUri;

	public MyTracksProviderUtilsImpl(Context context) {
		resolver = context.getContentResolver();
		// Each table URI is this authority URI with the table's path segment appended.
		Uri base = Uri.parse("content://" + context.getString(R.string.database_authority));
		tracksUri = Uri.withAppendedPath(base, TracksColumns.PATH);
		pointsUri = Uri.withAppendedPath(base, TrackPointsColumns.PATH);
		intervalsUri = Uri.withAppendedPath(base, IntervalsColumns.PATH);
		waypointsUri = Uri.withAppendedPath(base, "waypoints");
	}

	/**
	 * Turns ids and times into the string selection arguments the resolver takes; args(3, 7) gives
	 * {"3", "7"}.
	 */
	private static String[] args(long... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) args[i] = Long.toString(values[i]);
		return args;
	}

	/**
	 * A SQL NULL text column reads as "", keeping Track's rule that its texts are never null.
	 */
	private static String text(Cursor c, String column) {
		String value = c.getString(c.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}

	/**
	 * getColumnIndexOrThrow fails with IllegalArgumentException when a column is missing, instead
	 * of reading index -1.
	 */
	private static long lng(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static double dbl(Cursor c, String column) {
		return c.getDouble(c.getColumnIndexOrThrow(column));
	}

	@Override
	public Track createTrack(Cursor c) {
		Track track = new Track();
		track.setId(lng(c, TracksColumns._ID));
		track.setName(text(c, TracksColumns.NAME));
		track.setDescription(text(c, TracksColumns.DESCRIPTION));
		track.setCategory(text(c, TracksColumns.CATEGORY));
		track.setStartLocation(text(c, TracksColumns.STARTLOCATION));
		track.setStopLocation(text(c, TracksColumns.STOPLOCATION));
		track.setFurthestLocLat(dbl(c, TracksColumns.FURTHESTLAT));
		track.setFurthestLocLon(dbl(c, TracksColumns.FURTHESTLON));
		// A NULL trip id maps to -1, the Track default; reading the column with getLong would not
		// give -1.
		track.setRwgpsTripId(c.isNull(c.getColumnIndexOrThrow(TracksColumns.RWGPSTRIPID)) ? -1L : lng(c, TracksColumns.RWGPSTRIPID));
		track.setNumberOfPoints((int) lng(c, TracksColumns.NUMPOINTS));
		RideStatistics stats = track.getStatistics();
		stats.setStartTime(lng(c, TracksColumns.STARTTIME));
		stats.setStopTime(lng(c, TracksColumns.STOPTIME));
		stats.setTotalTime(lng(c, TracksColumns.TOTALTIME));
		stats.setMovingTime(lng(c, TracksColumns.MOVINGTIME));
		stats.setTotalDistance(dbl(c, TracksColumns.TOTALDISTANCE));
		stats.setTotalElevationGain(dbl(c, TracksColumns.ELEVATIONGAIN));
		stats.setCurrentSpeed(dbl(c, TracksColumns.CURRENTSPEED));
		stats.setMaxSpeed(dbl(c, TracksColumns.MAXSPEED));
		stats.setCurrentElevation(dbl(c, TracksColumns.CURRENTELEVATION));
		stats.setMinElevation(dbl(c, TracksColumns.MINELEVATION));
		stats.setMaxElevation(dbl(c, TracksColumns.MAXELEVATION));
		stats.setCurrentGrade(dbl(c, TracksColumns.CURRENTGRADE));
		stats.setMinGrade(dbl(c, TracksColumns.MINGRADE));
		stats.setMaxGrade(dbl(c, TracksColumns.MAXGRADE));
		// The arguments go in the order left, top, right, bottom, which is the order trackValues
		// reads back through getLeft, getTop, getRight and getBottom. The values are microdegree
		// integers.
		stats.setBounds((int) lng(c, TracksColumns.MINLON), (int) lng(c, TracksColumns.MAXLAT),
				(int) lng(c, TracksColumns.MAXLON), (int) lng(c, TracksColumns.MINLAT));
		stats.setNetwork_elevation((int) lng(c, TracksColumns.NETWORK_ELEVATION));
		stats.setInitPointsCount(lng(c, TracksColumns.INITPOINTS));
		return track;
	}

	private static ContentValues trackValues(Track track) {
		ContentValues values = new ContentValues();
		// An unsaved track (id -1) sends no id, so the provider assigns one on insert; a stored id
		// is sent, so an insert keeps it and an update writes the same id back.
		if (track.getId() >= 0) values.put(TracksColumns._ID, track.getId());
		values.put(TracksColumns.NAME, track.getName());
		values.put(TracksColumns.DESCRIPTION, track.getDescription());
		values.put(TracksColumns.CATEGORY, track.getCategory());
		values.put(TracksColumns.STARTLOCATION, track.getStartLocation());
		values.put(TracksColumns.STOPLOCATION, track.getStopLocation());
		values.put(TracksColumns.FURTHESTLAT, track.getFurthestLocLat());
		values.put(TracksColumns.FURTHESTLON, track.getFurthestLocLon());
		values.put(TracksColumns.RWGPSTRIPID, track.getRwgpsTripId());
		values.put(TracksColumns.NUMPOINTS, track.getNumberOfPoints());
		RideStatistics stats = track.getStatistics();
		values.put(TracksColumns.STARTTIME, stats.getStartTime());
		values.put(TracksColumns.STOPTIME, stats.getStopTime());
		values.put(TracksColumns.TOTALTIME, stats.getTotalTime());
		values.put(TracksColumns.MOVINGTIME, stats.getMovingTime());
		values.put(TracksColumns.TOTALDISTANCE, stats.getTotalDistance());
		values.put(TracksColumns.ELEVATIONGAIN, stats.getTotalElevationGain());
		values.put(TracksColumns.CURRENTSPEED, stats.getCurrentSpeed());
		values.put(TracksColumns.MAXSPEED, stats.getMaxSpeed());
		values.put(TracksColumns.CURRENTELEVATION, stats.getCurrentElevation());
		values.put(TracksColumns.MINELEVATION, stats.getMinElevation());
		values.put(TracksColumns.MAXELEVATION, stats.getMaxElevation());
		values.put(TracksColumns.CURRENTGRADE, stats.getCurrentGrade());
		values.put(TracksColumns.MINGRADE, stats.getMinGrade());
		values.put(TracksColumns.MAXGRADE, stats.getMaxGrade());
		// The bounds go back to the same columns that createTrack reads them from, so they survive
		// a write followed by a read unchanged.
		values.put(TracksColumns.MINLAT, stats.getBottom());
		values.put(TracksColumns.MAXLAT, stats.getTop());
		values.put(TracksColumns.MINLON, stats.getLeft());
		values.put(TracksColumns.MAXLON, stats.getRight());
		values.put(TracksColumns.NETWORK_ELEVATION, stats.getNetwork_elevation());
		values.put(TracksColumns.INITPOINTS, stats.getInitPointsCount());
		return values;
	}

	@Override
	public ExtendedLocation createLocation(Cursor c) {
		// Builds a fresh ExtendedLocation from the default factory for each row.
		return fillLocation(c, DEFAULT_LOCATION_FACTORY.createLocation());
	}

	private static ExtendedLocation fillLocation(Cursor c, ExtendedLocation location) {
		// The columns hold integer microdegrees: 45123456 becomes 45.123456 degrees.
		location.setLatitude(lng(c, TrackPointsColumns.LATITUDE) / 1E6);
		location.setLongitude(lng(c, TrackPointsColumns.LONGITUDE) / 1E6);
		location.setAltitude(dbl(c, TrackPointsColumns.ALTITUDE));
		location.setBearing((float) dbl(c, TrackPointsColumns.BEARING));
		location.setTime(lng(c, TrackPointsColumns.TIME));
		location.setAccuracy((float) dbl(c, TrackPointsColumns.ACCURACY));
		location.setSpeed((float) dbl(c, TrackPointsColumns.SPEED));
		location.setGrade(dbl(c, TrackPointsColumns.GRADE));
		location.setNetwork_elevation((int) lng(c, TrackPointsColumns.NETWORK_ELEVATION));
		return location;
	}

	private static ContentValues pointValues(Location location, long trackId) {
		ContentValues values = new ContentValues();
		values.put(TrackPointsColumns.TRACKID, trackId);
		// Degrees are rounded to the nearest microdegree: 45.1234567 is stored as 45123457.
		values.put(TrackPointsColumns.LATITUDE, Math.round(location.getLatitude() * 1E6));
		values.put(TrackPointsColumns.LONGITUDE, Math.round(location.getLongitude() * 1E6));
		values.put(TrackPointsColumns.ALTITUDE, location.getAltitude());
		values.put(TrackPointsColumns.BEARING, location.getBearing());
		values.put(TrackPointsColumns.TIME, location.getTime());
		values.put(TrackPointsColumns.ACCURACY, location.getAccuracy());
		values.put(TrackPointsColumns.SPEED, location.getSpeed());
		// Only an ExtendedLocation carries grade, power and network elevation; for a plain
		// Location those columns are left out of the values.
		if (location instanceof ExtendedLocation) {
			ExtendedLocation extended = (ExtendedLocation) location;
			values.put(TrackPointsColumns.GRADE, extended.getGrade());
			values.put(TrackPointsColumns.POWER, extended.getPower());
			values.put(TrackPointsColumns.NETWORK_ELEVATION, extended.getNetwork_elevation());
		}
		return values;
	}

	@Override
	public Uri insertTrack(Track track) {
		return resolver.insert(tracksUri, trackValues(track));
	}

	@Override
	public Uri insertTrackPoint(Location location, long trackId) {
		return resolver.insert(pointsUri, pointValues(location, trackId));
	}

	@Override
	public void updateTrack(Track track) {
		// Every column is rewritten, not only the changed ones, because trackValues always fills
		// them all.
		resolver.update(ContentUris.withAppendedId(tracksUri, track.getId()), trackValues(track), null, null);
	}

	@Override
	public void updateTrackPoint(Location location, long trackId, Track track, long pointId) {
		resolver.update(ContentUris.withAppendedId(pointsUri, pointId), pointValues(location, trackId), null, null);
	}

	@Override
	public Track getTrack(long id) {
		// The id is appended to the tracks URI; an empty cursor gives null.
		Cursor c = resolver.query(ContentUris.withAppendedId(tracksUri, id), null, null, null, null);
		try {
			return c.moveToFirst() ? createTrack(c) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public long getLastTrackId() {
		Cursor c = resolver.query(tracksUri, new String[] { TracksColumns._ID },
				"_id = (SELECT MAX(_id) FROM tracks)", null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0L;
		} finally {
			c.close();
		}
	}

	@Override
	public int getTrackCount() {
		Cursor c = resolver.query(tracksUri, new String[] { TracksColumns._ID }, null, null, null);
		try {
			// Counts the rows by fetching only the id column of every track.
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Reads whole rows (null projection) in the given SQL order and converts each one with
	 * createTrack.
	 */
	private List<Track> getTracks(String sortOrder) {
		List<Track> tracks = new ArrayList<Track>();
		Cursor c = resolver.query(tracksUri, null, null, null, sortOrder);
		try {
			while (c.moveToNext()) tracks.add(createTrack(c));
		} finally {
			c.close();
		}
		return tracks;
	}

	@Override
	public List<Track> getAllTracksOrderedByTime() {
		return getTracks(TracksColumns.STARTTIME + " DESC");
	}

	@Override
	public void deleteTrack(long id) {
		// The track's points and waypoints are removed before the track row itself.
		resolver.delete(pointsUri, TrackPointsColumns.TRACKID + " = ?", args(id));
		resolver.delete(waypointsUri, TrackPointsColumns.TRACKID + " = ?", args(id));
		resolver.delete(ContentUris.withAppendedId(tracksUri, id), null, null);
	}

	@Override
	public void deleteAllTracks() {
		// With null selections, each delete clears its whole table.
		resolver.delete(pointsUri, null, null);
		resolver.delete(waypointsUri, null, null);
		resolver.delete(tracksUri, null, null);
	}

	@Override
	public RideStatistics getCumulativeStatsForDuration(long start, long end) {
		Cursor c = resolver.query(tracksUri,
				new String[] { TracksColumns.TOTALDISTANCE, TracksColumns.MOVINGTIME, TracksColumns.ELEVATIONGAIN },
				TracksColumns.STARTTIME + " >= ? AND " + TracksColumns.STARTTIME + " < ?", args(start, end), null);
		try {
			// Null rather than zeroed statistics tells callers that the period had no rides.
			if (c.getCount() == 0) return null;
			RideStatistics sum = new RideStatistics();
			while (c.moveToNext()) {
				// Columns are read by their position in the projection: 0 is distance, 1 is moving
				// time, 2 is elevation gain.
				sum.addTotalDistance(c.getDouble(0));
				sum.addMovingTime(c.getLong(1));
				sum.addTotalElevationGain(c.getDouble(2));
			}
			return sum;
		} finally {
			c.close();
		}
	}

	/**
	 * Each record is the first ride, in id order, with the largest value; a value of 0 or less
	 * sets no record, so a record with no ride keeps value and id 0.
	 */
	@Override
	public PersonalRecord getPersonalRecord() {
		PersonalRecord record = new PersonalRecord();
		// Tracks come in id order and the comparisons are strict, so ties keep the earlier ride:
		// two 50 km rides with ids 3 and 8 give the record to 3.
		for (Track track : getTracks(TracksColumns._ID)) {
			RideStatistics stats = track.getStatistics();
			long id = track.getId();
			if (stats.getTotalDistance() > record.getLongestRideDistance()) {
				record.setLongestRideDistance(stats.getTotalDistance());
				record.setLongestRideDistanceid(id);
			}
			if (stats.getMovingTime() > record.getLongestRideTime()) {
				record.setLongestRideTime(stats.getMovingTime());
				record.setLongestRideTimeid(id);
			}
			if (stats.getTotalElevationGain() > record.getBiggestClimb()) {
				record.setBiggestClimb(stats.getTotalElevationGain());
				record.setBiggestClimbid(id);
			}
			if (stats.getMaxSpeed() > record.getHighestSpeed()) {
				record.setHighestSpeed(stats.getMaxSpeed());
				record.setHighestSpeedid(id);
			}
			if (stats.getMaxElevation() > record.getHighestElevation()) {
				record.setHighestElevation(stats.getMaxElevation());
				record.setHighestElevationid(id);
			}
			if (stats.getMaxGrade() > record.getHighestGradient()) {
				record.setHighestGradient(stats.getMaxGrade());
				record.setHighestGradientid(id);
			}
		}
		return record;
	}

	@Override
	public ArrayList<Integer> getIntervals() {
		ArrayList<Integer> intervals = new ArrayList<Integer>();
		// Sorted by position, so the list comes back in the order updateIntervals wrote it.
		Cursor c = resolver.query(intervalsUri, new String[] { IntervalsColumns.DURATION }, null, null,
				IntervalsColumns.INTERVALID);
		try {
			while (c.moveToNext()) intervals.add(c.getInt(0));
		} finally {
			c.close();
		}
		return intervals;
	}

	@Override
	public void updateIntervals(ArrayList<Integer> intervals) {
		// Every stored interval is deleted first, so the table ends up holding exactly the new
		// list; an empty list leaves the table empty.
		resolver.delete(intervalsUri, null, null);
		for (int i = 0; i < intervals.size(); i++) {
			ContentValues values = new ContentValues();
			// The list index becomes the INTERVALID used for ordering: [60, 30] stores (0, 60) and
			// (1, 30).
			values.put(IntervalsColumns.INTERVALID, i);
			values.put(IntervalsColumns.DURATION, intervals.get(i));
			resolver.insert(intervalsUri, values);
		}
	}

	private ExtendedLocation getLocation(String selection, String[] selectionArgs) {
		Cursor c = resolver.query(pointsUri, null, selection, selectionArgs, null);
		try {
			return c.moveToFirst() ? createLocation(c) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public ExtendedLocation getLastLocation() {
		// The point with the largest id is taken as the one written last.
		return getLocation("_id = (SELECT MAX(_id) FROM trackpoints)", null);
	}

	@Override
	public ExtendedLocation getLastLocationOnTrack(long trackId) {
		// The track id restricts the sub-select, so the largest point id within that track is
		// chosen.
		return getLocation("_id = (SELECT MAX(_id) FROM trackpoints WHERE trackid = ?)", args(trackId));
	}

	@Override
	public LocationIterator getLocationIterator(long trackId, long startIndex, boolean descending,
			final LocationFactory factory) {
		// The sub-select orders the track's points by id and skips the first startIndex of them;
		// LIMIT -1 lifts the row cap so that OFFSET can apply. With 10 points and startIndex 4,
		// the fifth through tenth points are returned. The outer ORDER BY only sets the direction.
		final Cursor cursor = resolver.query(pointsUri, null,
				"_id IN (SELECT _id FROM trackpoints WHERE trackid = ? ORDER BY _id LIMIT -1 OFFSET ?)",
				args(trackId, startIndex), TrackPointsColumns._ID + (descending ? " DESC" : ""));
		return new LocationIterator() {
			// Stays -1 until next() has returned a point.
			private long locationId = -1L;

			@Override
			public boolean hasNext() {
				// Checks the cursor position without moving it, so hasNext can be called any
				// number of times; a closed cursor reports no more points.
				return !cursor.isClosed() && cursor.getPosition() + 1 < cursor.getCount();
			}

			@Override
			public ExtendedLocation next() {
				// A call past the end throws NoSuchElementException, as Iterator requires, instead
				// of returning a stale row.
				if (!hasNext() || !cursor.moveToNext()) throw new NoSuchElementException();
				locationId = lng(cursor, TrackPointsColumns._ID);
				return fillLocation(cursor, factory.createLocation());
			}

			@Override
			public long getLocationId() {
				return locationId;
			}

			@Override
			public void close() {
				// Once the cursor is closed, hasNext returns false from then on.
				cursor.close();
			}
		};
	}
}
