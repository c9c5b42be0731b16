/*
 * Builds English text for sharing a finished ride. The private getRideDescription picks a sentence
 * from the track's start and stop locations and its distance. The Facebook and Twitter methods
 * append a credit built from string resources, differing only in which app-name resource they use.
 * They add a trip link when a preference allows it and the track has a trip id. Preferences are
 * read from the "VelodroidSettings" file on every call, so a changed setting applies at the next
 * share.
 */
package com.pellerel.velodroidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.Track;

/**
 * Generates ride descriptions in English for sharing.
 */
public class EnglishRideDescriptionGenerator extends RideDescriptionGenerator {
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

		// The preference defaults to true, so the link is added unless the user has turned it off.
		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		Resources r = context.getResources();
		boolean useRWGpsLink = settings.getBoolean(r.getString(R.string.use_rwgps_link_for_share_key), true);
		// A trip id of -1 means no linked trip; with id 12345 and the setting on, the text ends
		// with the more string, the link prefix and 12345.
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
		// getTotalDistance is treated as metres: metric output is distance / 1000 with the
		// kilometre string, and imperial output multiplies those kilometres by KM_TO_MI and uses
		// the mile string.
		double distance = track.getStatistics().getTotalDistance();
		// Branch order matters: the equality test below would also match two empty locations, so
		// the both-empty case is checked first. getStartLocation and getStopLocation must not
		// return null, since equals is called on them.
		if (track.getStartLocation().equals("") && track.getStopLocation().equals("")) {
			rideDescription = "Rode " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                          Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + ". ";
		} else if (track.getStartLocation().equals(track.getStopLocation())) {
			rideDescription = "Rode a " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                          Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
									+ " loop from " + track.getStartLocation() + ". ";
		} else if (!track.getStartLocation().equals("") && !track.getStopLocation().equals("")) {
			rideDescription = "Rode " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                          Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
									+ " from " + track.getStartLocation() + " to " + track.getStopLocation() + ". ";
		} else if (track.getStartLocation().equals("")) {
			rideDescription = "Rode " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                          Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
									+ " to " + track.getStopLocation() + ". ";
		} else {
			// Remaining case: start set, stop empty.
			rideDescription = "Rode " + (metricUnits ? Constants.DISTANCE_FORMAT.format(distance / 1000.0) + context.getString(R.string.kilometre) :
			                                          Constants.DISTANCE_FORMAT.format(distance / 1000 * UnitConversions.KM_TO_MI) + context.getString(R.string.mile))
									+ " from " + track.getStartLocation() + ". ";
		}
		return rideDescription;
	}
}
