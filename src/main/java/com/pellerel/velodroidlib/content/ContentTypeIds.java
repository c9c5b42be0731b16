package com.pellerel.velodroidlib.content;

public class ContentTypeIds {

  /**
   * Not instantiable; holds the constant type ids of
   * data found in the database.
   */
  private ContentTypeIds() {}

  /**
   * Type codes used by the BACKUP_COLUMN_TYPES arrays. These arrays refer to the values, so they
   * must stay fixed.
   */
  public static final byte BOOLEAN_TYPE_ID = 0;
  public static final byte LONG_TYPE_ID = 1;
  public static final byte INT_TYPE_ID = 2;
  public static final byte FLOAT_TYPE_ID = 3;
  public static final byte DOUBLE_TYPE_ID = 4;
  public static final byte STRING_TYPE_ID = 5;

}
