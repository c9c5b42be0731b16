/*
 * Drives one ride at a time from start to end. startNewTrack inserts a track row and stores its id
 * under the recording key; startRecording then registers for GPS fixes, creates the announcement
 * and interval executers and enters the foreground. Each fix passes through recordLocation, which
 * filters it, feeds the statistics builder, inserts the point and rewrites the track row through
 * writeTrack. endCurrentTrack stops all of that and clears the key, while onDestroy only stops it,
 * so onCreate can take the track up again through resumeRecordingTrack. Clients reach these
 * methods through the binder.
 */
package com.pellerel.velodroidlib.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.VelodroidSettings;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.statistics.RideStatisticsBuilder;
import com.pellerel.velodroidlib.utils.ApiFeatures;
import com.pellerel.velodroidlib.utils.ReverseGeocoding;

/**
 * Records a ride: takes GPS fixes, stores them as the track's points, builds the ride statistics
 * into the track row, and runs the spoken status and the interval tracker. The recording track id
 * is kept in the settings, so a service created while it is set goes on with that track.
 */
public class TrackRecordingService extends Service
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Used by both startForeground and stopForeground, so stopping removes the same notification
   * that starting posted.
   */
  private static final int NOTIFICATION_ID = 1;
  /** The longest wait between fixes that the location policy asks for while idle. */
  private static final long MAX_LOCATION_INTERVAL = 30000;
  /** Idle for longer than this, or slower than MOVING_SPEED (m/s), is not moving. */
  private static final long MAX_MOVING_IDLE_TIME = 10000;
  private static final double MOVING_SPEED = 0.5;

  private SharedPreferences preferences;
  private MyTracksProviderUtils providerUtils;
  private LocationManager locationManager;
  private NotificationManager notificationManager;
  /**
   * The minimum interval setting is in seconds, hence the factor of 1000 for milliseconds.
   * recordLocation feeds the policy the idle time, and requestLocationUpdates reads the interval
   * it asks for.
   */
  private final LocationListenerPolicy locationListenerPolicy = new AdaptiveLocationListenerPolicy(
      VelodroidSettings.DEFAULT_MIN_RECORDING_INTERVAL * 1000, MAX_LOCATION_INTERVAL,
      VelodroidSettings.DEFAULT_MIN_RECORDING_DISTANCE);
  /**
   * -1 means no request is registered; it is reset to -1 on start and stop so that the next
   * requestLocationUpdates always registers.
   */
  private long pollingInterval = -1;

  /**
   * -1 means not recording. It is volatile because the binder reads it directly.
   */
  private volatile long recordingTrackId = -1;
  private RideStatisticsBuilder statsBuilder;
  private Location startLocation;
  private Location furthestLocation;
  private Location lastStoredLocation;
  private int numberOfPoints;
  private TaskExecuterManager announcementExecuter;
  private TaskExecuterManager intervalExecuter;
  /**
   * Written through setRemainingInCurrentInterval and read through the binder.
   */
  private volatile long remainingInCurrentInterval;
  private int currentInterval;
  private volatile long timeError;
  /**
   * Set by the first stored fix; nothing shown here clears it.
   */
  private boolean hasRecorded;
  /**
   * True from onCreate until onDestroy; isStillValid reports it to binder holders.
   */
  private boolean valid;

  private final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      recordLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
  };

  @Override
  public void onCreate() {
    super.onCreate();
    valid = true;
    preferences = getSharedPreferences(VelodroidSettings.SETTINGS_NAME, MODE_PRIVATE);
    providerUtils = MyTracksProviderUtils.Factory.get(this);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    preferences.registerOnSharedPreferenceChangeListener(this);
    // The preference listener is registered before resuming, so frequency changes reach the
    // executer that a resumed recording creates.
    resumeRecordingTrack();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY has the system recreate the service after it is killed; onCreate then resumes
    // from the recording key.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** The recording key stays set, so the ride goes on when the service is created again. */
  @Override
  public void onDestroy() {
    valid = false;
    preferences.unregisterOnSharedPreferenceChangeListener(this);
    // stopRecording leaves the recording key set, which is what lets a recreated service resume
    // the track.
    if (isRecording()) stopRecording();
    super.onDestroy();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // The executer is null when nothing is recording or no announcer exists; startRecording reads
    // the setting itself, so a change made meanwhile is not lost.
    if (announcementExecuter != null && getString(R.string.announcement_frequency_key).equals(key)) {
      announcementExecuter.setFrequency(prefs.getInt(key, VelodroidSettings.DEFAULT_ANNOUNCEMENT_FREQUENCY), this);
    }
  }

  /** Goes on with the track that the settings hold as recording, from its stored statistics. */
  private void resumeRecordingTrack() {
    long trackId = preferences.getLong(getString(R.string.recording_track_key), -1);
    // -1 means no track was recording.
    if (trackId == -1) return;
    Track track = providerUtils.getTrack(trackId);
    if (track == null) {
      // The key points at a track that is no longer stored. It is cleared so the next creation
      // does not look again.
      preferences.edit().putLong(getString(R.string.recording_track_key), -1).commit();
      return;
    }
    if (Constants.DEBUG) Log.d("Velodroid", "TrackRecordingService: resuming track " + trackId);
    statsBuilder = new RideStatisticsBuilder(this, track.getStatistics(), false);
    lastStoredLocation = providerUtils.getLastLocationOnTrack(trackId);
    if (lastStoredLocation != null) {
      // Seeds the builder, so the way from the last stored point to the next fix is counted.
      statsBuilder.addLocation(lastStoredLocation, System.currentTimeMillis(), true);
      // The first stored point becomes startLocation again, so the furthest-point comparison in
      // recordLocation keeps the same origin.
      MyTracksProviderUtils.LocationIterator points = providerUtils.getLocationIterator(trackId, 0, false,
          MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
      try {
        startLocation = points.next();
      } finally {
        points.close();
      }
      // Only the position of the furthest point is kept in the track row, so the rebuilt Location
      // carries latitude and longitude alone.
      furthestLocation = new Location(LocationManager.GPS_PROVIDER);
      furthestLocation.setLatitude(track.getFurthestLocLat());
      furthestLocation.setLongitude(track.getFurthestLocLon());
    }
    startRecording(track);
  }

  private void startRecording(Track track) {
    recordingTrackId = track.getId();
    // Counting goes on from the stored count, so writeTrack never writes a smaller number over the
    // row.
    numberOfPoints = track.getNumberOfPoints();
    currentInterval = 0;
    remainingInCurrentInterval = 0;
    // Forces requestLocationUpdates to register, whatever interval was used before.
    pollingInterval = -1;
    requestLocationUpdates();
    PeriodicTask announcer = new StatusAnnouncerFactory(ApiFeatures.getInstance()).create(this);
    // With no announcer, no executer is made, and onSharedPreferenceChanged then skips frequency
    // changes.
    if (announcer != null) {
      announcementExecuter = new TaskExecuterManager(preferences.getInt(getString(R.string.announcement_frequency_key),
          VelodroidSettings.DEFAULT_ANNOUNCEMENT_FREQUENCY), announcer, this);
    }
    intervalExecuter = new TaskExecuterManager(1, new IntervalTrackerTask(providerUtils.getIntervals()), this);

    Notification.Builder notification = new Notification.Builder(this)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.ride_recording))
        .setOngoing(true);
    // The launch intent may be null; the notification then has no tap action.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      notification.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
    }
    ApiFeatures.getInstance().getApiPlatformAdapter().startForeground(this, notificationManager,
        NOTIFICATION_ID, notification.build());
  }

  /** Stops the fixes, the tasks and the foreground state; the track stays recording. */
  private void stopRecording() {
    // Removing the listener first stops further fixes from reaching recordLocation while the
    // executers are torn down.
    locationManager.removeUpdates(locationListener);
    pollingInterval = -1;
    if (announcementExecuter != null) announcementExecuter.shutdown();
    intervalExecuter.shutdown();
    announcementExecuter = null;
    intervalExecuter = null;
    ApiFeatures.getInstance().getApiPlatformAdapter().stopForeground(this, notificationManager, NOTIFICATION_ID);
  }

  /** Asks for GPS fixes at the policy's interval, again only when that interval changes. */
  private void requestLocationUpdates() {
    long interval = locationListenerPolicy.getDesiredPollingInterval();
    // recordLocation calls this after every stored fix, so the listener is re-registered only when
    // the policy's interval actually changes.
    if (interval == pollingInterval) return;
    pollingInterval = interval;
    try {
      // The old registration is dropped before the new one at the new interval is made.
      locationManager.removeUpdates(locationListener);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval,
          locationListenerPolicy.getMinDistance(), locationListener);
    } catch (SecurityException | IllegalArgumentException e) {
      // pollingInterval is already set, so the request is tried again only when the policy's
      // interval changes.
      Log.e("Velodroid", "TrackRecordingService: cannot request GPS fixes", e);
    }
  }

  /**
   * Throws IllegalStateException while a track is recording; otherwise creates, names and starts a
   * track and returns its id.
   */
  long startNewTrack() {
    if (isRecording()) {
      throw new IllegalStateException("Track " + recordingTrackId + " is already recording");
    }
    long startTime = System.currentTimeMillis();
    Track track = new Track();
    track.getStatistics().setStartTime(startTime);
    // insertTrack returns the new row's URI, and parseId takes the id from it. The name needs that
    // id, hence the second write.
    track.setId(ContentUris.parseId(providerUtils.insertTrack(track)));
    track.setName(new DefaultTrackNameFactory(this).newTrackName(track.getId(), startTime));
    providerUtils.updateTrack(track);
    statsBuilder = new RideStatisticsBuilder(this, startTime, false);
    // Clears the previous ride's locations, so the first stored fix becomes this ride's start.
    startLocation = null;
    furthestLocation = null;
    lastStoredLocation = null;
    startRecording(track);
    // The track is stored as both recording and selected, and commit writes the settings before
    // the method returns.
    preferences.edit()
        .putLong(getString(R.string.recording_track_key), track.getId())
        .putLong(getString(R.string.selected_track_key), track.getId())
        .commit();
    if (Constants.DEBUG) Log.d("Velodroid", "TrackRecordingService: started track " + track.getId());
    return track.getId();
  }

  /**
   * Does nothing when not recording. The statistics are closed at the current time and written
   * once more before the id and key are cleared.
   */
  void endCurrentTrack() {
    if (!isRecording()) return;
    stopRecording();
    statsBuilder.pauseAt(System.currentTimeMillis());
    writeTrack();
    recordingTrackId = -1;
    preferences.edit().putLong(getString(R.string.recording_track_key), -1).commit();
  }

  /**
   * Stores a fix as a point of the recording track, unless it is less accurate than the required
   * accuracy or too close to the last stored point, and writes the grown track.
   */
  void recordLocation(Location location) {
    if (!isRecording() || location == null) return;
    // Clock time minus fix time in milliseconds; a fix stamped 1500 ms ago gives 1500.
    timeError = System.currentTimeMillis() - location.getTime();
    // A fix is dropped when its accuracy radius exceeds the required accuracy, or when it lies
    // within the minimum recording distance of the last stored point. The first fix can fail only
    // the accuracy test.
    if (location.getAccuracy() > VelodroidSettings.DEFAULT_MIN_REQUIRED_ACCURACY
        || (lastStoredLocation != null
            && lastStoredLocation.distanceTo(location) < VelodroidSettings.DEFAULT_MIN_RECORDING_DISTANCE)) {
      if (Constants.DEBUG) Log.d("Velodroid", "TrackRecordingService: fix dropped " + location);
      return;
    }
    ExtendedLocation point = new ExtendedLocation(location);
    // The builder receives the arrival time from the clock, not the fix's own time.
    statsBuilder.addLocation(point, System.currentTimeMillis(), false);
    RideStatistics stats = statsBuilder.getStatistics();
    // The grade and network elevation the builder has just worked out are stored with the point.
    point.setGrade(stats.getCurrentGrade());
    point.setNetwork_elevation(stats.getNetwork_elevation());
    providerUtils.insertTrackPoint(point, recordingTrackId);
    numberOfPoints++;
    hasRecorded = true;
    if (startLocation == null) {
      startLocation = point;
      furthestLocation = point;
      // The task keeps this track's id, so the name lands on the right row even if another track
      // starts before the lookup returns.
      new ReverseGeocodeStartTask(recordingTrackId).execute(point.getLatitude(), point.getLongitude());
    } else if (startLocation.distanceTo(point) > startLocation.distanceTo(furthestLocation)) {
      furthestLocation = point;
    }
    lastStoredLocation = point;
    writeTrack();
    // After the idle time is passed on, requestLocationUpdates re-registers only if the desired
    // interval has changed.
    locationListenerPolicy.updateIdleTime(statsBuilder.getIdleTime());
    requestLocationUpdates();
  }

  /**
   * Writes the statistics, point count and furthest point over the stored row, keeping what the
   * screens wrote to it (name, description, stop location).
   */
  private void writeTrack() {
    // The row is read fresh, so fields written elsewhere since the last write are kept; if the
    // track is gone, nothing is written.
    Track track = providerUtils.getTrack(recordingTrackId);
    if (track == null) return;
    track.setStatistics(statsBuilder.getStatistics());
    track.setNumberOfPoints(numberOfPoints);
    if (furthestLocation != null) {
      track.setFurthestLocLat(furthestLocation.getLatitude());
      track.setFurthestLocLon(furthestLocation.getLongitude());
    }
    providerUtils.updateTrack(track);
  }

  /** Names the start of a track from its first point, off the main thread. */
  private class ReverseGeocodeStartTask extends AsyncTask<Double, Void, String> {
    private final long trackId;

    ReverseGeocodeStartTask(long trackId) {
      this.trackId = trackId;
    }

    @Override
    protected String doInBackground(Double... coordinates) {
      // The lookup returns an empty string on failure, and that empty string is then stored as the
      // start location.
      return ReverseGeocoding.doReverseGeocoding(coordinates[0], coordinates[1]);
    }

    @Override
    protected void onPostExecute(String name) {
      // The track may have been deleted while the lookup ran.
      Track track = providerUtils.getTrack(trackId);
      if (track != null) {
        track.setStartLocation(name);
        providerUtils.updateTrack(track);
      }
    }
  }

  boolean isRecording() {
    return recordingTrackId != -1;
  }

  long getRecordingTrackId() {
    return recordingTrackId;
  }

  /** Deletes every ride; does nothing while one records. */
  void deleteAllTracks() {
    if (!isRecording()) providerUtils.deleteAllTracks();
  }

  void setRemainingInCurrentInterval(long remaining) {
    remainingInCurrentInterval = remaining;
  }

  void setCurrentInterval(int interval) {
    currentInterval = interval;
  }

  /**
   * Each call goes to the service's own method or field, except getRecordingTrackId, which reads
   * the volatile field directly.
   */
  private final ITrackRecordingService.Stub binder = new ITrackRecordingService.Stub() {
    @Override
    public void deleteAllTracks() {
      TrackRecordingService.this.deleteAllTracks();
    }

    @Override
    public void endCurrentTrack() {
      TrackRecordingService.this.endCurrentTrack();
    }

    @Override
    public long getRecordingTrackId() {
      return recordingTrackId;
    }

    @Override
    public long getRemainingInCurrentInterval() {
      return remainingInCurrentInterval;
    }

    /** How far the clock ran ahead of the last fix's time when that fix came. */
    @Override
    public long getTimeError() {
      return timeError;
    }

    @Override
    public boolean hasRecorded() {
      return hasRecorded;
    }

    @Override
    public boolean isMoving() {
      // Moving means recording, idle under 10000 ms and faster than 0.5 m/s; 3000 ms idle at 0.4
      // m/s gives false. isRecording is tested first, so the builder left from an ended ride is
      // not consulted.
      return isRecording() && statsBuilder.getIdleTime() < MAX_MOVING_IDLE_TIME
          && statsBuilder.getCurrentSpeed() > MOVING_SPEED;
    }

    @Override
    public boolean isRecording() {
      return TrackRecordingService.this.isRecording();
    }

    @Override
    public boolean isStillValid() {
      return valid;
    }

    @Override
    public void recordLocation(Location location) {
      TrackRecordingService.this.recordLocation(location);
    }

    @Override
    public long startNewTrack() {
      return TrackRecordingService.this.startNewTrack();
    }
  };
}
