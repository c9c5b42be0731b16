/*
 * Every show, dismiss and update call is posted to the UI thread through runOnUiThread. The
 * write-progress dialog is built in onCreateDialog and refreshed in onPrepareDialog from the
 * stored message and value, so updates made while it is hidden still appear when it is shown
 * again. Message dialogs are one-off alerts with an OK button, built each time they are asked for.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

/**
 * Creates and shows the managed dialogs of the screen that holds it; the screen's onCreateDialog
 * and onPrepareDialog hand over to it. DIALOG_WRITE_PROGRESS is the progress shown while a ride file is
 * written, whose message and value setProgressMessage and setProgressValue update. Message
 * dialogs report a result. Every call may come from any thread.
 */
public class DialogManager {
	public static final int DIALOG_WRITE_PROGRESS = 6;

	private final Activity activity;
	/**
	 * The dialog last created or prepared; it stays null until the first onCreateDialog, and after
	 * that it receives live message and progress updates.
	 */
	private ProgressDialog progressDialog;
	// Null until set: the dialog then says that the ride file is being written.
	private String progressMessage = null;
	/**
	 * Kept so that onPrepareDialog can restore the progress when the dialog is shown again.
	 */
	private int progressValue = 0;

	public DialogManager(Activity activity) {
		this.activity = activity;
	}

	/** The bundle may be null. An unknown id gives null, as Activity.onCreateDialog does. */
	public Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_WRITE_PROGRESS:
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIcon(android.R.drawable.ic_dialog_info);
			progressDialog.setIndeterminate(true);
			// The user cannot back out while the file is written; the dialog goes away only
			// through dismissDialogSafely.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(progressMessage());
			return progressDialog;
		default:
			return null;
		}
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_WRITE_PROGRESS) {
			// The activity may hand back a dialog it kept from an earlier creation, so the field
			// is pointed at that dialog before it is updated.
			progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(progressMessage());
			progressDialog.setProgress(progressValue);
		}
	}

	private String progressMessage() {
		return progressMessage != null ? progressMessage : activity.getString(R.string.writing_ride_file);
	}

	public void showDialogSafely(final int id) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity cannot show a dialog, so the request is dropped.
				if (activity.isFinishing()) return;
				try {
					activity.showDialog(id);
				} catch (RuntimeException e) {
					// The window may already be gone.
					Log.w("Velodroid", "Could not show dialog " + id, e);
				}
			}
		});
	}

	public void dismissDialogSafely(final int id) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					activity.dismissDialog(id);
				} catch (IllegalArgumentException e) {
					// The dialog was never shown.
					if (Constants.DEBUG) Log.d("Velodroid", "Dialog " + id + " was not shown");
				}
			}
		});
	}

	public void showMessageDialog(int messageId, boolean success) {
		showMessageDialog(activity.getString(messageId), success);
	}

	public void showMessageDialog(final String message, final boolean success) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.isFinishing()) return;
				new AlertDialog.Builder(activity)
						.setIcon(success ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
						.setTitle(success ? R.string.dialog_success : R.string.dialog_error)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	public void setProgressMessage(final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The field is also written on the UI thread, so this write never races with
				// onPrepareDialog reading it.
				progressMessage = message;
				if (progressDialog != null) progressDialog.setMessage(message);
			}
		});
	}

	public void setProgressValue(final int progress) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressValue = progress;
				if (progressDialog != null) progressDialog.setProgress(progress);
			}
		});
	}
}
