/*
 * Uses the app's content provider only through a ContentResolver and the content URIs under its
 * authority, checking insert, query, update and delete on tracks, the change notifications they
 * send, the MIME types of every table and row, and the rejection of an unknown path.
 */
package com.pellerel.velodroidlib.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider registered in the manifest, through its content URIs. */
@RunWith(RobolectricTestRunner.class)
public class VelodroidProviderTest {

	private static final Uri BASE = Uri.parse("content://com.pellerel.velodroidfreeversion/");
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Returns "name|stoplocation" for the first row, or null when the URI matches none; a null
	 * column is shown as "null" by the string concatenation.
	 */
	private String name(Uri uri) {
		Cursor c = resolver.query(uri, new String[] { "name", "stoplocation" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void tracksInsertQueryUpdateDelete() {
		Uri tracks = Uri.withAppendedPath(BASE, "tracks");
		// An array so the anonymous observer can count into it.
		final int[] changes = new int[1];
		resolver.registerContentObserver(tracks, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		ContentValues values = new ContentValues();
		values.put("name", "first");
		Uri first = resolver.insert(tracks, values);
		values.put("name", "second");
		Uri second = resolver.insert(tracks, values);
		// Row ids are given in sequence.
		assertEquals(ContentUris.parseId(first) + 1, ContentUris.parseId(second));

		// The way RunningTabs renames a ride and sets its stop location.
		values = new ContentValues();
		values.put("name", "Morning ride");
		values.put("description", "Rode 10 km");
		values.put("category", "Default");
		values.put("stoplocation", "Zurich");
		// The update matches by a where clause on the table URI, not by a row URI.
		assertEquals(1, resolver.update(tracks, values, "_id = " + ContentUris.parseId(second), null));
		assertEquals("Morning ride|Zurich", name(second));
		// The first row was never given a stop location.
		assertEquals("first|null", name(first));

		Cursor c = resolver.query(tracks, new String[] { "_id" }, "name = ?", new String[] { "Morning ride" }, null);
		assertEquals(1, c.getCount());
		c.close();

		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(null, name(first));
		// An update on a deleted row matches nothing and returns 0.
		assertEquals(0, resolver.update(first, values, null, null));
		// Idling the main looper delivers the queued observer calls before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Two inserts, the update and the delete give the four notifications the test expects; the
		// update that matched nothing adds none.
		assertEquals(4, changes[0]);
	}

	@Test
	public void everyTableAndItsTypes() {
		String[] tables = { "tracks", "trackpoints", "intervals", "waypoints" };
		String[] kinds = { "track", "trackpoint", "interval", "waypoint" };
		for (int i = 0; i < tables.length; i++) {
			Uri table = Uri.withAppendedPath(BASE, tables[i]);
			ContentValues values = new ContentValues();
			values.put("_id", 7);
			// An explicit _id of 7 is kept, so the returned URI ends in 7.
			Uri item = resolver.insert(table, values);
			assertEquals(Uri.withAppendedPath(table, "7"), item);
			assertEquals("vnd.android.cursor.dir/vnd.google." + kinds[i], resolver.getType(table));
			assertEquals("vnd.android.cursor.item/vnd.google." + kinds[i], resolver.getType(item));
			// Removing the row again lets the next table start from the same state.
			assertEquals(1, resolver.delete(table, "_id = ?", new String[] { "7" }));
		}
		try {
			// A path the provider does not know has to throw IllegalArgumentException.
			resolver.query(Uri.withAppendedPath(BASE, "rides"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
