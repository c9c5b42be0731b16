/*
 * The settings screen. It reads and writes the same private preferences file, SETTINGS_NAME, that
 * VelodroidActivity reads. Theme and language are applied before super.onCreate, and then the
 * preference manager is pointed at that file before the XML preferences load. While the screen is
 * open, theme and language changes re-apply at once. Announcement frequency is disabled when
 * text-to-speech is unavailable, and low-power mode is disabled while a recording-track id is
 * stored. Each pause pushes the analytics setting to GoogleAnalytics as an opt-out flag.
 */
package com.pellerel.velodroidlib;

import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.pellerel.velodroidlib.utils.ApiFeatures;
import com.pellerel.velodroidlib.utils.LanguageUtils;
import com.pellerel.velodroidlib.utils.ThemeUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

public class VelodroidSettings extends SherlockPreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * The file name VelodroidActivity also opens, so both see the same values and change
	 * notifications.
	 */
	public static final String SETTINGS_NAME = "VelodroidSettings";
	  public static final int DEFAULT_MIN_RECORDING_DISTANCE = 1;
	  public static final int DEFAULT_MIN_RECORDING_INTERVAL = 0;
	  public static final int DEFAULT_MIN_REQUIRED_ACCURACY = 100;
	  public static final int DEFAULT_MAX_RECORDING_DISTANCE = 200;
	  /**
	   * The same value as the "-1" written to announcement frequency when text-to-speech is
	   * missing.
	   */
	  public static final int DEFAULT_ANNOUNCEMENT_FREQUENCY = -1;
	  public static final int DEFAULT_SPLIT_FREQUENCY = 0;
	  public static final int DEFAULT_AUTO_RESUME_TRACK_TIMEOUT = 10;
	  
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Done before super.onCreate, so the views built afterwards use the chosen theme and
		// locale.
		ThemeUtils.onActivityCreateSetTheme(this);
		LanguageUtils.onActivityCreateSetLanguage(this);
		
	    TypedValue typedValue = new TypedValue();
	    Theme theme = getTheme();
	    theme.resolveAttribute(R.attr.theme_drawable_home_with_text, typedValue, true);
	    getSupportActionBar().setIcon(typedValue.resourceId);
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    getSupportActionBar().setHomeButtonEnabled(false);

	    
		super.onCreate(savedInstanceState);
		
		PreferenceManager preferenceManager = getPreferenceManager();
		// Name and mode must be set before getSharedPreferences and addPreferencesFromResource;
		// otherwise the screen would use the default preferences file.
		preferenceManager.setSharedPreferencesName(SETTINGS_NAME);
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

		preferences = preferenceManager.getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);

		addPreferencesFromResource(R.xml.preferences);


	    ApiFeatures apiFeatures = ApiFeatures.getInstance();
	    if ( !apiFeatures.hasTextToSpeech() ) {
	      // The cast requires that the preference under this key in R.xml.preferences is an
	      // IntegerListPreference.
	      IntegerListPreference announcementFrequency = (IntegerListPreference) findPreference(getString(R.string.announcement_frequency_key));
	      announcementFrequency.setEnabled(false);
	      announcementFrequency.setValue("-1");
	      announcementFrequency.setSummary(R.string.settings_not_available_summary);
	    }



	}
	  
		@Override
		public void onStart() {
			super.onStart();
			EasyTracker.getInstance().activityStart(this);
		}
		
		@Override
		public void onStop() {
			EasyTracker.getInstance().activityStop(this);
			super.onStop();
		}		

		@Override
		protected void onDestroy() {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

	 @Override
	  protected void onResume() {
	    super.onResume();
	    try {
	    	Preference lowPowerMode = findPreference(getString(R.string.low_power_mode_key));
	    	// Any stored value other than -1 counts as recording, including 0.
	    	long recordingTrackId = preferences.getLong(getString(R.string.recording_track_key), -1);
	    	boolean isRecording = recordingTrackId != -1;
	    	lowPowerMode.setEnabled(!isRecording);
	    } catch ( Exception ex ) {
	    	Log.d("Velodroid", "Error in on resume of preferences", ex);
	    }
	    
	  }
	 @Override
	  protected void onPause() {
	    // Analytics defaults to enabled; only an unchecked setting opts out, and the change takes
	    // effect when the screen pauses.
	    boolean enableAnalytics = preferences.getBoolean(getString(R.string.enable_analytics_key), true);
	    GoogleAnalytics.getInstance(this).setAppOptOut(!enableAnalytics);
	    super.onPause();
	  }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		if (key != null)
		{
			if (key.equals(getString(R.string.theme_key))) {	
				ThemeUtils.changeToTheme(this, prefs.getInt(getString(R.string.theme_key), ThemeUtils.THEME_PINK)); 
			} else if (key.equals(getString(R.string.language_key))) {
				LanguageUtils.changeToLanguage(this, prefs.getString(getString(R.string.language_key), "")); 
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Closes this activity directly, returning to whatever activity is below it.
		finish();
	}
	  
	
}
