/*
 * Stores three rides straight into the track provider and opens the ride list the way the home
 * screen does, then checks rows, taps, the expanding row's buttons and the options dialog through
 * Robolectric shadows. Before each test, the ride-with-GPS and elevation web addresses are pointed
 * at a local stub server through system properties, and the teardown clears them again. The row
 * helpers idle the main looper first, so queued adapter work and posted results show before views
 * are read. Clicks report either the next started service or the next started activity.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellerel.stubserver.StubWebServer;
import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.ElevationFixer;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The ride list as Dashboard opens it: rows, taps, the expanding row's buttons and the options dialog. */
@RunWith(RobolectricTestRunner.class)
public class RidesListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(app);
	private final SharedPreferences prefs = app.getSharedPreferences("VelodroidSettings", 0);
	/**
	 * System property names that setup sets to the stub server's address and teardown clears, so
	 * uploads and elevation lookups only reach the stub.
	 */
	private static final String[] URLS = { Constants.RWGPS_URL_PROPERTY, Constants.RWGPS_WWW_URL_PROPERTY,
			Constants.ELEVATION_URL_PROPERTY };
	private StubWebServer server;
	private ActivityController<RidesList> controller;
	private RidesList list;
	/**
	 * Ids of the "Lake" and "Town" rides; the tests need no handle on "Pass".
	 */
	private long a, c;

	@Before
	public void storeRidesAndOpenList() throws Exception {
		// Started with 0 and its base URL read back afterwards, so the properties carry whatever
		// address the stub actually serves.
		server = StubWebServer.start(0);
		for (String p : URLS) System.setProperty(p, server.getBaseUrl());
		// Start times of 1,000,000, 3,000,000 and 2,000,000 ms make the newest-first order Pass,
		// Town, Lake, which is what the first test expects row by row.
		a = ride("Lake", 1000000L, 10000, 3600000L);
		ride("Pass", 3000000L, 20000, 3725000L);
		c = ride("Town", 2000000L, 5000, 60000L);
		openList();
	}

	/**
	 * Builds the home activity, fires its history handler with a null view, and builds RidesList
	 * from the intent that handler started. A test that changes preferences calls this again so a
	 * fresh list reads them.
	 */
	private void openList() {
		Dashboard home = Robolectric.buildActivity(Velodroid.class).setup().get();
		home.onViewTrackHistoryClick(null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(RidesList.class, intent).setup();
		list = controller.get();
	}

	@After
	public void stopServer() {
		server.stop();
		for (String p : URLS) System.clearProperty(p);
	}

	/**
	 * Inserts the track with its statistics first, takes the id from the returned URI, then adds
	 * three points one second and 0.01 degrees of latitude apart (47.00, 47.01, 47.02).
	 */
	private long ride(String name, long start, double metres, long movingTime) {
		Track track = new Track();
		track.setName(name);
		track.getStatistics().setStartTime(start);
		track.getStatistics().setTotalDistance(metres);
		track.getStatistics().setMovingTime(movingTime);
		long id = ContentUris.parseId(utils.insertTrack(track));
		for (int i = 0; i < 3; i++) {
			Location location = new Location("gps");
			location.setLatitude(47 + i / 100.0);
			location.setLongitude(8.5);
			location.setTime(start + i * 1000);
			utils.insertTrackPoint(location, id);
		}
		return id;
	}

	private static void idle() {
		// Runs everything queued on the main looper, so adapter refreshes and posted results are
		// applied before assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		idle();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Forces the ListView to create its child views, since no real layout pass happens; the
		// position is the index among those children.
		shadowOf(lv).populateItems();
		return lv.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks a view of the row and answers the activity or service that the click started. */
	private Intent click(int position, int id, boolean service) {
		View view = row(position).findViewById(id);
		// Cleared first so getNextStartedService can only return a service this click started.
		shadowOf(app).clearStartedServices();
		view.performClick();
		idle();
		return service ? shadowOf(app).getNextStartedService() : shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void listsRidesNewestFirstAndOpensATappedOneWhenNotRecording() {
		// Newest first; for example, Pass's 3,725,000 ms is 3,725 s, shown as "01:02:05", and its
		// 20,000 m as "20.00km".
		String[][] rows = { { "Pass", "20.00km", "01:02:05" }, { "Town", "5.00km", "00:01:00" },
				{ "Lake", "10.00km", "01:00:00" } };
		for (int i = 0; i < 3; i++) {
			View row = row(i);
			assertEquals(rows[i][0], text(row, R.id.txt_ride_name));
			assertEquals(rows[i][1], text(row, R.id.txt_ride_distance));
			assertEquals(rows[i][2], text(row, R.id.txt_ride_duration));
		}
		// The date column uses the device's short date format for Pass's start time.
		assertEquals(android.text.format.DateFormat.getDateFormat(list).format(3000000L), text(row(0), R.id.txt_ride_date));
		// The bar's private "ratio" is read by reflection: Town's 5 km over the longest ride's 20
		// km gives 0.25.
		assertEquals(0.25, (Double) ReflectionHelpers.getField(row(1).findViewById(R.id.bar_length), "ratio"), 1e-9);

		// The last row is Lake. The tap opens RunningTabs with Lake's id and also stores that id
		// as the selected track.
		Intent open = click(2, R.id.ride_list_item, false);
		assertEquals(RunningTabs.class.getName(), open.getComponent().getClassName());
		assertEquals(a, open.getLongExtra("trackid", -1));
		assertEquals(a, prefs.getLong(list.getString(R.string.selected_track_key), -1));

		// Switching to miles needs no reopening: the same row now shows 20 km as 12.43 mi.
		prefs.edit().putBoolean(list.getString(R.string.metric_units_key), false).commit();
		assertEquals("12.43mi", text(row(0), R.id.txt_ride_distance));

		// Any recording track id, even one matching no ride, makes a row tap start nothing.
		prefs.edit().putLong(list.getString(R.string.recording_track_key), 9).commit();
		assertNull(click(0, R.id.ride_list_item, false));
	}

	@Test
	public void rowButtonsFixUploadThenOpenShareAndOptions() throws Exception {
		// Expanding row 1 leaves the other rows collapsed.
		row(1).findViewById(R.id.expandable_toggle_button).performClick();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.expandable).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.expandable).getVisibility());

		// Row 1 is Town, so the fixer's intent carries Town's id under its own extra key.
		Intent fix = click(1, R.id.btn_expanded_fix_elevation, true);
		assertEquals(ElevationFixer.class.getName(), fix.getComponent().getClassName());
		assertEquals(c, fix.getLongExtra("ElevationFixer.TrackID", -1));

		// Share starts a chooser whose wrapped intent carries the ride name as its subject.
		Intent share = click(1, R.id.btn_expanded_share, false).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Town", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// the upload runs against the stub server; the list then offers to open the trip
		prefs.edit().putString(list.getString(R.string.rwgps_email_key), "anna@example.com")
				.putString(list.getString(R.string.rwgps_password_key), "alpine").commit();
		// Robolectric only records started services, so the test creates and runs the uploader
		// itself with the recorded intent.
		Intent upload = click(1, R.id.btn_expanded_upload_rwgps, true);
		assertEquals(RideWithGPSUploader.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(RideWithGPSUploader.class, upload).create().startCommand(0, 1);
		String updated = list.getString(R.string.rwgps_uploader_updated_track_key);
		// The upload finishes off the main thread; this polls for up to 500 rounds of 10 ms until
		// the uploader records Town's id as updated.
		for (int i = 0; i < 500 && prefs.getLong(updated, -1) != c; i++) {
			Thread.sleep(10);
			idle();
		}
		// Once uploaded, Town's row hides its upload button, while Pass, never uploaded, keeps its
		// upload button.
		assertEquals(View.GONE, row(1).findViewById(R.id.btn_expanded_upload_rwgps).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_expanded_upload_rwgps).getVisibility());
		Intent view = click(1, R.id.btn_expanded_open_rwgps, false);
		// The open button views the trip page built from the trip id stored on the track.
		assertEquals("/trips/" + utils.getTrack(c).getRwgpsTripId(), view.getData().getPath());

		// options: open, send as GPX, then delete after confirmation
		click(1, R.id.btn_expanded_more, false);
		// Item 0 opens the ride in the same way a row tap does.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(c, shadowOf(list).getNextStartedActivity().getLongExtra("trackid", -1));
		click(1, R.id.btn_expanded_more, false);
		// Item 1 brings up a second dialog, whose first item is picked next.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent chooser = null;
		// The GPX file is written in the background, so the chooser is polled for rather than read
		// at once.
		for (int i = 0; i < 500 && chooser == null; i++) {
			Thread.sleep(10);
			idle();
			chooser = shadowOf(list).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/gpx+xml", send.getType());
		// The attached file is named after the ride.
		assertEquals(true, send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Town.gpx"));

		click(1, R.id.btn_expanded_more, false);
		// Item 2 asks for confirmation; only the positive button deletes, and after idling Lake
		// moves up into row 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(utils.getTrack(c));
		assertEquals("Lake", text(row(1), R.id.txt_ride_name));
	}

	@Test
	public void theOptionsDialogOutlivesARotation() {
		row(1).findViewById(R.id.expandable_toggle_button).performClick();
		click(1, R.id.btn_expanded_more, false);
		// Recreating the activity stands in for a rotation; the dialog that is still showing must
		// act on the new activity, which is why the started activity is read from the new list.
		list = controller.recreate().get();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(c, shadowOf(list).getNextStartedActivity().getLongExtra("trackid", -1));
	}

	@Test
	public void theRideBeingRecordedIsNotDeleted() {
		// Marks Town as the ride in progress and reopens the list so it reads the key; the
		// confirmed delete then leaves Town stored and shows the warning toast.
		prefs.edit().putLong(list.getString(R.string.recording_track_key), c).commit();
		openList();
		row(1).findViewById(R.id.expandable_toggle_button).performClick();
		click(1, R.id.btn_expanded_more, false);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(utils.getTrack(c));
		assertEquals(list.getString(R.string.ride_in_progress_warning), ShadowToast.getTextOfLatestToast());
	}
}
