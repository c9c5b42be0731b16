/*
 * A shared base for the app's activities: it keeps the menu, theme and language in step with
 * whether a track is being recorded. On create it registers for changes in the settings file,
 * applies the theme and language, and sets the action bar icon. Each resume binds to
 * TrackRecordingService, and each pause unbinds. While bound, isRecording asks the service;
 * otherwise it reads the recording-track id from preferences. MenuManager builds the menu from
 * that answer. A subclass can set startNewTrackRequested so that startRecordingNewTrack runs once,
 * when the service next connects.
 */
package com.pellerel.velodroidlib;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewStub;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pellerel.velodroidlib.io.TempFileCleaner;
import com.pellerel.velodroidlib.services.ITrackRecordingService;
import com.pellerel.velodroidlib.services.TrackRecordingService;
import com.pellerel.velodroidlib.utils.LanguageUtils;
import com.pellerel.velodroidlib.utils.MenuManager;
import com.pellerel.velodroidlib.utils.ThemeUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * A base class for the activities, which tracks if the user is currently
 * recording a track. It shows a separate menu item, if the user is currently
 * recording a track.
 */
public abstract class VelodroidActivity extends SherlockFragmentActivity 
	implements TrackingActivity, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * -1 marks no track; isRecordingBasedOnSharedPreferences reads a local of the same name and
	 * does not touch this field.
	 */
	protected long recordingTrackId = -1;
	/**
	 * The same instance must go to both bindService and unbindService, because unbinding matches
	 * on the connection object.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (Constants.DEBUG) {
				Log.d("Velodroid", "GirpApp: Service now connected.");
			}
			// Wraps the raw binder in the AIDL proxy so its calls go to the service process.
			ITrackRecordingService trackRecordingService = ITrackRecordingService.Stub.asInterface(service);
  	        try {
  	        	// The flag is cleared before starting, so a later reconnection cannot start a
  	        	// second track.
  	        	if ( startNewTrackRequested ) {
  	        		startNewTrackRequested = false;
  	        		startRecordingNewTrack(trackRecordingService);
  	        	}
  	        } finally {
  	        	// Runs in finally, so the field is set even if startRecordingNewTrack throws, and
  	        	// isRecording can still reach the service.
  	        	VelodroidActivity.this.trackRecordingService = trackRecordingService;
  	        }
		}

		public void onServiceDisconnected(ComponentName className) {
			if (Constants.DEBUG) {
				Log.d("Velodroid", "velodroid: Service now disconnected.");
			}
      	  // Once the field is null, isRecording falls back to the stored preference.
      	  VelodroidActivity.this.trackRecordingService = null;
		}
	};

  protected ITrackRecordingService trackRecordingService;
  protected boolean startNewTrackRequested;
  protected boolean isBound = false;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return MenuManager.onCreateOptionsMenu(menu, isRecording(), this);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return MenuManager.onOptionsItemClick(item, this);
  }

  @Override
  public Tracker getTracker() {
	  return tracker;
  }

  /**
   * Is the user currently recording a track?
   */
  public boolean isRecording() {
    // No live connection, for example before binding finishes or after a pause.
    if (trackRecordingService == null) {
      return isRecordingBasedOnSharedPreferences();
    } else {
      try {
        return trackRecordingService.isRecording();
      } catch ( RemoteException e ) {
        Log.e("Velodroid", "RidesList: Remote exception.", e);
        // A failed remote call is reported as not recording.
        return false;
      }
    }
  }

  private boolean isRecordingBasedOnSharedPreferences() {
    SharedPreferences preferences = getSharedPreferences(
        VelodroidSettings.SETTINGS_NAME, MODE_PRIVATE);
    long recordingTrackId = preferences.getLong(
        getString(R.string.recording_track_key), -1);
    // A missing key gives -1, which reads as false; any stored id of 0 or more, such as 0 or 12,
    // reads as true.
    return recordingTrackId > -1;
  }

  /**
   * Starts recording a new track. To be overwritten by subclasses.
   */
  protected void startRecordingNewTrack(ITrackRecordingService trackRecordingService) {}

  @Override
  protected void onResume() {
    tryBindTrackRecordingService();
    super.onResume();
  }
  
  protected void tryBindTrackRecordingService() {
	  if (Constants.DEBUG) {
        Log.d("Velodroid", "RidesList: Trying to bind to track recording service...");
      }
      // Flags 0 omits BIND_AUTO_CREATE, so this does not start the service; onServiceConnected
      // fires only when the service has been started by other means.
      bindService(new Intent(this, TrackRecordingService.class), serviceConnection, 0);
      if (Constants.DEBUG) {
        Log.d("Velodroid", "RidesList: ...bind finished!");
      }
      // Set whatever bindService returned, so the unbind path later tries to unbind and handles
      // the IllegalArgumentException.
      isBound = true;  
  }
  
  @Override protected void onPause() {
	  if (Constants.DEBUG) {
		  Log.d("Velodroid", "RidesList.onPause");
	  }
	  tryUnbindTrackRecordingService();
	  super.onPause();
  }
  
  protected void tryUnbindTrackRecordingService() {
	  // Lets only the first unbind after a bind do anything; repeated calls do nothing.
	  if (isBound) {
	      if (Constants.DEBUG) {
	        Log.d("Velodroid", "RidesList: Trying to unbind from track recording service...");
	      }
	      try {
	        unbindService(serviceConnection);
	        if (Constants.DEBUG) {
	          Log.d("Velodroid", "RidesList: ...unbind finished!");
	        }
	      } catch ( IllegalArgumentException ex ) {
	        if (Constants.DEBUG) {
	          Log.d("Velodroid", "RidesList: Tried unbinding, but service was not registered.", ex);
	        }
	      }
	      // Cleared here because onServiceDisconnected is not called on an explicit unbind.
	      trackRecordingService = null;
	      isBound = false;
  		}
  }
  
  protected Tracker tracker;

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(
				VelodroidSettings.SETTINGS_NAME, MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Each activity applies the stored theme and language itself on creation.
		ThemeUtils.onActivityCreateSetTheme(this);
		LanguageUtils.onActivityCreateSetLanguage(this);
		// Get an analytics tracker
		tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();		
		  
	    TypedValue typedValue = new TypedValue();
	    Theme theme = getTheme();
	    // resolveRefs is true, so resourceId holds the drawable that the current theme's attribute
	    // points to.
	    theme.resolveAttribute(R.attr.theme_drawable_home_with_text, typedValue, true);
	    getSupportActionBar().setIcon(typedValue.resourceId);
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setHomeButtonEnabled(false);
	}

	@Override
	@SuppressLint("WrongViewCast")
	public void onStart() {
		super.onStart();
		// Analytics EasyTracker start
		EasyTracker.getInstance().activityStart(this);

		// Ads load only in the build variant whose integer resource equals PLAY_FREE.
		if(getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE)
		{
			// Look for an ad_stub, and switch it to an ad
			AdView adView = (AdView)findViewById(R.id.ad);
			// The layout may already hold the ad view, or only a stub that is inflated here. If
			// neither exists, no ad is requested.
			if(adView == null)
			{
				ViewStub stub = (ViewStub)findViewById(R.id.ad_stub); 
				if(stub != null)
					adView = (AdView) stub.inflate();
			}
			if(adView != null)
				adView.loadAd(new AdRequest());
		}
	}

	@Override
	protected void onStop() {
		// Analytics EasyTracker stop
		EasyTracker.getInstance().activityStop(this);

		if (Constants.DEBUG) {
			Log.d("Velodroid", "velodroid.onStop");
		}

		// Clean up temporary files
		TempFileCleaner.clean();

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onCreate registered this activity; a destroyed one takes no more preference changes.
		getSharedPreferences(VelodroidSettings.SETTINGS_NAME, MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// apply theme or language changes throughout the app, not only in
		// settings, and refresh the menu when the recording state changes
		if (key != null) {
			if (key.equals(getString(R.string.theme_key))) {
				// THEME_PINK is the fallback if the key has no int stored.
				ThemeUtils.changeToTheme(this, prefs.getInt(
						getString(R.string.theme_key),
						ThemeUtils.THEME_PINK));
			} else if (key.equals(getString(R.string.language_key))) {
				// change language
				LanguageUtils.changeToLanguage(this, prefs.getString(
						getString(R.string.language_key), ""));
			} else if (key.equals(getString(R.string.recording_track_key))) {
				// Fires when recording starts or stops, so onCreateOptionsMenu runs again and asks
				// isRecording.
				supportInvalidateOptionsMenu();
	    	}
		}
	}
}
