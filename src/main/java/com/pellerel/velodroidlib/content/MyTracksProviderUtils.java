/*
 * Defines the storage contract for rides: tracks with their summary statistics, the GPS points of
 * each track, and the list of interval lengths, all reached through a content provider. Callers
 * get an instance from Factory.get, which builds a new implementation on every call. Points are
 * read through a LocationIterator, which fills objects made by a LocationFactory so that callers
 * choose the location type. The iterator holds an open query until it is closed.
 */
package com.pellerel.velodroidlib.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.pellerel.velodroidlib.statistics.RideStatistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes rides (tracks, their points and the intervals) through the app's content
 * provider. Get the implementation with Factory.get(context).
 */
public interface MyTracksProviderUtils {

	/** Walks the points of one track; close it when done. */
	interface LocationIterator extends Iterator<ExtendedLocation> {
		/** The id of the point that next() returned last. */
		long getLocationId();
		/**
		 * Must be called once the walk ends, even when it ends early, to release the query behind
		 * the iterator.
		 */
		void close();
	}

	/** Makes the locations that iterators fill. */
	interface LocationFactory {
		/**
		 * Called once for each point that next() returns.
		 */
		ExtendedLocation createLocation();
	}

	/**
	 * Makes plain ExtendedLocation objects with the provider name "gps"; used when a caller has no
	 * type of its own.
	 */
	LocationFactory DEFAULT_LOCATION_FACTORY = new LocationFactory() {
		@Override
		public ExtendedLocation createLocation() {
			return new ExtendedLocation("gps");
		}
	};

	/** A track from the current row of a tracks cursor. */
	Track createTrack(Cursor cursor);

	/** A location from the current row of a trackpoints cursor. */
	ExtendedLocation createLocation(Cursor cursor);

	/** Stores the track, under its own id when it has one (not -1); returns its URI. */
	Uri insertTrack(Track track);

	/** Stores a point of the given track; returns its URI. */
	Uri insertTrackPoint(Location location, long trackId);

	/** Writes every field of a stored track. */
	void updateTrack(Track track);

	/** Writes the location over the stored point pointId of the track. */
	void updateTrackPoint(Location location, long trackId, Track track, long pointId);

	/** The track, or null when there is none with that id. */
	Track getTrack(long id);

	/** The highest track id, 0 when there are no tracks. */
	long getLastTrackId();

	int getTrackCount();

	/** Every track, newest start first. */
	List<Track> getAllTracksOrderedByTime();

	/** Deletes the track with its points. */
	void deleteTrack(long id);

	/** Deletes every track and point. */
	void deleteAllTracks();

	/**
	 * The summed distance, moving time and elevation gain of the rides that start from start
	 * (included) to end (excluded), or null when there are none.
	 */
	RideStatistics getCumulativeStatsForDuration(long start, long end);

	/** The best rides: longest by distance and by moving time, biggest climb, fastest, highest, steepest. */
	PersonalRecord getPersonalRecord();

	/** The interval lengths in seconds, in order. */
	ArrayList<Integer> getIntervals();

	/** Replaces the stored intervals with these lengths in seconds. */
	void updateIntervals(ArrayList<Integer> intervals);

	/** The last point stored on any track, or null. */
	ExtendedLocation getLastLocation();

	/** The last point of the track, or null. */
	ExtendedLocation getLastLocationOnTrack(long trackId);

	/**
	 * The points of the track from the point at startIndex (0 is the track's first point), in
	 * stored order or, when descending, from the last one back to that point.
	 */
	LocationIterator getLocationIterator(long trackId, long startIndex, boolean descending,
			LocationFactory factory);

	class Factory {
		/**
		 * Returns a new instance on each call; it holds only the context's ContentResolver and
		 * URIs, so nothing is shared between instances.
		 */
		public static MyTracksProviderUtils get(Context context) {
			return new MyTracksProviderUtilsImpl(context);
		}
	}
}
