/*
 * Edits the stored RideWithGPS e-mail and password in the VelodroidSettings preferences. onCreate
 * first moves credentials from the old keys, then fills the two inputs. The save button writes
 * both fields back. When the uploader opened this screen while waiting for credentials, saving
 * also restarts RideWithGPSUploader for the same track before closing.
 */
package com.pellerel.velodroidlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.google.analytics.tracking.android.EasyTracker;

public class RideWithGpsSettings extends VelodroidActivity {
	
	private boolean	doUploadWhenComplete = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rwgps_settings);
		
		SharedPreferences prefs = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// If credentials are stored under the old keys, carry the e-mail over to the current key
		// and remove the old e-mail and password entries.
		
		if (!"".equals(prefs.getString(getString(R.string.old_RWGPS_password_key), ""))){
			// Migration runs only when an old password is stored. The old e-mail moves to the
			// current key, but the old password is removed without being carried over, so it must
			// be entered again.
			editor.putString(getString(R.string.rwgps_email_key), prefs.getString(getString(R.string.old_RWGPS_email_key), ""));
			// Now get rid of that information;
			editor.remove(getString(R.string.old_RWGPS_email_key));
			editor.remove(getString(R.string.old_RWGPS_password_key));
			
		}
		
		// Committed even when nothing changed, so the reads below see the migrated e-mail.
		editor.commit();
		
		
		TextView emailInput = (TextView) findViewById(R.id.rwgps_email_input);
		emailInput.setText(prefs.getString(getString(R.string.rwgps_email_key), ""));
		
		TextView passInput = (TextView) findViewById(R.id.rwgps_password_input);
		passInput.setText(prefs.getString(getString(R.string.rwgps_password_key), ""));

		findViewById(R.id.btn_rwgps_account_save).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString(getString(R.string.rwgps_email_key), ((TextView) findViewById(R.id.rwgps_email_input)).getText().toString());
				editor.putString(getString(R.string.rwgps_password_key), ((TextView) findViewById(R.id.rwgps_password_input)).getText().toString());
				
				// commit writes synchronously, so the credentials are stored before the uploader
				// service is started below.
				editor.commit();
				
				if (getIntent().getExtras() != null){
					// Only a caller that sent the user here to enter credentials sets this flag.
					// Its track id is passed back, defaulting to -1 if absent.
					if (getIntent().getExtras().getBoolean("waitingonridewithgpsprefs")){
						Intent startGPSUploaderAgain = new Intent(RideWithGpsSettings.this, RideWithGPSUploader.class);
						startGPSUploaderAgain.putExtra("com.pellerel.velodroid.ridewithgps.trackId", getIntent().getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1));
						startService(startGPSUploaderAgain);
					}

				}
				finish();
				
			}
		});
		
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics tracking for this activity starts here and stops in onStop, before the
	  // superclass call.
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	  EasyTracker.getInstance().activityStop(this);
	  super.onStop();
	}
	
	/**
	 * Returning false shows no options menu on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return false;
	}
}
