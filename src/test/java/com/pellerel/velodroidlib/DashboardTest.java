/*
 * Exercises the home screen's start button, free-ride counter, upgrade button and GPS pane under
 * Robolectric. Before each test, setUp points the service URLs at an unused port, grants fine
 * location and switches GPS on. Each test then launches a fresh Velodroid activity, and launch
 * clears the service starts recorded by the launch itself, so later assertions see only what a
 * click caused. Shared preferences and stored rides written before a launch decide what the screen
 * shows.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.TrackRecordingService;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen as the launcher opens it. The elevation service URL points at a closed local
 * port, so a started ride sends nothing off this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
  private static final String STORE = "market://details?id=com.pellerel.velodroid";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * This is the preferences file the app reads, so values written here are what the screen sees on
   * launch.
   */
  private final SharedPreferences prefs = app.getSharedPreferences("VelodroidSettings", 0);

  @Before
  public void setUp() throws Exception {
    // Binding port 0 gets a free port. Closing the socket at the end of the block leaves that port
    // with no listener, so requests to it are refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      String url = "http://127.0.0.1:" + closed.getLocalPort();
      System.setProperty(Constants.RWGPS_URL_PROPERTY, url);
      System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, url);
      System.setProperty(Constants.ELEVATION_URL_PROPERTY, url);
    }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // GPS starts on in every test, so the missing-GPS pane stays hidden unless a test turns it
    // off.
    gps(true);
  }

  private void gps(boolean on) {
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
  }

  /** Its resume binds the service (Robolectric lists a bind as a start), so the list is cleared. */
  private Velodroid launch() {
    Velodroid home = Robolectric.buildActivity(Velodroid.class).setup().get();
    shadowOf(app).clearStartedServices();
    return home;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Only the id is set, because the free-ride count is derived from the id.
   */
  private void storeRideWithId(long id) {
    Track track = new Track();
    track.setId(id);
    MyTracksProviderUtils.Factory.get(app).insertTrack(track);
  }

  private Intent click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Running the main looper lets click handlers that post work finish before the started
    // activity is read. The result is null if nothing was started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void freshInstallShowsStartButtonAndTenFreeRides() {
    Velodroid home = launch();
    assertEquals(app.getString(R.string.start_new_track), text(home, R.id.start_button_text));
    assertEquals("Free rides left: 10", text(home, R.id.free_rides_to_go));
    assertEquals(View.GONE, home.findViewById(R.id.gpsmissingpane).getVisibility());
  }

  @Test
  public void freeRidesLeftComeFromTheLastRideIdOnce() {
    storeRideWithId(4);
    assertEquals("Free rides left: 6", text(launch(), R.id.free_rides_to_go));
    // Derived once and stored: later rides do not change it.
    storeRideWithId(7);
    assertEquals("Free rides left: 6", text(launch(), R.id.free_rides_to_go));
  }

  @Test
  public void aLastRideIdOfTenOrMoreGivesTheFullAllowance() {
    // Ten minus 12 would be below zero, yet the expected count here is the full 10.
    storeRideWithId(12);
    assertEquals("Free rides left: 10", text(launch(), R.id.free_rides_to_go));
  }

  @Test
  public void upgradeButtonOpensTheStoreListingOrItsWebPage() {
    Intent sent = click(launch(), R.id.btn_upgrade_from_dashboard);
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    assertEquals(Uri.parse(STORE), sent.getData());

    // With no store app, the same listing opens as a web page.
    shadowOf(app).checkActivities(true);
    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroid"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new android.content.pm.ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
    assertEquals(web.getData(), click(launch(), R.id.btn_upgrade_from_dashboard).getData());
  }

  @Test
  public void gpsOffShowsThePaneThatOpensLocationSettings() {
    gps(false);
    Velodroid home = launch();
    assertEquals(View.VISIBLE, home.findViewById(R.id.gpsmissingpane).getVisibility());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, click(home, R.id.gpsmissingpane).getAction());
  }

  @Test
  public void startingARideStartsTheServiceCountsItAndOpensTheRunningRide() throws Exception {
    Velodroid home = launch();
    // The service runs once started: the screen's own bind then reaches it.
    TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class),
        service.onBind(new Intent(app, TrackRecordingService.class)));

    Intent opened = click(home, R.id.start_button);
    assertEquals(TrackRecordingService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    // -1 is only the fallback, so a positive id shows the click stored the recording ride.
    long id = prefs.getLong(app.getString(R.string.recording_track_key), -1);
    assertTrue(id > 0);
    assertEquals(RunningTabs.class.getName(), opened.getComponent().getClassName());
    // Starting a ride takes one from the allowance, so 10 becomes 9.
    assertEquals("Free rides left: 9", text(home, R.id.free_rides_to_go));
    assertEquals(app.getString(R.string.ride_recording), text(home, R.id.start_button_text));

    // While recording, the button opens the running ride instead of starting one.
    opened = click(home, R.id.start_button);
    assertEquals(RunningTabs.class.getName(), opened.getComponent().getClassName());
    // The running-ride intent carries the same id under "trackid", and the second click takes no
    // new id or ride from the count.
    assertEquals(id, opened.getLongExtra("trackid", -1));
    assertEquals(id, prefs.getLong(app.getString(R.string.recording_track_key), -1));
    assertEquals("Free rides left: 9", text(home, R.id.free_rides_to_go));
  }

  @Test
  public void withNoFreeRidesLeftTheUpgradeScreenOpensAndNothingStarts() {
    // The count as ten rides started from this screen leave it.
    prefs.edit().putLong(app.getString(R.string.free_rides_remaining), 0).commit();
    Velodroid home = launch();
    assertEquals("Free rides left: 0", text(home, R.id.free_rides_to_go));

    Intent opened = click(home, R.id.start_button);
    assertEquals(OfferUpgradeActivity.class.getName(), opened.getComponent().getClassName());
    // No service start was recorded, so the click started no ride.
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(home.isRecording());
    // The count stays at 0 rather than going below it.
    assertEquals(0, prefs.getLong(app.getString(R.string.free_rides_remaining), -1));

    // The upgrade screen is built from the exact intent the click sent.
    OfferUpgradeActivity offer = Robolectric.buildActivity(OfferUpgradeActivity.class, opened).setup().get();
    assertEquals(Uri.parse(STORE), click(offer, R.id.btn_upgrade).getData());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
