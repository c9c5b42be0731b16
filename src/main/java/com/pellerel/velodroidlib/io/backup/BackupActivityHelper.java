/*
 * Saves the tracks, trackpoints and intervals tables to a binary file through the content
 * provider, and restores one. writeBackup writes a version int, then each table in TABLES order
 * through writeTable and writeValue. restoreBackup lists the files and lets the user pick one;
 * restoreFrom reads it back through restoreTable and readValue, emptying each table before
 * inserting the saved rows. The byte layout of writeTable and restoreTable must stay in step,
 * since nothing else marks where a value ends.
 */
package com.pellerel.velodroidlib.io.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.ContentTypeIds;
import com.pellerel.velodroidlib.content.IntervalsColumns;
import com.pellerel.velodroidlib.content.TrackPointsColumns;
import com.pellerel.velodroidlib.content.TracksColumns;
import com.pellerel.velodroidlib.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Backs up the tracks, trackpoints and intervals tables to a dated file in external storage, and
 * restores a chosen backup in place of the current data. A backup file holds, for each table, its
 * name, its columns with their type ids (the BACKUP_COLUMNS and BACKUP_COLUMN_TYPES of the table),
 * then its rows, each value typed by its column and preceded by a null flag.
 */
public class BackupActivityHelper {

	/**
	 * First int of every file; restoreFrom rejects a file whose first int differs.
	 */
	private static final int BACKUP_VERSION = 1;
	private static final String BACKUP_EXTENSION = ".bak";
	/**
	 * Rows sent per bulkInsert: 1234 saved rows go in batches of 500, 500 and 234.
	 */
	private static final int INSERT_BATCH = 500;

	/**
	 * TABLES, COLUMNS and COLUMN_TYPES are parallel by index; the waypoints table is not backed
	 * up.
	 */
	private static final String[] TABLES = new String[] {
		TracksColumns.PATH, TrackPointsColumns.PATH, IntervalsColumns.PATH
	};
	private static final String[][] COLUMNS = new String[][] {
		TracksColumns.BACKUP_COLUMNS, TrackPointsColumns.BACKUP_COLUMNS, IntervalsColumns.BACKUP_COLUMNS
	};
	private static final byte[][] COLUMN_TYPES = new byte[][] {
		TracksColumns.BACKUP_COLUMN_TYPES, TrackPointsColumns.BACKUP_COLUMN_TYPES, IntervalsColumns.BACKUP_COLUMN_TYPES
	};

	private final Activity activity;
	private final ContentResolver resolver;
	private final String authority;
	private final File backupDir = new File(new FileUtils().buildExternalDirectoryPath("backups"));

	public BackupActivityHelper(Activity activity) {
		this.activity = activity;
		this.resolver = activity.getContentResolver();
		this.authority = activity.getString(R.string.database_authority);
	}

	/** Writes a backup file named after the current date and time, and tells the user the outcome. */
	public void writeBackup() {
		// Names follow yyyy-MM-dd_HH-mm-ss.bak, so two backups in the same second share a name and
		// the second replaces the first.
		File file = new File(backupDir,
				new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + BACKUP_EXTENSION);
		try {
			backupDir.mkdirs();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeInt(BACKUP_VERSION);
				for (int t = 0; t < TABLES.length; t++) {
					writeTable(out, TABLES[t], COLUMNS[t], COLUMN_TYPES[t]);
				}
			} finally {
				// Closing also flushes the buffer, and an IOException from the close still reaches
				// the catch below.
				out.close();
			}
			if (Constants.DEBUG) Log.d("Velodroid", "BackupActivityHelper: wrote " + file);
			Toast.makeText(activity, R.string.backup_success, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e("Velodroid", "Backup failed", e);
			// A failed backup is deleted, so restoreBackup never lists a partial file.
			file.delete();
			Toast.makeText(activity, R.string.backup_failed, Toast.LENGTH_LONG).show();
		}
	}

	/** Offers the backups found, newest first, and restores the chosen one; says so when there is none. */
	public void restoreBackup() {
		final List<File> backups = new ArrayList<File>();
		File[] files = backupDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(BACKUP_EXTENSION)) backups.add(file);
			}
		}
		if (backups.isEmpty()) {
			Toast.makeText(activity, R.string.restore_no_backup, Toast.LENGTH_LONG).show();
			return;
		}
		// The names are dates written largest unit first, so the newest sorts last.
		Collections.sort(backups);
		// The list is reversed so the newest file is at index 0; the dialog's which index picks
		// from this same list.
		Collections.reverse(backups);
		String[] names = new String[backups.size()];
		for (int i = 0; i < names.length; i++) {
			String name = backups.get(i).getName();
			// Shown without .bak, so only the date and time remain.
			names[i] = name.substring(0, name.length() - BACKUP_EXTENSION.length());
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.restore_select_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						restoreFrom(backups.get(which));
					}
				})
				.show();
	}

	private Uri tableUri(String table) {
		return Uri.parse("content://" + authority + "/" + table);
	}

	private void writeTable(DataOutputStream out, String table, String[] columns, byte[] types) throws IOException {
		out.writeUTF(table);
		// Header: table name, column count, then each column's name and type byte. restoreTable
		// reads it back in this order, so a restore follows the file's columns and types, not the
		// current ones.
		out.writeInt(columns.length);
		for (int i = 0; i < columns.length; i++) {
			out.writeUTF(columns[i]);
			out.writeByte(types[i]);
		}
		// Columns are queried in backup order, so cursor index i matches columns[i] and types[i].
		Cursor cursor = resolver.query(tableUri(table), columns, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Each row is preceded by true, and the false after the loop ends the table. Each
				// value carries its own null flag, so a null value takes a single byte.
				out.writeBoolean(true);
				for (int i = 0; i < columns.length; i++) {
					boolean isNull = cursor.isNull(i);
					out.writeBoolean(isNull);
					if (!isNull) writeValue(out, cursor, i, types[i]);
				}
			}
		} finally {
			cursor.close();
		}
		out.writeBoolean(false);
	}

	private static void writeValue(DataOutputStream out, Cursor cursor, int i, byte type) throws IOException {
		switch (type) {
		// Booleans are stored as integers, and any non-zero value reads as true.
		case ContentTypeIds.BOOLEAN_TYPE_ID: out.writeBoolean(cursor.getInt(i) != 0); break;
		case ContentTypeIds.LONG_TYPE_ID: out.writeLong(cursor.getLong(i)); break;
		case ContentTypeIds.INT_TYPE_ID: out.writeInt(cursor.getInt(i)); break;
		case ContentTypeIds.FLOAT_TYPE_ID: out.writeFloat(cursor.getFloat(i)); break;
		case ContentTypeIds.DOUBLE_TYPE_ID: out.writeDouble(cursor.getDouble(i)); break;
		// For a string over 65535 encoded bytes, writeUTF throws UTFDataFormatException, an
		// IOException, which fails the whole backup.
		case ContentTypeIds.STRING_TYPE_ID: out.writeUTF(cursor.getString(i)); break;
		default: throw new IOException("Unknown column type " + type);
		}
	}

	private static void readValue(DataInputStream in, ContentValues values, String column, byte type) throws IOException {
		switch (type) {
		// Mirrors writeValue: each type reads exactly the bytes its writer wrote, and the type
		// byte comes from the file.
		case ContentTypeIds.BOOLEAN_TYPE_ID: values.put(column, in.readBoolean()); break;
		case ContentTypeIds.LONG_TYPE_ID: values.put(column, in.readLong()); break;
		case ContentTypeIds.INT_TYPE_ID: values.put(column, in.readInt()); break;
		case ContentTypeIds.FLOAT_TYPE_ID: values.put(column, in.readFloat()); break;
		case ContentTypeIds.DOUBLE_TYPE_ID: values.put(column, in.readDouble()); break;
		case ContentTypeIds.STRING_TYPE_ID: values.put(column, in.readUTF()); break;
		default: throw new IOException("Unknown column type " + type);
		}
	}

	/** Replaces each table in the file with the file's rows, and tells the user the outcome. */
	private void restoreFrom(File file) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				// Reads exactly TABLES.length sections, in the order they appear in the file.
				if (in.readInt() != BACKUP_VERSION) throw new IOException("Unknown backup version");
				for (int t = 0; t < TABLES.length; t++) {
					restoreTable(in);
				}
			} finally {
				in.close();
			}
			if (Constants.DEBUG) Log.d("Velodroid", "BackupActivityHelper: restored " + file);
			Toast.makeText(activity, R.string.restore_success, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e("Velodroid", "Restore failed", e);
			Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void restoreTable(DataInputStream in) throws IOException {
		String table = in.readUTF();
		// Only names in TABLES are accepted, so a file cannot empty any other table.
		if (!Arrays.asList(TABLES).contains(table)) throw new IOException("Unknown table " + table);
		String[] columns = new String[in.readInt()];
		byte[] types = new byte[columns.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = in.readUTF();
			types[i] = in.readByte();
		}
		Uri uri = tableUri(table);
		// The null selection on the table URI deletes every row before the saved ones go in, so a
		// restore replaces data rather than merging it.
		resolver.delete(uri, null, null);
		List<ContentValues> batch = new ArrayList<ContentValues>();
		while (in.readBoolean()) {
			ContentValues values = new ContentValues();
			for (int i = 0; i < columns.length; i++) {
				// A true null flag means no value follows; otherwise readValue reads the value.
				if (in.readBoolean()) {
					values.putNull(columns[i]);
				} else {
					readValue(in, values, columns[i], types[i]);
				}
			}
			// The first column is the row id, which createTable makes the key, so restored rows
			// keep their ids and stored trackid values still match their tracks.
			batch.add(values);
			if (batch.size() == INSERT_BATCH) {
				resolver.bulkInsert(uri, batch.toArray(new ContentValues[batch.size()]));
				batch.clear();
			}
		}
		// Sends the rows left after the last full batch.
		resolver.bulkInsert(uri, batch.toArray(new ContentValues[batch.size()]));
	}
}
