/*
 * Builds French text for sharing a finished ride, in the same structure as the other language
 * generators. A private sentence builder is keyed on the track's start and stop locations.
 * Facebook and Twitter methods then add a credit from string resources and, when the
 * "VelodroidSettings" preference allows and the trip id is not -1, a trip link. The sentence
 * openings are French literals in the code, while the credit, unit names and link parts come from
 * resources.
 */
package com.pellerel.velodroidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.Track;

/**
 * Generates ride descriptions in French for sharing.
 */
public class FrenchRideDescriptionGenerator extends RideDescriptionGenerator {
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

		// A missing preference counts as true, so links are shared by default.
		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		Resources r = context.getResources();
		boolean useRWGpsLink = settings.getBoolean(r.getString(R.string.use_rwgps_link_for_share_key), true);
		// -1 marks a track with no linked trip, in which case the description stops after the
		// credit.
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
		// Matches the Facebook text except that the credit names twitter_app_name instead of
		// app_name.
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
	 * @param track the track for which to generate the description.
	 * @return the ride description
	 */
	private static String getRideDescription(Track track, boolean metricUnits, Context context) {
		String rideDescription;
		// Distance is handled as metres: 15500 becomes 15.5 before DISTANCE_FORMAT, and in
		// imperial mode those kilometres are multiplied by KM_TO_MI.
		double distance = track.getStatistics().getTotalDistance();
		// Both empty must be tested before the equality test, which would otherwise call two empty
		// locations a loop. Null locations would throw here because equals is called on them.
		if (track.getStartLocation().equals("") && track.getStopLocation().equals("")) {
			rideDescription = "Vient de terminer un trajet de " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) +
					context.getString(R.string.kilometre) : Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) +
					context.getString(R.string.mile)) + ". ";
		} else if (track.getStartLocation().equals(track.getStopLocation())) {
			// Equal non-empty locations are reported as a loop "autour de" the start.
			rideDescription = "Vient de terminer une boucle de " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) +
					context.getString(R.string.kilometre) : Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) +
					context.getString(R.string.mile)) + " autour de " + track.getStartLocation() + ". ";
		} else if (!track.getStartLocation().equals("") && !track.getStopLocation().equals("")) {
			// Different non-empty locations, e.g. Lyon and Nice, end the sentence with " entre
			// Lyon et Nice. ".
			rideDescription = "Vient de terminer un trajet de " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) +
					context.getString(R.string.kilometre) : Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) +
					context.getString(R.string.mile)) + " entre " + track.getStartLocation() + " et " + track.getStopLocation() + ". ";
		} else if (track.getStartLocation().equals("")) {
			// Start empty, stop set: unlike the other branches, this one takes its connecting
			// phrase from the ending_at resource rather than a literal.
			rideDescription = "Vient de terminer un trajet de " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) +
					context.getString(R.string.kilometre) : Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) +
					context.getString(R.string.mile)) + context.getString(R.string.ending_at) + track.getStopLocation() + ". ";
		} else {
			// Remaining case: start set, stop empty.
			rideDescription = "Vient de terminer un trajet de " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) +
					context.getString(R.string.kilometre) : Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) +
					context.getString(R.string.mile)) + " au départ de " + track.getStartLocation() + ". ";
		}
		return rideDescription;
	}
}
