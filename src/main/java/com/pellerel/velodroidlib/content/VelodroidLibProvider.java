/*
 * Stores rides in SQLite and serves them through content URIs: onCreate builds a UriMatcher in
 * which table i of TABLES has code 2i and its items code 2i+1. Every entry point turns the URI
 * into that code with match, then uses code / 2 to pick the table and code % 2 to choose between a
 * whole-table and a one-row selection. DatabaseHelper creates the tables from each table's column
 * and type-id arrays. Every change notifies the table URI, which is also the URI each returned
 * cursor watches.
 */
package com.pellerel.velodroidlib.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pellerel.velodroidlib.R;

/**
 * The rides database: the tables tracks, trackpoints, intervals and waypoints, each at
 * content://<database_authority>/<table> and its items at .../<table>/<id>. Observers of a table's
 * URI hear of every change to it.
 */
public class VelodroidLibProvider extends ContentProvider {

	private static final String DATABASE_NAME = "velodroid.db";
	/**
	 * Any change to this number makes onUpgrade drop every table and recreate it empty.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String WAYPOINTS = "waypoints";
	private static final String[] WAYPOINT_COLUMNS = new String[] {
		BaseColumns._ID, TrackPointsColumns.TRACKID, "name", TrackPointsColumns.LATITUDE,
		TrackPointsColumns.LONGITUDE, TrackPointsColumns.ALTITUDE, TrackPointsColumns.TIME
	};
	/**
	 * One type id per entry of WAYPOINT_COLUMNS, in the same order; createTable maps each id to a
	 * SQLite type, so the two arrays must keep the same length.
	 */
	private static final byte[] WAYPOINT_COLUMN_TYPES = new byte[] {
		ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.LONG_TYPE_ID, ContentTypeIds.STRING_TYPE_ID,
		ContentTypeIds.INT_TYPE_ID, ContentTypeIds.INT_TYPE_ID, ContentTypeIds.FLOAT_TYPE_ID,
		ContentTypeIds.LONG_TYPE_ID
	};

	/** The tables in the order of the URI codes: table i has code 2i, its items 2i+1. */
	private static final String[] TABLES = new String[] {
		TracksColumns.PATH, TrackPointsColumns.PATH, IntervalsColumns.PATH, WAYPOINTS
	};
	/**
	 * Indexed like TABLES: getType picks entry code / 2, from this array for a table URI and from
	 * CONTENT_ITEMTYPES for an item URI.
	 */
	private static final String[] CONTENT_TYPES = new String[] {
		TracksColumns.CONTENT_TYPE, TrackPointsColumns.CONTENT_TYPE, IntervalsColumns.CONTENT_TYPE,
		"vnd.android.cursor.dir/vnd.google.waypoint"
	};
	private static final String[] CONTENT_ITEMTYPES = new String[] {
		TracksColumns.CONTENT_ITEMTYPE, TrackPointsColumns.CONTENT_ITEMTYPE,
		IntervalsColumns.CONTENT_ITEMTYPE, "vnd.android.cursor.item/vnd.google.waypoint"
	};

	private String authority;
	private UriMatcher uriMatcher;
	private SQLiteOpenHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db, TracksColumns.PATH, TracksColumns.BACKUP_COLUMNS, TracksColumns.BACKUP_COLUMN_TYPES);
			createTable(db, TrackPointsColumns.PATH, TrackPointsColumns.BACKUP_COLUMNS,
					TrackPointsColumns.BACKUP_COLUMN_TYPES);
			createTable(db, IntervalsColumns.PATH, IntervalsColumns.BACKUP_COLUMNS, IntervalsColumns.BACKUP_COLUMN_TYPES);
			createTable(db, WAYPOINTS, WAYPOINT_COLUMNS, WAYPOINT_COLUMN_TYPES);
			// An index on the trackid column of trackpoints, for selections of the points of one
			// track.
			db.execSQL("CREATE INDEX trackpoints_trackid ON trackpoints (trackid)");
		}

		/** Creates the table with the given columns, the first one being the row id. */
		private static void createTable(SQLiteDatabase db, String table, String[] columns, byte[] types) {
			// Only columns[0] becomes INTEGER PRIMARY KEY, so SQLite assigns it when an insert
			// leaves it out; types[0] is never read.
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (" + columns[0] + " INTEGER PRIMARY KEY");
			for (int i = 1; i < columns.length; i++) {
				// STRING becomes TEXT, FLOAT and DOUBLE become REAL, and every other id becomes
				// INTEGER; for example, the waypoint column "name" gives "name TEXT".
				String type = types[i] == ContentTypeIds.STRING_TYPE_ID ? "TEXT"
						: types[i] == ContentTypeIds.FLOAT_TYPE_ID || types[i] == ContentTypeIds.DOUBLE_TYPE_ID ? "REAL"
						: "INTEGER";
				sql.append(", ").append(columns[i]).append(' ').append(type);
			}
			db.execSQL(sql.append(')').toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The rows are not carried over: all four tables are dropped with their data and
			// recreated empty.
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		authority = getContext().getString(R.string.database_authority);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Codes follow TABLES: tracks 0 and 1, trackpoints 2 and 3, intervals 4 and 5, waypoints 6
		// and 7. The "#" matches only a numeric segment, so .../tracks/abc gives no match.
		for (int i = 0; i < TABLES.length; i++) {
			uriMatcher.addURI(authority, TABLES[i], 2 * i);
			uriMatcher.addURI(authority, TABLES[i] + "/#", 2 * i + 1);
		}
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Gives the URI's code or throws IllegalArgumentException, so every entry point rejects an
	 * unknown URI the same way.
	 */
	private int match(Uri uri) {
		int code = uriMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/**
	 * Both codes of a table give the same URI, since code / 2 drops the item bit: 2 and 3 both
	 * give .../trackpoints.
	 */
	private Uri tableUri(int code) {
		return Uri.parse("content://" + authority + "/" + TABLES[code / 2]);
	}

	/** The selection of an item URI is its id, and with the caller's selection. */
	private static String where(int code, String selection) {
		if (code % 2 == 0) return selection;
		// For example, .../trackpoints/42 with selection "time > ?" becomes "_id = ? AND (time >
		// ?)". The parentheses keep an OR in the caller's selection from escaping the id test.
		return BaseColumns._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
		if (code % 2 == 0) return selectionArgs;
		// The id goes first, to match the first "?" that where writes. For example, id 42 with
		// args {"100"} gives {"42", "100"}, and null selectionArgs gives just {"42"}.
		int extra = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[extra + 1];
		args[0] = uri.getLastPathSegment();
		if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
		return args;
	}

	@Override
	public String getType(Uri uri) {
		int code = match(uri);
		return code % 2 == 0 ? CONTENT_TYPES[code / 2] : CONTENT_ITEMTYPES[code / 2];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		// Without a sort order from the caller, rows come sorted by _id.
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLES[code / 2], projection, where(code, selection),
				whereArgs(code, uri, selectionArgs), null, null,
				TextUtils.isEmpty(sortOrder) ? BaseColumns._ID : sortOrder);
		// Item queries also watch the table URI, so their cursors hear of any change to the table,
		// not only changes to their own row.
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(code));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (code % 2 == 1) {
			throw new IllegalArgumentException("Insert into an item URI " + uri);
		}
		// insertOrThrow throws SQLException instead of returning -1, so a URI ending in -1 is
		// never returned.
		long id = dbHelper.getWritableDatabase().insertOrThrow(TABLES[code / 2], null, values);
		getContext().getContentResolver().notifyChange(tableUri(code), null);
		return ContentUris.withAppendedId(tableUri(code), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = dbHelper.getWritableDatabase().update(TABLES[code / 2], values, where(code, selection),
				whereArgs(code, uri, selectionArgs));
		// Observers are told only when at least one row changed; a selection that matches nothing
		// notifies no one.
		if (count > 0) getContext().getContentResolver().notifyChange(tableUri(code), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		// On a table URI with a null selection, every row of the table is deleted; the backup
		// restore empties tables this way.
		int count = dbHelper.getWritableDatabase().delete(TABLES[code / 2], where(code, selection),
				whereArgs(code, uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(tableUri(code), null);
		return count;
	}
}
