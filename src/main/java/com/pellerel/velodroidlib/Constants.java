/*
 * Gathers app-wide constants and three lookups of web-service base URLs. DEBUG is checked before
 * debug log calls elsewhere in the app. Each URL method returns its system property when one is
 * set, and otherwise the built-in public address.
 */
package com.pellerel.velodroidlib;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Values shared by the whole app: the debug switch, the build variants, the free-ride allowance and
 * the number formats of the statistics.
 */
public class Constants {

	/** Debug logging, off like the free build's BuildConfig. */
	public static final boolean DEBUG = false;

	/** The values of R.integer.variant. */
	public static final int PLAY_FREE = 0;
	public static final int PLAY_PAID = 1;

	/** Rides the free build allows. */
	public static final int MAX_FREE_RIDES = 10;

	/**
	 * The patterns fix how many decimals are shown: with "0.00", 3.14159 prints as "3.14", and the
	 * leading "0" keeps one integer digit, so 0.5 prints as "0.50".
	 */
	public static final NumberFormat DISTANCE_FORMAT = new DecimalFormat("0.00");
	public static final NumberFormat SPEED_FORMAT = new DecimalFormat("0.0");
	public static final NumberFormat AVERAGE_SPEED_FORMAT = new DecimalFormat("0.0");
	/**
	 * No decimals for altitude: 123.4 prints as "123".
	 */
	public static final NumberFormat ALTITUDE_FORMAT = new DecimalFormat("0");
	public static final NumberFormat GRADE_FORMAT = new DecimalFormat("0.0");

	/** System properties that point the web services at another server (runs and tests point them at the stub server). */
	public static final String RWGPS_URL_PROPERTY = "velodroid.rwgps.url";
	public static final String RWGPS_WWW_URL_PROPERTY = "velodroid.rwgps.www.url";
	public static final String ELEVATION_URL_PROPERTY = "velodroid.elevation.url";

	/** Base URL of the RideWithGPS trip upload, read at each call. */
	public static String rwgpsUrl() {
		return System.getProperty(RWGPS_URL_PROPERTY, "https://ridewithgps.com");
	}

	/** Base URL of the RideWithGPS user and route search API, read at each call. */
	public static String rwgpsWwwUrl() {
		return System.getProperty(RWGPS_WWW_URL_PROPERTY, "https://www.ridewithgps.com");
	}

	/** Base URL of the elevation profile service, read at each call. */
	public static String elevationUrl() {
		return System.getProperty(ELEVATION_URL_PROPERTY, "http://open.mapquestapi.com");
	}
}
