/*
 * Column names and content types for interval rows. BACKUP_COLUMNS and BACKUP_COLUMN_TYPES line up
 * by index: _ID and INTERVALID are longs, and DURATION is an int. Changing one array means
 * changing the other.
 */
package com.pellerel.velodroidlib.content;

import android.provider.BaseColumns;

public interface IntervalsColumns extends BaseColumns {
	 public static final String PATH = "intervals";
	  public static final String INTERVALID = "intervalid";
	  public static final String DURATION = "duration";
	  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.interval";
	  public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.google.interval";
	  public static final String DEFAULT_SORT_ORDER = _ID;
	  public static final String[] BACKUP_COLUMNS = new String[] {
	    _ID, INTERVALID, DURATION
	  };
	  public static final byte[] BACKUP_COLUMN_TYPES = new byte[] {
	    ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.INT_TYPE_ID
	  }; 

}
