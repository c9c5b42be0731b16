/*
 * Opens the intervals screen the way the home screen does and edits its list through each row's
 * seek bar. open keeps the activity controller so a test can later pause, stop and destroy the
 * screen. list idles the main looper and populates the list's children before any row is read.
 * drag sets a bar's progress, then fires the stop-tracking callback that makes the row take the
 * new length.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellerel.velodroidfreeversion.Velodroid;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The intervals screen as Dashboard opens it. */
@RunWith(RobolectricTestRunner.class)
public class IntervalSettingsTest {

	private ActivityController<IntervalSettings> screen;

	private IntervalSettings open() {
		// Velodroid is used as the Dashboard. Its intervals handler starts the screen, and the
		// test builds it from that intent.
		Dashboard home = Robolectric.buildActivity(Velodroid.class).setup().get();
		home.onIntervalsClick(null);
		screen = Robolectric.buildActivity(IntervalSettings.class, shadowOf(home).getNextStartedActivity()).setup();
		return screen.get();
	}

	private ListView list() {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.get().getListView();
		shadowOf(list).populateItems();
		return list;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.interval_duration)).getText().toString());
		}
		return rows;
	}

	/** Drags the bar of a row to the given progress and lets go; answers the row's text. */
	private String drag(int row, int progress) {
		SeekBar bar = (SeekBar) list().getChildAt(row).findViewById(R.id.interval_bar);
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the listener is invoked by hand,
		// as a release would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		return rows().get(row);
	}

	@Test
	public void addAdjustRemoveAndReadBack() {
		IntervalSettings screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
		screen.findViewById(android.R.id.empty).performClick();
		assertEquals(Arrays.asList("2 minutes"), rows());

		// short lengths snap to 15, 30, 45 and 60 seconds (20 steps of the bar a second)
		assertEquals("15 seconds", drag(0, 5 * 20));
		assertEquals("30 seconds", drag(0, 20 * 20));
		assertEquals("45 seconds", drag(0, 42 * 20));
		// 1245 steps is about 62 seconds at 20 steps a second, and it reads as 1 minute.
		assertEquals("1 minute", drag(0, 1245));
		assertEquals("15 seconds", drag(0, 15 * 20));

		screen.onAddNewIntervalClick(null);
		assertEquals("5 minutes", drag(1, 1760));
		// The row added after the 5-minute row also reads 5 minutes, not the 2 minutes the first
		// row started with.
		screen.onAddNewIntervalClick(null);
		assertEquals(Arrays.asList("15 seconds", "5 minutes", "5 minutes"), rows());
		list().getChildAt(0).findViewById(R.id.interval_remove_button).performClick();
		assertEquals(Arrays.asList("5 minutes", "5 minutes"), rows());

		// Destroying the screen stores the list. The provider then reports two intervals, and a
		// fresh open shows them again.
		this.screen.pause().stop().destroy();
		assertEquals(2, MyTracksProviderUtils.Factory.get(screen).getIntervals().size());
		open();
		assertEquals(Arrays.asList("5 minutes", "5 minutes"), rows());
	}

	@Test
	public void barSecondsMeetAtItsThirdsAndEndAtAnHour() {
		open().findViewById(android.R.id.empty).performClick();
		List<String> texts = new ArrayList<String>();
		// The expected texts change scale at the bar's thirds: one step either side of 2400 reads
		// 9 and 10 minutes, and 3600 reads 60 minutes.
		for (int progress : new int[] { 1201, 2399, 2400, 3600 }) texts.add(drag(0, progress));
		assertEquals(Arrays.asList("1 minute", "9 minutes", "10 minutes", "60 minutes"), texts);
		drag(0, 2400);
		// The bar keeps the exact progress it was dragged to, with no snapping.
		assertEquals(2400, ((SeekBar) list().getChildAt(0).findViewById(R.id.interval_bar)).getProgress());
	}

	@Test
	public void cannotAddWhileRecording() {
		IntervalSettings screen = open();
		// A stored recording id makes the screen treat a ride as in progress. The empty view and
		// the add handler then both add nothing and show the warning toast.
		screen.getSharedPreferences("VelodroidSettings", 0).edit()
				.putLong(screen.getString(R.string.recording_track_key), 3).commit();
		screen.findViewById(android.R.id.empty).performClick();
		screen.onAddNewIntervalClick(null);
		assertEquals(0, list().getCount());
		assertEquals(screen.getString(R.string.intervals_cannot_add), ShadowToast.getTextOfLatestToast());
	}
}
