/*
 * Builds a display name for a recorded track from the place names at its start, stop and furthest
 * point, falling back to a formatted start time or a numbered string resource. The five-argument
 * method picks the most informative combination of the names it has. The four-argument form passes
 * no furthest name. The two-argument form uses a stored preference to choose between a timestamp
 * and a numbered name.
 */
package com.pellerel.velodroidlib.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.pellerel.velodroidlib.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultTrackNameFactory {
  private final Context context;
  private static final String TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd HH:mm";

  public DefaultTrackNameFactory(Context context) {
    this.context = context;
  }

  public String newTrackName(long recordingTrackId, long startTime,
      String startName, String stopName, String furthestName) {

    String newTrackName;
    // If Start/Stop/Furthest locations are known:
    if (startName != null && !startName.equals("")
        && furthestName != null
        && stopName != null && !furthestName.equals("") && !stopName.equals("")) {
      // All three names must be non-empty to get here. Start "A", stop "A", furthest "A" gives "A"
      // plus the loop string, while start "A", stop "A", furthest "B" gives "A-B" plus the loop
      // string.
      if (furthestName.equals(startName) && stopName.equals(startName)) {
        newTrackName =
            startName + " " + context.getResources().getString(R.string.loop);

      } else if (stopName.equals(startName)) {
        newTrackName =
            startName + "-" + furthestName + " "
                + context.getResources().getString(R.string.loop);

      } else {
        newTrackName = startName + "-" + stopName;
      }
    } else if (furthestName != null && !furthestName.equals("")) {
      newTrackName = furthestName;
    } else if (startName != null && !startName.equals("")) {
      newTrackName = startName;
    } else if (stopName != null && !stopName.equals("")) {
      newTrackName = stopName;
    } else {
      // Fall back to timestamped string.
      SimpleDateFormat formatter = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT);
      // SimpleDateFormat uses the device's default locale and time zone, and startTime is read as
      // epoch milliseconds.
      newTrackName = formatter.format(new Date(startTime));
    }
    return newTrackName;
  }

  /**
   * Simpler version for when furthest Location may not be known
   * 
   */
  public String newTrackName(long recordingTrackId, long startTime,
      String startName, String stopName) {
    // With furthest null the first branch of the full method can never match, so start "A" and
    // stop "B" yield just "A".
    return (newTrackName(recordingTrackId, startTime, startName, stopName, null));
  }

  /**
   * Generic name for when no locations names might be known.
   * 
   */
  public String newTrackName(long recordingTrackId, long startTime) {
    String newTrackName;
    if (useTimestampTrackName()) {
      SimpleDateFormat formatter = new SimpleDateFormat(TIMESTAMP_DATE_FORMAT);
      newTrackName = formatter.format(new Date(startTime));
    } else {
      // recordingTrackId is substituted into the new_track string resource.
      newTrackName =
          String.format(context.getString(R.string.new_track), recordingTrackId);
    }
    return newTrackName;
  }

  /**
   * Can be overridden to disable timestamp names for subclasses.
   * 
   */
  protected boolean useTimestampTrackName() {
    SharedPreferences prefs = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
    // When the key was never stored, the default true selects the timestamp name.
    return prefs.getBoolean(context.getString(R.string.timestamp_track_name_key), true);
  }

}
