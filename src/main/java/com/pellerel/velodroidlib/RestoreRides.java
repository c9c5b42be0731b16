/*
 * Confirmation dialog that offers to restore rides from a backup. The positive button hands off to
 * BackupActivityHelper.restoreBackup using the activity passed in, and the negative button just
 * dismisses.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pellerel.velodroidlib.io.backup.BackupActivityHelper;

public class RestoreRides extends AlertDialog {

	/**
	 * Kept because the backup helper is built from an Activity, not only from the dialog's
	 * Context.
	 */
	Activity mActivity;

	protected RestoreRides(Activity context) {
		super(context);
		mActivity = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Buttons and message are set before super.onCreate, which builds the dialog's views from
		// them.
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.settings_backup), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BackupActivityHelper backupHelper = new BackupActivityHelper(mActivity);
				backupHelper.restoreBackup();
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		setMessage(getContext().getString(R.string.settings_restore_from_sd_summary));
		super.onCreate(savedInstanceState);
	}
}
