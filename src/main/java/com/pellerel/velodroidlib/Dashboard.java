/*
 * Runs the app's home screen. On creation it reads the recording track id, the selected track id
 * and the units flag from a private preferences file, and it restarts the recording service when a
 * recording id is stored. The start button either begins a recording or, while one is running,
 * opens the running view for that track. In the free variant each start uses up one ride from a
 * counter kept in the same preferences. On resume, a one-time first-run flag starts a background
 * import from another app's provider in the paid variant, and a pane is shown when GPS is off.
 * Dialogs and progress reporting go through DialogManager.
 */
package com.pellerel.velodroidlib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.services.ITrackRecordingService;
import com.pellerel.velodroidlib.services.StatusAnnouncerFactory;
import com.pellerel.velodroidlib.services.TrackRecordingService;
import com.pellerel.velodroidlib.utils.ApiFeatures;

import java.util.List;

public class Dashboard extends VelodroidActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ProgressIndicator {

    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * A value of -1 means no track; onCreate treats any id of 0 or below as no recording in
     * progress.
     */
    private long recordingTrackId = -1;
    private long selectedTrackId = -1;
    /**
     * Starts as metric and is replaced in onCreate by the stored value or the resource default.
     */
    private boolean metricUnits = true;
    private Button startBtn;
    private TextView startTxt;
    private Animation blink;
    private SharedPreferences sharedPreferences;
    private MyTracksProviderUtils providerUtils;
    private DialogManager dialogManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Constants.DEBUG)
            Log.d("Velodroid", "velodroid.onCreate");
        super.onCreate(savedInstanceState);
        // Used both for the import in copyDatabase and for seeding the free-ride counter from the
        // last track id.
        providerUtils = MyTracksProviderUtils.Factory.get(this);
        // onResume and the debug logging open this same file name again, so all of them share one
        // store.
        sharedPreferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
        dialogManager = new DialogManager(this);

        // The volume keys on this screen then adjust the stream that the status announcer speaks
        // on.
        StatusAnnouncerFactory factory = new StatusAnnouncerFactory(ApiFeatures.getInstance());
        int volumeStream = factory.getVolumeStream();
        setVolumeControlStream(volumeStream);

        blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        if (sharedPreferences != null) {
            metricUnits = sharedPreferences.getBoolean(getString(R.string.metric_units_key),
                    getResources().getBoolean(R.bool.default_units_preference));
            // A missing key yields -1, which is the same as no track.
            selectedTrackId = sharedPreferences.getLong(getString(R.string.selected_track_key), -1);
            recordingTrackId = sharedPreferences.getLong(getString(R.string.recording_track_key), -1);
            if (Constants.DEBUG)
                Log.d("Velodroid", "recordingTrackId: " + recordingTrackId + ", selectedTrackId: " + selectedTrackId);
            // A positive stored id means a ride was being recorded, so the service is started
            // again so that it is running when this screen comes back.
            if (recordingTrackId > 0) {
                Intent startIntent = new Intent(this, TrackRecordingService.class);
                startService(startIntent);
            }
        }
        // The layout must be set before setUpDashboardLayout looks up the button views, and
        // setStartNewTrackButton dereferences the fields that call fills, so this order cannot be
        // changed.
        setContentView(R.layout.dashboard);
        setUpDashboardLayout();
        setStartNewTrackButton();


            // Only the free variant shows the rides-left label and the upgrade button.
            if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {
                updateFreeRidesLeftText();
                Button upgrade = ((Button) findViewById(R.id.btn_upgrade_from_dashboard));
                upgrade.setVisibility(View.VISIBLE);
                upgrade.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.pellerel.velodroid"));
                        // If no installed app can handle the market scheme, startActivity throws
                        // and the same page is opened through the web address instead.
                        try {
                            startActivity(startIntent);
                        } catch (Exception ex) {
                            Log.e("Velodroid", "No application installed for the market");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?id=com.pellerel.velodroid")));
                        }
                    }
                });

            // Debug builds show two buttons that add or remove one stored free ride and then
            // refresh the label.
            if (Constants.DEBUG) {
                Button incFreeRidesButton = ((Button) findViewById(R.id.btn_test_free_rides_inc));
                incFreeRidesButton.setVisibility(View.VISIBLE);
                incFreeRidesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getFreeRidesLeft can seed the counter first when it is missing, so the
                        // increment applies to the seeded value.
                        sharedPreferences.edit()
                                .putLong(getString(R.string.free_rides_remaining), getFreeRidesLeft() + 1).commit();
                        updateFreeRidesLeftText();
                    }
                });

                Button decFreeRidesButton = ((Button) findViewById(R.id.btn_test_free_rides_dec));
                decFreeRidesButton.setVisibility(View.VISIBLE);
                decFreeRidesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sharedPreferences.edit()
                                .putLong(getString(R.string.free_rides_remaining), getFreeRidesLeft() - 1).commit();
                        updateFreeRidesLeftText();
                    }
                });
            }
        }
    }

    /**
     * Runs only when getVelodroidProvider finds the other process. It shows a modal progress
     * dialog and then, on a worker thread, copies every track row and that track's points into the
     * local provider. Any exception stops the copy; rows already inserted stay in place. The
     * dialog is dismissed at the end either way.
     */
    private void copyDatabase() {

        ProviderInfo myProv = getVelodroidProvider();
        if (myProv != null) {
            final ProgressDialog importDialog = ProgressDialog.show(this, getString(R.string.importing_from_free_title),
                    getString(R.string.importing_from_free_message));
            (new Thread() {
                public void run() {
                    // These are declared outside the try so that finally can close or release
                    // whatever was actually opened.
                    ContentProviderClient velodroidFreeClient = null;
                    Cursor tracksCursor = null;
                    Cursor trackPointsCursor = null;
                    try {
                        Log.d("Velodroid", "Importing!!!!!");
                        ContentResolver contentResolver = getContentResolver();
                        velodroidFreeClient = contentResolver
                                .acquireContentProviderClient(Uri.parse("content://com.pellerel.velodroidfreeversion"));
                        Uri newTracksUri = Uri.parse("content://com.pellerel.velodroidfreeversion/tracks");
                        Uri newTrackPointsUri = Uri.parse("content://com.pellerel.velodroidfreeversion/trackpoints");

                        tracksCursor = velodroidFreeClient.query(newTracksUri, null, null, null, null);
                        if (tracksCursor.moveToFirst()) {
                            do {
                                // The id read from the source row is used both to select this
                                // track's points and as the track id the points are inserted
                                // under.
                                Track t = providerUtils.createTrack(tracksCursor);
                                Log.d("Velodroid", "Created Track with ID" + t.getId());
                                providerUtils.insertTrack(t);
                                // Points are selected by the trackid of the track just read, one
                                // cursor per track; the previous track's cursor is closed first.
                                if (trackPointsCursor != null) trackPointsCursor.close();
                                trackPointsCursor = velodroidFreeClient.query(newTrackPointsUri, null, "trackid="
                                        + t.getId(), null, null);
                                // A track without points has nothing to copy
                                if (trackPointsCursor.moveToFirst()) {
                                    do {
                                        providerUtils.insertTrackPoint(providerUtils.createLocation(trackPointsCursor), t.getId());
                                    } while (trackPointsCursor.moveToNext());
                                }
                            } while (tracksCursor.moveToNext());
                        }
                    } catch (Exception ex) {
                        // A null client or cursor also ends up here as an exception, so a missing
                        // provider stops the copy without crashing the thread.
                        Log.e("Velodroid", ex.toString(), ex);
                    } finally {
                        if (trackPointsCursor != null) trackPointsCursor.close();
                        if (tracksCursor != null) tracksCursor.close();
                        if (velodroidFreeClient != null) velodroidFreeClient.release();
                    }
                    // This runs after finally, so the dialog closes on success and on failure
                    // alike.
                    importDialog.dismiss();
                }
            }).start();
        }


    }

    /**
     * Walks every content provider the package manager reports and returns the first one whose
     * process name equals the free app's process name. It returns null when there is no match or
     * when the list itself is null.
     */
    private ProviderInfo getVelodroidProvider() {
        Log.d("Velodroid", "Checking for existing free version");
        final PackageManager pm = getPackageManager();
        List<ProviderInfo> packages = pm.queryContentProviders(null, 0, 0);
        if (packages != null) {
            for (ProviderInfo info : packages) {
                if (info.processName.equals("com.pellerel.velodroidfreeversion"))
                    return info;
                else if (Constants.DEBUG)
                    Log.d("Velodroid", info.packageName + " process:" + info.processName + " MYPROCESS:"
                            + android.os.Process.myUid());

            }
        } else
            Log.d("Velodroid", "No free version present");
        return null;
    }

    @Override
    protected void onDestroy() {
        if (Constants.DEBUG)
            Log.d("Velodroid", "velodroid.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (Constants.DEBUG)
            Log.d("Velodroid", "velodroid.onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read again here rather than through the field, and later lines use this
        // local copy.
        SharedPreferences settings = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
        if (Constants.DEBUG)
            Log.d("Velodroid", "velodroid.onResume - RecordingTrack:"
                    + settings.getLong(getString(R.string.recording_track_key), -1));
        String firstRunKey = "com.pellerel.velodroid.firstrun";
        // The flag defaults to true, so this block runs once. The flag is committed false right
        // away, even though the paid-variant import is still running on its own thread, so a
        // failed import is not retried.
        if (settings == null || settings.getBoolean(firstRunKey, true)) {
            {
                if (getResources().getInteger(R.integer.variant) == Constants.PLAY_PAID) {
                    copyDatabase();
                }
            }
            settings.edit().putBoolean(firstRunKey, false).commit();
        }
        // The recording state may have changed while another screen was showing, so the button is
        // refreshed on every resume.
        setStartNewTrackButton();

        final LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS pane is re-evaluated on each resume, so enabling GPS in settings and coming back
        // hides it.
        if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            hideGPSDisabledPane();
        } else {
            createGPSDisabledPane();
        }

        updateFreeRidesLeftText();
    }

    private void hideGPSDisabledPane() {
        // This check lets a layout without the pane pass through quietly.
        if (findViewById(R.id.gpsmissingpane) != null) {
            findViewById(R.id.gpsmissingpane).setVisibility(View.GONE);
        }
    }

    /**
     * Tapping the pane opens the system location settings. The pane and its tap-here hint are only
     * made visible when the pane is currently GONE, so repeated resumes leave a visible pane
     * unchanged.
     */
    private void createGPSDisabledPane() {
        View gpsMissingPane = findViewById(R.id.gpsmissingpane);
        gpsMissingPane.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent vIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(vIntent);

            }

        });
        if (Constants.DEBUG)
            Log.d("Velodroid", "Dropout pane visibility:" + gpsMissingPane.getVisibility());
        if (gpsMissingPane.getVisibility() == View.GONE) {
            gpsMissingPane.setVisibility(View.VISIBLE);
            findViewById(R.id.gps_missing_tap_here).setVisibility(View.VISIBLE);
        }
    }

    private void setUpDashboardLayout() {
        startBtn = (Button) findViewById(R.id.start_button);
        startTxt = (TextView) findViewById(R.id.start_button_text);
    }

    /**
     * This only acts in the free variant. A count of 0 or below is shown as 0, so the label never
     * shows a negative number.
     */
    private void updateFreeRidesLeftText() {
        if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {
            TextView freeRidesLeft = ((TextView) findViewById(R.id.free_rides_to_go));
            long freeRidesRemaining = getFreeRidesLeft();

            freeRidesLeft
                    .setText(freeRidesRemaining > 0 ? getResources().getString(R.string.free_rides_left) + " "
                            + freeRidesRemaining : getResources().getString(R.string.free_rides_left) + " 0");
            freeRidesLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 1 when no preferences are available. A stored negative value, or a missing key that
     * defaults to -1, is reseeded and saved. The seed is MAX_FREE_RIDES minus the last track id
     * when that is positive; for example, a last id of 3 leaves MAX_FREE_RIDES − 3. When the last
     * id is at or above MAX_FREE_RIDES, the seed is the full MAX_FREE_RIDES. So a debug decrement
     * below zero gets reseeded on the next read.
     */
    private long getFreeRidesLeft() {
        long freeRidesRemaining = 1;
        if (sharedPreferences != null) {

            freeRidesRemaining = sharedPreferences.getLong(getString(R.string.free_rides_remaining), -1);
            if (freeRidesRemaining < 0) {
                if (Constants.MAX_FREE_RIDES - providerUtils.getLastTrackId() > 0) {
                    freeRidesRemaining = Constants.MAX_FREE_RIDES - providerUtils.getLastTrackId();
                } else {
                    freeRidesRemaining = Constants.MAX_FREE_RIDES;
                }
                sharedPreferences.edit().putLong(getString(R.string.free_rides_remaining), freeRidesRemaining).commit();
            }
        }
        return freeRidesRemaining;
    }

    /**
     * Chooses between two theme attributes depending on isRecording. resolveAttribute is called
     * with resolveRefs false, so typedValue.data holds the drawable resource id that is passed to
     * setBackgroundResource. setUpDashboardLayout must have run first.
     */
    public void setStartNewTrackButton() {
        final TypedValue typedValue = new TypedValue();
        int drawableId;
        if (isRecording()) {
            getTheme().resolveAttribute(R.attr.theme_drawable_dashboard_running_button, typedValue, false);
            drawableId = typedValue.data;
            startBtn.setBackgroundResource(drawableId);
            startTxt.setText(R.string.ride_recording);
        } else {
            getTheme().resolveAttribute(R.attr.theme_drawable_dashboard_start_button, typedValue, false);
            drawableId = typedValue.data;
            startBtn.setBackgroundResource(drawableId);
            startTxt.setText(R.string.start_new_track);
        }
    }

    private void displayUpgradeActivity() {
        startActivity(new Intent(this, OfferUpgradeActivity.class));

    }

    /**
     * When not recording, a free variant with no rides left opens the upgrade screen; otherwise a
     * recording starts. While recording, it instead opens RunningTabs for the recording track and
     * marks that track as selected.
     */
    public void onStartNewTrackClick(View view) {

        if (!isRecording()) {
            Log.i("Velodroid", "Start new track was clicked");
            if (getResources().getInteger(R.integer.variant) == Constants.PLAY_FREE) {
                if (getFreeRidesLeft() <= 0) {
                    displayUpgradeActivity();
                } else {
                    startRecording();
                    // The counter drops as soon as startRecording returns, whether the track
                    // begins at once or only after the service binds.
                    sharedPreferences.edit()
                            .putLong(getString(R.string.free_rides_remaining), getFreeRidesLeft() - 1).commit();
                    updateFreeRidesLeftText();
                }
            } else {
                startRecording();
            }
        } else {
            Intent myIntent = new Intent(this, RunningTabs.class);
            // The extra carries the current field value, which onSharedPreferenceChanged keeps in
            // step with the stored recording id.
            myIntent.putExtra("trackid", recordingTrackId);
            setSelectedTrackId(recordingTrackId);

            startActivity(myIntent);
        }
    }

    public void onViewTrackHistoryClick(View view) {
        final Intent startIntent = new Intent(this, RidesList.class);
        startActivityForResult(startIntent, 3);
    }

    public void onViewStatsClick(View view) {
        startActivity(new Intent(this, Statistics.class));
    }

    public void onIntervalsClick(View view) {
        startActivity(new Intent(this, IntervalSettings.class));
    }

    /**
     * Both dialog callbacks hand off to DialogManager; the single-argument form passes null
     * arguments.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args) {
        return dialogManager.onCreateDialog(dialogId, args);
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
     * After base handling, this refreshes the cached selected id, recording id or units flag when
     * its key changed and ignores other keys. A null key skips every comparison.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (Constants.DEBUG)
            Log.d("Velodroid", "GrioApp - onsharedpref changed");
        if (key != null) {
            if (key.equals(getString(R.string.selected_track_key))) {
                selectedTrackId = sharedPreferences.getLong(getString(R.string.selected_track_key), -1);
            }
            if (key.equals(getString(R.string.recording_track_key))) {
                recordingTrackId = sharedPreferences.getLong(getString(R.string.recording_track_key), -1);
                if (Constants.DEBUG)
                    Log.d("Velodroid", "velodroid.onShared Changing RecordingTrack:"
                            + getSharedPreferences("VelodroidSettings", MODE_PRIVATE).getLong(
                            getString(R.string.recording_track_key), -1));
            }
            if (key.equals(getString(R.string.metric_units_key))) {
                metricUnits = sharedPreferences.getBoolean(getString(R.string.metric_units_key),
                        getResources().getBoolean(R.bool.default_units_preference));
            }
        }
        if (Constants.DEBUG)
            Log.d("Velodroid", "velodroid.onSharedPred - RecordingTrack:"
                    + getSharedPreferences("VelodroidSettings", MODE_PRIVATE).getLong(
                    getString(R.string.recording_track_key), -1));
    }

    /**
     * These implement ProgressIndicator by forwarding to DialogManager; clearing sets an empty
     * message.
     */
    public void setProgressMessage(int id) {
        dialogManager.setProgressMessage(getString(id));
    }

    public void clearProgressMessage() {
        dialogManager.setProgressMessage("");
    }

    public void setProgressValue(int progress) {
        dialogManager.setProgressValue(progress);
    }

    /**
     * Asks the service for a new track id, reports an analytics event when a tracker exists,
     * stores the id as selected, redraws the button and opens RunningTabs. On
     * IllegalStateException the existing recordingTrackId is selected and the recording toast is
     * shown, but RunningTabs is not opened. On RemoteException only an error toast is shown and
     * the id fields are left unchanged.
     */
    @Override
    protected void startRecordingNewTrack(ITrackRecordingService trackRecordingService) {
        try {
            recordingTrackId = trackRecordingService.startNewTrack();
            if (tracker != null) {
                tracker.sendEvent(getString(R.string.ga_category_ride), getString(R.string.ga_action_start_ride),
                        getString(R.string.ga_action_start_ride), recordingTrackId);
            }
            setSelectedTrackId(recordingTrackId);
            setStartNewTrackButton();
            if (Constants.DEBUG)
                Log.d("Velodroid", "RecordingNewTrack id:" + recordingTrackId);
            Toast.makeText(this, getString(R.string.status_now_recording), Toast.LENGTH_SHORT).show();
            final Intent startIntent = new Intent(this, RunningTabs.class);
            startActivity(startIntent);
        } catch (IllegalStateException e) {
            if (Constants.DEBUG)
                Log.d("Velodroid", "IllegalStateException: RecordingNewTrack id:" + recordingTrackId);
            setSelectedTrackId(recordingTrackId);
            Toast.makeText(this, getString(R.string.status_now_recording), Toast.LENGTH_SHORT).show();

        } catch (RemoteException e) {
            Toast.makeText(this, getString(R.string.error_unable_to_start_recording), Toast.LENGTH_SHORT).show();
            Log.w("Velodroid", "Unable to start recording.", e);
        }

    }

    /**
     * With a service that is still valid, the track starts immediately. Otherwise the service is
     * started, startNewTrackRequested is set, and a bind is attempted, leaving the new track to be
     * started after binding. A RemoteException from isStillValid is logged and nothing starts.
     */
    public void startRecording() {
        try {
            if (trackRecordingService != null && trackRecordingService.isStillValid()) {
                if (Constants.DEBUG)
                    Log.d("Velodroid", "startRecording with existing track recording service");
                startRecordingNewTrack(trackRecordingService);
            } else {
                if (Constants.DEBUG)
                    Log.d("Velodroid", "startRecording with no existing service");
                Intent startIntent = new Intent(this, TrackRecordingService.class);
                startService(startIntent);
                startNewTrackRequested = true;
                tryBindTrackRecordingService();
            }
        } catch (RemoteException e) {
            Log.e("Velodroid", "RemoteException when starting service", e);
        }
    }

    /**
     * Only the preference is written here; the selectedTrackId field is updated only by
     * onSharedPreferenceChanged.
     */
    public void setSelectedTrackId(long trackId) {
        sharedPreferences.edit().putLong(getString(R.string.selected_track_key), trackId).commit();
    }

}
