/*
 * Drives a ride from the home screen's start button through recording and stopping on RunningTabs,
 * against one real TrackRecordingService created in setup. Its binder is kept for the test's own
 * queries and registered for bindService, so the screens bind the very same instance. GPS fixes
 * come through the fix and gps helpers of the service test. Because the screen refreshes its
 * values on its own thread, assertions on live values wait by polling real time and looper time
 * together. Setup must run before startRide, and teardown only walks the activity down when a test
 * got as far as starting a ride.
 */
package com.pellerel.velodroidlib;

import static com.pellerel.velodroidlib.services.TrackRecordingServiceTest.fix;
import static com.pellerel.velodroidlib.services.TrackRecordingServiceTest.gps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.MenuBuilder;
import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.ITrackRecordingService;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.pellerel.velodroidlib.services.TrackRecordingService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A ride started from the home screen's start button, recorded and stopped on RunningTabs. The
 * service is bound as the screens bind it, fixes come through the LocationManager shadow, and
 * the web URLs point at a closed local port, so nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningTabsRecordingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("VelodroidSettings", 0);
  private final MyTracksProviderUtils provider = MyTracksProviderUtils.Factory.get(app);
  private ITrackRecordingService binder;
  private ActivityController<RunningTabs> controller;
  private RunningTabs tabs;

  @Before
  public void setUp() throws Exception {
    // The socket takes a free port and closes at the end of the block, so the URL names a local
    // port with nothing listening and every web call fails quickly.
    try (ServerSocket closed = new ServerSocket(0)) {
      String url = "http://127.0.0.1:" + closed.getLocalPort();
      System.setProperty(Constants.ELEVATION_URL_PROPERTY, url);
      System.setProperty(Constants.RWGPS_URL_PROPERTY, url);
      System.setProperty(Constants.RWGPS_WWW_URL_PROPERTY, url);
    }
    // AsyncTasks run at once on the calling thread instead of waiting on a paused executor.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Location permission and an enabled GPS provider are needed before the start button will
    // begin a ride.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
    binder = ITrackRecordingService.Stub.asInterface(service.onBind(null));
    // Registered for the service's component so any bindService call made by the screens gets this
    // same service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, TrackRecordingService.class), service.onBind(null));
  }

  @After
  public void tearDown() {
    // Null when a test failed before startRide, so there is nothing to tear down then.
    if (controller != null) controller.pause().stop().destroy();
  }

  /** Home screen, start button, then the RunningTabs that the home screen opens. */
  private void startRide() {
    Velodroid home = Robolectric.buildActivity(Velodroid.class).setup().get();
    idle(0);
    home.findViewById(R.id.start_button).performClick();
    idle(0);
    // The start button is expected to open RunningTabs, and that intent is what builds the screen
    // under test.
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(RunningTabs.class.getName(), opened.getComponent().getClassName());
    controller = Robolectric.buildActivity(RunningTabs.class, opened).setup();
    tabs = controller.get();
    idle(0);
  }

  private static void idle(long millis) {
    // idleFor also advances the paused looper's clock by millis; 0 runs only what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void ride(int fixes) {
    // Each fix has second argument 5; fix(4, 150) in the first test is what brings up the
    // low-accuracy pane.
    for (int i = 0; i < fixes; i++) gps(fix(i, 5));
  }

  private String text(int id) {
    return ((TextView) tabs.findViewById(id)).getText().toString();
  }

  /** The screen's menu as the action bar builds it: is the stop item shown? */
  private boolean stopShown() {
    // Creating and then preparing the panel runs the screen's own menu code, so visibility
    // reflects its prepare logic.
    MenuBuilder menu = new MenuBuilder(tabs);
    tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    tabs.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu.findItem(R.id.menu_stop).isVisible();
  }

  private int visibility(int id) {
    return tabs.findViewById(id).getVisibility();
  }

  /** The screen polls the ride every 900 ms on its own thread: waits until a poll shows the value. */
  private void waitFor(int id, String expected) throws InterruptedException {
    // At most 100 rounds of 100 ms real sleep plus 100 ms of looper time, roughly 10 s, then
    // asserts so a failure shows the last text seen.
    for (int i = 0; i < 100 && !expected.equals(text(id)); i++) {
      Thread.sleep(100);
      idle(100);
    }
    assertEquals(expected, text(id));
  }

  private void waitForPane(int visibility) throws InterruptedException {
    for (int i = 0; i < 100 && visibility(R.id.gpsmissingpane) != visibility; i++) {
      Thread.sleep(100);
      idle(100);
    }
    assertEquals(visibility, visibility(R.id.gpsmissingpane));
  }

  @Test
  public void runningTabShowsLiveValuesAccuracyPaneAndNetworkIcon() throws Exception {
    // A single interval is stored before the ride starts so the interval counter has one to show;
    // only its "00:09:" prefix is checked below.
    provider.updateIntervals(new ArrayList<Integer>(Arrays.asList(600)));
    startRide();
    // Child 0 of the flipper is the running tab, shown for a ride being recorded.
    assertEquals(0, ((ViewFlipper) tabs.findViewById(R.id.running_flipper)).getDisplayedChild());
    // Looper time moves one second so the service's interval tracker has run before fixes arrive.
    idle(1000); // the service's interval tracker runs once a second
    ride(4);
    waitFor(R.id.currentTotalDistance, "0.33");
    // The speed is split over two views, tens and units: "1" and "8" here.
    assertEquals("1", text(R.id.speedoTens));
    assertEquals("8", text(R.id.speedoUnits));
    assertEquals("00:01:00", text(R.id.currentTotalDuration));
    assertEquals("400", text(R.id.currentAltitude));
    assertTrue(text(R.id.currentIntervalCounter), text(R.id.currentIntervalCounter).startsWith("00:09:"));
    // the elevation service did not answer
    assertEquals(View.VISIBLE, visibility(R.id.noNetworkIcon));
    // The icon follows the preference at once, so no wait is needed after the commit.
    prefs.edit().putBoolean(app.getString(R.string.network_available_key), true).commit();
    assertEquals(View.GONE, visibility(R.id.noNetworkIcon));

    assertEquals(View.GONE, visibility(R.id.gpsmissingpane));
    gps(fix(4, 150));
    // A fix with 150 shows the pane with its low-accuracy label, not the GPS-missing prompt, and a
    // 5 fix hides it again.
    waitForPane(View.VISIBLE);
    assertEquals(View.VISIBLE, visibility(R.id.gps_low_accuracy_label));
    assertEquals(View.GONE, visibility(R.id.gps_missing_tap_here));
    gps(fix(5, 5));
    waitForPane(View.GONE);
  }

  @Test
  public void stopShowsSavePaneBackCancelsAndSaveStoresTheRideAndUploadsIt() throws Exception {
    // Auto upload starts off, so the save pane's checkbox is unchecked; checking it before Save
    // turns the preference on.
    prefs.edit().putBoolean(app.getString(R.string.auto_rwgps_upload_key), false).commit();
    startRide();
    long id = binder.getRecordingTrackId();
    ride(4);
    waitFor(R.id.currentTotalDistance, "0.33");
    // Stop tapped right after a resume, before the screen has polled the ride again
    controller.pause().resume();
    shadowOf(tabs).clickMenuItem(R.id.menu_stop);
    idle(0);

    // This shows that the tap just after resume left the stop item visible; the next tap opens the
    // save pane and hides stop.
    assertTrue(stopShown());
    shadowOf(tabs).clickMenuItem(R.id.menu_stop);
    idle(0);
    assertFalse(stopShown());
    // The title field is already filled in when the pane opens, while AsyncTasks still run inline.
    assertEquals("Zürich loop", ((EditText) tabs.findViewById(R.id.ridetitle)).getText().toString());
    CheckBox upload = (CheckBox) tabs.findViewById(R.id.UploadToRWGPSCheck);
    assertFalse(upload.isChecked());
    // Back only closes the save pane: the activity stays open and recording goes on.
    tabs.onBackPressed();
    idle(1000);
    assertNull(tabs.findViewById(R.id.saveRideRLayout));
    assertFalse(tabs.isFinishing());
    assertTrue(binder.isRecording());

    List<Runnable> lookups = new ArrayList<>(); // the place lookup ends only after Save
    // AsyncTask work is queued in the list instead of run, and runs only after the Save click
    // below.
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    shadowOf(tabs).clickMenuItem(R.id.menu_stop);
    idle(0);
    ((EditText) tabs.findViewById(R.id.ridetitle)).setText("Evening ride");
    ((CheckBox) tabs.findViewById(R.id.UploadToRWGPSCheck)).setChecked(true);
    // Cleared so that the services found later were started by Save.
    shadowOf(app).clearStartedServices();
    ViewGroup pane = (ViewGroup) tabs.findViewById(R.id.saveRideRLayout);
    // Save is the pane's last child.
    pane.getChildAt(pane.getChildCount() - 1).performClick(); // Save
    lookups.forEach(Runnable::run);
    idle(1000);
    assertFalse(binder.isRecording());
    Track track = provider.getTrack(id);
    assertEquals("Evening ride", track.getName());
    assertTrue(track.getDescription(), track.getDescription().length() > 0);
    assertNull(tabs.findViewById(R.id.saveRideRLayout));
    // After saving, the flipper moves from the running tab to child 1.
    assertEquals(1, ((ViewFlipper) tabs.findViewById(R.id.running_flipper)).getDisplayedChild());
    assertTrue(prefs.getBoolean(app.getString(R.string.auto_rwgps_upload_key), false));
    Intent uploader = null;
    // The uploader may not be the last service started, so every one is scanned and the uploader's
    // intent is kept.
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (RideWithGPSUploader.class.getName().equals(started.getComponent().getClassName())) uploader = started;
    }
    assertNotNull(uploader);
    assertEquals(id, uploader.getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1));
  }

  @Test
  public void stoppingARideWithNoDistanceDeletesItAndGivesTheFreeRideBack() throws Exception {
    String freeKey = app.getString(R.string.free_rides_remaining);
    startRide();
    // Starting a ride uses up one free ride; the count is 9 after the start and 10 again after a
    // ride with no distance is stopped.
    assertEquals(9, prefs.getLong(freeKey, 0));
    long id = binder.getRecordingTrackId();
    // Waits for a poll to show "0.00", so the screen has read the ride before stop is tapped.
    waitFor(R.id.currentTotalDistance, "0.00");
    shadowOf(tabs).clickMenuItem(R.id.menu_stop);
    idle(0);
    assertFalse(binder.isRecording());
    assertNull(provider.getTrack(id));
    assertTrue(tabs.isFinishing());
    assertEquals(10, prefs.getLong(freeKey, 0));
  }
}
