/*
 * Builds Japanese text for sharing a finished ride. Unlike the English and French generators, the
 * sentence puts place names first and takes every connecting particle and the closing phrase from
 * string resources. The word order is therefore fixed by the code, while the wording comes from
 * the resources. The Facebook and Twitter methods append the credit and, when the
 * "VelodroidSettings" preference allows and the trip id is not -1, the trip link.
 */
package com.pellerel.velodroidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.Track;

/**
 * Generates ride descriptions in Japanese for sharing.
 */
public class JapaneseRideDescriptionGenerator extends RideDescriptionGenerator {
	/**
	 * @param track
	 *            the track for which to generate the description.
	 * @return the ride description
	 */
	@Override
	public String getRideDescriptionForFacebook(Track track, boolean metricUnits, Context context) {
		String rideDescription = getRideDescription(track, metricUnits, context);
		rideDescription += context.getString(R.string.description_generator_tracked_by);
		rideDescription += context.getString(R.string.app_name);
		rideDescription += context.getString(R.string.description_generator_on_android);

		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		Resources r = context.getResources();
		// Defaults to true, so an unset preference still adds the link.
		boolean useRWGpsLink = settings.getBoolean(r.getString(R.string.use_rwgps_link_for_share_key), true);
		// With id 12345 and the setting on, the result ends with the more string, the link prefix
		// and 12345; id -1 skips all three.
		if (useRWGpsLink && track.getRwgpsTripId() != -1L) {
			rideDescription += context.getString(R.string.description_generator_more);

			rideDescription += context.getString(R.string.rwgps_trip_link_prefix);
			rideDescription += track.getRwgpsTripId();
		}

		return rideDescription;
	}

	/**
	 * @param track
	 *            the track for which to generate the description.
	 * @return the ride description
	 */
	@Override
	public String getRideDescriptionForTwitter(Track track, boolean metricUnits, Context context) {
		// Same as the Facebook text except that the credit uses twitter_app_name.
		String rideDescription = getRideDescription(track, metricUnits, context);
		rideDescription += context.getString(R.string.description_generator_tracked_by);
		rideDescription += context.getString(R.string.twitter_app_name);
		rideDescription += context.getString(R.string.description_generator_on_android);

		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		Resources r = context.getResources();
		boolean useRWGpsLink = settings.getBoolean(r.getString(R.string.use_rwgps_link_for_share_key), true);
		if (useRWGpsLink && track.getRwgpsTripId() != -1L) {
			rideDescription += context.getString(R.string.description_generator_more);

			rideDescription += context.getString(R.string.rwgps_trip_link_prefix);
			rideDescription += track.getRwgpsTripId();
		}

		return rideDescription;
	}

	/**
	 * Gets a description of the ride.
	 * 
	 * @param track
	 *            the track for which to generate the description.
	 * @return the ride description
	 */
	private static String getRideDescription(Track track, boolean metricUnits, Context context) {
		String rideDescription;
		// Distance is treated as metres: 8000 gives 8.0 before formatting with the kilometre
		// string, or 8.0 times KM_TO_MI with the mile string.
		double distance = track.getStatistics().getTotalDistance();
		// The empty check comes first because two empty locations would also pass the equality
		// test below; neither location may be null.
		if (track.getStartLocation().equals("") && track.getStopLocation().equals("")) {
			// Neither location known: just the distance and the closing phrase.
			rideDescription = (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                 Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
									+ context.getString(R.string.description_generator_ride_finished);
		} else if (track.getStartLocation().equals(track.getStopLocation())) {
			// Loop: the start, the at particle, the distance, then the closing phrase.
			rideDescription = track.getStartLocation()
					+ context.getString(R.string.description_generator_at)
					+ (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
					Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
					+ context.getString(R.string.description_generator_ride_finished);
		} else if (!track.getStartLocation().equals("") && !track.getStopLocation().equals("")) {
			// Different non-empty locations are joined as start, from particle, stop, to particle,
			// then distance and closing phrase.
			rideDescription = track.getStartLocation()
					+ context.getString(R.string.description_generator_from)
					+ track.getStopLocation()
					+ context.getString(R.string.description_generator_to)
					+ (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
					Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
					+ context.getString(R.string.description_generator_ride_finished);
		} else if (track.getStartLocation().equals("")) {
			// Only the stop is known, so it is followed by the to particle.
			rideDescription = track.getStopLocation()
					+ context.getString(R.string.description_generator_to)
					+ (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
					Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
					+ context.getString(R.string.description_generator_ride_finished);
		} else {
			// Remaining case: only the start is known, followed by the from particle.
			rideDescription = track.getStartLocation()
					+ context.getString(R.string.description_generator_from)
					+ (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
					Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
					+ context.getString(R.string.description_generator_ride_finished);
		}
		return rideDescription;
	}
}
