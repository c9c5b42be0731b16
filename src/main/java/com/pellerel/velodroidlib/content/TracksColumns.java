/*
 * Names the columns of the tracks table and the path that the provider utilities append to the
 * authority URI. The same constants build ContentValues and read cursors, so renaming one changes
 * the column name every query asks for. BACKUP_COLUMNS and BACKUP_COLUMN_TYPES pair each column
 * with a type id.
 */
package com.pellerel.velodroidlib.content;

import android.provider.BaseColumns;

public interface TracksColumns extends BaseColumns {
	  /**
	   * The same word appears as the table name in the SQL sub-selects of
	   * MyTracksProviderUtilsImpl.
	   */
	  public static final String PATH = "tracks";
	  public static final String NAME = "name";
	  public static final String DESCRIPTION = "description";
	  public static final String CATEGORY = "category";
	  public static final String STARTLOCATION = "startlocation";
	  public static final String STOPLOCATION = "stoplocation";
	  public static final String FURTHESTLAT = "furthestlat";
	  public static final String FURTHESTLON = "furthestlon";
	  /**
	   * Holds -1 or NULL for a ride that was not uploaded; both read back as -1.
	   */
	  public static final String RWGPSTRIPID = "rwgpstripid";
	  public static final String NUMPOINTS = "numpoints";
	  /**
	   * The start time is the sort key of getAllTracksOrderedByTime and the range key of
	   * getCumulativeStatsForDuration.
	   */
	  public static final String STARTTIME = "starttime";
	  public static final String STOPTIME = "stoptime";
	  public static final String TOTALTIME = "totaltime";
	  public static final String MOVINGTIME = "movingtime";
	  public static final String TOTALDISTANCE = "totaldistance";
	  public static final String ELEVATIONGAIN = "elevationgain";
	  public static final String CURRENTSPEED = "currentspeed";
	  public static final String MAXSPEED = "maxspeed";
	  public static final String CURRENTELEVATION = "currentelevation";
	  public static final String MINELEVATION = "minelevation";
	  public static final String MAXELEVATION = "maxelevation";
	  public static final String CURRENTGRADE = "currentgrade";
	  public static final String MINGRADE = "mingrade";
	  public static final String MAXGRADE = "maxgrade";
	  /** The extremities in microdegrees: top and bottom latitude, left and right longitude. */
	  public static final String MINLAT = "minlat";
	  public static final String MAXLAT = "maxlat";
	  public static final String MINLON = "minlon";
	  public static final String MAXLON = "maxlon";
	  /**
	   * createTrack reads this back as an int.
	   */
	  public static final String NETWORK_ELEVATION = "network_elevation";
	  public static final String INITPOINTS = "initpoints";
	  /**
	   * Following the platform convention, vnd.android.cursor.dir marks the whole table and
	   * vnd.android.cursor.item marks a single row.
	   */
	  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.track";
	  public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.track";
	  public static final String DEFAULT_SORT_ORDER = _ID;
	  /**
	   * Parallel to BACKUP_COLUMN_TYPES: entry i gives the type of column i. Keep both the same
	   * length and order.
	   */
	  public static final String[] BACKUP_COLUMNS = new String[] {
	    _ID, NAME, DESCRIPTION, CATEGORY, STARTLOCATION, STOPLOCATION, FURTHESTLAT, FURTHESTLON,
	    RWGPSTRIPID, NUMPOINTS, STARTTIME, STOPTIME, TOTALTIME, MOVINGTIME, TOTALDISTANCE,
	    ELEVATIONGAIN, CURRENTSPEED, MAXSPEED, CURRENTELEVATION, MINELEVATION, MAXELEVATION,
	    CURRENTGRADE, MINGRADE, MAXGRADE, MINLAT, MAXLAT, MINLON, MAXLON, NETWORK_ELEVATION, INITPOINTS
	  };
	  /**
	   * There are 30 entries here as in BACKUP_COLUMNS, so _ID is LONG and NAME is STRING. The
	   * four bounds and the network elevation are INT, matching the int casts in createTrack,
	   * while the current, minimum and maximum statistics are DOUBLE.
	   */
	  public static final byte[] BACKUP_COLUMN_TYPES = new byte[] {
	    ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
	    ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.STRING_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
	    ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
	    ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID,
	    ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
	    ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
	    ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
	    ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID, ContentTypeIds.DOUBLE_TYPE_ID,
	    ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID,
	    ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.LONG_TYPE_ID
	  };
}
