/*
 * Opens the statistics screen through the home screen's view-stats handler, with rides inserted
 * straight into the provider, and checks the personal-best fields, the month and year totals with
 * their percentage comparisons, and the average-speed chart page reached by swiping. Ride start
 * times are set relative to today by start, so the test works out which comparisons can be shown
 * on the day it runs. open replaces the AsyncTask executor with one that runs tasks inline, so the
 * screen's loading has finished by the time setup returns.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;

import java.util.Calendar;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Statistics as Dashboard opens it: personal bests, month and year totals with comparisons, the chart. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
	private ActivityController<Statistics> controller;
	private Statistics stats;

	/**
	 * Stores one track with only the given statistics; every ride gets the same grade, 0.083, so
	 * the best grade is always 8.3.
	 */
	private long ride(Calendar start, double metres, long movingTime, double gain, double maxSpeed, double maxElevation) {
		Track track = new Track();
		RideStatistics s = track.getStatistics();
		s.setStartTime(start.getTimeInMillis());
		s.setTotalDistance(metres);
		s.setMovingTime(movingTime);
		s.setTotalElevationGain(gain);
		s.setMaxSpeed(maxSpeed);
		// With a single value given, that value becomes the ride's maximum elevation.
		s.updateElevationExtremities(maxElevation);
		s.updateGradeExtremities(0.083);
		return ContentUris.parseId(utils.insertTrack(track));
	}

	/** The first day of this month or year, moved back by the given months. */
	private static Calendar start(int field, int monthsBack) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		// clear drops every field, including time of day, so the result is midnight on the first
		// day.
		c.clear();
		c.set(Calendar.YEAR, now.get(Calendar.YEAR));
		// With YEAR the cleared month stays January, giving 1 January of this year.
		if (field == Calendar.MONTH) c.set(Calendar.MONTH, now.get(Calendar.MONTH));
		// For example, on any day in March start(MONTH, 1) gives 1 February, and start(YEAR, 12)
		// gives 1 January of last year.
		c.add(Calendar.MONTH, -monthsBack);
		return c;
	}

	private void open() {
		// Must run before the screens are built, so that their background tasks run inline.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Dashboard home = Robolectric.buildActivity(Velodroid.class).setup().get();
		home.onViewStatsClick(null);
		// Built from the intent the home screen started, so the screen gets the same extras.
		controller = Robolectric.buildActivity(Statistics.class, shadowOf(home).getNextStartedActivity()).setup();
		stats = controller.get();
	}

	private String text(int id) {
		return ((TextView) stats.findViewById(id)).getText().toString();
	}

	/** "" when hidden, else the text after "+" (arrow above) or "-" (arrow below). */
	private String comparison(int id) {
		TextView view = (TextView) stats.findViewById(id);
		if (view.getVisibility() != View.VISIBLE) return "";
		// Index 1 of getCompoundDrawables is the top drawable: an arrow above the text gives "+",
		// otherwise "-".
		return (view.getCompoundDrawables()[1] != null ? "+" : "-") + view.getText();
	}

	/** A horizontal swipe, left to right when right is true, over the given view, or the screen when null. */
	private void swipe(boolean right, View over) {
		long t = SystemClock.uptimeMillis();
		// Each swipe crosses 400 px at height 300 within 40 ms; right moves x from 100 to 500.
		float from = right ? 100 : 500, to = right ? 500 : 100;
		for (MotionEvent e : new MotionEvent[] { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0) }) {
			// With null the screen's own onTouchEvent gets the events; otherwise they are
			// dispatched through the view, so its own touch handling sees them too.
			if (over == null) stats.onTouchEvent(e); else over.dispatchTouchEvent(e);
		}
		// Idles the main looper so any work posted by the swipe runs before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsBestsTotalsComparisonsAndTheChart() {
		// This month: 10 km in one hour at up to 12.5 m/s; last month: 20 km in 40 minutes; twelve
		// months back: 1 km in 10 minutes with a 500 m climb to 1234 m.
		ride(start(Calendar.MONTH, 0), 10000, 3600000, 0, 12.5, 400);
		long longest = ride(start(Calendar.MONTH, 1), 20000, 2400000, 0, 5, 300);
		ride(start(Calendar.YEAR, 12), 1000, 600000, 500, 5, 1234);
		open();

		assertEquals("01:00:00", text(R.id.personalbestMaxRideTime));
		// 20000 m is shown as 20.00 km.
		assertEquals("20.00", text(R.id.personalbestMaxRideDistance));
		assertEquals("500", text(R.id.personalbestMaxElevationGain));
		// 12.5 m/s × 3.6 = 45.0 km/h, from this month's ride.
		assertEquals("45.0", text(R.id.personalbestMaxSpeed));
		assertEquals("8.3", text(R.id.personalbestMaxGrade));
		assertEquals("1234", text(R.id.personalbestMaxElevation));
		// Clicking a best opens RunningTabs for the ride that holds it, here the longest ride,
		// passed under "trackid".
		stats.findViewById(R.id.personalbestMaxRideDistanceLayout).performClick();
		Intent ride = shadowOf(stats).getNextStartedActivity();
		assertEquals(RunningTabs.class.getName(), ride.getComponent().getClassName());
		assertEquals(longest, ride.getLongExtra("trackid", -1));

		assertEquals("10.00", text(R.id.cumulativeDistanceMonthValue));
		assertEquals("01:00:00", text(R.id.cumulativeTimeMonthValue));
		// the same span before is empty on the first day of a month or year
		Calendar now = Calendar.getInstance();
		boolean month = now.get(Calendar.DAY_OF_MONTH) > 1, year = now.get(Calendar.DAY_OF_YEAR) > 1;
		// Time is 60 minutes against last month's 40, which is +50%; distance is 10 km against 20,
		// which is -50%.
		assertEquals(month ? "+50%" : "", comparison(R.id.cumulativeTimeMonthComparison));
		assertEquals(month ? "-50%" : "", comparison(R.id.cumulativeDistanceMonthComparison));
		// Both months have no climbing, so this comparison is hidden.
		assertEquals("", comparison(R.id.cumulativeElevationGainMonthComparison));
		// This year's distance against last year's 1 km is far above 99% and is expected as
		// ">99%"; the climb falls from 500 m to none, which is -100%.
		assertEquals(year ? "+>99%" : "", comparison(R.id.cumulativeDistanceYearComparison));
		assertEquals(year ? "-100%" : "", comparison(R.id.cumulativeElevationGainYearComparison));

		swipe(true, null);
		ViewGroup chart = (ViewGroup) stats.findViewById(R.id.chartaveragespeed);
		assertEquals(View.VISIBLE, chart.getVisibility());
		// The chart's data is read from its private dataset field through reflection.
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(chart.getChildAt(0), "dataset");
		// One point per ride; the average speeds are 10, 30 and 6 km/h, so the highest is 30 (20
		// km in 40 minutes).
		assertEquals(3, data.getSeriesAt(0).getItemCount());
		assertEquals(30, data.getSeriesAt(0).getMaxY(), 1e-9);
	}

	@Test
	public void withNoRidesEverythingIsUnknownAndNothingIsDrawn() {
		open();
		for (int id : new int[] { R.id.personalbestMaxRideTime, R.id.personalbestMaxRideDistance,
				R.id.personalbestMaxElevationGain, R.id.personalbestMaxSpeed, R.id.personalbestMaxGrade,
				R.id.personalbestMaxElevation, R.id.cumulativeDistanceYearValue, R.id.cumulativeTimeYearValue,
				R.id.cumulativeElevationGainYearValue, R.id.cumulativeDistanceMonthValue,
				R.id.cumulativeTimeMonthValue, R.id.cumulativeElevationGainMonthValue }) {
			// Every best and total reads "---" when no ride exists.
			assertEquals("---", text(id));
		}
		// With no ride behind a best, its row is not clickable.
		assertEquals(false, stats.findViewById(R.id.personalbestMaxSpeedLayout).isClickable());
		// Two swipes to the left bring up the chart page, which shows its nothing-to-draw view.
		swipe(false, null);
		swipe(false, null);
		assertEquals(View.VISIBLE, stats.findViewById(R.id.chartaveragespeed_nothing_to_draw).getVisibility());

		// the screen keeps itself on rotation; a swipe over the new chart page still changes the tab
		Configuration turned = new Configuration(stats.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		swipe(false, stats.findViewById(R.id.chartaveragespeedactivityscroll));
		// The swipe over the chart's scroll view moved the flipper back to its first page.
		assertEquals(0, ((ViewFlipper) stats.findViewById(R.id.statistics_flipper)).getDisplayedChild());
	}
}
