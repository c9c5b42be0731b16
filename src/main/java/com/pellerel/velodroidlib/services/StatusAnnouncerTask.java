/*
 * Turns the recording track's stored statistics into one spoken sentence on the notification
 * stream. start must run first: it creates the TextToSpeech engine, and the engine's init callback
 * sets ready. Until that callback reports success, run returns without speaking. shutdown releases
 * the engine and clears ready, so later runs stay silent until start is called again.
 */
package com.pellerel.velodroidlib.services;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.UnitConversions;

import java.util.Locale;

/**
 * Speaks the recording ride's distance, moving time and average moving speed, in the units
 * setting, each time it runs.
 */
public class StatusAnnouncerTask implements PeriodicTask {
  /**
   * Both getVolumeStream and the speak parameters in run use this one value, so callers adjust the
   * same stream the speech plays on.
   */
  private static final int STREAM = AudioManager.STREAM_NOTIFICATION;
  private final Service context;
  private TextToSpeech tts;
  private boolean ready;

  public StatusAnnouncerTask(Service context) {
    this.context = context;
  }

  /** The audio stream the announcements play on. */
  public static int getVolumeStream() {
    return STREAM;
  }

  @Override
  public void start() {
    tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
      @Override
      public void onInit(int status) {
        // The engine calls back after start has returned; a failed init leaves ready false, and
        // every run is then skipped.
        ready = status == TextToSpeech.SUCCESS;
        if (ready) tts.setLanguage(Locale.getDefault());
      }
    });
  }

  @Override
  public void run(TrackRecordingService service) {
    if (!ready) return;
    Track track = MyTracksProviderUtils.Factory.get(context).getTrack(service.getRecordingTrackId());
    if (track == null) return;
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, STREAM);
    // QUEUE_FLUSH drops any announcement still queued or speaking, so a slow engine never builds
    // up a backlog of old statistics.
    tts.speak(getAnnouncement(track.getStatistics()), TextToSpeech.QUEUE_FLUSH, params, null);
  }

  private String getAnnouncement(RideStatistics stats) {
    // The units setting is read on every announcement, so a change takes effect at the next run;
    // when no value is stored, the resource default decides.
    SharedPreferences preferences = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
    boolean metric = preferences.getBoolean(context.getString(R.string.metric_units_key),
        context.getResources().getBoolean(R.bool.default_units_preference));
    // Metres become kilometres, m/s times 3.6 becomes km/h, and milliseconds become whole minutes
    // by truncation: 119999 ms gives 1, which picks the singular minute label.
    double km = stats.getTotalDistance() / 1000;
    double kmh = stats.getAverageMovingSpeed() * 3.6;
    long minutes = stats.getMovingTime() / 60000;
    String text = context.getString(R.string.distance_label) + " "
        + Constants.DISTANCE_FORMAT.format(metric ? km : km * UnitConversions.KM_TO_MI) + " "
        + context.getString(metric ? R.string.kilometre : R.string.mile) + ". "
        + context.getString(R.string.moving_time_label) + " " + minutes + " "
        + context.getString(minutes == 1 ? R.string.minute : R.string.minutes) + ". "
        + context.getString(R.string.average_moving_speed_label) + " "
        + Constants.AVERAGE_SPEED_FORMAT.format(metric ? kmh : kmh * UnitConversions.KMH_TO_MPH) + " "
        + context.getString(metric ? R.string.metricspeed : R.string.imperialspeed) + ".";
    if (Constants.DEBUG) Log.d("Velodroid", "Announcing: " + text);
    return text;
  }

  @Override
  public void shutdown() {
    if (tts != null) {
      tts.shutdown();
      tts = null;
    }
    ready = false;
  }
}
