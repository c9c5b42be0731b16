/*
 * Checks DefaultTrackNameFactory's names built from place names, and its generic name, which
 * follows the timestamp preference.
 */
package com.pellerel.velodroidlib.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pellerel.velodroidlib.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultTrackNameFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DefaultTrackNameFactory factory = new DefaultTrackNameFactory(context);
	private final String loop = context.getString(R.string.loop);
	private final long start = 1300000000000L;
	/**
	 * Expected generic name, formatted with the default time zone.
	 */
	private final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(start));

	@Test
	public void namesFromPlaces() {
		// Three equal places give "A loop"; first equal to second but third different gives "A-B
		// loop".
		assertEquals("A " + loop, factory.newTrackName(1, start, "A", "A", "A"));
		assertEquals("A-B " + loop, factory.newTrackName(1, start, "A", "A", "B"));
		// Otherwise the first and second are joined, and an empty first falls back to the third.
		assertEquals("A-C", factory.newTrackName(1, start, "A", "C", "B"));
		assertEquals("B", factory.newTrackName(1, start, "", "C", "B"));
		// With two places the first wins, or the second when the first is null; no usable place
		// gives the timestamp.
		assertEquals("A", factory.newTrackName(1, start, "A", "C"));
		assertEquals("C", factory.newTrackName(1, start, null, "C"));
		assertEquals(timestamp, factory.newTrackName(1, start, "", null, ""));
	}

	@Test
	public void genericNameFollowsTheTimestampSetting() {
		// The timestamp is used while the preference is unset.
		assertEquals(timestamp, factory.newTrackName(7, start));
		context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE).edit()
				.putBoolean(context.getString(R.string.timestamp_track_name_key), false).commit();
		// Once it is off, the new_track format gets the track number.
		assertEquals(String.format(context.getString(R.string.new_track), 7L), factory.newTrackName(7, start));
	}
}
