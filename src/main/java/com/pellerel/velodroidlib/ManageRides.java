/*
 * Shows a screen for backing up, restoring and deleting all rides. Backup and restore each build a
 * BackupActivityHelper on this activity. Delete-all sends a message to a MyTracksDeleteAllTracks
 * created for that click. When a recording is active at creation, all three buttons are disabled.
 * The delete handler checks the recording state again when clicked.
 */
package com.pellerel.velodroidlib;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.pellerel.velodroidlib.io.backup.BackupActivityHelper;

public class ManageRides extends VelodroidActivity {

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    this.setContentView(R.layout.manage_rides);
    // The recording state is read only here. Buttons disabled now stay disabled, and enabled ones
    // stay enabled even if recording starts later.
    if (isRecording()) {
      findViewById(R.id.btn_restore_now).setEnabled(false);
      findViewById(R.id.btn_delete_now).setEnabled(false);
      findViewById(R.id.btn_backup_now).setEnabled(false);
    }
    
    /* Button listeners */
   findViewById(R.id.btn_backup_now).setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View view) {
       BackupActivityHelper backup = new BackupActivityHelper(ManageRides.this);
       backup.writeBackup();
     }
   });
   findViewById(R.id.btn_restore_now).setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View view) {
       BackupActivityHelper restore = new BackupActivityHelper(ManageRides.this);
       restore.restoreBackup();
     }
   });
   findViewById(R.id.btn_delete_now).setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View view) {
         // Checks again because a recording may have started after onCreate left this button
         // enabled.
         if (!isRecording()) {
             if (Constants.DEBUG)
                 Log.d("Velodroid", "ManageRides: Preparing to Delete All");
             MyTracksDeleteAllTracks deleteAll = new MyTracksDeleteAllTracks(ManageRides.this, null);
             // Passing an empty message with what set to 0 is the call that starts the deletion.
             deleteAll.sendEmptyMessage(0);
             if (Constants.DEBUG)
                 Log.d("Velodroid", "ManageRides: Should be Deleting All");
         }
       }
   });
   
  }

   /* No options menu on this screen */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown for this screen.
    return false;
   }
}
