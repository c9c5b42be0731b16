/*
 * Asks the geonames web service for the nearest place name and turns every failure, thrown or
 * empty, into an empty string, so callers never see an exception.
 */
package com.pellerel.velodroidlib.utils;

import android.util.Log;

import com.pellerel.velodroidlib.Constants;

import org.geonames.Toponym;
import org.geonames.WebService;

import java.util.List;

/**
 * Names places through the geonames client. Call it off the main thread: the lookup may go out to
 * the network.
 */
public class ReverseGeocoding {
	private static final String GEONAMES_USER = "sample_user";

	/** The name of the place nearest to the point, or "" when there is none or the lookup fails. */
	public static String doReverseGeocoding(double latitude, double longitude) {
		try {
			WebService.setUserName(GEONAMES_USER);
			List<Toponym> places = WebService.findNearbyPlaceName(latitude, longitude);
			// The first result is taken as the nearest. A null or empty list, or a null name,
			// falls through to the empty string.
			if (places != null && !places.isEmpty() && places.get(0).getName() != null) {
				return places.get(0).getName();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) Log.d("Velodroid", "Reverse geocoding failed", e);
		}
		return "";
	}
}
