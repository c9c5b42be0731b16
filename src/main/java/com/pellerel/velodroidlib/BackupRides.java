/*
 * Confirmation dialog for writing a backup. The positive button builds a BackupActivityHelper from
 * the stored activity and calls writeBackup, and the negative button dismisses the dialog.
 */
package com.pellerel.velodroidlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pellerel.velodroidlib.io.backup.BackupActivityHelper;

public class BackupRides extends AlertDialog{

	/**
	 * Kept because the helper is built from the activity, not from the dialog's context.
	 */
	Activity mActivity;
	
	public BackupRides(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The buttons and message are set before super.onCreate so they are in place when the
		// alert lays out its views.
		setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.settings_backup), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				BackupActivityHelper helper = new BackupActivityHelper(mActivity);
				helper.writeBackup();
			}
		});
		setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				dismiss();
			}
		});

		setMessage(getContext().getString(R.string.settings_backup_summary));
		super.onCreate(savedInstanceState);
	}
	
}
