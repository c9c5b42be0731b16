/*
 * Binds TrackRecordingService as the screens do and feeds GPS fixes through the LocationManager
 * shadow, checking what reaches the provider and the preferences. setUp grants fine location,
 * enables the GPS provider and runs AsyncTask work inline, and bind() must come first because it
 * sets binder, which every test uses. Interval tests mix real sleeps with looper time, and the
 * announcer test advances only looper time. The tests cover recording and ending a ride, dropped
 * fixes, intervals, spoken announcements and resuming a stored recording.
 */
package com.pellerel.velodroidlib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.ListPreference;
import android.speech.tts.TextToSpeech;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.VelodroidSettings;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The service is bound as the screens bind it; fixes come through the LocationManager shadow.
 * The elevation service URL points at a closed local port, so no lookup leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("VelodroidSettings", 0);
  private final MyTracksProviderUtils provider = MyTracksProviderUtils.Factory.get(app);
  private TrackRecordingService service;
  private ITrackRecordingService binder;

  @Before
  public void setUp() throws Exception {
    // The socket is opened only to learn a free port and closes before any test runs, so elevation
    // requests meet a refused connection.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty(Constants.ELEVATION_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
    }
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  private String key(int id) {
    return app.getString(id);
  }

  private void bind() {
    service = Robolectric.buildService(TrackRecordingService.class).create().get();
    // Registers the service's binder so bindService hands it to the connection below.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class),
        service.onBind(new Intent(app, TrackRecordingService.class)));
    app.bindService(new Intent(app, TrackRecordingService.class), new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        binder = ITrackRecordingService.Stub.asInterface(service);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    // Delivers onServiceConnected; binder is null until this idle.
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A fix near Zürich, i * 0.001 degrees north, i * 20 s after the first. */
  public static Location fix(int i, float accuracy) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(47.3769 + i * 0.001);
    location.setLongitude(8.5417);
    location.setAltitude(400);
    location.setAccuracy(accuracy);
    location.setSpeed(5);
    location.setTime(1000000 + i * 20000L);
    return location;
  }

  /** Hands the fix to the location manager as the GPS does, and runs what it posts. */
  public static void gps(Location location) {
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(location);
    // Runs what the service posted for this location.
    idle();
  }

  @Test
  public void recordsARideAndEndingItClearsTheRecordingKey() throws Exception {
    bind();
    // The new id is stored under both the recording and the selected track keys.
    long id = binder.startNewTrack();
    assertTrue(binder.isRecording());
    assertEquals(id, prefs.getLong(key(R.string.recording_track_key), -1));
    assertEquals(id, prefs.getLong(key(R.string.selected_track_key), -1));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    // The foreground notification uses the first registered channel.
    assertEquals(notification.getChannelId(), shadowOf(app.getSystemService(android.app.NotificationManager.class))
        .getNotificationChannels().get(0).getId());
    assertEquals("com.pellerel.velodroidfreeversion.Velodroid",
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    // Four fixes 20 s apart: moving time is 3 × 20 s = 60000 ms, and the furthest latitude is fix
    // 3's 47.3799.
    for (int i = 0; i < 4; i++) gps(fix(i, 5));
    Track track = provider.getTrack(id);
    assertEquals(4, track.getNumberOfPoints());
    assertEquals("Zürich", track.getStartLocation());
    assertEquals(47.3799, track.getFurthestLocLat(), 1e-6);
    assertEquals(fix(0, 5).distanceTo(fix(3, 5)), track.getStatistics().getTotalDistance(), 1);
    assertEquals(60000, track.getStatistics().getMovingTime());
    assertTrue(binder.isMoving());

    binder.endCurrentTrack();
    assertFalse(binder.isRecording());
    // -1 marks no recording, read here with default 0 so a missing key would fail.
    assertEquals(-1, prefs.getLong(key(R.string.recording_track_key), 0));
    assertTrue(provider.getTrack(id).getStatistics().getStopTime() > 0);
    assertTrue(shadowOf(service).isForegroundStopped());
    // Fixes after the end are not stored: the count stays 4.
    gps(fix(4, 5));
    assertEquals(4, provider.getTrack(id).getNumberOfPoints());
  }

  @Test
  public void secondStartThrowsAndInaccurateOrCloseFixesAreDropped() throws Exception {
    bind();
    long id = binder.startNewTrack();
    // A second start while recording throws.
    assertThrows(IllegalStateException.class, () -> binder.startNewTrack());
    // Accuracy 150 is dropped, 100 is accepted.
    gps(fix(0, 150));
    assertNull(provider.getLastLocationOnTrack(id));
    gps(fix(0, 100));
    Location close = fix(0, 5);
    // 0.00001 degrees of longitude at this latitude is about 0.75 m, close enough that
    // recordLocation drops it.
    close.setLongitude(8.54171);
    binder.recordLocation(close);
    assertEquals(1, provider.getTrack(id).getNumberOfPoints());
  }

  private void startWithIntervals(boolean loop, Integer... seconds) throws Exception {
    // Interval lengths in seconds are saved through the provider before the service is bound.
    provider.updateIntervals(new ArrayList<Integer>(Arrays.asList(seconds)));
    prefs.edit().putBoolean(key(R.string.intervals_loop_key), loop).commit();
    bind();
    binder.startNewTrack();
  }

  /** The tracker counts on the wall clock: lets that much real time pass, then runs it once. */
  private long remainingAfter(long millis) throws Exception {
    Thread.sleep(millis);
    // Advancing the looper one second runs the tracker's update.
    idleFor(1000);
    return binder.getRemainingInCurrentInterval();
  }

  @Test
  public void intervalsCountDownMoveToTheNextAndLoop() throws Exception {
    // Intervals of 1 s and 2 s, looping: at most 1000 ms remain at first, then nothing after 1.1
    // s.
    startWithIntervals(true, 1, 2);
    long remaining = remainingAfter(0);
    assertTrue(remaining > 0 && remaining <= 1000);
    assertTrue(remainingAfter(1100) <= 0);
    // More than 1000 ms remaining shows the 2 s interval has begun.
    assertTrue("the 2 s interval follows", remainingAfter(0) > 1000);
    assertTrue(remainingAfter(2100) <= 0);
    remaining = remainingAfter(0);
    assertTrue("back to the first", remaining > 0 && remaining <= 1000);
  }

  @Test
  public void intervalsStopAfterTheLastWithoutLoop() throws Exception {
    startWithIntervals(false, 1);
    assertTrue(remainingAfter(1100) <= 0);
    // Without loop the countdown stays at or below zero after the last interval.
    assertTrue(remainingAfter(0) <= 0);
  }

  @Test
  public void announcerSpeaksAtTheFrequencyChosenInSettings() throws Exception {
    VelodroidSettings settings = Robolectric.buildActivity(VelodroidSettings.class).setup().get();
    ((ListPreference) settings.findPreference(key(R.string.announcement_frequency_key))).setValue("30");
    assertEquals(30, prefs.getInt(key(R.string.announcement_frequency_key), 0));
    bind();
    binder.startNewTrack();
    gps(fix(0, 5));
    gps(fix(1, 5));
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The shadow does not finish initialising by itself, so success is reported by hand.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idleFor(29000);
    assertNull(shadowOf(tts).getLastSpokenText());
    idleFor(1000);
    // fix 0 to fix 1 is 0.001 degrees of latitude, about 111 m in 20 s, i.e. 5.56 m/s or 20.0
    // km/h, and 20 s rounds down to 0 minutes.
    assertEquals("Distance 0.11 km. Moving time 0 minutes. Average moving speed 20.0 km/h.",
        shadowOf(tts).getLastSpokenText());
  }

  @Test
  public void serviceStartedWithARecordingIdGoesOnWithThatTrack() throws Exception {
    Track stored = new Track();
    stored.getStatistics().setStartTime(500000);
    stored.getStatistics().setTotalDistance(1000);
    stored.setNumberOfPoints(1);
    long id = ContentUris.parseId(provider.insertTrack(stored));
    provider.insertTrackPoint(fix(0, 5), id);
    // The stored id is put under the recording key before binding, so the service starts already
    // recording that track.
    prefs.edit().putLong(key(R.string.recording_track_key), id).commit();
    bind();
    assertTrue(binder.isRecording());
    assertEquals(id, binder.getRecordingTrackId());
    gps(fix(1, 5));
    Track track = provider.getTrack(id);
    assertEquals(2, track.getNumberOfPoints());
    // The new fix adds its distance onto the stored 1000 m.
    assertEquals(1000 + fix(0, 5).distanceTo(fix(1, 5)), track.getStatistics().getTotalDistance(), 1);
  }
}
