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

	public static final NumberFormat DISTANCE_FORMAT = new DecimalFormat("0.00");
	public static final NumberFormat SPEED_FORMAT = new DecimalFormat("0.0");
	public static final NumberFormat AVERAGE_SPEED_FORMAT = new DecimalFormat("0.0");
	public static final NumberFormat ALTITUDE_FORMAT = new DecimalFormat("0");
	public static final NumberFormat GRADE_FORMAT = new DecimalFormat("0.0");
}
