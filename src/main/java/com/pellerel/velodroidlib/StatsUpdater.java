package com.pellerel.velodroidlib;

import android.app.Activity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.UnitConversions;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * This class handles formatting and setting of a number of different
 * statistics. This is so we don't have a huge number of formatting related
 * statements cluttering up the main code, but also so we can update multiple
 * screens based on some event and keep the place we use to update the screen
 * nice and tidy.
 */
public class StatsUpdater {

	/**
	 * The activity that the current Stats screen is belonging to.
	 */
	private final Activity activity;

	/**
	 * The view that has the speedometer-style text on it.
	 */
	private final TextView speedoTens;
	
	/**
	 * A hashmap that maps the resource ID of a TextView in the layout to that
	 * textview itself. Much faster than finding the textview from the activity
	 * each time.
	 */
	private HashMap<Integer, TextView> viewHolder;

	/**
	 * A holder for the current textview we are working with.
	 */
	private TextView holder;

	/**
	 * Holding field for the display string.
	 */
	private String displayString;

	/**
	 * The number of characters that we allow textviews to show before we
	 * truncate them.
	 */
	private static final int lengthLimit = 9;

	private Animation mBlink;
	
	private final TextView speedoUnits;

	private double speedIncrementor = 0.0;
	
	/**
	 * Creates a statistics updater, pulling all the values from the activity.
	 * 
	 * @param activity
	 *            the activity that we will be pulling the values from to set,
	 *            and the one that is creating us.
	 */
	public StatsUpdater(Activity activity) {
		this.activity = activity;

		mBlink = AnimationUtils.loadAnimation(this.activity, R.anim.blink);
		
		//TODO: Start changing lots of the displays to these two.
		speedoTens = (TextView) activity.findViewById(R.id.speedoTens);
		speedoUnits = (TextView) activity.findViewById(R.id.speedoUnits);
		
		
		viewHolder = new HashMap<Integer, TextView>();
	}

	/**
	 * Use to display time durations in normal format
	 * 
	 * @param time
	 *            The time in milliseconds as a long
	 * @return The current time string as a String in format hh:mm:ss
	 */
	public static String convertToHMS(long time) {
		// Example: 3,723,000 ms gives hours 1, mins 62 - 60 = 2, secs 3723 % 60 = 3, which formats
		// as "01:02:03". Hours above 99 print with more digits.
		final int MINUTES_PER_HOUR = 60;
		final int MILLISECS_PER_HOUR = 3600000;

		int hours = (int) (time / MILLISECS_PER_HOUR);
		int mins = (int) ((time / 1000 / 60) - (hours * MINUTES_PER_HOUR));
		int secs = (int) ((time / 1000) % 60);

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}


	/**
	 * Whether we are displaying metric units or not.
	 */
	private boolean metricUnits = true;

	/**
	 * Returns whether metric units are used.
	 * 
	 * @return true if metric units are used
	 */
	public boolean isMetricUnits() {
		return metricUnits;
	}

	/**
	 * Sets whether to use metric units or not.
	 * 
	 * @param metricUnits
	 *            true to use metric units
	 */
	public void setMetricUnits(boolean metricUnits) {
		this.metricUnits = metricUnits;
	}
	
	private boolean reportSpeed = true;

	public boolean isReportSpeed() {
		return reportSpeed;
	}

	public void setReportSpeed(boolean reportSpeed) {
		this.reportSpeed = reportSpeed;
	}

	/**
	 * Sets the view with the given id to the UNKNOWN value of "---".
	 * 
	 * @param id
	 *            the id of the view to change
	 */
	public void setUnknown(int id) {
		// Not cached, unlike setText. The id must name a TextView in the activity's layout.
		TextView tv = (TextView) activity.findViewById(id);
		tv.setText("---");
	}

	public void setText(int id, double text, NumberFormat nf) {
		// NaN and infinite values leave the view's current text unchanged.
		if (!(Double.isNaN(text) || Double.isInfinite(text))) {
			setText(id, nf.format(text));
		}
	}

	public void setText(int id, String text) {
		

		// Longer text keeps its first 6 characters plus "...", so every result fits in 9. Example:
		// "1234567890" becomes "123456...".
		if (text.length() > lengthLimit) {
			displayString = text.substring(0, (lengthLimit - 3)) + "...";
		} else {
			displayString = text;
		}

		// Views are cached by id after the first lookup. The id must resolve to a TextView, or
		// setText is called on null.
		holder = viewHolder.get(id);
		if (holder != null) {
			holder.setText(displayString);
		} else {
			holder = (TextView) activity.findViewById(id);
			holder.setText(displayString);
			viewHolder.put(id, holder);
		}
	}

	/**
	 * alt is in metres. Example: 100 m becomes 328.08 ft.
	 */
	public void setAltitude(int id, double alt) {
		double newAlt = alt;
		if (!metricUnits) {
			// Metres to feet
			newAlt = alt * UnitConversions.M_TO_FT;
		}
		setText(id, newAlt, Constants.ALTITUDE_FORMAT);
	}

	public void setAltitudeUnits(int id) {
		setText(id, getAltitudeUnits());
	}

	public String getAltitudeUnits() {
		return metricUnits ? activity.getString(R.string.metre) : activity
				.getString(R.string.feet);
	}

	/**
	 * distance is in metres. Example: 16093 m is 16.093 km, or 10.0 miles.
	 */
	public void setRideDistance(int id, double distance) {
		if (metricUnits) {
			setText(id, distance / 1000, Constants.DISTANCE_FORMAT);
		} else {
			setText(id, (distance / 1000) * UnitConversions.KM_TO_MI,
					Constants.DISTANCE_FORMAT);
		}
	}

	public void setRideDistanceUnits(int id) {
		setText(id, getRideDistanceUnits());
	}

	public String getRideDistanceUnits() {
		return metricUnits ? activity.getString(R.string.kilometre) : activity
				.getString(R.string.mile);
	}

	public void setRideDuration(int id, long rideDuration) {
		setText(id, convertToHMS(rideDuration));
	}

	/**
	 * speed is already in km/h; callers multiply m/s by 3.6. Exactly 0.0 shows "---" rather than a
	 * number.
	 */
	public void setSpeed(int id, double speed) {
		if (speed == 0.0) {
			setUnknown(id);
		} else {
			// TODO: Refactor this into speed methods. ?
			double newSpeed = speed;
			if (!metricUnits) {
				newSpeed = speed * UnitConversions.KM_TO_MI;
			}
			setText(id, newSpeed, Constants.SPEED_FORMAT);
		}
	}

	public void setSpeedUnits(int id) {
		setText(id, getSpeedUnits());
	}

	public void setAverageSpeed(int id, double speed) {
		if (speed == 0.0) {
			setUnknown(id);
		} else {
			// TODO: Refactor this into speed methods. ?
			double newSpeed = speed;
			if (!metricUnits) {
				newSpeed = speed * UnitConversions.KM_TO_MI;
			}
			setText(id, newSpeed, Constants.AVERAGE_SPEED_FORMAT);
		}
	}

	public String getSpeedUnits() {
		return metricUnits ? activity.getString(R.string.metricspeed)
				: activity.getString(R.string.imperialspeed);
	}

	/**
	 * gradient is a fraction. Under 0.5% in either direction is shown as 0, for example 0.004
	 * becomes 0. Otherwise it is multiplied by 100, so 0.063 shows as 6.3.
	 */
	public void setGradient(int id, double gradient) {

		double workingGradient = gradient;

		if (Math.abs(workingGradient * 100) < 0.5) {
			workingGradient = 0;
		}

		setText(id, workingGradient * 100, Constants.GRADE_FORMAT);
	}

	public void setGradientUnits(int id) {
		setText(id, getGradientUnits());
	}

	public String getGradientUnits() {
		return "%";
	}

	/**
	 * Every id here must exist in the current layout, since setText looks each one up.
	 */
	public void updateUnits() {
		setText(R.id.mainUnitsView, getSpeedUnits());
		setAltitudeUnits(R.id.currentAltitudeUnit);
		setGradientUnits(R.id.currentGradientUnit);

		setSpeedUnits(R.id.currentAverageSpeedUnit);
		setRideDistanceUnits(R.id.currentTotalDistanceUnit);
		setSpeedUnits(R.id.averageSpeedUnit);
		setRideDistanceUnits(R.id.totalDistanceUnit);
		setAltitudeUnits(R.id.totalElevationGainUnit);
		setSpeedUnits(R.id.maxSpeedUnit);
		setSpeedUnits(R.id.currentAverageSpeedUnit);
		setAltitudeUnits(R.id.maxElevationUnit);
		setGradientUnits(R.id.maxGradientUnit);
	}

	public void setAllToUnknown() {
		setUnknown(R.id.currentTotalDistance);
		setUnknown(R.id.currentAltitude);

		setUnknown(R.id.currentTotalDuration);
		setUnknown(R.id.currentAverageSpeed);

		setUnknown(R.id.totalTimeValue);
		setUnknown(R.id.averageSpeedValue);

		setUnknown(R.id.totalDistanceValue);
		setUnknown(R.id.totalElevationGainValue);
		setUnknown(R.id.maxSpeedValue);

		setUnknown(R.id.maxElevationValue);
		setUnknown(R.id.maxGradientValue);
	}

	public void setAllStats(long movingTime, double totalDistance,
			double averageSpeed, double averageMovingSpeed, double maxSpeed,
			double minElevation, double maxElevation, double elevationGain,
			double minGrade, double maxGrade, double maxPower,
			double foreverDistance, double foreverDuration) {
		setRideDuration(R.id.totalTimeValue, movingTime);
		setRideDistance(R.id.totalDistanceValue, totalDistance);
		setSpeed(R.id.maxSpeedValue, maxSpeed);

		setGradient(R.id.maxGradientValue, maxGrade);
	}
	
	private double currentSpeed;
	
	private void updateSpeed(double newSpeed) {
		double workingNewSpeed = newSpeed;
		if (!metricUnits) {
			workingNewSpeed = workingNewSpeed * UnitConversions.KM_TO_MI;
		}
		
		
		// Splits the speed into its digits. Example: 23.7 km/h gives tens 2 and units 3. From 100
		// upward the tens view shows two digits, for example 123 gives "12" and "3".
		int newTens = ((int) workingNewSpeed) / 10;
		int newUnits = ((int) workingNewSpeed) % 10;
		
		oldTens = ((int) currentSpeed) / 10;
		oldUnits = ((int) currentSpeed) % 10;
		
		// Only a digit that changed is rewritten.
		if (newTens != oldTens) {
			speedoTens.setText(String.valueOf(newTens));
		}
		
		if (newUnits != oldUnits) {
			speedoUnits.setText(String.valueOf(newUnits));
		}
		
		currentSpeed = workingNewSpeed;
		
		setText(R.id.mainUnitsView, getSpeedUnits());
	}
	
	/**
	 * Recomputed from currentSpeed on each updateSpeed call.
	 */
	int oldTens;
	int oldUnits;
	
	private void updateTimeStats() {
	}
	
	public void setInstantStats(ExtendedLocation location) {
		// Below 0.5 m/s (1.8 km/h) the speed is shown as 0.
		if (0.5 > Math.abs(location.getSpeed())) {
			updateSpeed(0);
		}
		else {
			// m/s to km/h
			updateSpeed(location.getSpeed() * 3.6);
		}
		setSpeedUnits(R.id.mainUnitsView);
		
		setAltitude(R.id.currentAltitude, location.getAltitude());
		setAltitudeUnits(R.id.currentAltitudeUnit);
		
		setGradient(R.id.currentGradient, location.getGrade());
		setGradientUnits(R.id.currentGradientUnit);
	}
	
	//TODO: This could use a rename.
	public void setAllStats(RideStatistics stats, boolean runningScreenVisible) {
		if (Constants.DEBUG) Log.d("Velodroid", "PauseUtils: setAllStats");
		
		// The current* views are only touched while the running screen is visible. The total views
		// below are always updated.
		if (runningScreenVisible) {
			setRideDuration(R.id.currentTotalDuration, stats.getMovingTime());
			setRideDistance(R.id.currentTotalDistance, stats.getTotalDistance());
			setRideDistanceUnits(R.id.currentTotalDistanceUnit);
			setAverageSpeed(R.id.currentAverageSpeed, stats.getAverageMovingSpeed() * 3.6);
			setSpeedUnits(R.id.currentAverageSpeedUnit);
		}
		
		// This changes the passed stats object, not only the display.
		stats.setTotalTime(System.currentTimeMillis() - stats.getStartTime());
		
		setRideDuration(R.id.totalTimeValue, stats.getMovingTime());
		setRideDistance(R.id.totalDistanceValue, stats.getTotalDistance());
		setRideDistanceUnits(R.id.totalDistanceUnit);
		setAverageSpeed(R.id.averageSpeedValue, stats.getAverageMovingSpeed() * 3.6);
		setSpeedUnits(R.id.averageSpeedUnit);
		// Zero gain shows "---".
		if (stats.getTotalElevationGain() != 0.0) {
			setAltitude(R.id.totalElevationGainValue, stats.getTotalElevationGain());
		} else {
			setUnknown(R.id.totalElevationGainValue);
		}
		setAltitudeUnits(R.id.totalElevationGainUnit);
		setSpeed(R.id.maxSpeedValue, stats.getMaxSpeed() * 3.6);
		setSpeedUnits(R.id.maxSpeedUnit);
		// NEGATIVE_INFINITY marks that no elevation or grade was recorded; it shows as "---".
		if (stats.getMaxElevation() != Double.NEGATIVE_INFINITY) {
			setAltitude(R.id.maxElevationValue, stats.getMaxElevation());
		} else {
			setUnknown(R.id.maxElevationValue);
		}
		setAltitudeUnits(R.id.maxElevationUnit);
		if (stats.getMaxGrade() != Double.NEGATIVE_INFINITY) {
			setGradient(R.id.maxGradientValue, stats.getMaxGrade());
		} else {
			setUnknown(R.id.maxGradientValue);
		}
		setGradientUnits(R.id.maxGradientUnit);
	}
	
	public void setIntervalCounter(long time) {
		setText(R.id.currentIntervalCounter, convertToHMS(time));
	}
}
