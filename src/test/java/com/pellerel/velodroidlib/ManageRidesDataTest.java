/*
 * Checks the ride-data actions against the app's content provider: the backup, delete-all and
 * restore dialogs, the delete-all handler, and the Manage rides buttons. storeRides writes two
 * rides of three points each plus an interval list, rides reads everything back as comparable
 * strings, and confirm shows a dialog and presses its positive button. A restore passes when the
 * re-read strings match those taken before the backup.
 */
package com.pellerel.velodroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;

import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup, delete all and restore through the three confirmation dialogs and the Manage rides buttons, and the delete-all handler. */
@RunWith(RobolectricTestRunner.class)
public class ManageRidesDataTest {

	/**
	 * A bare activity serves as the context for dialogs, toasts and the provider.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MyTracksProviderUtils utils = MyTracksProviderUtils.Factory.get(activity);

	private void storeRides() {
		for (int t = 1; t <= 2; t++) {
			Track track = new Track();
			track.setName("Ride " + t);
			track.getStatistics().setStartTime(1000L * t);
			track.getStatistics().setTotalDistance(1234.5 * t);
			long id = ContentUris.parseId(utils.insertTrack(track));
			for (int i = 0; i < 3; i++) {
				Location location = new Location("gps");
				// Ride 1 gets latitudes 48.0, 48.1 and 48.2 at times 5000 to 5002, and ride 2 gets
				// 49.0 to 49.2 at 10000 to 10002, so every point is distinct.
				location.setLatitude(47 + t + i / 10.0);
				location.setLongitude(8.5);
				location.setAltitude(400.5 + i);
				location.setTime(5000L * t + i);
				utils.insertTrackPoint(location, id);
			}
		}
		utils.updateIntervals(new ArrayList<Integer>(Arrays.asList(120, 30)));
	}

	/** Every ride with its points, as text, newest first. */
	private List<String> rides() {
		List<String> rides = new ArrayList<String>();
		for (Track track : utils.getAllTracksOrderedByTime()) {
			StringBuilder ride = new StringBuilder(track.getId() + " " + track.getName() + " "
					+ track.getStatistics().getTotalDistance());
			MyTracksProviderUtils.LocationIterator it = utils.getLocationIterator(track.getId(), 0, false,
					MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
			while (it.hasNext()) {
				ExtendedLocation l = it.next();
				ride.append(" (").append(l.getLatitude()).append(',').append(l.getAltitude()).append(',')
						.append(l.getTime()).append(')');
			}
			it.close();
			rides.add(ride.toString());
		}
		return rides;
	}

	private void confirm(AlertDialog dialog) {
		// The dialog is shown first because an AlertDialog creates its buttons on show. Idling
		// afterwards runs the work the click posts.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backupDeleteAllRestoreGivesTheRidesBack() {
		// Restoring before any backup exists only shows the no-backup toast.
		confirm(new RestoreRides(activity));
		assertEquals(activity.getString(R.string.restore_no_backup), ShadowToast.getTextOfLatestToast());

		storeRides();
		List<String> before = rides();
		assertEquals(2, before.size());
		confirm(new BackupRides(activity));
		assertEquals(activity.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());

		confirm(new DeleteAllRides(activity));
		// Both the ride count and the last location are checked, so the points must be removed
		// along with their rides.
		assertEquals(0, utils.getTrackCount());
		assertNull(utils.getLastLocation());

		// The intervals are emptied here, so the restored list can only have come from the backup.
		utils.updateIntervals(new ArrayList<Integer>());
		confirm(new RestoreRides(activity));
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The restore asks which backup to use, and exactly one is listed after the single backup
		// above.
		assertEquals(1, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		assertEquals(before, rides());
		assertEquals(Arrays.asList(120, 30), utils.getIntervals());
	}

	@Test
	public void deleteAllHandlerEmptiesTracksAndPointsThenRunsItsRunnable() {
		storeRides();
		// The -1 starting values show whether the runnable ran at all. It records the counts at
		// the moment it runs, after the deletion.
		final int[] counts = new int[] { -1, -1 };
		new MyTracksDeleteAllTracks(activity, new Runnable() {
			public void run() {
				counts[0] = utils.getTrackCount();
				counts[1] = utils.getLastLocation() == null ? 0 : 1;
			}
		}).sendEmptyMessage(0);
		// Sending only queues the message; idling the looper delivers it before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, counts[0]);
		assertEquals(0, counts[1]);
	}

	@Test
	public void manageRidesButtonsBackUpDeleteAllAndRestore() {
		storeRides();
		List<String> before = rides();
		ManageRides screen = SettingsScreensTest.fromHomeMenu(R.id.menu_ride_data, ManageRides.class).get();
		screen.findViewById(R.id.btn_backup_now).performClick();
		assertEquals(activity.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_delete_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, utils.getTrackCount());
		screen.findViewById(R.id.btn_restore_now).performClick();
		// After the delete, the restore button opens the backup chooser, whose first item is the
		// backup just made.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, rides());
	}

	@Test
	public void manageRidesButtonsAreDisabledWhileRecording() {
		storeRides();
		// A stored recording id marks a ride as in progress for the screen.
		activity.getSharedPreferences(VelodroidSettings.SETTINGS_NAME, 0).edit()
				.putLong(activity.getString(R.string.recording_track_key), 1).commit();
		// Opened directly: the menu's ride data item is disabled while recording.
		ManageRides screen = Robolectric.buildActivity(ManageRides.class).setup().get();
		for (int id : new int[] { R.id.btn_backup_now, R.id.btn_restore_now, R.id.btn_delete_now }) {
			assertFalse(screen.findViewById(id).isEnabled());
		}
		// The click reaches a disabled button, and both rides remain, so it deletes nothing.
		screen.findViewById(R.id.btn_delete_now).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, utils.getTrackCount());
	}
}
