/*
 * Column names and content types for track-point rows, each tied to a TRACKID. BACKUP_COLUMNS
 * lists twelve names and BACKUP_COLUMN_TYPES twelve type ids that line up by index. In that list
 * ALTITUDE comes before BEARING, unlike the declaration order. LATITUDE and LONGITUDE are typed
 * INT, ALTITUDE and BEARING FLOAT, TIME LONG, and NETWORK_ELEVATION INT. Adding or moving a column
 * means editing both arrays at the same index.
 */
package com.pellerel.velodroidlib.content;

import android.provider.BaseColumns;

public interface TrackPointsColumns extends BaseColumns {
	 public static final String PATH = "trackpoints";
	  public static final String TRACKID = "trackid";
	  public static final String LATITUDE = "latitude";
	  public static final String LONGITUDE = "longitude";
	  public static final String BEARING = "bearing";
	  public static final String TIME = "time";
	  /**
	   * The constant is named ALTITUDE, but the column it names is "elevation".
	   */
	  public static final String ALTITUDE = "elevation";
	  public static final String ACCURACY = "accuracy";
	  public static final String SPEED = "speed";
	  public static final String GRADE = "grade";
	  public static final String POWER = "power";
	  public static final String NETWORK_ELEVATION = "network_elevation";
	  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.trackpoint";
	  public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.trackpoint";
	  public static final String DEFAULT_SORT_ORDER = _ID;
	  public static final String[] BACKUP_COLUMNS = new String[] {
	    _ID, TRACKID, LATITUDE, LONGITUDE, ALTITUDE, BEARING, TIME, ACCURACY, SPEED, GRADE, POWER, NETWORK_ELEVATION
	  };
	  public static final byte[] BACKUP_COLUMN_TYPES = new byte[] {
	    ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
	    ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
	    ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID, ContentTypeIds.INT_TYPE_ID
	  }; 
}
