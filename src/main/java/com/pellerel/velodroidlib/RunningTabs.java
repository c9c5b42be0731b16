/*
 * Runs the ride screen for the selected track: a ViewFlipper of four pages (live stats, summary,
 * map and elevation chart), moved between by swipes and by overlaid previous/next buttons, plus
 * the stop-and-save flow for a live recording. When a recording track id is stored, it binds to
 * TrackRecordingService. Once connected, checkLiveTrack starts UIUpdateThread, which polls the
 * provider about once a second and posts updateResults to the UI thread, and restoreStats fills
 * the views from the shared stats and location fields. Track ids and display options come from the
 * "VelodroidSettings" preferences, and onSharedPreferenceChanged applies their changes. Stopping
 * shows an inflated save pane. Saving ends the track, writes its title and description, and can
 * start an upload service.
 */
package com.pellerel.velodroidlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.io.TrackWriter;
import com.pellerel.velodroidlib.io.TrackWriterFactory;
import com.pellerel.velodroidlib.services.DefaultTrackNameFactory;
import com.pellerel.velodroidlib.services.ElevationFixer;
import com.pellerel.velodroidlib.services.ITrackRecordingService;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.pellerel.velodroidlib.services.TrackRecordingService;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.FileUtils;
import com.pellerel.velodroidlib.utils.LanguageUtils;
import com.pellerel.velodroidlib.utils.LocationUtils;
import com.pellerel.velodroidlib.utils.MenuManager;
import com.pellerel.velodroidlib.utils.ReverseGeocoding;
import com.pellerel.velodroidlib.utils.RideDescriptionGeneratorFactory;
import com.pellerel.velodroidlib.utils.ShareHelper;
import com.pellerel.velodroidlib.utils.ThemeUtils;
import com.pellerel.velodroidlib.utils.UnitConversions;
import com.pellerel.velodroidlib.utils.maps.MapUtilities;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class RunningTabs extends SherlockMapActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, TrackingActivity {

  /**
   * Intent extra key. When the launching intent carries it and the selected track is recording,
   * onServiceConnected removes the extra and starts the stop flow: a direct save for a ride with
   * no distance, otherwise the save pane.
   */
  public static String STOP_RECORDING = "com.pellerel.velodroidlib.STOP_RECORDING";

  /**
   * Fling thresholds checked in MyGestureDetector.onFling. The horizontal travel must exceed 100
   * px, the vertical drift must not exceed 250 px, and the horizontal velocity (GestureDetector
   * reports it in pixels per second) must exceed 200.
   */
  private static final int SWIPE_MIN_DISTANCE = 100;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  /**
   * Positions of the flipper's children. These also index TAB_TITLES and the screen-title array
   * sent to analytics. END_IDX is one past the last tab; nextTabIndex wraps to 0 when it reaches
   * it.
   */
  private static final int RUNNING_IDX = 0;
  private static final int SUMMARY_IDX = 1;
  private static final int MAP_IDX = 2;
  private static final int CHART_IDX = 3;
  private static final int END_IDX = 4;

  private static int statsIconWidthDivisor = 7;
  private static int runningIconWidthDivisor = 8;

  private Animation slideLeftIn, slideLeftOut;
  private Animation slideRightIn, slideRightOut;
  private Animation slideFromLeft;
  private Animation slideFromRight;
  private Animation fadeOut;
  private ITrackRecordingService trackRecordingService;

  private long startedTrackId = -1;

  /**
   * Set whenever a bind is attempted, so tryUnbindTrackRecordingService knows to call
   * unbindService. Cleared after every unbind attempt, whether or not the unbind succeeded.
   */
  private boolean isBound = false;
  /**
   * True while the map takes touches directly instead of treating them as tab swipes. Loaded from
   * the pan_mode preference in onCreate; afterwards only setPan changes it.
   */
  private boolean isPanModeEnabled = false;
  private ViewFlipper viewFlipper;
  /**
   * Recomputed by restoreStats. While it is false, tabIndexIsInvalid rejects CHART_IDX, so both
   * swipes and buttons skip the chart page.
   */
  private boolean chartEnabled = true;
  /**
   * Set by CreateChart from onPreExecute until the end of onPostExecute. Every place that launches
   * a chart build checks it first, so only one build runs at a time.
   */
  private boolean chartIsDrawing = false;
  /**
   * True from a stop request until the ride is saved or the save is cancelled. While it is set,
   * onPrepareOptionsMenu disables every menu item and the back key cancels the save instead of
   * leaving the screen.
   */
  private boolean waitingOnSave = false;

  /**
   * Looks up every cached view again. onResume calls it because onStop empties the cache, and
   * updateTabControls calls it when a tab button is missing.
   */
  public void refreshViewHolder() {
    ViewHolder.nextButton = (Button)findViewById(R.id.next_tab);
    ViewHolder.prevButton = (Button)findViewById(R.id.previous_tab);
    ViewHolder.gpsDisabledPane = findViewById(R.id.gpsmissingpane);
    ViewHolder.gpsLowAccuracyLabel = (TextView) findViewById(R.id.gps_low_accuracy_label);
    ViewHolder.gpsMissingTapHere = (TextView) findViewById(R.id.gps_missing_tap_here);
    ViewHolder.gpsMissingProgress = (ProgressBar) findViewById(R.id.gps_missing_progress);
    ViewHolder.timeView = (TextView)findViewById(R.id.totalTimeValue);
    ViewHolder.dateView = (TextView)findViewById(R.id.whichRide);
    ViewHolder.maxElevView = (TextView)findViewById(R.id.maxElevationValue);
    ViewHolder.networkUnavaliableIcon = (ImageView) findViewById(R.id.noNetworkIcon);
    ViewHolder.runningTabsLayout = (ViewGroup) findViewById(R.id.runningtabslayout);
    ViewHolder.mapView = findViewById(R.id.mapview);
    ViewHolder.mapPanModeButton = (ImageButton) findViewById(R.id.pan_mode_map);
    ViewHolder.chartActivity = findViewById(R.id.chartactivity);
    ViewHolder.chartActivityScroll = findViewById(R.id.chartactivityscroll);
  }
  
  /**
   * Called from onStop, so the static cache does not keep views of a stopped activity. Code that
   * later finds a field null looks the view up again before using it.
   */
  public void clearViewHolder() {
    ViewHolder.nextButton = null;
    ViewHolder.prevButton = null;
    ViewHolder.gpsDisabledPane = null;
    ViewHolder.gpsLowAccuracyLabel = null;
    ViewHolder.gpsMissingTapHere = null;
    ViewHolder.gpsMissingProgress = null;
    ViewHolder.timeView = null;
    ViewHolder.dateView = null;
    ViewHolder.maxElevView = null;
    ViewHolder.networkUnavaliableIcon = null;
    ViewHolder.runningTabsLayout = null;
    ViewHolder.mapView = null;
    ViewHolder.mapPanModeButton = null;
    ViewHolder.chartActivity = null;
    ViewHolder.chartActivityScroll = null;
  }
  
  /**
   * Static cache of views that every instance of this activity shares. Because onStop empties it,
   * most methods check a field for null and call findViewById before touching it.
   */
  private static class ViewHolder {
    public static Button nextButton= null;
    public static Button prevButton = null;
    public static View gpsDisabledPane = null;
    public static TextView gpsLowAccuracyLabel = null;
    public static TextView gpsMissingTapHere = null;
    public static ProgressBar gpsMissingProgress = null;
    public static TextView timeView = null;
    public static TextView dateView = null;
    public static TextView maxElevView = null;
    public static ImageView networkUnavaliableIcon = null;
    public static ViewGroup runningTabsLayout = null;
    public static View mapView = null;
    public static ImageButton mapPanModeButton = null;
    public static View chartActivity = null;
    public static View chartActivityScroll = null;
  }

  /**
   * A value of -1 means no track. Both ids are loaded from preferences in onCreate and kept
   * current by onSharedPreferenceChanged, and selectedTrackIsRecording compares them.
   */
  private long selectedTrackId = -1;
  private long recordingTrackId = -1;
  private long startTime = -1;
  private long lastLocationTime = 0;
  private long resumeTime = 0;
  /**
   * Filled in setUpTabControls and indexed by tab index, so the tab_control_titles array needs an
   * entry for each of indexes 0 to 3.
   */
  private String[] TAB_TITLES;
  private MapUtilities mapUtils;
  private MyTracksProviderUtils providerUtils;
  /**
   * Last stored location of the recording track. UIUpdateThread writes it and the UI thread reads
   * it in updateResults and restoreStats. onPause sets it to null.
   */
  private ExtendedLocation location;

  private GraphicalView mChartView;

  private Intent uploadIntent;
  private ArrayList<Integer> intervalList;

  private DialogManager dialogManager;
  /**
   * Statistics of the selected track. UIUpdateThread sets it while recording, and restoreStats
   * sets it for a finished track. onPause clears it, so saveSelected and the stop menu item reload
   * it from the provider when it is null.
   */
  private RideStatistics stats;
  private StatsUpdater statsUpdater;
  private UIUpdateThread thread;
  private View runningView;
  private View savePane;
  private Context context;
  private String subject, description, body;
  private boolean metricUnits = true;
  private boolean shareExpanded;

  private GestureDetector gestureDetector;
  private View.OnTouchListener gestureListener;

  private boolean activityOnTop = false;
  private boolean showCurrentSegment = false;
  /**
   * Time in milliseconds of the latest touch on the tab buttons, on a gesture-routed view or on a
   * view in pan mode.
   */
  private long lastTimePressed;
  /**
   * Value fetched from the service by UIUpdateThread, only when intervalList is not empty.
   * restoreStats shows it through statsUpdater.setIntervalCounter.
   */
  private long remainingInInterval;
  private boolean displaySpeed = true;
  private int timesRun;
  private Tracker tracker;
  
  private String AUTHORITY;
  private Uri CONTENT_URI_BASE;
  
  @Override
  public Tracker getTracker() {
	  return this.tracker;
  }
  
  
  /**
   * First step of stopping a ride. It starts reverse geocoding, sets waitingOnSave, rebuilds the
   * menu so its items are disabled, and shows the save pane. Recording goes on until saveSelected
   * runs. When the service is not bound, nothing happens beyond a debug log.
   */
  private void stopRecordingSelected() {
	  if (Constants.DEBUG) Log.d("Velodroid","Received a stop intent");
	  if (trackRecordingService != null) {
		  if (Constants.DEBUG) Log.d("Velodroid","received a stop intent");
		  Location l = MyTracksProviderUtils.Factory.get(this).getLastLocation();
		  if (l!=null) {
			  // The four doubles are passed in the order stop latitude, stop longitude, furthest
			  // latitude, furthest longitude, which matches the indexes doInBackground reads. With
			  // no last location the task is skipped and the track keeps its current name.
			  new ReverseGeocodeStopLocationTask().execute(l.getLatitude(),l.getLongitude(),
					  providerUtils.getTrack(selectedTrackId).getFurthestLocLat(),
					  providerUtils.getTrack(selectedTrackId).getFurthestLocLon());
		  }
		  waitingOnSave = true;
		  supportInvalidateOptionsMenu();
		  showSavePane();
	  } else if (Constants.DEBUG) Log.d("Velodroid","The track recording service was null");
  }
  
  /**
   * Acts only while a save is pending: it clears the flag, restores the menu and removes the pane.
   * The recording itself is left running.
   */
  private void cancelSave() {
	  if (waitingOnSave) {
		  waitingOnSave = false;
		  supportInvalidateOptionsMenu();
		  hideSavePane();
	  }
  }
  
  /**
   * Takes a View so it can serve as a click handler declared in a layout. The argument is not
   * used.
   */
  public void cancelSave(View button) {
	  cancelSave();
  }
  
  /**
   * Stores the upload checkbox state under auto_rwgps_upload_key, so the next showSavePane presets
   * it the same way. It then removes the pane and nulls savePane. Callers must run uploadTrack and
   * updateTrack first, because those read the pane's views through findViewById.
   */
  private void hideSavePane()  {
	  Animation ani = AnimationUtils.loadAnimation(this,R.anim.view_scale_example_scale_out);
	  ani.setAnimationListener(new Animation.AnimationListener() {
		  
		@Override
		public void onAnimationStart(Animation animation) {	}
		
		@Override
		public void onAnimationRepeat(Animation animation) {	}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// savePane is nulled as soon as the pane is removed below, so this listener checks it
			// before touching the window token.
			if (savePane != null) {
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(savePane.getWindowToken(), 0);
				savePane.setVisibility(View.GONE);
			}
		}
	  });
	  if (savePane != null) {
		  savePane.startAnimation(ani);
			SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(getString(R.string.auto_rwgps_upload_key),
					((CheckBox) savePane.findViewById(R.id.UploadToRWGPSCheck)).isChecked());
			editor.commit();	
			
			// The cached layout may have been cleared by onStop, so it is looked up again before
			// the pane is removed from it.
			if (ViewHolder.runningTabsLayout == null) ViewHolder.runningTabsLayout = (ViewGroup)findViewById(R.id.runningtabslayout);
			ViewHolder.runningTabsLayout.removeView(savePane);
			savePane = null;
	  }
  }
  
  /**
   * Reads the checkbox in the attached save pane. When it is checked, the method starts
   * RideWithGPSUploader for recordingTrackId and sends an analytics event. It has to run before
   * stopRecording, which resets recordingTrackId to -1.
   */
  private void uploadTrack() {
		boolean upload = ((CheckBox) findViewById(R.id.UploadToRWGPSCheck)).isChecked();
		if (upload) {
			if (Constants.DEBUG) Log.d("Velodroid","RWGPS upload track called");
			if (Constants.DEBUG) Log.d("Velodroid","recording track ID:"+recordingTrackId);
            if (getTracker() != null)getTracker().sendEvent(getString(R.string.ga_category_internet),
					getString(R.string.ga_action_upload_to_rwgps),
					getString(R.string.ga_action_upload_to_rwgps_during_save),0L);
			Intent uploadIntent = new Intent(this,RideWithGPSUploader.class);
			uploadIntent.putExtra("com.pellerel.velodroid.ridewithgps.trackId",recordingTrackId);
			startService(uploadIntent);
		}
  }
  
  	  /**
  	   * Second step of stopping. It is reached from the save button, or directly from the stop
  	   * menu item or the stop extra when the ride has no distance. A zero-distance ride is ended,
  	   * deleted and the activity finishes. Otherwise the steps run in this order: upload (needs
  	   * recordingTrackId), stop, write the title and description from the pane, then remove the
  	   * pane. The closing refreshes see the service nulled by stopRecording, so
  	   * selectedTrackIsRecording compares selectedTrackId with -1 and reports false for any real
  	   * track.
  	   */
  	  private void saveSelected() {
		  if (Constants.DEBUG) Log.d("Velodroid","Received a save intent");
		  if (trackRecordingService != null) {
			  // onPause sets stats to null, so a save that comes right after a resume reloads the
			  // statistics from the provider.
			  if (stats == null) stats = providerUtils.getTrack(selectedTrackId).getStatistics();
			  if (stats.getTotalDistance() == 0) {
				  stopRecording();
				  providerUtils.deleteTrack(selectedTrackId);
				  hideActivity();
			  } else {
				  uploadTrack();
				  stopRecording();
				  // updateTrack reads the ridetitle field from the pane, so it must come before
				  // hideSavePane removes that pane.
				  updateTrack();
				  this.subject = providerUtils.getTrack(selectedTrackId).getName();
				  this.body = RideDescriptionGeneratorFactory.getGenerator().getRideDescriptionForTwitter(providerUtils.getTrack(selectedTrackId),metricUnits,this);
				  if (Constants.DEBUG) Log.d("Velodroid","received a save intent");
				  this.hideSavePane();
				  // After the save, the running page is no longer a valid tab, so showNextTab
				  // moves away from it or from the chart page. From 0, index 1 is the next valid
				  // tab. From 3, the index wraps to 0, which is now invalid, and so lands on 1.
				  if (viewFlipper.getDisplayedChild() == RUNNING_IDX) {
					  showNextTab();
				  } else if (viewFlipper.getDisplayedChild() == CHART_IDX) {
					  showNextTab();
				  }
				  hideGPSDisabledPane();
			  }
		  } else if (Constants.DEBUG) Log.d("Velodroid","The track recording service was null");
		  supportInvalidateOptionsMenu();
		  updateKeepScreenOnState();
		  updateScreenOrientationLockState();
		  waitingOnSave = false;
	  }

	  public void onSaveClicked(View button) {
		  saveSelected();
	  }


  ITrackRecordingService getTrackRecordingService() {
    return trackRecordingService;
  }

  /**
   * Connection callbacks run after bindService returns, by which time onResume has set
   * activityOnTop. This lets checkLiveTrack start the poll thread here, which the earlier call in
   * onResume cannot do.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Service now connected.");
      // Once the stub is set, selectedTrackIsRecording asks the service whether it is recording
      // instead of only comparing ids. The calls that follow depend on that answer.
      trackRecordingService = ITrackRecordingService.Stub.asInterface(service);
      checkLiveTrack();
      restoreStats();
      updateNetworkAvailableIcon();
      // The chart is rebuilt only when the chart page is shown, no build is running, and either
      // the track is still growing or no chart exists yet. The same test guards every launch site.
      if (viewFlipper.getDisplayedChild() == CHART_IDX && !chartIsDrawing && 
    		  (selectedTrackIsRecording() || mChartView == null))
						new CreateChart().execute();
      if (selectedTrackIsRecording() && viewFlipper.getDisplayedChild() == MAP_IDX) mapUtils.updateMap(selectedTrackId);
      updateTabControls();
      if (selectedTrackIsRecording()) {
    	  // Shows placeholders until the poll thread delivers the first statistics.
    	  statsUpdater.setAllToUnknown();
    	  supportInvalidateOptionsMenu();
      }
      if (Constants.DEBUG) Log.d("Velodroid","About to check whether the intent requested to stop recording.");
      if (getIntent().hasExtra(STOP_RECORDING) && selectedTrackIsRecording()) {
    	  if (Constants.DEBUG) Log.d("Velodroid","There was a request to stop recording.");
    	  // The extra is removed so that a later reconnect, for example after the next resume,
    	  // does not start the stop again. When stats is still null, the non-zero branch is taken
    	  // and the save pane is shown.
    	  getIntent().removeExtra(STOP_RECORDING);
    	  if (stats != null && stats.getTotalDistance() == 0) {
    		  if (Constants.DEBUG) Log.d("Velodroid","There was a request to stop recording, but there weren't any points, so saving.");
    		  RunningTabs.this.saveSelected();
    	  } else {
    		  if (Constants.DEBUG) Log.d("Velodroid","There was a request to stop recording, so trying now.");
    		  RunningTabs.this.stopRecordingSelected();
    	  }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Service now disconnected.");
      // After this, selectedTrackIsRecording falls back to comparing the two track ids.
      trackRecordingService = null;
    }
  };

  /**
   * Binds only when a recording track id is stored. isBound is set even though the connection
   * arrives later, so an unbind can follow in onPause.
   */
  private void tryBindTrackRecordingService() {
    if (recordingTrackId != -1) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Trying to bind to track recording service...");
      // Binding creates the service if it is not running. A bind is tried only when a recording
      // track id is stored.
      bindService(new Intent(this, TrackRecordingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: ...bind finished!");
      isBound = true;
    }
  }

  /**
   * An unbind of a connection that is not registered throws IllegalArgumentException, which is
   * logged. The flag is cleared in both cases.
   */
  private void tryUnbindTrackRecordingService() {
    if (isBound) {
      if (Constants.DEBUG) Log.d("Velodroid","Runningtabs: Trying to unbind from track recording service...");
      try {
        unbindService(serviceConnection);
        trackRecordingService = null;
        if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: ...unbind finished!");
     } catch (IllegalArgumentException e) {
        if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Tried unbinding, but service was not registered.",e);
      }
      isBound = false;
    }
  }

  /**
   * Location.getAccuracy is in metres. For example, a 35 m fix counts as accurate and a 120 m fix
   * does not.
   */
  private boolean isAccurate(Location location) {
    if (Constants.DEBUG) Log.d("Velodroid","Checking Accuracy: "+location.getAccuracy()+"m");
    return (location.getAccuracy() < 100);
  }

  /**
   * Cached pane views are looked up again when onStop has cleared them.
   */
  private void hideGPSDisabledPane() {
    if (Constants.DEBUG) Log.d("Velodroid","Hiding the GPSDisabledPane");
    if (ViewHolder.gpsDisabledPane == null) ViewHolder.gpsDisabledPane = findViewById(R.id.gpsmissingpane);
    ViewHolder.gpsDisabledPane.setVisibility(View.GONE);
  }

  /**
   * Does anything only when the pane is GONE. If the pane is already visible in one mode, a call
   * asking for the other mode changes nothing until the pane has been hidden. With true, the
   * GPS-off hint is shown and tapping the pane opens settings. With false, the low-accuracy label
   * and an indeterminate spinner are shown.
   */
  private void createGPSDisabledPane(boolean showTapHere) {
    if (Constants.DEBUG) Log.d("Velodroid","Showing the GPSDisabledPane");
    if (ViewHolder.gpsDisabledPane == null) ViewHolder.gpsDisabledPane = findViewById(R.id.gpsmissingpane);
	if (ViewHolder.gpsLowAccuracyLabel == null) ViewHolder.gpsLowAccuracyLabel = (TextView) findViewById(R.id.gps_low_accuracy_label);
	if (ViewHolder.gpsMissingTapHere == null) ViewHolder.gpsMissingTapHere = (TextView) findViewById(R.id.gps_missing_tap_here);
    if (ViewHolder.gpsMissingProgress == null) ViewHolder.gpsMissingProgress = (ProgressBar) findViewById(R.id.gps_missing_progress);
	if (Constants.DEBUG) Log.d("Velodroid","Dropout pane visibility:"+ViewHolder.gpsDisabledPane.getVisibility());
    if (ViewHolder.gpsDisabledPane.getVisibility() == View.GONE) {

      ViewHolder.gpsDisabledPane.setVisibility(View.VISIBLE);

      if (showTapHere) {
    	  ViewHolder.gpsLowAccuracyLabel.setVisibility(View.GONE);
    	  ViewHolder.gpsMissingTapHere.setVisibility(View.VISIBLE);
    	  ViewHolder.gpsDisabledPane.setOnClickListener(new View.OnClickListener() {
    		  public void onClick(View v) {
    			  // Opens the system location settings screen so the user can turn GPS on.
    			  Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			  startActivity(gpsOptionsIntent);
    		  }
    	  });
      } else {
    	  ViewHolder.gpsMissingProgress.setVisibility(View.VISIBLE);
    	  ViewHolder.gpsMissingProgress.setIndeterminate(true);
    	  ViewHolder.gpsLowAccuracyLabel.setVisibility(View.VISIBLE);
    	  ViewHolder.gpsMissingTapHere.setVisibility(View.GONE);
      }
    }

  }
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Constants.DEBUG) Log.d("Velodroid","onCreate RunningTabs Start:"+selectedTrackId);
    
    // Base of the provider URI. The tracks path is appended to it for track updates and for the
    // content observer.
    AUTHORITY = getResources().getString(R.string.database_authority);
    CONTENT_URI_BASE = Uri.parse("content://" + AUTHORITY + "/");

    // Theme and language are applied before setContentView, so the inflated layout uses them.
    ThemeUtils.onActivityCreateSetTheme(this);
    LanguageUtils.onActivityCreateSetLanguage(this);
    
    //Icon fix
	TypedValue typedValue = new TypedValue();
	// The action-bar icon is taken from a theme attribute, so it follows whichever theme was
	// applied just above.
	getTheme().resolveAttribute(R.attr.theme_drawable_home_with_text, typedValue, true);
	getSupportActionBar().setIcon(typedValue.resourceId);
    getSupportActionBar().setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    
    setContentView(R.layout.running_tabs);
    viewFlipper = (ViewFlipper) findViewById(R.id.running_flipper);
    statsUpdater = new StatsUpdater(this);
    this.mapUtils = new MapUtilities(this);
    providerUtils = MyTracksProviderUtils.Factory.get(this);
    // Read once. An empty list means no intervals, so both the interval counter and the service
    // query for the remaining interval are skipped.
    intervalList = providerUtils.getIntervals();
    slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
    slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
	Handler contentHandler = new Handler(); 
    // Registered only while the poll thread runs (see checkLiveTrack). Every change under the
    // tracks URI reruns restoreStats on the thread of this handler, which is created here on the
    // UI thread.
    observer = new ContentObserver(contentHandler) {
    	// Update UI when something in the database changes
    	@Override
    	public void onChange(boolean selfChange) {
    		if (Constants.DEBUG) Log.d("Velodroid","StatsActivity: ContentObserver.onChange");
    		restoreStats();
    		super.onChange(selfChange);
    	}
    };
    
    // Activity attaches to current recording or last used track
    SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
    if (preferences != null) {
      isPanModeEnabled = preferences.getBoolean(getString(R.string.pan_mode), false);
      selectedTrackId = preferences.getLong(getString(R.string.selected_track_key), -1);
      recordingTrackId = preferences.getLong(getString(R.string.recording_track_key), -1);
      metricUnits = preferences.getBoolean(getString(R.string.metric_units_key),getResources().getBoolean(R.bool.default_units_preference));
      displaySpeed = preferences.getBoolean(getString(R.string.report_speed_key), true);
      // An absent count reads as -1, so the pre-increment below stores 0 on the first launch. Each
      // onCreate after that adds one.
      timesRun = preferences.getInt(getString(R.string.times_run), -1);
      if (Constants.DEBUG) Log.d("Velodroid","selectedTrackIsRecording:"+(selectedTrackId == recordingTrackId));
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt(getString(R.string.times_run), ++timesRun);
      // The network flag is reset to true on every launch, so the no-network icon starts hidden.
      editor.putBoolean(getString(R.string.network_available_key),true);
      editor.commit();

      if (Constants.DEBUG) Log.d("Velodroid","onCreate RunningTabs selectedTrackId:"+selectedTrackId);
      
      statsUpdater.setMetricUnits(metricUnits);
      statsUpdater.setReportSpeed(displaySpeed);
      statsUpdater.updateUnits();
      
      // activityOnTop is still false here, so checkLiveTrack starts no thread and restoreStats
      // returns at once. The views are filled later, in onResume and on service connection.
      checkLiveTrack();
      restoreStats();
      updateNetworkAvailableIcon();
      initGestureDetectors();

      // setUpTabControls must run before setPan, because setPan shows or hides the buttons and
      // animations that setUpTabControls creates.
      setUpTabControls();
      setPan(isPanModeEnabled);
      mChartView = null;
      // Registered last, once every field the listener uses has been set. onDestroy unregisters
      // it.
      preferences.registerOnSharedPreferenceChangeListener(this);
    }

    context = getApplicationContext();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    dialogManager = new DialogManager(this);

    tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
    
  }
  
  @Override 
  public void onStop() {
    EasyTracker.getInstance().activityStop(this);
    this.clearViewHolder();
    super.onStop();
  }
  
  @Override
  @SuppressLint("WrongViewCast")
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
	// Ads are loaded only for the free build variant. If the ad view is not in the layout yet, its
	// stub is inflated. When neither the ad view nor the stub is found, no ad is requested.
	if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {
		AdView adView = (AdView) findViewById(R.id.ad);
		
		// if the ad isn't in the layout yet, inflate it from the view stub.
		if (adView == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.ad_stub);
			if (stub != null) {
				adView = (AdView) stub.inflate();
			}
			
		}
		if (adView != null) {
			adView.loadAd(new AdRequest());
		}
	}
  }


  /**
   * Routes touches on the two scroll views through gestureDetector, noting lastTimePressed on each
   * one. It also wires the map's pan button to toggle pan mode.
   */
  private void initGestureDetectors() {

    ScrollView runningScreen = (ScrollView)findViewById(R.id.runningactivity);
    ScrollView statsScrollView = (ScrollView)findViewById(R.id.pauseScreenList);

    // The detector reports to MyGestureDetector, not to the listener methods this activity
    // implements.
    gestureDetector = new GestureDetector(new MyGestureDetector());
    gestureListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        lastTimePressed = System.currentTimeMillis();
        if (Constants.DEBUG) Log.d("Velodroid","gestureListener");
        return gestureDetector.onTouchEvent(event);
      }
    };
    runningScreen.setOnTouchListener(gestureListener);
    statsScrollView.setOnTouchListener(gestureListener);
    
    ImageButton panEnableDisable = (ImageButton)findViewById(R.id.pan_mode_map);
    panEnableDisable.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (Constants.DEBUG) Log.d("Velodroid","Pan button clicked");
			setPan(!isPanModeEnabled);
		}
	});
  }
  
  /**
   * Switches the map between panning and tab swiping. It first restores any cached views that
   * onStop cleared, because both branches touch them. Enabling swaps in pass-through listeners,
   * sets the themed icon and slides the tab buttons in. Disabling restores swipe handling on four
   * views and fades the buttons out.
   */
  private void setPan(boolean shouldPan) {
	  this.isPanModeEnabled = shouldPan;
	  if (ViewHolder.runningTabsLayout == null) ViewHolder.runningTabsLayout = (ViewGroup)findViewById(R.id.runningtabslayout); 
	  if (ViewHolder.mapView == null) ViewHolder.mapView = findViewById(R.id.mapview);
	  if (ViewHolder.mapPanModeButton == null) ViewHolder.mapPanModeButton = (ImageButton)findViewById(R.id.pan_mode_map);
	  if (ViewHolder.chartActivity == null) ViewHolder.chartActivity = findViewById(R.id.chartactivity);
	  if (ViewHolder.chartActivityScroll == null) ViewHolder.chartActivityScroll = findViewById(R.id.chartactivityscroll);
	  if (shouldPan) {
		  this.enablePanMode(ViewHolder.mapView);
		  this.enablePanMode(ViewHolder.runningTabsLayout);
		  TypedValue typedValue = new TypedValue();
		  getTheme().resolveAttribute(R.attr.theme_drawable_pan_enabled, typedValue, true);
		  ViewHolder.mapPanModeButton.setImageResource(typedValue.resourceId);
		  mapUtils.enablePan();
		  showTabControls();
	  } else {
		  this.disablePanMode(ViewHolder.chartActivityScroll);
		  this.disablePanMode(ViewHolder.runningTabsLayout);
		  this.disablePanMode(ViewHolder.chartActivity);
		  this.disablePanMode(ViewHolder.mapView);
		  ViewHolder.mapPanModeButton.setImageResource(R.drawable.pan_disabled);
		  mapUtils.disablePan();
		  hideTabControls();
	  }
  }
  
  /**
   * The listener returns false, so the touch is not consumed and continues to the view's own
   * handling, such as map dragging, instead of to the swipe detector.
   */
  private void enablePanMode(View view) {
	  if (Constants.DEBUG) Log.d("Velodroid","Enabling Pan");
	  view.setOnTouchListener(new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
	        lastTimePressed = System.currentTimeMillis();
			return false;
		}
	  });
  }
  
  /**
   * Restores gestureListener on the view, so horizontal flings change tabs again.
   */
  private void disablePanMode(View view) {
	  if (Constants.DEBUG) Log.d("Velodroid","Disabling Pan");
	  view.setOnTouchListener(gestureListener);
  }
  
  /**
   * Loads the tab titles and the button animations and wires both buttons to the tab steppers. It
   * ends by labelling the buttons for the tab now shown. Their backgrounds get alpha 200 out of
   * 255, which makes them slightly see-through over the map.
   */
  private void setUpTabControls() {
	  TAB_TITLES = this.getResources().getStringArray(R.array.tab_control_titles);
	  slideFromLeft = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
	  slideFromRight = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
	  fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
	  // fadeOut is shared by both buttons. When it ends, both become INVISIBLE, which is the state
	  // that showTabControls and hideTabControls test.
	  fadeOut.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) { }
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationEnd(Animation animation) {
			ViewHolder.prevButton.setVisibility(View.INVISIBLE);
			ViewHolder.nextButton.setVisibility(View.INVISIBLE);
		}
	  });
	  ViewHolder.nextButton = (Button)findViewById(R.id.next_tab);
	  ViewHolder.nextButton.getBackground().setAlpha(200);
	  ViewHolder.nextButton.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  lastTimePressed = System.currentTimeMillis();
			  showNextTab();
		  }
	  });
	  // The previous button is made visible when its slide starts, so it can be seen during the
	  // slide.
	  slideFromLeft.setAnimationListener(new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) { }

		@Override
		public void onAnimationRepeat(Animation animation) { }

		@Override
		public void onAnimationStart(Animation animation) {
			ViewHolder.prevButton.setVisibility(View.VISIBLE);
		}});
	  ViewHolder.prevButton = (Button)findViewById(R.id.previous_tab);
	  ViewHolder.prevButton.getBackground().setAlpha(200);
	  ViewHolder.prevButton.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View v) {
			  lastTimePressed = System.currentTimeMillis();
			  showPrevTab();
		  }
	  });
	  // Same for the next button, which slides in from the right.
	  slideFromRight.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			ViewHolder.nextButton.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationEnd(Animation animation) { }
	});
	  updateTabControls();
  }

  @Override
 	public void onBackPressed() {
	  // While a save is pending, back dismisses the save pane instead of leaving the screen.
	  if (waitingOnSave)  {
		  cancelSave();
	  } else {
		  super.onBackPressed();
	  }
  }
  /**
   * updateTimesRun runs first because it reads stats, which this method clears further down. The
   * method stops the poll thread, drops the observer and the service binding, and clears
   * activityOnTop so restoreStats does nothing until the next resume.
   */
  @Override
  protected void onPause() {
    updateTimesRun();
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
    updateKeepScreenOnState();
    updateScreenOrientationLockState();
    getContentResolver().unregisterContentObserver(observer);
    tryUnbindTrackRecordingService();
    this.activityOnTop = false;
    this.stats = null;
    this.location = null;
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Order matters here. Views are re-cached, the bind is requested (its callback comes later),
    // and activityOnTop is set before restoreStats, which does nothing while the flag is false.
    super.onResume();
    if (Constants.DEBUG) Log.d("Velodroid","RunningTabs.onResume " +
    		(selectedTrackIsRecording() ? "Recording" : "NotRecording"));

    resumeTime = System.currentTimeMillis();
    refreshViewHolder();
    
    tryBindTrackRecordingService();
    checkLiveTrack();

    // The missing-GPS pane is shown only for a recording track.
    if (!((LocationManager) this.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) && selectedTrackIsRecording()) {
      createGPSDisabledPane(true);
    } else {
      hideGPSDisabledPane();
    }

    activityOnTop = true;

    restoreStats();
    updateNetworkAvailableIcon();

    // The running page is only a valid tab while recording, so a finished track opens on the
    // summary page.
    if (!selectedTrackIsRecording() && viewFlipper.getDisplayedChild() == RUNNING_IDX)
      viewFlipper.setDisplayedChild(SUMMARY_IDX);

    if (viewFlipper.getDisplayedChild() == CHART_IDX && !chartIsDrawing && 
  		  (selectedTrackIsRecording() || mChartView == null))
    	new CreateChart().execute();

    if (Constants.DEBUG) Log.d("Velodroid","onResume.displayedChild="+viewFlipper.getDisplayedChild());
 
    // Without recording, the map is refreshed on a tab change instead; see showNextTab and
    // showPrevTab.
    if (selectedTrackIsRecording() && this.isMapDisplayed()) {
      if (Constants.DEBUG) Log.d("Velodroid","onResume call updateMap with track"+selectedTrackId);
      mapUtils.updateMap(selectedTrackId);
    }
    
    // Pan mode is only meaningful on the map page, so it is switched off when another page is
    // shown.
    if (!isMapDisplayed()) setPan(false);
    updateKeepScreenOnState();
    updateScreenOrientationLockState();
  }

  /**
   * Counts a launch again only when the ride had a non-zero distance. The count is stored under
   * times_run together with a reset network flag.
   */
  private void updateTimesRun() {
    if (stats != null && stats.getTotalDistance() != 0.0) {
      SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(getString(R.string.times_run), ++timesRun);
        editor.putBoolean(getString(R.string.network_available_key),true);
        editor.commit();
      }
    }
  }

  /**
   * The flag is cleared first, so stopping a recording or turning the preference off drops it. It
   * is set again only while recording with keep_screen_on_key enabled.
   */
  private void updateKeepScreenOnState() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (selectedTrackIsRecording()) {
      SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
      if (preferences.getBoolean(getString(R.string.keep_screen_on_key), false)) {
        if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Enabling Keep Screen On");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  /**
   * A value of 1 locks portrait and 2 locks landscape. Any other value, or not recording, leaves
   * the orientation unspecified.
   */
  private void updateScreenOrientationLockState() {
    int orientationToSet = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    if (selectedTrackIsRecording()) {
      SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
      int forceOrientation = preferences.getInt(getString(R.string.force_orientation_key), 0);
      if (forceOrientation == 1) { 
        orientationToSet = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      } else if (forceOrientation == 2) {
        orientationToSet = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    }
    setRequestedOrientation(orientationToSet); 
  }

  @Override
  protected void onDestroy() {
    if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: onDestroy");
    // Clears the map overlays and stops listening for preference changes before the activity goes
    // away.
    mapUtils.clearAllOverlays();
    getSharedPreferences("VelodroidSettings", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  /**
   * MapActivity subclasses must report whether a route is displayed; this screen reports false.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }

  /**
   * Posted to the UI thread by UIUpdateThread on each cycle. After refreshing stats, it shows the
   * low-accuracy pane when the last fix is poor or when, while moving, no fix has arrived for over
   * 20 s. Otherwise it hides the pane. On the map page it also moves the map to the location.
   */
  private final Runnable updateResults  = new Runnable() {
    public void run() {
      restoreStats();
      if (location != null && lastLocationTime != 0) {

        // check conditions for showing the GPS disabled pane.
        // first check the accuracy of the last location.
        boolean showPane = false;
        if (!isAccurate(location)) {
          if (Constants.DEBUG) Log.d("Velodroid","Requesting Show GPSDisabledPane, "+
              " Reason 1 - Not Accurate");
          showPane = true;
        }
        // next  verify that a long gap hasn't happened yet
        try {
          // The gap corrects the current time by the service's time error. For example,
          // now=100000, error=0 and last fix=75000 gives 25000 ms, which is over 20000, so the
          // pane is shown. With isMoving false, no gap is reported.
          if (trackRecordingService != null && isMoving() && System.currentTimeMillis()-
              trackRecordingService.getTimeError()-lastLocationTime > 20000) {
            if (Constants.DEBUG) Log.d("Velodroid","Requesting Show GPSDisabledPane, "+
                " Reason 2 - Long Gap: " + (System.currentTimeMillis()-
                    trackRecordingService.getTimeError()-lastLocationTime) + "ms");
            showPane = true;
          }
        } catch (RemoteException e) {
          Log.e("Velodroid",e.toString(), e);
        }
        if (showPane) {
          createGPSDisabledPane(false);
        } else {
          hideGPSDisabledPane();
        }
        if (mapUtils != null && isMapDisplayed()) {
        	// The end marker is hidden while the track is recording and shown for a finished
        	// track.
        	if (selectedTrackIsRecording()) {
        		mapUtils.setEndMarkerVisible(false);
        	} else {
        		mapUtils.setEndMarkerVisible(true);
        	}
        	mapUtils.updateMap(location);
        }
      }
    }

  };
  private ContentObserver observer;
  
  /**
   * Writes the title from the save pane's ridetitle field, a generated description and the
   * category "Default" to the tracks row where _id equals selectedTrackId.
   */
  private void updateTrack() {
	  ContentValues values = new ContentValues();
	  values.put("name", ((TextView) findViewById(R.id.ridetitle)).getText().toString());
	  values.put("description",RideDescriptionGeneratorFactory.getGenerator().getRideDescriptionForTwitter(providerUtils.getTrack(selectedTrackId),metricUnits,this));
	  values.put("category", "Default");
	  getContentResolver().update(Uri.withAppendedPath(CONTENT_URI_BASE,"tracks"),values,"_id = "+selectedTrackId,null);
  }

  
  /**
   * Poll loop of the live screen. It reloads the selected track's statistics and the recording
   * track's last location, and reads the interval countdown. It then posts updateResults and
   * sleeps 900 ms. It stops when recording ends, when providerUtils is null, or when it is
   * interrupted.
   */
  private class UIUpdateThread extends Thread {
    public UIUpdateThread() {
      Log.i("Velodroid", "Created UI update thread");
    }

    @Override
    public void run() {
      Log.i("Velodroid", "Starting UI update thread");
      while (selectedTrackIsRecording()) {
        long sleeptime = 900;
        if (Constants.DEBUG) Log.d("Velodroid","Running tabs UI thread, getting track:"+selectedTrackId);
        // Returns without the final log line when providerUtils is not set.
        if (providerUtils == null) return;
        stats = providerUtils.getTrack(selectedTrackId).getStatistics();
        if (selectedTrackIsRecording()) {
          location = providerUtils.getLastLocationOnTrack(recordingTrackId);
          // lastLocationTime keeps the previous fix's time when no location is stored, and the gap
          // test in updateResults measures against it.
          if (location != null) lastLocationTime = location.getTime();
          if (Constants.DEBUG) Log.d("Velodroid","Running tabs - setting the location member");
        } else {
          if (Constants.DEBUG) Log.d("Velodroid","Running tabs - setting the location member to null - not recording");
          location = null;
        }
        
        try {
          if (intervalList.size() != 0 && trackRecordingService != null)
            remainingInInterval = trackRecordingService.getRemainingInCurrentInterval();
        } catch (RemoteException e) {
          Log.e("Velodroid",e.toString(),e);
        }
        // UI work is handed to the main thread. This thread only gathers data into the shared
        // fields.
        runOnUiThread(updateResults);
        try { 
          Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
          Log.w("Velodroid", "StatsActivity: Caught exception on sleep.", e);
          // onPause and checkLiveTrack interrupt the thread. The interrupt is caught here and the
          // loop ends.
          break;
        }
      }
      Log.w("Velodroid","UIUpdateThread finished.");
    }
  }




  private void hideActivity() {
    finish();
  }



  /**
   * Ignores keys outside the listed set. For a listed key, the update is posted to the UI thread
   * and restoreStats runs at its end in every case.
   */
  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
    if (Constants.DEBUG) Log.d("Velodroid","StatsActivity: onSharedPreferences changed "+ key);
    if (key != null && 
        (key.equals(getString(R.string.selected_track_key)) ||
         key.equals(getString(R.string.recording_track_key)) ||
         key.equals(getString(R.string.metric_units_key)) ||
         key.equals(getString(R.string.network_available_key)) ||
         key.equals(getString(R.string.elevation_fixer_updated_track_key)) ||
         key.equals(getString(R.string.rwgps_uploader_updated_track_key)) ||
         key.equals(getString(R.string.keep_screen_on_key)) ||
         key.equals(getString(R.string.theme_key)) ||
         key.equals(getString(R.string.report_speed_key)) ||
         key.equals(getString(R.string.language_key)) ||
         key.equals(getString(R.string.force_orientation_key)))) {
      runOnUiThread(new Runnable() {
        public void run() {   
          // A new selected track clears the map overlays and drops the chart so it is built again.
          // The page jumps to running or summary depending on whether the track is recording, and
          // the network flag is reset.
          if (key.equals(getString(R.string.selected_track_key))) {
            selectedTrackId = sharedPreferences.getLong(getString(R.string.selected_track_key), -1);
            checkLiveTrack();
            restoreStats();
            mapUtils.clearAllOverlays();
            mapUtils.invalidateMap();
            mChartView = null;
            if (selectedTrackIsRecording()) viewFlipper.setDisplayedChild(RUNNING_IDX);
            else viewFlipper.setDisplayedChild(SUMMARY_IDX);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(getString(R.string.network_available_key),true);
            editor.commit();
            updateNetworkAvailableIcon();
          } else if (key.equals(getString(R.string.recording_track_key))) {
          
            // A change of recording id can start or stop the poll thread through checkLiveTrack.
            recordingTrackId = sharedPreferences.getLong(getString(R.string.recording_track_key), -1);
            checkLiveTrack();
            restoreStats();

          } else if (key.equals(getString(R.string.metric_units_key))) {
            // Units change every label, the map and the chart. mChartView is dropped so the next
            // chart build uses the new units.
            metricUnits = sharedPreferences.getBoolean(getString(R.string.metric_units_key),getResources().getBoolean(R.bool.default_units_preference));
            statsUpdater.setMetricUnits(metricUnits);
            statsUpdater.updateUnits();
            restoreStats();
            if (viewFlipper.getDisplayedChild() == MAP_IDX) mapUtils.updateMap(selectedTrackId);
            mapUtils.invalidateMap();
            mChartView = null;
            

          } else if (key.equals(getString(R.string.elevation_fixer_updated_track_key))) {

            // The elevation fixer signals a finished track by writing its id. Only a match with
            // the selected track refreshes it. mChartView has just been set to null, so the launch
            // test passes whenever the chart page is shown and no build is running.
            long updatedTrack = sharedPreferences.getLong(getString(R.string.elevation_fixer_updated_track_key), -1);
            if (updatedTrack == selectedTrackId) {
              restoreStats();
              mChartView = null;
              if (viewFlipper.getDisplayedChild() == CHART_IDX && !chartIsDrawing && 
            		  (selectedTrackIsRecording() || mChartView == null))
        				new CreateChart().execute();

            }
          } else if (key.equals(getString(R.string.rwgps_uploader_updated_track_key))) {
        	  // A finished upload for the selected track rebuilds the menu, so
        	  // selectedTrackHasRwgpsLink can be checked again.
        	  long updatedTrack = sharedPreferences.getLong(getString(R.string.rwgps_uploader_updated_track_key), -1);
        	  if (Constants.DEBUG) Log.d("Velodroid", "Running Tabs: Rwgps Uploader Notification Seen: "+updatedTrack);
        	  if (updatedTrack == selectedTrackId) {
                  if (Constants.DEBUG) Log.d("Velodroid", "Running Tabs: Rwgps Uploader Updating Menu.");
                  supportInvalidateOptionsMenu();

        	  }
          } else if (key.equals(getString(R.string.report_speed_key))) {
              displaySpeed = sharedPreferences.getBoolean(getString(R.string.report_speed_key), true);
              statsUpdater.setReportSpeed(displaySpeed);
              statsUpdater.updateUnits();
              Log.w("Velodroid","Setting speed labels");
          } else if (key.equals(getString(R.string.network_available_key))) {
        	  updateNetworkAvailableIcon();
          } else if (key.equals(getString(R.string.keep_screen_on_key))) {
        	  updateKeepScreenOnState();
          } else if (key.equals(getString(R.string.force_orientation_key))) {
        	  updateScreenOrientationLockState();
          } else if (key.equals(getString(R.string.theme_key))) {	  
        	  ThemeUtils.changeToTheme(RunningTabs.this, sharedPreferences.getInt(getString(R.string.theme_key), ThemeUtils.THEME_PINK));
          } else if (key.equals(getString(R.string.language_key))) {	  
        	  LanguageUtils.changeToLanguage(RunningTabs.this, sharedPreferences.getString(getString(R.string.language_key), ""));
          }  
          restoreStats();
        }      
      });
    }
  }

  /**
   * Labels each button with the title of the valid tab on its side of the tab now shown.
   */
  private void updateTabControls() {
	  if (ViewHolder.prevButton == null || ViewHolder.nextButton == null) {
		  this.refreshViewHolder();
	  }
	  ViewHolder.prevButton.setText(TAB_TITLES[prevTabIndex(viewFlipper.getDisplayedChild())]);
	  ViewHolder.nextButton.setText(TAB_TITLES[nextTabIndex(viewFlipper.getDisplayedChild())]);
  }
  
  /**
   * Slides the buttons in only when both are hidden. If either is already VISIBLE, nothing
   * happens.
   */
  private void showTabControls() {
	  if (!(ViewHolder.prevButton.getVisibility() == View.VISIBLE || ViewHolder.nextButton.getVisibility() == View.VISIBLE)) {
	  	  ViewHolder.prevButton.startAnimation(slideFromLeft);
	  	  ViewHolder.nextButton.startAnimation(slideFromRight);
	  }
  }
  
  /**
   * Fades the buttons out only when neither is INVISIBLE yet, so a second hide does not start a
   * second fade.
   */
  private void hideTabControls() {
	  if (!(ViewHolder.prevButton.getVisibility() == View.INVISIBLE || ViewHolder.nextButton.getVisibility() == View.INVISIBLE)) {
		  ViewHolder.nextButton.startAnimation(fadeOut);
		  ViewHolder.prevButton.startAnimation(fadeOut);
	  }
  }
  
  /**
   * The running page is invalid unless recording, and the chart page is invalid while chartEnabled
   * is false. Summary (1) and map (2) are never rejected, which ensures the search loops below
   * end.
   */
  private boolean tabIndexIsInvalid(int index) {
	  boolean result = false;
	  if (!selectedTrackIsRecording() && index == RUNNING_IDX) result = true;
	  if (!chartEnabled && index == CHART_IDX) result = true;
	  return result;
  }
  
  /**
   * Steps forward, wrapping at END_IDX, until a valid tab is found. For example, from CHART_IDX
   * (3) while not recording: 4 wraps to 0, which is invalid, so the result is 1.
   */
  private int nextTabIndex(int fromIndex) {
	  int nextIndex = fromIndex + 1;
	  if (nextIndex == END_IDX) nextIndex = 0;
	  while (tabIndexIsInvalid(nextIndex)) {
		  nextIndex++;
		  if (nextIndex == END_IDX) nextIndex = 0;
	  } 
	  return nextIndex;	  
  }
  
  /**
   * Steps backward, wrapping below 0 to CHART_IDX, until a valid tab is found. For example, from
   * SUMMARY_IDX (1) while not recording: 0 is invalid, -1 wraps to 3, and if the chart is disabled
   * the result is 2.
   */
  private int prevTabIndex(int fromIndex) {
	  int nextIndex = fromIndex - 1;
	  if (nextIndex < 0) nextIndex = CHART_IDX;
	  while (tabIndexIsInvalid(nextIndex)) {
		  nextIndex--;
		  if (nextIndex < 0) nextIndex = CHART_IDX;
	  } 
	  return nextIndex;	  
  }
  
  /**
   * Moves one valid tab forward with left-slide animations. The tab being left becomes the
   * previous button's label, and the tab after the new one becomes the next button's label. Pan
   * mode is switched off, the map is refreshed or the chart rebuilt as needed, and the new page is
   * reported to analytics.
   */
  private void showNextTab() {
    viewFlipper.setInAnimation(slideLeftIn);
    viewFlipper.setOutAnimation(slideLeftOut);
    int nextView = nextTabIndex(viewFlipper.getDisplayedChild());
    ViewHolder.prevButton.setText(TAB_TITLES[viewFlipper.getDisplayedChild()]);
    ViewHolder.nextButton.setText(TAB_TITLES[nextTabIndex(nextView)]);
    if (isPanModeEnabled) setPan(false);
    if (nextView == MAP_IDX) {
    	// On the map the end marker is hidden while recording, since the track has not ended.
    	if (selectedTrackIsRecording()) {
    		mapUtils.setEndMarkerVisible(false);
    	} else {
    		mapUtils.setEndMarkerVisible(true);
    	}
		mapUtils.updateMap(selectedTrackId);
		mapUtils.invalidateMap();
	} else if (nextView == CHART_IDX && !chartIsDrawing && 
  		  (selectedTrackIsRecording() || mChartView == null))
				new CreateChart().execute();

    
    // The animations set at the top play on this change.
    viewFlipper.setDisplayedChild(nextView);
    
    EasyTracker.getInstance().setContext(this);
    // The screen-title array is indexed by tab position, the same as TAB_TITLES.
    EasyTracker.getTracker().sendView(this.getResources().getStringArray(R.array.RunningTabs_Screen_Titles)[viewFlipper.getDisplayedChild()]);
  }

  /**
   * Mirror of showNextTab with right-slide animations. Here the tab being left becomes the next
   * button's label.
   */
  private void showPrevTab() {
    viewFlipper.setInAnimation(slideRightIn);
    viewFlipper.setOutAnimation(slideRightOut);
    int nextView = prevTabIndex(viewFlipper.getDisplayedChild());
    ViewHolder.prevButton.setText(TAB_TITLES[prevTabIndex(nextView)]);
    ViewHolder.nextButton.setText(TAB_TITLES[viewFlipper.getDisplayedChild()]);
    if (isPanModeEnabled) setPan(false);
    if (nextView == MAP_IDX) {
    	if (selectedTrackIsRecording()) {
    		mapUtils.setEndMarkerVisible(false);
    	} else {
    		mapUtils.setEndMarkerVisible(true);
    	}
		mapUtils.updateMap(selectedTrackId);
		mapUtils.invalidateMap();
	} else if (nextView == CHART_IDX && !chartIsDrawing && 
			  (selectedTrackIsRecording() || mChartView == null))
			new CreateChart().execute();
    
    viewFlipper.setDisplayedChild(nextView);
    
    EasyTracker.getInstance().setContext(this);
    EasyTracker.getTracker().sendView(this.getResources().getStringArray(R.array.RunningTabs_Screen_Titles)[viewFlipper.getDisplayedChild()]);
  }
  
  /**
   * The buttons reappear on touch only in pan mode on the map page, since swipes are off there.
   */
  private boolean displayTabControls() {
	  return isPanModeEnabled && viewFlipper.getDisplayedChild() == MAP_IDX; 
  }

  /**
   * A two-finger gesture turns pan mode on and goes to the map. Otherwise, in pan mode the
   * detector is not consulted at all, because of the short-circuit, and the event goes to the
   * superclass. Out of pan mode, the superclass gets the event only when the detector did not
   * consume it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
	  if (Constants.DEBUG) Log.d("Velodroid","Received a touch event");
	  boolean result = true;
	  if (this.isScaleGesture(ev)) {
		  this.onScaleGesture(ev);
	  } else if (this.isPanModeEnabled || !gestureDetector.onTouchEvent(ev)) { 
		  result = super.onTouchEvent(ev);
	  }
	  return result;
  }
  
  /**
   * Counts as a scale gesture when a pointer-down, move or pointer-up event has at least two
   * pointers more than 10 px apart, measured by spacing between the first two pointers.
   */
  private boolean isScaleGesture(MotionEvent ev) {
	  boolean result = false;
	    if (Constants.DEBUG) Log.d("Velodroid","Checking for Scale-gesture");
	    final int action = ev.getAction();
	    switch (action & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_POINTER_DOWN: {
	    	if (ev.getPointerCount() >= 2 && spacing(ev) > 10f) {
	    		result = true;
	    		if (Constants.DEBUG) Log.d("Velodroid","Should enable pan now.");
	    	}
	    	break;
	    }
	    case MotionEvent.ACTION_MOVE: {
	    	if (ev.getPointerCount() >= 2 && spacing(ev) > 10f) {
	    		result = true;
	    		if (Constants.DEBUG) Log.d("Velodroid","Scale Move");
	    	}
	    	break;
	    }
	    case MotionEvent.ACTION_POINTER_UP: {
	    	if (ev.getPointerCount() >= 2 && spacing(ev) > 10f) {
	    		result = true;
	    		if (Constants.DEBUG) Log.d("Velodroid","Scale Pointer UP!");
	    	}
	    	break;
	    }
	    }
	    return result;
  }
  
  /**
   * Turns pan mode on if needed and forwards the event to the map. An IllegalArgumentException
   * thrown inside the map's touch handling is logged and the method returns false.
   */
  private boolean onScaleGesture(MotionEvent ev) {
	  boolean result = false;
	  if (Constants.DEBUG) Log.d("Velodroid","Scale-gesture induced Pan enable");
	  if (!isPanModeEnabled) 
		  setPan(true);
	  if (Constants.DEBUG) Log.d("Velodroid","Passing it to the mapView");
	  try {
		  result = mapUtils.onTouchEvent(ev);
	  } catch (IllegalArgumentException e) {
		  Log.e("Velodroid","An error has occurred internal to google maps.");
	  }
	  if (Constants.DEBUG) Log.d("Velodroid","Should look good now.");
	  return result;
  }
  
  /**
   * Straight-line distance between pointers 0 and 1. For example, (0,0) and (6,8) give 10, which
   * isScaleGesture does not count because it needs more than 10.
   */
  private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
  }
  
  
  /**
   * Logs a readable dump of an event. The masked action code indexes names, which covers codes 0
   * to 9. For pointer events, the pointer id is taken from the high bits by shifting.
   */
  private void dumpEvent(MotionEvent event) {
	  if (Constants.DEBUG) Log.d("Velodroid", "Dumping MotionEvent");
	  String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
			  "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	  StringBuilder sb = new StringBuilder();
	  int action = event.getAction();
	  int actionCode = action & MotionEvent.ACTION_MASK;
	  sb.append("event ACTION_" ).append(names[actionCode]);
	  if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	            || actionCode == MotionEvent.ACTION_POINTER_UP) {
	        sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	        sb.append(")" );
	    }
	    sb.append("[" );
	    for (int i = 0; i < event.getPointerCount(); i++) {
	        sb.append("#" ).append(i);
	        sb.append("(pid " ).append(event.getPointerId(i));
	        sb.append(")=" ).append((int) event.getX(i));
	        sb.append("," ).append((int) event.getY(i));
	        if (i + 1 < event.getPointerCount())
	            sb.append(";" );
	    }
	    sb.append("]" );
	    if (Constants.DEBUG) Log.d("Velodroid",sb.toString());
	}

  /**
   * Gesture handling for the swipe-routed views: flings step tabs, a double tap on the map enables
   * pan mode, and single taps on the map go to mapUtils.
   */
  private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {


	@Override
	public boolean onDown(MotionEvent e) {
		if (displayTabControls()) showTabControls();
		return super.onDown(e);
	}

	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Constants.DEBUG) Log.d("Velodroid","Received a fling event");
      try {
        // A fling that drifts more than 250 px vertically is treated as a scroll, not a swipe.
        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

        // Worked example: e1.x=400 and e2.x=250 give 150 px of leftward travel. That is over 100,
        // so with enough speed the next tab is shown. A rightward swipe of the same size shows the
        // previous tab.
        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
          Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          showNextTab();
        }

        if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
          Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
          showPrevTab();
        }
        return false;
      } catch (Exception e) {
        // nothing
      }
      // Any exception while reading the events leaves the fling ignored, with false returned.
      return false;
    }


	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (viewFlipper.getDisplayedChild() == MAP_IDX) {
			if (Constants.DEBUG) Log.d("Velodroid","Double-tap induced Pan enable");
			// Enables pan mode and centres the map on the tapped point. The tap is still not
			// consumed.
			setPan(true);
			mapUtils.setCentreAfterTap(e);
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	    if (viewFlipper.getDisplayedChild() == MAP_IDX) {
	      if (Constants.DEBUG) Log.d("Velodroid","Map-tap, is it a Key Point?");
	      // Map taps go to mapUtils.onSingleTap. Taps on other pages are ignored.
	      mapUtils.onSingleTap(e);
	    } 
		return super.onSingleTapConfirmed(e);
	}

    
  }
  
  /**
   * With the service bound, the track counts as recording only when the service says so and the
   * ids match. A failed service call gives false. Without the service, only the ids are compared,
   * so two stored -1 values also give true.
   */
  private boolean selectedTrackIsRecording() {
    boolean result = false;
    if (trackRecordingService != null) {
      try {
        if (Constants.DEBUG) Log.d("Velodroid","RecordingTrack? "+trackRecordingService.isRecording() +
            " selectedid:"+selectedTrackId+" recid"+recordingTrackId);
        result = trackRecordingService.isRecording() &&
        selectedTrackId == recordingTrackId;
      } catch (Exception e) {
        Log.e("Velodroid",e.toString(), e);
      }
    } else {
      if (Constants.DEBUG) Log.d("Velodroid","SelectedId:"+selectedTrackId+" RecordingId:"+recordingTrackId);
      result = selectedTrackId == recordingTrackId;
    }
    return result;
  }

  /**
   * A trip id of -1 means the track has no linked upload. A missing track also gives false.
   */
  boolean selectedTrackHasRwgpsLink() {
	    Track track = providerUtils.getTrack(selectedTrackId);
	    return (track != null && (track.getRwgpsTripId() != -1));
  }
  
  /**
   * Does nothing unless the activity is in front. A negative id or a missing track shows
   * placeholders. A finished track with a positive id reloads its statistics, moving time and a
   * "date | name" line. The live path uses the fields filled by the poll thread. At the end,
   * chartEnabled is recomputed.
   */
  private void restoreStats() {
	if (Constants.DEBUG) Log.d("Velodroid", "RunningTabs:Restore Stats- selectedTrackId"+selectedTrackId); 
    if (activityOnTop) {
      if (selectedTrackId < 0) {
        statsUpdater.setAllToUnknown();
      } else if (providerUtils.getTrack(selectedTrackId) == null) {
        statsUpdater.setAllToUnknown();
      } else {
      	// Cached views may have been cleared by onStop, so they are looked up again first.
      	if (ViewHolder.timeView == null) ViewHolder.timeView  = (TextView)findViewById(R.id.totalTimeValue);
      	if (ViewHolder.dateView == null) ViewHolder.dateView = (TextView)findViewById(R.id.whichRide);
      	if (ViewHolder.maxElevView == null) ViewHolder.maxElevView = (TextView)findViewById(R.id.maxElevationValue);
        if (selectedTrackId > 0 && !selectedTrackIsRecording()) {
          stats = providerUtils.getTrack(selectedTrackId).getStatistics();
          statsUpdater.setAllStats(stats,false);
          ViewHolder.timeView.setText(StatsUpdater.convertToHMS(stats.getMovingTime()));
          Date theDate = new Date(stats.getStartTime());
            ViewHolder.dateView.setText(DateFormat.getDateInstance().format(theDate) + " | " + 
            		providerUtils.getTrack(selectedTrackId).getName());
        } else {
          if (intervalList.size() != 0) {
            statsUpdater.setIntervalCounter(remainingInInterval);
            if (Constants.DEBUG) Log.d("Velodroid","in running tabs setting interval counter to:"+remainingInInterval);
          }
          // Placeholders are used only while neither statistics nor a location has arrived. Either
          // one alone is still shown.
          if (stats == null && location == null) statsUpdater.setAllToUnknown();
          if (stats != null) {
            try {
              statsUpdater.setAllStats(stats,true);
              startTime = stats.getStartTime(); 
              ViewHolder.dateView.setText(getString(R.string.stats_summary_subtitle));
            } catch (NullPointerException e) { Log.w("Velodroid","Couldn't set the stats due to a nullpointerexception"); }
          }
          if (location != null) { 
        	  // A stationary rider is shown with zero speed instead of the last reported fix
        	  // speed.
        	  if (!isMoving()) location.setSpeed(0);
        	  statsUpdater.setInstantStats(location);
          }
        }
        // The chart stays enabled while recording. Otherwise it depends on the max-elevation label
        // showing something other than the "---" placeholder.
        chartEnabled = selectedTrackIsRecording() || ViewHolder.maxElevView.getText() != "---";
        if (Constants.DEBUG) Log.d("Velodroid", "RunningTabs:Restore Stats-Done");
      }
    }
  }

  /**
   * The stored flag defaults to true, which hides the icon. When the flag is false, the icon is
   * shown and shakes to draw attention.
   */
  private void updateNetworkAvailableIcon() {
    SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
    if (ViewHolder.networkUnavaliableIcon == null) ViewHolder.networkUnavaliableIcon = (ImageView) findViewById(R.id.noNetworkIcon);
    if (preferences.getBoolean(getString(R.string.network_available_key), true)) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Setting the network Available");
      ViewHolder.networkUnavaliableIcon.setVisibility(View.GONE);
    } else {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs: Setting the network Unavailable");
      ViewHolder.networkUnavaliableIcon.setVisibility(View.VISIBLE);

      ViewHolder.networkUnavaliableIcon.startAnimation(AnimationUtils.loadAnimation(this,R.anim.shake));
    }
  }

  /**
   * Click handler for the no-network icon. It explains the missing network in a message dialog.
   */
  public void displayNoNetworkMsg(View view) {
    dialogManager.showMessageDialog(R.string.no_network_access, false);   
  }
  
  /**
   * Keeps the poll thread and the content observer in step. Both start only when no thread exists,
   * the selected track is recording and the activity is in front. Both stop when a thread exists
   * but either condition has lapsed. In every other case nothing changes.
   */
  private void checkLiveTrack() {
    if (Constants.DEBUG) Log.d("Velodroid","RunningTabs - CheckLiveTrack");
    boolean isRecording = selectedTrackIsRecording();
    if (Constants.DEBUG) Log.d("Velodroid","RunningTabs - isRecording:"+selectedTrackIsRecording());
    boolean startThread = thread == null && isRecording && activityOnTop;
    boolean killThread = thread != null &&
    (!isRecording || !activityOnTop);
    if (startThread) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs - CheckLiveTrack: startThread=true");
      thread = new UIUpdateThread();
      thread.start();
      getContentResolver().registerContentObserver(
        Uri.withAppendedPath(CONTENT_URI_BASE,"tracks"),
        false,observer); 
    } else if (killThread) {
      if (Constants.DEBUG) Log.d("Velodroid","RunningTabs - CheckLiveTrack: killThread=true");
      thread.interrupt();
      thread = null;
      getContentResolver().unregisterContentObserver(observer);
    }
  }

  /**
   * Inflates the save pane and adds it at child index 1 of the tabs layout. It fills the title
   * from the recording track's current name and the upload checkbox from its stored preference,
   * which defaults to true. A scale-in animation then shows the pane.
   */
  private void showSavePane() {
    if (ViewHolder.runningTabsLayout == null) ViewHolder.runningTabsLayout = (ViewGroup)findViewById(R.id.runningtabslayout);
    savePane = getLayoutInflater().inflate(R.layout.save_ride_pane, null);
    if (Constants.DEBUG) Log.d("Velodroid","I have inflated the save pane");
    if (savePane != null) { 
      if (Constants.DEBUG) Log.d("Velodroid","Trying to add the layout pane");
      ViewHolder.runningTabsLayout.addView(savePane,1,new RelativeLayout.LayoutParams(
                               ViewGroup.LayoutParams.MATCH_PARENT,
                               ViewGroup.LayoutParams.WRAP_CONTENT));
      if (providerUtils == null) providerUtils = MyTracksProviderUtils.Factory.get(this);
      EditText rideTitle = (EditText)savePane.findViewById(R.id.ridetitle);
      // The reverse-geocode task may replace this title later with a generated name.
      rideTitle.setText(providerUtils.getTrack(recordingTrackId).getName());
      SharedPreferences preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
      boolean pref = preferences.getBoolean(getString(R.string.auto_rwgps_upload_key),true);
      ((CheckBox) savePane.findViewById(R.id.UploadToRWGPSCheck)).setChecked(pref);      
      
      if (Constants.DEBUG) Log.d("Velodroid","done with adding the layout pane");
      Animation ani = AnimationUtils.loadAnimation(this,R.anim.view_scale_example_scale_in);
      ani.setAnimationListener(new Animation.AnimationListener() {
    	  
		@Override
		public void onAnimationStart(Animation animation) {
			// The pane is made visible when the scale-in starts, so the first frame of the
			// animation is seen.
			savePane.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {	}
		
		@Override
		public void onAnimationEnd(Animation animation) { }
	  });
      savePane.startAnimation(ani);
    }
  }

  /**
   * Asks the service whether the rider is moving and defaults to true while the service is not
   * bound. If the call throws, it falls back to stats speed, where for example 0.3 counts as
   * stopped and 0.8 as moving.
   */
  private boolean isMoving() {
	boolean result = true;
	try { 
		if (trackRecordingService != null) {
			result = trackRecordingService.isMoving();
        }
	} catch (Exception e) {	
    	if (Constants.DEBUG) Log.d("Velodroid", "isMoving: Using old school method: "+(stats != null ? stats.getCurrentSpeed() : 0)+"m/s");
		if (stats != null) result = stats.getCurrentSpeed()>0.5;
	} 
	
	if (Constants.DEBUG) Log.d("Velodroid", "isMoving: "+result);
	return result;
  }
  
  /**
   * Ends the service's current track if it is recording, then unbinds and stops the service. It
   * hides any save layout and shows a saved or no-distance toast based on stats, which callers
   * load first. Finally it resets recordingTrackId and the service stub.
   */
  public void stopRecording() {
    boolean recording = false;
    try {
      recording = trackRecordingService.isRecording();
    } catch (RemoteException e) {
      Log.e("Velodroid",e.toString(),e);
    }
    if (trackRecordingService != null && recording) {
      try {
        trackRecordingService.endCurrentTrack();
      } catch (RemoteException e) {
        Log.e("Velodroid", "Unable to stop recording.", e);
      }
    }
    tryUnbindTrackRecordingService();
    try {
      stopService(new Intent(this,TrackRecordingService.class));
    } catch (SecurityException e) {
      Log.e("Velodroid","Encountered a security exception when trying to stop service.",e);
    }
    RelativeLayout view = (RelativeLayout) findViewById(R.id.saveRideRLayout);
    if (view != null) {
      if (Constants.DEBUG) Log.d("Velodroid","Trying to close save layout pane");
      view.setVisibility(View.GONE);
    }
    if (stats.getTotalDistance() > 0) Toast.makeText(this, getString(R.string.status_saved_ride),
                Toast.LENGTH_SHORT).show();
    else Toast.makeText(this, getString(R.string.no_distance_error),
        Toast.LENGTH_LONG).show();

    // With the stub nulled and the id at -1, selectedTrackIsRecording reports false for any real
    // selected track from here on.
    recordingTrackId = -1;
    trackRecordingService = null;
  }








  /**
   * Shows a progress dialog and writes the selected track asynchronously in the chosen format to a
   * temporary external directory named from the format's extension. On completion it dismisses the
   * dialog and either opens a share chooser with the file attached or shows the writer's error
   * message.
   */
  @SuppressWarnings("deprecation")
private void writeAndSendTrack(final TrackWriterFactory.TrackFileFormat format) {
    dialogManager.showDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
    final TrackWriter writer = TrackWriterFactory.newWriter(this, providerUtils,
        selectedTrackId,format);
    final FileUtils fileUtils = new FileUtils();
    final String extension = format.getExtension();
    String dirName = fileUtils.buildExternalDirectoryPath(extension,"tmp");
    File dir = new File(dirName);
    writer.setDirectory(dir);    
    writer.setOnCompletion(new Runnable() {
      public void run() {
        dialogManager.dismissDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
        if (writer.wasSuccess()) {

           Intent shareIntent = new Intent(Intent.ACTION_SEND); 
           shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getText(R.string.app_name).toString() + " " +
                                getResources().getText(R.string.send_track_subject).toString() +
                                ": " + providerUtils.getTrack(selectedTrackId).getName());

           shareIntent.putExtra(Intent.EXTRA_TEXT,getResources().getText(R.string.send_track_body_format).toString());           
           shareIntent.setType(format.getMimeType());  
           // The written file is attached as a file URI with the format's MIME type, so receiving
           // apps can read it.
           Uri u = Uri.fromFile(new File(writer.getAbsolutePath()));
           shareIntent.putExtra(Intent.EXTRA_STREAM,u);
           startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_track).toString()));
        } else {
          dialogManager.showMessageDialog(writer.getErrorMessage(),writer.wasSuccess());
        }
      }
    });
    writer.writeTrackAsync();
  }

  /**
   * Asks for confirmation first. Confirming deletes the selected track and finishes the activity;
   * declining only closes the dialog.
   */
  private void askDeleteThisRide() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.track_will_be_permanently_deleted));
    builder.setTitle(getString(R.string.are_you_sure_question));
    builder.setIcon(android.R.drawable.ic_dialog_alert);
    builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
          dialog.dismiss();
          providerUtils.deleteTrack(selectedTrackId);
          hideActivity();
        }    
      });
    builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int i) {
          dialog.dismiss();
        }
      });
    builder.create().show();
  }


  /**
   * Both dialog entry points delegate to DialogManager, which builds and prepares every dialog
   * this screen shows.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle bundle) {
    return dialogManager.onCreateDialog(id, bundle);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return dialogManager.onCreateDialog(id, null);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    dialogManager.onPrepareDialog(id, dialog);
  }


  /**
   * Also false before the flipper has been found in onCreate.
   */
  private boolean isMapDisplayed() {
    return viewFlipper != null && viewFlipper.getDisplayedChild() == MAP_IDX;
  }

  /**
   * These implement the listener interfaces the activity declares. The detector built in
   * initGestureDetectors reports to MyGestureDetector instead, and these return fixed values
   * except for the two map taps.
   */
  public boolean onSingleTapConfirmed(MotionEvent e) {
    if (viewFlipper.getDisplayedChild() == MAP_IDX) {
      if (Constants.DEBUG) Log.d("Velodroid","Map-tap, is it a Key Point?");
      mapUtils.onSingleTap(e);
    } 
    return true;
  }

  public boolean onDoubleTap(MotionEvent e) {
    // Unlike MyGestureDetector.onDoubleTap, this centres the map without checking which page is
    // shown.
    mapUtils.setCentreAfterTap(e);
    return true;
  }

  public boolean onDoubleTapEvent(MotionEvent event) {
    return false;
  }

  public boolean onDown(MotionEvent event) {
    return false;
  }

  public void onShowPress(MotionEvent event) {
  }

  public boolean onSingleTapUp(MotionEvent event) {
    return false;
  }

  public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
    return false;
  }

  public void onLongPress(MotionEvent event) {
    
  }

  public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
    return false;
  }

  /**
   * Not recording: the share item becomes visible. Recording: the stop item becomes visible, and
   * while a save is pending every item is disabled, stop is hidden again and settings moves into
   * the overflow.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {	  
	  if (!selectedTrackIsRecording()) {
		  menu.findItem(R.id.menu_share).setVisible(true);
	  } else {
		  menu.findItem(R.id.menu_stop).setVisible(true);
		if (waitingOnSave) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem e = menu.getItem(i);
				e.setEnabled(false);
			}
			menu.findItem(R.id.menu_stop).setVisible(false);
			
			menu.findItem(R.id.menu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	  }
	  
	return true;
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {  
	  // MenuManager builds the menu from whether the track is recording and whether it has an
	  // upload link, so onPrepareOptionsMenu and a rebuild after an upload both depend on these
	  // two flags.
	  return MenuManager.onCreateOptionsMenu(menu, selectedTrackIsRecording(), selectedTrackHasRwgpsLink(), this);
  }

  /**
   * Handles the stop, share, upload, open, export, elevation-fix and delete items here. Any other
   * item goes to MenuManager, whose result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_stop) {
      // A ride with no distance is saved at once, which deletes it. In the free variant one is
      // also added to the stored free_rides_remaining count; an absent value reads as -1 and is
      // stored as 0. Right after a resume the poll thread may not have refilled stats yet.
      if (stats == null) stats = providerUtils.getTrack(selectedTrackId).getStatistics();
      if (stats.getTotalDistance() == 0) {
    	  saveSelected();
    	  if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {
    		  SharedPreferences sharedPreferences = getSharedPreferences("VelodroidSettings", 0);
    		  sharedPreferences.edit().putLong(getString(R.string.free_rides_remaining), sharedPreferences.getLong(getString(R.string.free_rides_remaining), -1L)+1).commit();
    	  }
  	  } else 
    	  stopRecordingSelected();
    } else if (item.getItemId() == R.id.menu_share) {
        if (getTracker() != null) getTracker().sendEvent(getString(R.string.ga_category_internet),
                                                         getString(R.string.ga_action_share),
                                                         getString(R.string.ga_action_share),0L);
      ShareHelper shareHelper = new ShareHelper(this,providerUtils.getTrack(selectedTrackId).getName(),RideDescriptionGeneratorFactory.getGenerator().getRideDescriptionForTwitter(providerUtils.getTrack(selectedTrackId),metricUnits,this),providerUtils,selectedTrackId);
      shareHelper.share();
    } else if (item.getItemId() == R.id.upload_to_rwgps) {
      Intent uploadIntent = new Intent(this,RideWithGPSUploader.class);
      // Unlike the upload during save, which uses recordingTrackId, this uploads the selected
      // track.
      uploadIntent.putExtra("com.pellerel.velodroid.ridewithgps.trackId",selectedTrackId);
      startService(uploadIntent);
      if (getTracker() != null) getTracker().sendEvent(getString(R.string.ga_category_internet),
                                                       getString(R.string.ga_action_upload_to_rwgps),
                                                       getString(R.string.ga_action_upload_to_rwgps),0L);

      
    } else if (item.getItemId() == R.id.open_with_rwgps) {
    	Track track = providerUtils.getTrack(selectedTrackId);
    	if (track != null && track.getRwgpsTripId() != -1) {
    		if (getTracker() != null) getTracker().sendEvent(getString(R.string.ga_category_internet),
                    getString(R.string.ga_action_go_to_rwgps),
                    getString(R.string.ga_action_open_with_rwgps),0L);
    		// Opens the linked trip page in a browser, built from the stored trip id.
    		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://ridewithgps.com/trips/"+track.getRwgpsTripId())));
    	}
    } else if (item.getItemId() == R.id.gpx_format) {
      writeAndSendTrack(TrackWriterFactory.TrackFileFormat.GPX);
    } else if (item.getItemId() == R.id.kml_format) {
      writeAndSendTrack(TrackWriterFactory.TrackFileFormat.KML);
    } else if (item.getItemId() == R.id.csv_format) {
      writeAndSendTrack(TrackWriterFactory.TrackFileFormat.CSV);
    } else if (item.getItemId() == R.id.tcx_format) {
      writeAndSendTrack(TrackWriterFactory.TrackFileFormat.TCX);
    } else if (item.getItemId() == R.id.fix_elevations) {
        if (getTracker() != null) getTracker().sendEvent(getString(R.string.ga_category_internet),
                                                         getString(R.string.ga_action_fix_elevations),
                                                         getString(R.string.ga_action_fix_elevations),0L);
        Intent fixElevations = new Intent(this,ElevationFixer.class);
        // ElevationFixer gets the track id as an extra. When it finishes, it signals back through
        // the elevation_fixer_updated_track_key preference.
        fixElevations.putExtra("ElevationFixer.TrackID",selectedTrackId);
        startService(fixElevations);
    } else if (item.getItemId() == R.id.delete_ride) {
      askDeleteThisRide();
    } else {
      return MenuManager.onOptionsItemClick(item, this);
    }
    return true;
  }
  
  
  /**
   * Background task that names a stopped ride. It reverse-geocodes the stop point and the furthest
   * point, builds a name with DefaultTrackNameFactory from start time, start location and both
   * place names, and stores the stop location in the tracks row. The name is stored only while a
   * save is pending.
   */
  private class ReverseGeocodeStopLocationTask extends AsyncTask<Double,Void,Void> {
	   private String stopLocation, furthestLocation;
	   private Track track;
	  
	   @Override
	   protected Void doInBackground(Double ... coordinates) {
			stopLocation = ReverseGeocoding.doReverseGeocoding(coordinates[0],coordinates[1]);
			furthestLocation = ReverseGeocoding.doReverseGeocoding(coordinates[2],coordinates[3]);
			
			ContentValues values = new ContentValues();
			values.put("stoplocation", stopLocation);
			track = MyTracksProviderUtils.Factory.get(RunningTabs.this).getTrack(selectedTrackId);
			if (track != null) {
				// The name is set on the loaded Track object even when it is not written, because
				// onPostExecute puts it into the title field.
				track.setName(new DefaultTrackNameFactory(RunningTabs.this).newTrackName(selectedTrackId, track.getStatistics().getStartTime(), track.getStartLocation(), stopLocation, furthestLocation));
				// The generated name is stored only while the save pane waits, so a title the
				// rider has already saved stays.
				if (waitingOnSave) values.put("name", track.getName());
				track.setStopLocation(stopLocation);

		        getContentResolver().update(
		                Uri.withAppendedPath(CONTENT_URI_BASE, "tracks"),
		                values,
		                "_id = " + selectedTrackId,
		                null);			
			}

		    return null;
		  }


		  
		  @Override
		  protected void onPostExecute(Void result) {
			  // Runs on the UI thread. The title field is updated only when a view with the
			  // saveTitle id is in the layout, so the field shows the generated name too.
			  if (track != null && findViewById(R.id.saveTitle) != null) {
				  ((EditText)findViewById(R.id.ridetitle)).setText(track.getName());
			  }
		  }
 
  }

  /**
   * Builds the elevation-versus-distance chart off the UI thread. onPreExecute shows a spinner and
   * reads the track. doInBackground collects points into a series or returns false. onPostExecute
   * installs a new chart view or shows the nothing-to-draw message, and in every case clears
   * chartIsDrawing.
   */
  private class CreateChart extends AsyncTask<Void,Void,Boolean> {
    private int pointsToPlot;
    private Track trackToPlot;
    private XYMultipleSeriesRenderer chartRenderer;
    

    private XYMultipleSeriesDataset dataset;
    private double minDistance = 0; 
    
    /**
     * Runs on the UI thread. It marks the build as running before any background work starts and
     * loads the track and its point count, which doInBackground checks.
     */
    @Override
    protected void onPreExecute() {
      chartIsDrawing = true;
      if (Constants.DEBUG) Log.d("Velodroid","Chart.onPreExecute");
      ((ProgressBar)findViewById(R.id.wvProgress)).setIndeterminate(true);
      findViewById(R.id.wvProgress).setVisibility(View.VISIBLE);
      findViewById(R.id.altitudechart).setVisibility(View.GONE);
      
      if (providerUtils != null) trackToPlot = providerUtils.getTrack(selectedTrackId);
      if (trackToPlot != null) pointsToPlot = trackToPlot.getNumberOfPoints();

    }

    
    /**
     * Gives false, meaning nothing to draw, when there is no provider or track, when the track has
     * fewer than 100 points, when the max-elevation label is still "---", or when stats is null.
     * Fewer than 5 plotted points also give false.
     */
    @Override
    protected Boolean doInBackground(Void ...voids) {
      if (Constants.DEBUG) Log.d("Velodroid","Chart.doInBackground");
      dataset = new XYMultipleSeriesDataset();
      if (providerUtils == null) { 
        if (Constants.DEBUG) Log.d("Velodroid","chart.returning providerUtils=null FALSE");
        return false;
      }  else if (trackToPlot == null) {
        if (Constants.DEBUG) Log.d("Velodroid","chart.returning trackToPlot=null FALSE");
        return false;
      } 

      if (Constants.DEBUG) Log.d("Velodroid","Chart number to plot first:"+pointsToPlot);
      if (pointsToPlot < 100) return false;
      TextView maxElev = (TextView)findViewById(R.id.maxElevationValue);
      if (maxElev.getText() == "---") {
        if (Constants.DEBUG) Log.d("Velodroid","chart.returning no extremities set");
        return false;
      } else if (stats == null) {
        if (Constants.DEBUG) Log.d("Velodroid","chart.returning stats=null FALSE");
        return false;
      } 

      XYSeries series = new XYSeries("Elevation");
      MyTracksProviderUtils.LocationIterator locIterator =
        providerUtils.getLocationIterator(selectedTrackId,60,false,MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
      
	  // A second iterator supplies the track's first point, from which the starting distance of
	  // the first iterator's point is measured.
	  final MyTracksProviderUtils.LocationIterator firstPointIterator = 
		        providerUtils.getLocationIterator(selectedTrackId, 0, false,
		        		MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
      
      try { 
        ExtendedLocation previousLocation = locIterator.next();
        ExtendedLocation firstPoint = firstPointIterator.next();
        if (previousLocation == null || firstPoint == null) {
          if (Constants.DEBUG) Log.d("Velodroid","chart.returning previousLocation=null FALSE");
          return false;
        }
        
        // Distances are in metres and are divided by 1000 to get km. For example, a start 500 m
        // from the first point gives 0.5, and a next valid point 250 m further gives 0.75.
        double distanceFromStart = (previousLocation.distanceTo(firstPoint)/1000);
        boolean firstTime = true;
        while (locIterator.hasNext()) {
          ExtendedLocation loc = locIterator.next();
          if (LocationUtils.isValidLocation(loc)) {
            distanceFromStart += loc.distanceTo(previousLocation)/1000;
            if (firstTime) {
                // The first plotted distance becomes the left edge of the x axis, converted with
                // KM_TO_MI in imperial units.
                minDistance = (metricUnits)? distanceFromStart : UnitConversions.KM_TO_MI*distanceFromStart;
                firstTime = false;
            }
            // Altitude in metres is converted with M_TO_FT when metric units are off, so both axes
            // share one unit system.
            series.add((metricUnits)? distanceFromStart : UnitConversions.KM_TO_MI*distanceFromStart,
          	  (metricUnits)? loc.getAltitude() : loc.getAltitude()*UnitConversions.M_TO_FT);

            // Only valid locations advance previousLocation, so an invalid point adds no distance.
            previousLocation = loc;
          }
        }
      } catch (Exception e) {
        Log.e("Velodroid","Chart Error:"+e.toString(),e);
      } finally {
        // Both iterators are closed in every case, including on an exception.
        locIterator.close();
        firstPointIterator.close();
      }

      if (series.getItemCount() < 5) {
        if (Constants.DEBUG) Log.d("Velodroid","chart.returning series.itemcount=0 FALSE");
        return false;
      }

      dataset.addSeries(series);
      if (dataset.getSeriesCount() > 1) dataset.removeSeries(1);

      if (Constants.DEBUG) Log.d("Velodroid","Points to plot:"+series.getItemCount());
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      // On success, the chart is drawn only when stats is still set, because the axis ranges come
      // from it.
      if (result) { 
        if (Constants.DEBUG) Log.d("Velodroid","onPostEexecute:true");
        findViewById(R.id.chart_nothing_to_draw).setVisibility(View.GONE);
        TypedValue typedValue = new TypedValue();
        // this gets the most up-to-date version of the theme colours.
        getTheme().resolveAttribute(R.attr.theme_colour_main, typedValue, true);
        int mainColour = typedValue.data; 
        int[] colors = new int[] { mainColour };
        PointStyle[] styles = new PointStyle[] { PointStyle.POINT};
        if (RunningTabs.this.stats != null) {
          // The x range runs from minDistance to the total distance. For example, 42000 m becomes
          // 42 km, or about 26.1 when converted with KM_TO_MI.
          double maxDistance = RunningTabs.this.stats.getTotalDistance()/1000;
          if (!metricUnits) {
            maxDistance*=UnitConversions.KM_TO_MI;
          }

          double minElevation = (metricUnits)? RunningTabs.this.stats.getMinElevation() :
        	  RunningTabs.this.stats.getMinElevation()*UnitConversions.M_TO_FT;
          double maxElevation = (metricUnits)? RunningTabs.this.stats.getMaxElevation() :
        	  RunningTabs.this.stats.getMaxElevation()*UnitConversions.M_TO_FT;

          // Adds 10% headroom above the highest point. For example, 300 m becomes 330 so the line
          // does not touch the top edge.
          maxElevation *= 1.1;
          if (Constants.DEBUG) Log.d("Velodroid","Pre rendereres: "+ metricUnits);

          chartRenderer = buildRenderer(colors, styles, 
              getString(R.string.chart_title),
              getString(R.string.distance_label)+" ("+(metricUnits? getString(R.string.kilometre):
                getString(R.string.mile))+")",
              getString(R.string.elevation_label)+" ("+(metricUnits? getString(R.string.metre):
                getString(R.string.feet))+")",
                minDistance,maxDistance, minElevation, maxElevation,-1,-1);

          if (Constants.DEBUG) Log.d("Velodroid","Post rendereres: "+chartRenderer.getXTitle());
          // Both branches clear the chart layout and add a freshly built chart view, so an earlier
          // chart is always replaced.
          if (mChartView == null) {
            if (Constants.DEBUG) Log.d("Velodroid","mChartView was null, finding layout");
            LinearLayout layout = (LinearLayout) findViewById(R.id.altitudechart);
            if (Constants.DEBUG) Log.d("Velodroid","Clearing any old charts: "+layout.getChildCount());
            layout.removeAllViews();
            if (Constants.DEBUG) Log.d("Velodroid","Building the chart");
            mChartView =  ChartFactory.getLineChartView(RunningTabs.this,dataset,chartRenderer);
            if (Constants.DEBUG) Log.d("Velodroid","Adding the chart to the layout");
            layout.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));            
            if (Constants.DEBUG) Log.d("Velodroid","Setting Visibilities");
            findViewById(R.id.wvProgress).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

          } else {
            if (Constants.DEBUG) Log.d("Velodroid","mChartView was not null");
            LinearLayout layout = (LinearLayout) findViewById(R.id.altitudechart);
            layout.removeAllViews();
            mChartView =  ChartFactory.getLineChartView(RunningTabs.this,dataset,chartRenderer);
            layout.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
            findViewById(R.id.wvProgress).setVisibility(View.GONE);
            findViewById(R.id.altitudechart).setVisibility(View.VISIBLE);
          }
        }
      } else {
        findViewById(R.id.wvProgress).setVisibility(View.GONE);
        findViewById(R.id.chart_nothing_to_draw).setVisibility(View.VISIBLE);
        findViewById(R.id.altitudechart).setVisibility(View.GONE);
      }
      // Cleared whatever the result, so a later tab switch or service connection can start a new
      // build.
      chartIsDrawing = false;
    }
    /**
     * Sets up a zoomable, pannable line renderer without a legend and with the chart title text
     * size set to zero. The single series is drawn in the theme's main colour and filled below in
     * its very light colour. Only the first entry of styles is used.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles,
        String title, 
        String xTitle, String yTitle,
        double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {

      XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();  
      renderer.setAxisTitleTextSize(20);
      renderer.setChartTitleTextSize(0);
      renderer.setLabelsTextSize(30);
      renderer.setLegendTextSize(20);
      renderer.setPointSize(5);
      renderer.setMargins(new int[]{10, 40, 10, 30});
      
      renderer.setYLabelsAlign(Paint.Align.RIGHT);
      renderer.setXTitle(xTitle);
      renderer.setYTitle(yTitle);
      renderer.setZoomEnabled(true,true);
      renderer.setShowLegend(false);
      renderer.setZoomButtonsVisible(true);
      renderer.setAntialiasing(true);
      renderer.setShowGrid(true);
      renderer.setShowLabels(true);
      renderer.setPanEnabled(true, true);
      renderer.setMarginsColor(getResources().getColor(R.color.background_colour));
      renderer.setLabelsColor(getResources().getColor(R.color.text_colour));
      renderer.setXAxisMin(xMin);
      renderer.setXAxisMax(xMax);
      renderer.setYAxisMin(yMin);
      renderer.setYAxisMax(yMax);
      // The pan limits match the axis ranges, so panning stays within the plotted distance and
      // elevation.
      renderer.setPanLimits(new double[] {xMin, xMax, yMin, yMax});
      renderer.setBackgroundColor(getResources().getColor(R.color.background_colour));
      renderer.setApplyBackgroundColor(true);
      
      // The theme colours are read at build time, so a theme change shows up on the next chart
      // build.
      TypedValue typedValue = new TypedValue();
      // this gets the most up-to-date version of the theme colours.
      getTheme().resolveAttribute(R.attr.theme_colour_main, typedValue, true);
      int mainColour = typedValue.data; 
      getTheme().resolveAttribute(R.attr.theme_colour_very_light, typedValue, true);
      int veryLightMainColour = typedValue.data; 
      
      XYSeriesRenderer r = new XYSeriesRenderer();
      r.setColor(mainColour);
      r.setPointStyle(styles[0]);
      r.setFillBelowLine(true);
      r.setFillBelowLineColor(veryLightMainColour);
      r.setLineWidth(2.5f);
      renderer.addSeriesRenderer(r);

      return renderer;
    }
    
  }
  
}
