/*
 * Builds Spanish share text for a finished ride. Both public methods start from the shared
 * getRideDescription sentence and then append a tracked-by credit; the Facebook text uses app_name
 * and the Twitter text uses twitter_app_name. They then append a link to the linked trip, but only
 * when the use_rwgps_link_for_share_key preference in "VelodroidSettings" is true (the default
 * when unset) and the track has a trip id other than -1. The ride sentence changes with which of
 * the start and stop location strings are empty.
 */
package com.pellerel.velodroidlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.Track;

public class SpanishRideDescriptionGenerator extends RideDescriptionGenerator {

	@Override public String getRideDescriptionForFacebook(Track currentTrack, boolean metric, Context context) {
		String description = getRideDescription(currentTrack, metric, context);
		description += context.getString(R.string.description_generator_tracked_by);
		description += context.getString(R.string.app_name);//no spaces to make logic easier
		description += context.getString(R.string.description_generator_on_android);//no spaces to make logic easier

		//if we're using rwGpsLink = true and a rwgpsLinks is available, point people to the linked site not the app site
		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		boolean useRWGpsLink = settings.getBoolean(context.getResources().getString(R.string.use_rwgps_link_for_share_key), true);
		// A trip id of -1 marks a track with no linked trip. The link is the
		// rwgps_trip_link_prefix string followed directly by the numeric id, so the prefix must
		// end exactly where the id begins.
		if ( useRWGpsLink && currentTrack.getRwgpsTripId() != -1) {
			description += context.getString(R.string.description_generator_more);
			description += context.getString(R.string.rwgps_trip_link_prefix) + currentTrack.getRwgpsTripId();
		}
		return description;
	}

	@Override public String getRideDescriptionForTwitter(Track currentTrack, boolean metric, Context context) {
		String description = getRideDescription(currentTrack, metric, context);
		description += context.getString(R.string.description_generator_tracked_by);
		description += context.getString(R.string.twitter_app_name);
		description += context.getString(R.string.description_generator_on_android);//no spaces to make logic easier

		//if we're using rwGpsLink = true and a rwgpsLinks is available, point people to the linked site not the app site
		SharedPreferences settings = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		boolean useRWGpsLink = settings.getBoolean(context.getResources().getString(R.string.use_rwgps_link_for_share_key), true);
		// This is the same check as in the Facebook text, so both outputs carry a link under the
		// same conditions.
		if ( useRWGpsLink && currentTrack.getRwgpsTripId() != -1) {
			description += context.getString(R.string.description_generator_more);
			description += context.getString(R.string.rwgps_trip_link_prefix) + currentTrack.getRwgpsTripId();
		}
		return description;
	}
	
	/**
	 * Picks one of five sentence shapes by testing the start and stop locations in a fixed order.
	 * The order matters: without the first test, the equality test would also catch two empty
	 * strings. Each shape ends with ". " so the credit that callers append follows after a space.
	 */
	private static String getRideDescription(Track currentTrack, boolean metric, Context context) {

		// Total distance is in metres. For example, 25000 gives 25 km when metric, or 25 ×
		// 0.621371192 ≈ 15.53 miles otherwise, before DISTANCE_FORMAT formats it.
		double distance = currentTrack.getStatistics().getTotalDistance();
		String description;

		/////////////////////////////////////////////////////////////////
		// Agregar una descripción específica para este idioma...
		// "... un paseo de 25 kilometros"
		/////////////////////////////////////////////////////////////////
		if (currentTrack.getStartLocation().equals("") 
				&& currentTrack.getStopLocation().equals("")) {
			description = 
				"Ha terminado un viaje de " + 
				(metric? 
						Constants.DISTANCE_FORMAT.format((distance/1000)) + context.getString(R.string.kilometre) :
							Constants.DISTANCE_FORMAT.format((distance/1000) * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + 
							". ";

		} else if (currentTrack.getStartLocation().equals(currentTrack.getStopLocation())) {

			// Reached only when both locations are the same non-empty string, so a loop ride names
			// its place once, after " de ".
			description = 
				"Ha terminado un viaje de " + 
				(metric? 
						Constants.DISTANCE_FORMAT.format((distance/1000)) + context.getString(R.string.kilometre) :
							Constants.DISTANCE_FORMAT.format((distance/1000) * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + 
							 " de " + currentTrack.getStartLocation() + 
							". ";

		} else if (!currentTrack.getStartLocation().equals("") && !currentTrack.getStopLocation().equals("")) {

			description = 
				"Ha terminado un viaje de " + 
				(metric? 
						Constants.DISTANCE_FORMAT.format((distance/1000)) + context.getString(R.string.kilometre) :
							Constants.DISTANCE_FORMAT.format((distance/1000) * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + 
							 " de " + currentTrack.getStartLocation() + " a " + currentTrack.getStopLocation() +
							". ";

		} else if (currentTrack.getStartLocation().equals("")) {

			// Here exactly one location is empty. An empty start leaves only the " a " phrase with
			// the stop location.
			description = 
				"Ha terminado un viaje de " + 
				(metric? 
						Constants.DISTANCE_FORMAT.format((distance/1000)) + context.getString(R.string.kilometre) :
							Constants.DISTANCE_FORMAT.format((distance/1000) * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + 
							" a " + currentTrack.getStopLocation() +
							". ";

		} else {

			// In the remaining case only the start is set, so only the " de " phrase with the
			// start location appears.
			description = 
				"Ha terminado un viaje de " + 
				(metric? 
						Constants.DISTANCE_FORMAT.format((distance/1000)) + context.getString(R.string.kilometre) :
							Constants.DISTANCE_FORMAT.format((distance/1000) * UnitConversions.KM_TO_MI) + context.getString(R.string.mile)) + 
							" de " + currentTrack.getStartLocation() +
							". ";
		}

		return description;
	}
}
