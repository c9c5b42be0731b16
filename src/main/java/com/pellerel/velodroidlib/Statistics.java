package com.pellerel.velodroidlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.PersonalRecord;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.ExtremityMonitor;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.UnitConversions;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Statistics screen. Shows personal bests, cumulative month and year statistics and
 * a chart of average speed per ride, switched between by swiping.
 */
public class Statistics extends VelodroidActivity implements OnSharedPreferenceChangeListener {

	/*
	 * Where are the tabs?
	 */
	private static final int PERSONAL_BEST_IDX = 0;
	/**
	 * Child positions inside the ViewFlipper. They must match the order of the flipper's children
	 * in the layout and the order of the Statistics_Screen_Titles array.
	 */
	private static final int CUMULATIVE_IDX = 1;
	private static final int CHART_IDX = 2;
	/**
	 * This is the number of tabs, not a real tab. Swipes use it to wrap around, and rotation uses
	 * it to find the old chart view after a new one is inserted.
	 */
	private static final int END_IDX = 3;

	/**
	 * The gesture detector
	 */
	private GestureDetector gestureDetector;
	/**
	 * Touch listener for use with gesture detector
	 */
	View.OnTouchListener gestureListener;
	/**
	 * The view flipper to allow us to slide between views
	 */
	private ViewFlipper viewFlipper;
	/**
	 * The animation to slide the new view in from the right
	 */
	private Animation slideLeftIn;
	/**
	 * The animation to slide the old view out of screen left 
	 */
	private Animation slideLeftOut;
	/**
	 * The animation to slide the new view from the left
	 */
	private Animation slideRightIn;
	/**
	 * The animation to slide the old view out of screen right
	 */
	private Animation slideRightOut;

	/**
	 * Results provider so we can get personal bests.
	 */
	MyTracksProviderUtils providerUtils;

	/**
	 * Is the user using metric or imperial units?
	 */
	private boolean metricUnits = true;

	/**
	 * The current screen orientation, used to detect rotation.
	 */
	private int screenOrientation;


	private GraphicalView mChartView;
	private boolean chartIsDrawing = false;

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps below must run in this order. The layout has to be set before any findViewById
		// call, and providerUtils has to exist before the statistics loads at the end of this
		// method.
		super.onCreate(savedInstanceState);

		// set the orientation
		screenOrientation = getResources().getConfiguration().orientation;

		// so we can display the statistics for PBs etc.
		setContentView(R.layout.statistics_tabs);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.statistics_flipper);

		providerUtils = MyTracksProviderUtils.Factory.get(this);
		
		 // Handle preferences
		SharedPreferences settings = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(this);		
		if (settings != null) {
		    metricUnits= settings.getBoolean(getString(R.string.metric_units_key),
					getResources().getBoolean(R.bool.default_units_preference));	
		}


		// Slide animations for switching between views
		this.slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		this.slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		this.slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		this.slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		//we have three views per page, but need to default touch behaviour to all items received
		this.gestureDetector = new GestureDetector(new MyGestureDetector());
		this.gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// The touch listener is set on both the layout and its ScrollView so that swipes over
		// scrolling content still reach the gesture detector.
		LinearLayout personalLayout = (LinearLayout)findViewById(R.id.personalbestactivity);
		ScrollView personalViewSurface = (ScrollView)findViewById(R.id.personalBestScreenList);
		personalLayout.setOnTouchListener(gestureListener);
		personalViewSurface.setOnTouchListener(gestureListener);

		LinearLayout cumulativeLayout = (LinearLayout)findViewById(R.id.cumulativestatsactivity);
		ScrollView cumulativeSurface = (ScrollView)findViewById(R.id.cumulativeStatsScreenList);
		cumulativeLayout.setOnTouchListener(gestureListener);
		cumulativeSurface.setOnTouchListener(gestureListener);

		LinearLayout chartLayout = (LinearLayout)findViewById(R.id.chartaveragespeedLayout);
		ScrollView chartSurface = (ScrollView)findViewById(R.id.chartaveragespeedactivityscroll);
		chartLayout.setOnTouchListener(gestureListener);
		chartSurface.setOnTouchListener(gestureListener);

		// Fill the aggregate stats
		loadAggregatedYearStats();
		loadAggregatedMonthStats();

		// Fill personal best
		findPersonalBests();

		// Set up for the chart avertage view
		mChartView = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}


	@Override
	protected void onResume() {
		super.onResume();
		if(Constants.DEBUG) Log.d("Velodroid","StatsTabs.onResume");

		// The chart is built only when its tab is showing, no build is already running, and no
		// chart exists yet. This prevents a second task on every resume.
		if (viewFlipper.getDisplayedChild()==CHART_IDX) {

			if (!chartIsDrawing && mChartView==null) {
				new CreateChart().execute();
			}
		}	

	}

	
	/**
	 * Checks if we are using metric or imperial units, depending on preferences,
	 * and refreshes the statistics when the units change.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if (Constants.DEBUG) Log.d("Velodroid", "PBsActivity: onSharedPreferences changed " + key);
		if (key == null) return;

		// The work below updates views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (key.equals(getString(R.string.metric_units_key))) {
				    metricUnits = sharedPreferences.getBoolean(getString(R.string.metric_units_key),
							getResources().getBoolean(R.bool.default_units_preference));
				    
					// Refresh the stats
					loadAggregatedYearStats();
					loadAggregatedMonthStats();
					findPersonalBests();
					// The chart keeps its old units until rebuilt. Clearing it makes the next
					// visit to the chart tab draw it again.
					mChartView = null;
				}
			}
		});
	}



	@Override
	/**
	 * Detect when we rotate the screen and change the selected layout.
	 * The chart view is inflated again and replaces the old one in the flipper.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Check if we've changed, if so set the new selected view
		if (newConfig.orientation != this.screenOrientation) {
			if(Constants.DEBUG) Log.d("Velodroid","StatTabs: Orientation changed" + newConfig.orientation);
			// we've rotated so set the new orientation
			this.screenOrientation = newConfig.orientation;

			//Need to remove and recreate the view
			LayoutInflater inflater = getLayoutInflater();	
			View newChartLayout = inflater.inflate(R.layout.chartaveragespeed_activity,null);
			// The new layout and its ScrollView get the gesture listener, as in onCreate.
			newChartLayout.setOnTouchListener(gestureListener);
			newChartLayout.findViewById(R.id.chartaveragespeedLayout).setOnTouchListener(gestureListener);
			// Adding at CHART_IDX pushes the old chart layout to END_IDX, and the next line then
			// removes it. Doing it in this order keeps exactly three children and keeps the tab
			// positions.
			viewFlipper.addView(newChartLayout, CHART_IDX);
			// If this runs before the add, END_IDX would be out of range while the flipper holds
			// only three children.
			viewFlipper.removeViewAt(END_IDX);

			if(Constants.DEBUG) Log.d("Velodroid","StatTabs: DisplayedChild" + viewFlipper.getDisplayedChild());

			// This shows the child now at CHART_IDX, which is the freshly inflated layout, so the
			// chart tab stays on screen after rotation.
			if (viewFlipper.getDisplayedChild() ==CHART_IDX) {
				viewFlipper.setDisplayedChild(CHART_IDX);
			}

			// Clearing this makes CreateChart build a new chart into the new layout instead of
			// replacing the view in the discarded one.
			mChartView = null;

			if (viewFlipper.getDisplayedChild() ==CHART_IDX) {
				if (!chartIsDrawing && mChartView==null) {
					new CreateChart().execute();
				}
			}

		}

	}


	private void findPersonalBests() {
		// Set personal best view elements.
		PersonalRecord pRecord = providerUtils.getPersonalRecord();


		// With no tracks, every personal best shows "---" and its row cannot be clicked.
		if (providerUtils.getTrackCount() > 0) {
			setRideDuration(R.id.personalbestMaxRideTime, pRecord.getLongestRideTime());
			View v = findViewById(R.id.personalbestMaxRideTimeLayout);
			// The tag holds the record's track id, which openAssociatedRide reads back when the
			// row is clicked.
			v.setTag(Long.valueOf(pRecord.getLongestRideTimeid()));
			v.setClickable(true);

			setRideDistance(R.id.personalbestMaxRideDistance, pRecord.getLongestRideDistance());
			setRideDistanceUnits(R.id.personalbestMaxRideDistanceUnit);
			v = findViewById(R.id.personalbestMaxRideDistanceLayout);
			v.setTag(Long.valueOf(pRecord.getLongestRideDistanceid()));
			v.setClickable(true);

			setAltitude(R.id.personalbestMaxElevationGain, pRecord.getBiggestClimb());
			setAltitudeUnits(R.id.personalbestMaxElevationGainUnit);
			v = findViewById(R.id.personalbestMaxElevationGainLayout);
			v.setTag(Long.valueOf(pRecord.getBiggestClimbid()));
			v.setClickable(true);

			// Converts m/s to km/h, because setSpeed expects km/h. For example, 10 m/s gives 36
			// km/h.
			setSpeed(R.id.personalbestMaxSpeed, pRecord.getHighestSpeed() * 3.6);
			setSpeedUnits(R.id.personalBestMaxSpeedUnit);
			v = findViewById(R.id.personalbestMaxSpeedLayout);
			v.setTag(Long.valueOf(pRecord.getHighestSpeedid()));
			v.setClickable(true);

			setGradient(R.id.personalbestMaxGrade, pRecord.getHighestGradient());
			setGradientUnits(R.id.personalbestMaxGradeUnit);
			v = findViewById(R.id.personalbestMaxGradeLayout);
			v.setTag(Long.valueOf(pRecord.getHighestGradientid()));
			v.setClickable(true);

			setAltitude(R.id.personalbestMaxElevation, pRecord.getHighestElevation());
			setAltitudeUnits(R.id.personalbestMaxElevationUnit);
			v = findViewById(R.id.personalbestMaxElevationLayout);
			v.setTag(Long.valueOf(pRecord.getHighestElevationid()));
			v.setClickable(true);
		} else {
			setAllUnknown();
		}
	}

	/**
	 * Open the Running Tabs Activity (and therefore the My Track screen) for the selected ride
	 * Set the selected ride using preferences
	 * @param view
	 */
	public void openAssociatedRide(View view){
		if(Constants.DEBUG) Log.d("Velodroid","Statistics: Opening a PB");

		long trackId = (Long) view.getTag();
		if(Constants.DEBUG) Log.d("Velodroid","Statistics: PB Track Id: " + trackId);

		// Opens nothing while a recording is in progress or when the id is negative.
		if (trackId > -1 && !isRecording()) {

			if(Constants.DEBUG) Log.d("Velodroid","Statistics: Starting RunningTabs for PB");

			Intent intent = new Intent(this,RunningTabs.class);
			intent.putExtra("trackid", trackId);


			// Set active Track
			setSelectedTrackId(trackId);



			startActivity(intent);
		}

	}


	/**
	 * Set the active Track
	 * @param trackId
	 */
	public void setSelectedTrackId(long trackId) {
		// commit() writes synchronously, so the selected track is stored before startActivity is
		// called.
		getSharedPreferences("VelodroidSettings", MODE_PRIVATE).edit()
		.putLong(getString(R.string.selected_track_key), trackId)
		.commit();
	}


	/**
	 * Sets all elements of the stats view to "---"
	 */
	private void setAllUnknown() {
		setUnknown(R.id.personalbestMaxRideTime);
		findViewById(R.id.personalbestMaxRideTimeLayout).setClickable(false);

		setUnknown(R.id.personalbestMaxRideDistance);
		findViewById(R.id.personalbestMaxRideDistanceLayout).setClickable(false);

		setUnknown(R.id.personalbestMaxElevationGain);
		findViewById(R.id.personalbestMaxElevationGainLayout).setClickable(false);

		setUnknown(R.id.personalbestMaxSpeed);
		findViewById(R.id.personalbestMaxSpeedLayout).setClickable(false);

		setUnknown(R.id.personalbestMaxGrade);
		findViewById(R.id.personalbestMaxGradeLayout).setClickable(false);

		setUnknown(R.id.personalbestMaxElevation);
		findViewById(R.id.personalbestMaxElevationLayout).setClickable(false);		
	}

	/**
	 * Sets the stats field identified by id to "unknown" ie. "---"
	 * @param id
	 */
	public void setUnknown(int id) {
		((TextView)findViewById(id)).setText("---");
	}


	/**
	 * Sets the stats field identified by id to the formatted value, unless it is NaN or infinite
	 * @param id
	 * @param value
	 */
	public void setText(int id, double value, NumberFormat format) {
		// NaN or infinite values leave the field's existing text unchanged.
		if (!Double.isNaN(value) && !Double.isInfinite(value)) {
			setText(id, format.format(value));
		}
	}

	/**
	 * Sets the stats field identified by id to the value, shortened if it is too long
	 * @param id
	 * @param value
	 */
	public void setText(int id, String value) {
		String newValue = value;
		// Strings longer than 9 characters are cut to 6 characters plus "...", which keeps the
		// total at 9. For example, "1234567890" becomes "123456...".
		if (value.length() > 9) {
			newValue = value.substring(0, 6) + "...";
		}
		((TextView)findViewById(id)).setText(newValue);
	}

	/**
	 * Sets the stats altitude field identified by id, converted to feet for imperial units
	 * @param id
	 * @param value
	 */
	public void setAltitude(int id, double value) {
		double altitudeValue = value;
		if (!metricUnits) {
			// Converts metres to feet. For example, 100 m gives 328.08 ft.
			altitudeValue *= UnitConversions.M_TO_FT;
		}
		setText(id, altitudeValue, Constants.ALTITUDE_FORMAT);
	}


	public void setAltitudeUnits(int id) {
		setText(id, getAltitudeUnits());
	}

	public String getAltitudeUnits() {
		return metricUnits ? getString(R.string.metre) : getString(R.string.feet);
	}
	
	/**
	 * Sets the Total Ride distance to the stats field identified by id.
	 * Performs conversion from metres to miles or kilometres depending on current settings.
	 * @param id
	 * @param value
	 */
	public void setRideDistance(int id, double value) {
		// The input is in metres. For example, 10000 m shows as 10 km, or as 6.21 mi in imperial
		// units.
		if (metricUnits) {
			setText(id, value / 1000.0, Constants.DISTANCE_FORMAT);
		} else {
			setText(id, (value / 1000.0) * UnitConversions.KM_TO_MI, Constants.DISTANCE_FORMAT);
		}
	}
	
	public void setRideDistanceUnits(int id) {
		setText(id, getRideDistanceUnits());
	}
	
	public String getRideDistanceUnits() {
		return metricUnits ? getString(R.string.kilometre) : getString(R.string.mile);
	}

	/**
	 * Sets the ride duration to the stats field identified by id.
	 * Performs conversion into readable string ie. HH:MM:SS
	 * @param id
	 * @param value
	 */
	public void setRideDuration(int id, long value) {
		setText(id, convertToHMS(value));
	}

	/**
	 * Sets the top speed to the stats field identified by id.
	 * Converts from km/hr to miles/hour when imperial units are selected.
	 * @param id
	 * @param value
	 */
	public void setSpeed(int id, double value) {
		// A zero speed shows as "---" instead of 0.
		if (value == 0) {
			setUnknown(id);	
		} else {
			double speedValue = value;
			if (!metricUnits) {
				speedValue *= UnitConversions.KM_TO_MI;
			}
			setText(id, speedValue, Constants.SPEED_FORMAT);
		}
	}
	
	public void setSpeedUnits(int id) {
		setText(id, getSpeedUnits());
	}
	
	public void setAverageSpeed(int id, double value) {
		if (value == 0) {
			setUnknown(id);	
		} else {
			double speedValue = value;
			if (!metricUnits) {
				speedValue *= UnitConversions.KM_TO_MI;
			}
			setText(id, speedValue, Constants.AVERAGE_SPEED_FORMAT);
		}
	}

	public String getSpeedUnits() {
		return metricUnits ? getString(R.string.metricspeed) : getString(R.string.imperialspeed);
	}

	/**
	 * Sets the highest gradient to the stats field identified by id, as a percentage.
	 * All values less than 0.5% are automatically converted to zero
	 * @param id
	 * @param value
	 */
	public void setGradient(int id, double value) {
		// The input is a fraction, not a percentage. Grades below 0.5% in either direction show as
		// 0. For example, 0.004 shows as 0 and 0.083 shows as 8.3.
		double newValue = Math.abs(value*100)<0.5? 0:value;
		setText(id, newValue * 100, Constants.GRADE_FORMAT);
	}
	
	public void setGradientUnits(int id) {
		setText(id, getGradientUnits());
	}

	public String getGradientUnits() {
		return "%";
	}
	
	/**
	 * Converts a ride time from Long to a readable Hours:Minutes:Seconds format
	 * @param duration (milliseconds)
	 * @return String HH:MM:SS
	 */
	public static String convertToHMS(long duration) {
		// Hours do not wrap at 24. For example, 3,725,000 ms gives "01:02:05". Beyond 999 hours
		// the string is longer than 9 characters, so setText shortens it.
		int hours = (int) (duration / 3600000L);
		int minutes = (int) ((duration / 1000L / 60) - (hours * 60));
		int seconds = (int) ((duration / 1000L) % 60);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	private void loadAggregatedMonthStats() {
		if (Constants.DEBUG) Log.d("Velodroid", "Loading Aggregated Month Stats");

		Calendar startThisMonth = Calendar.getInstance();
		int thisYear = startThisMonth.get(Calendar.YEAR);
		int thisMonth = startThisMonth.get(Calendar.MONTH);
		int today = startThisMonth.get(Calendar.DAY_OF_MONTH);
		// clear() followed by setting only the year and month gives midnight on day 1 of the
		// current month.
		startThisMonth.clear();
		startThisMonth.set(Calendar.YEAR,thisYear);
		startThisMonth.set(Calendar.MONTH, thisMonth);
		if (Constants.DEBUG) Log.d("Velodroid", "startThisMonth" + startThisMonth.toString());

		Calendar startPrevMonth = Calendar.getInstance();
		startPrevMonth.clear();
		startPrevMonth.set(Calendar.YEAR,thisYear);
		startPrevMonth.set(Calendar.MONTH, thisMonth);
		// Stepping back one month through the Calendar handles January correctly: it moves to
		// December of the previous year.
		startPrevMonth.add(Calendar.MONTH, -1);
		int prevYear = startPrevMonth.get(Calendar.YEAR);
		int prevMonth = startPrevMonth.get(Calendar.MONTH);
		startPrevMonth.clear();
		startPrevMonth.set(Calendar.YEAR,prevYear);
		startPrevMonth.set(Calendar.MONTH, prevMonth);
		if (Constants.DEBUG) Log.d("Velodroid", "startPrevMonth" + startPrevMonth.toString());

		Calendar thisTimePrevMonth = Calendar.getInstance();
		thisTimePrevMonth.clear();
		thisTimePrevMonth.set(Calendar.YEAR,prevYear);
		thisTimePrevMonth.set(Calendar.MONTH, prevMonth);
		// The previous month's window ends at midnight at the start of the same day number,
		// because the time fields were cleared. Calendar is lenient, so a day the previous month
		// lacks rolls forward. For example, the 31st against a 30-day month gives the 1st of the
		// following month.
		thisTimePrevMonth.set(Calendar.DAY_OF_MONTH, today);
		if (Constants.DEBUG) Log.d("Velodroid", "thisTimePrevMonth" + thisTimePrevMonth.toString());

		RideStatistics aggStats = providerUtils.getCumulativeStatsForDuration(startThisMonth.getTimeInMillis(), System.currentTimeMillis());
		// Compares this month so far with the same span of the previous month.
		RideStatistics prevAggStats = providerUtils.getCumulativeStatsForDuration(startPrevMonth.getTimeInMillis(), thisTimePrevMonth.getTimeInMillis());

		updateMonthView(aggStats, prevAggStats);
	}

	private void loadAggregatedYearStats() {
		if (Constants.DEBUG) Log.d("Velodroid", "Loading Aggregated Year Stats");

		Calendar startThisYear = Calendar.getInstance();
		int thisYear = startThisYear.get(Calendar.YEAR);
		int thisMonth = startThisYear.get(Calendar.MONTH);
		int today = startThisYear.get(Calendar.DAY_OF_MONTH);
		// Leaves midnight on 1 January of the current year.
		startThisYear.clear();
		startThisYear.set(Calendar.YEAR,thisYear);
		if (Constants.DEBUG) Log.d("Velodroid", "startThisYear" + startThisYear.toString());

		Calendar startPrevYear = Calendar.getInstance();
		startPrevYear.clear();
		startPrevYear.set(Calendar.YEAR,thisYear);
		startPrevYear.add(Calendar.YEAR, -1);
		int prevYear = startPrevYear.get(Calendar.YEAR);
		startPrevYear.clear();
		startPrevYear.set(Calendar.YEAR,prevYear);
		if (Constants.DEBUG) Log.d("Velodroid", "startPrevYear" + startPrevYear.toString());

		Calendar thisTimePrevYear = Calendar.getInstance();
		thisTimePrevYear.clear();
		thisTimePrevYear.set(Calendar.YEAR,prevYear);
		thisTimePrevYear.set(Calendar.MONTH, thisMonth);
		// This is the same date one year back, at midnight. Calendar is lenient, so 29 February
		// becomes 1 March in a non-leap year.
		thisTimePrevYear.set(Calendar.DAY_OF_MONTH, today);
		if (Constants.DEBUG) Log.d("Velodroid", "thisTimePrevYear" + thisTimePrevYear.toString());

		RideStatistics aggStats = providerUtils.getCumulativeStatsForDuration(startThisYear.getTimeInMillis(), System.currentTimeMillis());
		RideStatistics prevAggStats = providerUtils.getCumulativeStatsForDuration(startPrevYear.getTimeInMillis(), thisTimePrevYear.getTimeInMillis());

		updateYearView(aggStats, prevAggStats);
	}



	private void updateYearView(RideStatistics aggStats, RideStatistics prevAggStats) {
		// A null result means no stats for the period, and the values show "---". Comparison
		// fields are updated only when both periods have stats.
		if (aggStats != null) {
			if (Constants.DEBUG) Log.d("Velodroid", "Setting the year view.");

			setRideDistance(R.id.cumulativeDistanceYearValue, aggStats.getTotalDistance());
			setRideDistanceUnits(R.id.cumulativeDistanceYearValueUnits);

			setRideDuration(R.id.cumulativeTimeYearValue, aggStats.getMovingTime());
			
			setAltitude(R.id.cumulativeElevationGainYearValue, aggStats.getTotalElevationGain());
			setAltitudeUnits(R.id.cumulativeElevationGainYearValueUnits);

			if (prevAggStats != null) {
				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Year, Time");
				int timeComparison = comparePercent(aggStats.getMovingTime(), prevAggStats.getMovingTime());
				setComparison(R.id.cumulativeTimeYearComparison, timeComparison);

				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Year, Distance");
				int distanceComparison = comparePercent(aggStats.getTotalDistance(), prevAggStats.getTotalDistance());
				setComparison(R.id.cumulativeDistanceYearComparison, distanceComparison);

				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Year, ElevationGain");
				int elevationGainComparison = comparePercent(aggStats.getTotalElevationGain(), prevAggStats.getTotalElevationGain());
				setComparison(R.id.cumulativeElevationGainYearComparison, elevationGainComparison);
			}
		} else {
			// No tracks for current year
			setUnknown(R.id.cumulativeDistanceYearValue);
			setUnknown(R.id.cumulativeTimeYearValue);
			setUnknown(R.id.cumulativeElevationGainYearValue);
		}
	}

	private void updateMonthView(RideStatistics aggStats, RideStatistics prevAggStats) {
		if (aggStats!= null) {
			if (Constants.DEBUG) Log.d("Velodroid", "Setting the month view.");

			setRideDistance(R.id.cumulativeDistanceMonthValue, aggStats.getTotalDistance());			
			setRideDistanceUnits(R.id.cumulativeDistanceMonthValueUnits);

			setRideDuration(R.id.cumulativeTimeMonthValue, aggStats.getMovingTime());
			
			setAltitude(R.id.cumulativeElevationGainMonthValue, aggStats.getTotalElevationGain());
			setAltitudeUnits(R.id.cumulativeElevationGainMonthValueUnits);

			if (prevAggStats != null) {
				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Month, Time");
				int timeComparison = comparePercent(aggStats.getMovingTime(), prevAggStats.getMovingTime());
				setComparison(R.id.cumulativeTimeMonthComparison, timeComparison);

				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Month, Distance");
				int distanceComparison = comparePercent(aggStats.getTotalDistance(), prevAggStats.getTotalDistance());
				setComparison(R.id.cumulativeDistanceMonthComparison, distanceComparison);

				if (Constants.DEBUG) Log.d("Velodroid", "ComparePercent for Month, ElevationGain");
				int elevationGainComparison = comparePercent(aggStats.getTotalElevationGain(), prevAggStats.getTotalElevationGain());
				setComparison(R.id.cumulativeElevationGainMonthComparison, elevationGainComparison);
			}

		} else {
			// No tracks for current month
			setUnknown(R.id.cumulativeDistanceMonthValue);
			setUnknown(R.id.cumulativeTimeMonthValue);
			setUnknown(R.id.cumulativeElevationGainMonthValue);
		}

	}

	/**
	 * Given two values compute whether the difference between now and previous is a
	 * positive or negative change and then return the result truncated to an integer.
	 * @param now
	 * @param basis
	 * @return Difference as a percentage truncated to an int
	 */
	private int comparePercent(double now, double basis){
		if(Constants.DEBUG) Log.d("Velodroid","ComparePercent: now = " + now + ", basis = " + basis);
		int result;
		if (now == 0 && basis == 0 ) {
			result = 0; // no comparison
		} else if (now == 0) {
			result = -100;
		} else if (basis == 0) {
			result = 100;
		} else {
			result = (int) ((now - basis)/basis * 100);
		}

		if (Constants.DEBUG) Log.d("Velodroid","ComparePercent: result = " + result);
		return result;
	}

	private void setComparison(int id, int percent){
		TextView view = ((TextView)findViewById(id));
		if (view != null) {
			// Zero hides the comparison field entirely.
			if (percent == 0) {
				view.setVisibility(View.GONE);
			} else if (percent > 0) {
				// Set an up arrow and visible
				TypedValue typedValue = new TypedValue();
				Theme theme = getTheme();
				// With resolveRefs false, typedValue.data holds the drawable resource id that
				// setCompoundDrawablesWithIntrinsicBounds(int...) expects. The up arrow goes above
				// the text.
				theme.resolveAttribute(R.attr.theme_drawable_compare_arrow_up, typedValue, false);
				int drawableId = typedValue.data;
				view.setCompoundDrawablesWithIntrinsicBounds(0,drawableId,0,0);
				// 100% is shown as is, and anything larger shows as ">99%".
				String text = percent <= 100 ? percent + "%" : ">99%";
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			} else {
				// Set a down arrow and visible
				TypedValue typedValue = new TypedValue();
				Theme theme = getTheme();
				theme.resolveAttribute(R.attr.theme_drawable_compare_arrow_down, typedValue, false);
				int drawableId = typedValue.data;
				// The down arrow goes below the text.
				view.setCompoundDrawablesWithIntrinsicBounds(0,0,0,drawableId);
				String text = percent >= -100 ? (percent * -1) + "%" : ">99%";
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Passes touch events to the gesture detector
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (Constants.DEBUG) Log.d("Velodroid", "Received a touch event");
		if (gestureDetector.onTouchEvent(ev)) {
			if (Constants.DEBUG) Log.d("Velodroid", "Stats: Guesture Detected");

			return true;
		} else
		{
			if (Constants.DEBUG) Log.d("Velodroid", "Stats: Returning Super Touch Event");
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Generate a down action
	 * @return returns a true
	 */
	public boolean onDown(View v) {
		if (Constants.DEBUG) Log.d("Velodroid", "Stats: Received a down event");
		return true;
	}


	/**
	 * Detect a gesture event
	 */
	private class MyGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (Constants.DEBUG) Log.d("Velodroid", "StatsTabs Received a fling event");
			try {
				// A fling whose vertical drift exceeds 250 px is not treated as a horizontal
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					// Wraps from the chart tab back to the first tab. For example, 2 + 1 ==
					// END_IDX gives 0.
					int newTab = viewFlipper.getDisplayedChild() + 1 == END_IDX ? 0: viewFlipper.getDisplayedChild() + 1;
					// The chart build starts before the flip, so its progress bar is already
					// visible when the tab slides in.
					if (newTab==CHART_IDX) {
						if (!chartIsDrawing && mChartView==null) {
							new CreateChart().execute();
						}
					}
					viewFlipper.showNext();
					//Start a new session with the screen name or reset the session with screen name.
					EasyTracker.getInstance().setContext(Statistics.this);
					// The title is read after the flip, so the array needs an entry for each tab
					// index.
					EasyTracker.getTracker().sendView(getResources().getStringArray(R.array.Statistics_Screen_Titles)[viewFlipper.getDisplayedChild()]);


				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					// Swiping right from the first tab wraps to the chart tab.
					int newTab = viewFlipper.getDisplayedChild() - 1 < 0 ? CHART_IDX : viewFlipper.getDisplayedChild() - 1;
					if (newTab ==CHART_IDX) {
						if (!chartIsDrawing && mChartView==null) {
							new CreateChart().execute();
						}
					}
					viewFlipper.showPrevious();
					//Start a new session with the screen name or reset the session with screen name.
					EasyTracker.getInstance().setContext(Statistics.this);
					EasyTracker.getTracker().sendView(getResources().getStringArray(R.array.Statistics_Screen_Titles)[viewFlipper.getDisplayedChild()]);
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}		

	}

	/**
	 * Counts whole-month steps from start until the date is no longer before end, so partial
	 * months round up. For example, 15 Jan to 20 Feb gives 2, and equal dates give 0.
	 */
	public static long monthsBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		long monthsBetween = 0;
		while ( date.before( endDate ) ) {
			date.add( Calendar.MONTH, 1 );
			monthsBetween++;
		}
		return monthsBetween;
	}


	/**
	 * Async task for chart
	 */
	private class CreateChart extends AsyncTask <Void ,Void, Boolean>{
		private int pointsToPlot;
		private TimeSeries aveSeries;
		private List<Track> tracks;
		private XYMultipleSeriesRenderer chartRenderer;
		private XYMultipleSeriesDataset seriesDataset;
		private ExtremityMonitor xBounds;
		private ExtremityMonitor yBounds;

		@Override
		protected void onPreExecute() {
			// Set first so that onResume, rotation and swipes do not start a second task while
			// this one runs. It is cleared only in onPostExecute.
			chartIsDrawing = true;

			if(Constants.DEBUG) Log.d("Velodroid","AveChart.onPreExecute");

			ProgressBar bar = (ProgressBar)findViewById(R.id.aveChartProgress);
			bar.setIndeterminate(true);
			findViewById(R.id.aveChartProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.chartaveragespeed).setVisibility(View.GONE);

			// Get all tracks ordered by time
			if(providerUtils != null) tracks=providerUtils.getAllTracksOrderedByTime();

			// If tracks is null, pointsToPlot stays 0.
			if(tracks != null) pointsToPlot = tracks.size();
			xBounds = new ExtremityMonitor();
			yBounds = new ExtremityMonitor();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			if(Constants.DEBUG) Log.d("Velodroid","AveChart.doInBackground");

			seriesDataset = new XYMultipleSeriesDataset();
			aveSeries = new TimeSeries("Average Speed");

			//first check we have an Utils, should only be if nothing is registered yet
			if(providerUtils == null){
				if(Constants.DEBUG) Log.d("Velodroid","AveChart.returning providerUtils=null FALSE");
				return false;
			}

			//then double-check trackToPlot not null
			if(tracks==null) {
				if(Constants.DEBUG) Log.d("Velodroid","AveChart.returning trackToPlot=null FALSE");
				return false;
			}

			if(Constants.DEBUG) Log.d("Velodroid","AveChart number to plot first:"+ pointsToPlot);
			// Fewer than three tracks shows the "nothing to draw" message instead of a chart.
			if(pointsToPlot < 3) return false;

			//okay we have a ListIterator, might as well use it
			ListIterator<Track> trackIterator = tracks.listIterator(0);
			if (!trackIterator.hasNext()) {
				if(Constants.DEBUG) Log.d("Velodroid","AveChart.returning previousLocation=null FALSE");
				return false;
			}

			//now loop through and plot the average speed of each track
			while (trackIterator.hasNext()){
				// For each Stats
				RideStatistics aTracksStats = trackIterator.next().getStatistics();
				if (aTracksStats != null) {
							
				// Add data
					// Adjust to screen units
					aveSeries.add(new Date(aTracksStats.getStartTime()), metricUnits ? aTracksStats.getAverageMovingSpeed() * 3.6 :
						 aTracksStats.getAverageMovingSpeed() * 3.6 * UnitConversions.KMH_TO_MPH);
					// The bounds must track the same values that are added to the series, because
					// they set the axis ranges.
					xBounds.update(aTracksStats.getStartTime());
					yBounds.update(metricUnits ? aTracksStats.getAverageMovingSpeed() * 3.6 :
						aTracksStats.getAverageMovingSpeed() * 3.6 * UnitConversions.KMH_TO_MPH); 
			
				} else {
					if (Constants.DEBUG) Log.d("Velodroid", "AveChart null stats");
				}
						
				
			}


			// If every track has null statistics, there is nothing to plot.
			if (aveSeries.getItemCount()==0) {
				if(Constants.DEBUG) Log.d("Velodroid","AveChart.returning aveSeries.itemcount=0 FALSE");
				return false;
			}

			seriesDataset.addSeries(aveSeries);

			// Keeps the dataset at a single series.
			if (seriesDataset.getSeriesCount() > 1) seriesDataset.removeSeries(1);
			if(Constants.DEBUG) Log.d("Velodroid", "Points to plot:" + aveSeries.getItemCount());
			return true;

		}

		@Override
		protected void onPostExecute(Boolean result){
			if (result) {
				if(Constants.DEBUG) Log.d("Velodroid","AveChart.onPostEexecute:true");

				findViewById(R.id.chartaveragespeed_nothing_to_draw).setVisibility(View.GONE);

				TypedValue typedValue = new TypedValue();
				Theme theme = getTheme();
				// With resolveRefs true, typedValue.data holds the colour value itself.
				theme.resolveAttribute(R.attr.theme_colour_fitness_chart_dots, typedValue, true);
				int mainColour = typedValue.data;

				int[] colors = new int[] {mainColour};
				PointStyle[] styles = new PointStyle[] {PointStyle.CIRCLE};
				if(Constants.DEBUG) Log.d("Velodroid","Pre rendereres: "+metricUnits);
				// set the renderer

				chartRenderer = buildRenderer(colors, styles,
						getString(R.string.chartaveragespeed_title),
						"",
						getString(R.string.average_moving_speed_label) +
				" (" +	
				(metricUnits ? getString(R.string.metricspeed) :
					getString(R.string.imperialspeed)) + ")",
					xBounds.getMin() -  (xBounds.getMax() - xBounds.getMin())*0.05,xBounds.getMax() + (xBounds.getMax() - xBounds.getMin())*0.05,
					0,yBounds.getMax()*1.1,
					-1, -1);

				if(Constants.DEBUG) Log.d("Velodroid","Post rendereres: " + chartRenderer.getXTitle());
				// The first build uses a time chart with date-formatted labels. Later builds
				// replace the existing view with a line chart.
				if (mChartView == null)  {
					if(Constants.DEBUG) Log.d("Velodroid","mChartView was null, finding layout");
					LinearLayout layout = (LinearLayout)findViewById(R.id.chartaveragespeed);
					if(Constants.DEBUG) Log.d("Velodroid","Clearing any old charts");
					layout.removeAllViews();

					if(Constants.DEBUG) Log.d("Velodroid","Building the chart"  + (int)xBounds.getMin());

					Calendar firstdate = Calendar.getInstance();
					Calendar lastdate = Calendar.getInstance();

					firstdate.setTimeInMillis((long)xBounds.getMin());
					lastdate.setTimeInMillis((long)xBounds.getMax());

					// Set range depending on time range
					String dateFormat;
					// Spans longer than three months use month-and-year labels, and shorter spans
					// use day-and-month labels.
					if (Statistics.monthsBetween(firstdate, lastdate)>3) {
						dateFormat= "MMM yy";
					} else {
						dateFormat= "dd MMM";
					}
					mChartView = ChartFactory.getTimeChartView(Statistics.this, seriesDataset, chartRenderer,dateFormat);

					if(Constants.DEBUG) Log.d("Velodroid","Adding the chart to the layout");
					layout.addView(mChartView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

					if(Constants.DEBUG) Log.d("Velodroid","Setting Visibilities");
					findViewById(R.id.aveChartProgress).setVisibility(View.GONE);
					layout.setVisibility(View.VISIBLE);

				} else {
					if(Constants.DEBUG) Log.d("Velodroid","mChartView was not null");
					LinearLayout layout = (LinearLayout)findViewById(R.id.chartaveragespeed);
					layout.removeView(mChartView);
					mChartView = ChartFactory.getLineChartView(Statistics.this, seriesDataset, chartRenderer);
					layout.addView(mChartView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
					findViewById(R.id.aveChartProgress).setVisibility(View.GONE);
					findViewById(R.id.chartaveragespeed).setVisibility(View.VISIBLE);
				}
			} else {
				findViewById(R.id.aveChartProgress).setVisibility(View.GONE);
				findViewById(R.id.chartaveragespeed_nothing_to_draw).setVisibility(View.VISIBLE);
				findViewById(R.id.chartaveragespeed).setVisibility(View.GONE);
			}

			// Cleared on both success and failure so that a later visit can build again.
			chartIsDrawing = false;


		}

		/**
		 * Builds an XY multiple series renderer.
		 * 
		 * @param colors the series rendering colors
		 * @param styles the series point styles
		 * @return the XY multiple series renderers
		 */
		protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles,
				String title, String xTitle, String yTitle, double xMin, double xMax, double yMin,
				double yMax, int axesColor, int labelsColor) {
			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			renderer.setAxisTitleTextSize(20);
			// A title text size of 0 keeps the chart title out of view.
			renderer.setChartTitleTextSize(0);
			renderer.setLabelsTextSize(30);
			renderer.setXLabelsAngle(-45.0f);
			renderer.setXLabelsAlign(Align.RIGHT);
			renderer.setYLabelsAlign(Align.RIGHT);
			renderer.setLegendTextSize(20);
			renderer.setPointSize(5f);
			// In AChartEngine the margin order is top, left, bottom, right. The wide left and
			// bottom margins leave room for the axis labels.
			renderer.setMargins(new int[] { 10, 60, 60, 40 });

			renderer.setXTitle(xTitle);
			renderer.setYTitle(yTitle);
			renderer.setZoomEnabled(true , true);
			renderer.setShowLegend(false);
			renderer.setZoomButtonsVisible(true);
			renderer.setAntialiasing(true);
			renderer.setShowGrid(true);
			renderer.setShowLabels(true);
			renderer.setPanEnabled(true, true);

			// Formatting of axis
			renderer.setMarginsColor(Color.parseColor("#FAFAED"));
			renderer.setLabelsColor(Color.parseColor("#777777"));

			renderer.setXAxisMin(xMin);
			renderer.setXAxisMax(xMax);
			renderer.setYAxisMin(yMin);
			renderer.setYAxisMax(yMax);
			// The pan limits equal the axis range, so panning cannot move past the padded data
			// range.
			renderer.setPanLimits(new double[] { xMin, xMax, yMin, yMax });
			renderer.setBackgroundColor(getResources().getColor(R.color.background_colour));

			TypedValue typedValue = new TypedValue();
			Theme theme = getTheme();
			theme.resolveAttribute(R.attr.theme_colour_fitness_chart_dots, typedValue, true);
			int mainColour = typedValue.data;

			XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
			seriesRenderer.setColor(mainColour);
			seriesRenderer.setPointStyle(styles[0]);
			seriesRenderer.setFillPoints(true);
			seriesRenderer.setFillBelowLine(false);
			seriesRenderer.setLineWidth(0f);
			seriesRenderer.setStroke(new BasicStroke(Cap.ROUND, Join.MITER, 0f, new float [] {0,1}, 0));
			renderer.addSeriesRenderer(seriesRenderer);
			return renderer;
		}

	}
}
