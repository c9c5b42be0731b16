/*
 * Picks the status announcer and audio stream based on whether the platform has text-to-speech.
 */
package com.pellerel.velodroidlib.services;

import android.app.Service;
import android.media.AudioManager;

import com.pellerel.velodroidlib.utils.ApiFeatures;

public class StatusAnnouncerFactory {
  private final boolean hasTts;

  public StatusAnnouncerFactory(ApiFeatures apiFeatures) {
    hasTts = apiFeatures.hasTextToSpeech();
  }

  public PeriodicTask create(final Service context) {
    // Returns null without text-to-speech, so callers must handle a missing task.
    return hasTts ? new StatusAnnouncerTask(context) : null;
  }

  public int getVolumeStream() {
    return hasTts ? StatusAnnouncerTask.getVolumeStream() : AudioManager.USE_DEFAULT_STREAM_TYPE;
  }

}
