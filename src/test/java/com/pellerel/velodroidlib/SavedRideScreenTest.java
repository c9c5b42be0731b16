/*
 * Stores finished rides straight into the track provider with chosen statistics and points, opens
 * each one through a tap on the ride list, and checks the saved-ride screen. It covers the summary
 * values, tab navigation by buttons and swipes, the map's path and markers, the altitude chart,
 * settings that reach an open screen, and the ride menu's export, upload, elevation fix and
 * delete. The web addresses point at a stub server and AsyncTasks run inline. Every idle advances
 * 500 ms of looper time, so delayed posts run too. Teardown stops the stub and clears
 * LanguageUtils' static language so one test's choice cannot reach the next.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pellerel.stubserver.StubWebServer;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.ElevationFixer;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.LanguageUtils;
import com.pellerel.velodroidlib.utils.maps.PointsOfInterestOverlay;
import com.pellerel.velodroidlib.utils.ui.DrawableTextBox;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SavedRideScreenTest {
	/**
	 * Start time shared by every stored ride; point times count on from it in 10 s steps.
	 */
	private static final long START = 1000000000000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
	private StubWebServer server;
	private RunningTabs tabs;
	private ViewFlipper flipper;

	@Before
	public void pointTheWebAtTheStub() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = StubWebServer.start(0);
		System.setProperty(Constants.RWGPS_URL_PROPERTY, server.getBaseUrl());
		System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, server.getBaseUrl());
		System.setProperty(Constants.ELEVATION_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopTheStub() {
		server.stop();
		// The static field holds the language chosen in one test; it is cleared so later tests in
		// the same run start without it.
		ReflectionHelpers.setStaticField(LanguageUtils.class, "sLang", null);
	}

	/** A ride of n points north along 8.5 E, 100 m apart, climbing 400 to 500 m by 3/4 of the way, fastest (15 m/s) half way. */
	private long storeRide(String name, int n, boolean heights) {
		// For n = 120: points 10 s apart give 1,200,000 ms of moving time ("00:20:00"), and 119
		// gaps of 100 m give 11,900 m ("11.90"). A max speed of 15 m/s shows as 54.0 km/h.
		Track track = new Track();
		track.setName(name);
		track.setNumberOfPoints(n);
		RideStatistics stats = track.getStatistics();
		stats.setStartTime(START);
		stats.setStopTime(START + n * 10000L);
		stats.setMovingTime(n * 10000L);
		stats.setTotalDistance((n - 1) * 100.0);
		stats.setMaxSpeed(15);
		long id = ContentUris.parseId(utils.insertTrack(track));
		for (int i = 0; i < n; i++) {
			ExtendedLocation p = new ExtendedLocation("gps");
			p.setLatitude(47 + i * 0.0009);
			p.setLongitude(8.5);
			p.setTime(START + i * 10000L);
			// Only the middle point has speed 15, which places the max-speed marker on the map.
			p.setSpeed(i == n / 2 ? 15 : 10);
			if (heights) {
				// For n = 120, 3n/4 is 90, so altitude climbs 400 + i * 100 / 90 m and holds at
				// 500 m from point 90 on.
				p.setAltitude(400 + Math.min(i, 3 * n / 4) * 100.0 / (3 * n / 4));
				stats.updateElevationExtremities(p.getAltitude());
			}
			stats.updateLatitudeExtremities(p.getLatitude());
			// The longitude bounds alternate between 8.499 and 8.501 while every point lies on
			// 8.5.
			stats.updateLongitudeExtremities(8.5 + (i % 2) * 0.002 - 0.001);
			utils.insertTrackPoint(p, id);
		}
		// The track was inserted before its points; setting the id and updating it stores the
		// extremities gathered in the loop.
		track.setId(id);
		utils.updateTrack(track);
		return id;
	}

	/** Opens the ride as the ride list does on a tap. */
	private void open(long id) {
		RidesList list = Robolectric.buildActivity(RidesList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		int position = 0;
		while (utils.getAllTracksOrderedByTime().get(position).getId() != id) position++;
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		rows.getChildAt(position).findViewById(R.id.ride_list_item).performClick();
		// RunningTabs is built from the intent the row tap started, just as the ride list opens a
		// ride.
		tabs = Robolectric.buildActivity(RunningTabs.class, shadowOf(list).getNextStartedActivity()).setup().get();
		flipper = tabs.findViewById(R.id.running_flipper);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		tabs.findViewById(id).performClick();
		idle();
	}

	/** A touch gesture in window coordinates, through the activity as the window hands it on. */
	private void touch(float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		// All three events share the same down time. The move is added only when x changes, so an
		// equal start and end make a plain tap; the move goes halfway at the start y.
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		if (fromX != toX) tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, fromY, 0));
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	@Test
	public void summaryShowsTheRideAndTabsSkipTheRunningTabAndAnEmptyChart() {
		long id = storeRide("Morning loop", 120, true);
		open(id);
		// A saved ride opens on child 1, the summary, not on the running tab 0.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(DateFormat.getDateInstance().format(new Date(START)) + " | Morning loop", text(R.id.whichRide));
		assertEquals("11.90", text(R.id.totalDistanceValue));
		assertEquals("00:20:00", text(R.id.totalTimeValue));
		assertEquals("500", text(R.id.maxElevationValue));
		assertEquals("54.0", text(R.id.maxSpeedValue));

		click(R.id.next_tab);
		assertEquals(2, flipper.getDisplayedChild());
		click(R.id.next_tab);
		assertEquals(3, flipper.getDisplayedChild());
		click(R.id.next_tab);
		// Next steps 1, 2, 3 and then wraps to 1, never showing 0.
		assertEquals("running tab skipped", 1, flipper.getDisplayedChild());
		click(R.id.previous_tab);
		assertEquals(3, flipper.getDisplayedChild());
		// A leftward swipe from x 400 to 150 acts as next, wrapping from 3 to 1.
		touch(400, 400, 150, 400);
		assertEquals("swipe left: next", 1, flipper.getDisplayedChild());
		touch(150, 400, 400, 400);
		assertEquals("swipe right: previous", 3, flipper.getDisplayedChild());

		// A ride without heights shows "---" for max elevation and leaves no chart: previous from
		// 1 lands on 2, and next from 2 passes over 3 and 0 back to 1.
		open(storeRide("Flat", 120, false));
		assertEquals("---", text(R.id.maxElevationValue));
		click(R.id.previous_tab);
		assertEquals("no chart to show", 2, flipper.getDisplayedChild());
		click(R.id.next_tab);
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void showSpeedAndLanguageSettingsReachAnOpenRideScreen() {
		open(storeRide("Lake", 120, true));
		VelodroidSettings settings = Robolectric.buildActivity(VelodroidSettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.report_speed_key))).setChecked(false);
		assertFalse(((StatsUpdater) ReflectionHelpers.getField(tabs, "statsUpdater")).isReportSpeed());
		((ListPreference) settings.findPreference(app.getString(R.string.language_key))).setValue("fr");
		assertTrue(tabs.isFinishing());
		List<String> restarted = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) restarted.add(i.getComponent().getClassName());
		assertTrue(restarted.contains(RunningTabs.class.getName()));
	}

	private String label(PointsOfInterestOverlay pois, int i) {
		// The marker of a point of interest is a text box; empty text means its label is hidden.
		return ((DrawableTextBox) pois.getItem(i).getMarker(0)).getText();
	}

	/** Records the text, lines and circles drawn on it. */
	private static class RecordingCanvas extends Canvas {
		final List<String> texts = new ArrayList<String>();
		float[] lines;
		int circles;

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawLines(float[] pts, Paint paint) {
			lines = pts.clone();
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles++;
		}
	}

	private void useMiles() {
		// Miles must be set before the ride opens for the map and chart to use them.
		app.getSharedPreferences("VelodroidSettings", 0).edit().putBoolean(app.getString(R.string.metric_units_key), false).commit();
	}

	@Test
	public void mapShowsThePathAndTappableMarkersInTheUnitsSettingAndPans() {
		useMiles();
		open(storeRide("Hill", 120, true));
		click(R.id.next_tab);
		MapView map = tabs.findViewById(R.id.mapview);
		RecordingCanvas canvas = new RecordingCanvas();
		// Overlay 0 draws the path. The last pair in its line array is the final point, at 47 +
		// 119 * 0.0009 = 47.1071 degrees, which is 47,107,100 microdegrees.
		map.getOverlays().get(0).draw(canvas, map, false);
		Point end = map.getProjection().toPixels(new GeoPoint(47107100, 8500000), null);
		int n = canvas.lines.length;
		assertEquals(end.x, canvas.lines[n - 2], 1);
		assertEquals(end.y, canvas.lines[n - 1], 1);
		assertTrue("zoomed to the ride", end.x > 0 && end.x < map.getWidth() && end.y > 0 && end.y < map.getHeight());
		assertEquals("start and end markers", 2, canvas.circles);

		// Tapping a marker shows its label, tapping again hides it: max speed, then max elevation.
		PointsOfInterestOverlay pois = (PointsOfInterestOverlay) map.getOverlays().get(1);
		assertEquals(2, pois.size());
		int[] xy = new int[2];
		map.getLocationOnScreen(xy);
		// 15 m/s is about 33.6 mph, shown as "34mph", and 500 m is about 1,640 ft.
		String[] expected = { "34mph", "1,640ft" };
		for (int i = 0; i < 2; i++) {
			Point p = map.getProjection().toPixels(pois.getItem(i).getPoint(), null);
			assertEquals("", label(pois, i));
			// Touches go in window coordinates, so the marker's map pixel is offset by the map's
			// screen position and moved 3 px inside its bounds.
			touch(xy[0] + p.x + 3, xy[1] + p.y + 3, xy[0] + p.x + 3, xy[1] + p.y + 3);
			assertEquals(expected[i], label(pois, i));
			touch(xy[0] + p.x + 3, xy[1] + p.y + 3, xy[0] + p.x + 3, xy[1] + p.y + 3);
			assertEquals("", label(pois, i));
		}

		// Pan mode: a drag moves the map and the tab buttons show; off again, the same drag swipes.
		click(R.id.pan_mode_map);
		GeoPoint centre = map.getMapCenter();
		// In pan mode the drag leaves the flipper on 2 and moves the map centre east, and the tab
		// buttons become visible.
		touch(250, 200, 100, 200);
		assertEquals(2, flipper.getDisplayedChild());
		assertTrue(map.getMapCenter().getLongitudeE6() > centre.getLongitudeE6());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.next_tab).getVisibility());
		click(R.id.pan_mode_map);
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.next_tab).getVisibility());
		// With pan mode off the tab buttons hide, and the same drag is taken as a swipe to the
		// next tab.
		touch(250, 200, 100, 200);
		assertEquals(3, flipper.getDisplayedChild());
	}

	@Test
	public void chartDrawsElevationOverDistanceInTheUnitsSettingOrNothingForAShortRide() {
		useMiles();
		open(storeRide("Hill", 120, true));
		click(R.id.previous_tab);
		assertEquals(3, flipper.getDisplayedChild());
		ViewGroup chart = tabs.findViewById(R.id.altitudechart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.chart_nothing_to_draw).getVisibility());
		RecordingCanvas canvas = new RecordingCanvas();
		// The chart view gets a 600 by 400 size here, since no real layout pass gives it one.
		chart.getChildAt(0).layout(0, 0, 600, 400);
		chart.getChildAt(0).draw(canvas);
		// x from point 60 (6.0 km) to the ride's 11.9 km in miles, y from 400 m to 500 m + 10% in feet
		assertEquals(List.of("3.8", "7.4", "1312.3", "1804.5", "Distance (mi)", "Elevation (ft)"), canvas.texts);

		// With 99 points the chart tab shows its nothing-to-draw view instead of the chart.
		open(storeRide("Short", 99, true));
		click(R.id.previous_tab);
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.chart_nothing_to_draw).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.altitudechart).getVisibility());
	}

	private Intent menu(int id) {
		shadowOf(tabs).clickMenuItem(id);
		idle();
		// Returns null when the item started no activity.
		return shadowOf(tabs).getNextStartedActivity();
	}

	/** The last service of the class started (binds are listed too). */
	private Intent started(Class<?> service) {
		// Drains the whole started-services queue and keeps the last intent for the given class,
		// so earlier starts and binds are skipped.
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) last = intent;
		}
		return last;
	}

	private boolean shown(int id) {
		// Same menu build as the action bar does: create and then prepare, so item visibility
		// reflects the screen's prepare code.
		MenuBuilder m = new MenuBuilder(tabs);
		tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		tabs.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m.findItem(id).isVisible();
	}

	/** Idles the main looper until the condition holds, for background work that posts its result. */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms sleep and 500 ms of looper time each, then asserts the
		// condition.
		for (int k = 0; k < 500 && !condition.getAsBoolean(); k++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void rideMenuSendsAFileOrTheText() throws Exception {
		open(storeRide("Lake", 120, true));
		int[] items = { R.id.gpx_format, R.id.kml_format, R.id.csv_format, R.id.tcx_format };
		String[] extensions = { "gpx", "kml", "csv", "tcx" };
		for (int i = 0; i < 4; i++) {
			shadowOf(tabs).clickMenuItem(items[i]);
			// Files are written in the background, so the chooser is waited for before it is read.
			waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
			Intent chooser = shadowOf(tabs).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			// The file behind the shared URI must exist with content and be named after the ride
			// with the format's extension.
			File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertEquals("Lake." + extensions[i], file.getName());
			assertTrue(file.length() > 0);
		}
		Intent send = menu(R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Lake", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Plain-text share puts the ride name in the subject and starts the body with the
		// distance.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Rode 11.90km"));

		// A ride too short to write gives the writer's error instead of a chooser.
		open(storeRide("Dot", 1, true));
		shadowOf(tabs).clickMenuItem(R.id.gpx_format);
		String error = app.getString(R.string.error_track_has_no_points);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// No chooser is started when the writer fails.
		assertNull(shadowOf(tabs).getNextStartedActivity());
	}

	@Test
	public void rideMenuUploadsFixesElevationsAndDeletes() throws Exception {
		// Stored credentials make the upload item show on the menu.
		app.getSharedPreferences("VelodroidSettings", 0).edit().putString(app.getString(R.string.rwgps_email_key), "anna@example.com")
				.putString(app.getString(R.string.rwgps_password_key), "alpine").commit();
		long id = storeRide("Lake", 120, true);
		open(id);
		assertTrue(shown(R.id.upload_to_rwgps));
		assertFalse(shown(R.id.open_with_rwgps));
		menu(R.id.upload_to_rwgps);
		// The test runs the uploader itself from the last uploader intent recorded.
		Robolectric.buildService(RideWithGPSUploader.class, started(RideWithGPSUploader.class)).create().startCommand(0, 1);
		// The upload ends off the main thread; done once the stored track carries trip id 1.
		waitFor(() -> utils.getTrack(id).getRwgpsTripId() == 1);
		assertEquals("Lake", RideWithGPSConnector.getMyRides("anna@example.com", "alpine").getJSONObject(0).getString("name"));
		// After the upload the menu swaps the upload item for the open item.
		assertFalse(shown(R.id.upload_to_rwgps));
		assertTrue(shown(R.id.open_with_rwgps));
		assertEquals(Uri.parse("http://ridewithgps.com/trips/1"), menu(R.id.open_with_rwgps).getData());

		menu(R.id.fix_elevations);
		Robolectric.buildService(ElevationFixer.class, started(ElevationFixer.class)).create().startCommand(0, 1);
		idle();
		// The fixer replaces heights through the stub, and the screen's max elevation follows the
		// new stored value, no longer 500.
		assertEquals(Constants.ALTITUDE_FORMAT.format(utils.getTrack(id).getStatistics().getMaxElevation()), text(R.id.maxElevationValue));
		assertFalse("500".equals(text(R.id.maxElevationValue)));

		menu(R.id.delete_ride);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(tabs.isFinishing());
		menu(R.id.delete_ride);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(utils.getTrack(id));
		assertTrue(tabs.isFinishing());
	}
}
