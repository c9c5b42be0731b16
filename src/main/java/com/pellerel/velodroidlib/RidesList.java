/*
 * Lists the saved rides in a fragment and runs the actions offered for each one: open, share, send
 * as a file, upload to RideWithGPS, open the upload online, fix elevations and delete. The list
 * callbacks turn a row position into an id through the cached tracks list and store it in trackId,
 * which every action and both option dialogs then read, so the id must be set before a dialog is
 * shown. The preferences file "VelodroidSettings" feeds the unit choice and the recording ride,
 * and some of its changes rebuild the list. The ride list is loaded again on create, on resume and
 * after a delete.
 */
package com.pellerel.velodroidlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.io.TrackWriter;
import com.pellerel.velodroidlib.io.TrackWriterFactory;
import com.pellerel.velodroidlib.services.ElevationFixer;
import com.pellerel.velodroidlib.services.RideWithGPSUploader;
import com.pellerel.velodroidlib.utils.FileUtils;
import com.pellerel.velodroidlib.utils.RideDescriptionGeneratorFactory;
import com.pellerel.velodroidlib.utils.ShareHelper;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.List;

public class RidesList extends VelodroidActivity implements SharedPreferences.OnSharedPreferenceChangeListener, MyRidesListFragment.OnRideListItemSelectedListener {

	/**
	 * Dialog manager for resources related to the track list.
	 */
	private DialogManager dialogManager;

	/**
	 * Utilities to deal with the database.
	 */
	private MyTracksProviderUtils providerUtils;

	/**
	 * Identifier for the selected track.
	 */
	private long trackId = -1;
	/**
	 * Id of the ride being recorded, checked in deleteTrack so that ride cannot be removed.
	 */
	private long recordingTrackId = -1;
	/**
	 * Passed to the ride description generator when sharing; a change of the units preference also
	 * rebuilds the list.
	 */
	private boolean metricUnits = true;
	
	/**
	 * Row positions from the list fragment index into this list, so it has to match the rows on
	 * screen.
	 */
	private List<Track> tracks;
	
	/**
	 * Replaced by a new fragment on every updateTabs call.
	 */
	private MyRidesListFragment rideListFragment;
	
	/**
	 * Opened in onCreate and used to register this activity as a preference listener.
	 */
	SharedPreferences preferences;
	
	/**
	 * Shows the write-progress dialog while the file is written; the completion runnable dismisses it whatever the
	 * outcome. On success the file is written under an external "tmp" directory named after the
	 * format's extension, then offered through a send chooser.
	 */
	public void sendTrack(long trackId, TrackWriterFactory.TrackFileFormat fileFormat) {
        dialogManager.showDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
        // The format decides both the writer and the file extension, which is also the name of the
        // directory the file goes in.
        final TrackWriter writer = TrackWriterFactory.newWriter(this, providerUtils, trackId, fileFormat);
        FileUtils fileUtils = new FileUtils();
        String extension = fileFormat.getExtension();
        String dirName = fileUtils.buildExternalDirectoryPath(extension, "tmp");
        File dir = new File(dirName);
        writer.setDirectory(dir);
        // The write runs asynchronously, so this runnable is the only place the result is known
        // and the progress dialog can be closed.
        writer.setOnCompletion(new Runnable() {
        	
            @Override
            public void run() {
                dialogManager.dismissDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
                if (!writer.wasSuccess()) {
                  //Handle error
                  dialogManager.showMessageDialog(writer.getErrorMessage(), writer.wasSuccess());
                } else {
                	 final Intent intent = new Intent(Intent.ACTION_SEND);
                     // Uses the trackId parameter captured by the runnable, not the field, so a
                     // selection changed during the write does not alter the subject.
                     intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name).toString() + " "
                         + getResources().getText(R.string.send_track_subject).toString() + ": "
                         + providerUtils.getTrack(trackId).getName());
                     //TODO: Put some useful info here...
                     intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.send_track_body_format).toString());
                    
                     intent.setType(fileFormat.getMimeType());
                     // The attachment is the file URI of the written file, so the receiving app
                     // reads it from external storage.
                     final Uri uri = Uri.fromFile(new File(writer.getAbsolutePath()));
                     intent.putExtra(Intent.EXTRA_STREAM, uri);
                     startActivity(Intent.createChooser(intent, 
                         getResources().getText(R.string.send_track).toString()));
                }
            }
        });
        // Returns at once; nothing after this line may assume the file exists.
        writer.writeTrackAsync();
      }


	private void shareTrack() {
		if (getTracker() != null) {
			getTracker().sendEvent(getString(R.string.ga_category_internet), getString(R.string.ga_action_share), getString(R.string.ga_action_share), 1L);
		}
		// Reads the trackId field, so a caller must set it first; the name and the description
		// both come from fresh provider lookups.
		ShareHelper sh = new ShareHelper(this, 
				providerUtils.getTrack(trackId).getName(), 
				RideDescriptionGeneratorFactory.getGenerator().
					getRideDescriptionForTwitter(providerUtils.getTrack(trackId), metricUnits, this), providerUtils, trackId);
		sh.share();
	}
	
	/**
	 * Unlike sendTrack, no directory is set, and the message dialog is shown for success and
	 * failure alike, carrying the writer's error message and success flag.
	 */
	public void saveTrack(long trackId, TrackWriterFactory.TrackFileFormat fileType) {
        dialogManager.showDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
        final TrackWriter writer = TrackWriterFactory.newWriter(this, providerUtils, trackId, fileType);
        writer.setOnCompletion(new Runnable() {
        	
            @Override
            public void run() {
                dialogManager.dismissDialogSafely(DialogManager.DIALOG_WRITE_PROGRESS);
                dialogManager.showMessageDialog(
                        writer.getErrorMessage(), writer.wasSuccess());
            }
        });
        writer.writeTrackAsync();
      }
	
	private void sendToRWGPS() {
		if (getTracker() != null) {
			getTracker().sendEvent(
					getString(R.string.ga_category_internet),
					getString(R.string.ga_action_upload_to_rwgps),
					getString(R.string.ga_action_upload_to_rwgps), 1L);
		}
		Intent i = new Intent(RidesList.this, RideWithGPSUploader.class);
		// The uploader service reads the ride id from this extra key, so both sides must use the
		// same string.
		i.putExtra("com.pellerel.velodroid.ridewithgps.trackId", trackId);
		startService(i);
	}

	/*
	 * Dialogs and menus
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
    	// Managed dialogs are created by DialogManager; the one-argument form passes a null bundle
    	// on to it.
    	return dialogManager.onCreateDialog(id, bundle);
    }
	
	@Override
	  protected Dialog onCreateDialog(int id) {
		  return dialogManager.onCreateDialog(id, null);
	  }

	@Override
	  protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    // Runs after super so DialogManager can update a dialog each time it is shown.
	    dialogManager.onPrepareDialog(id, dialog);
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ride_list_activity);		
		
		// Created first because sendTrack, saveTrack and the dialog callbacks use it.
		dialogManager = new DialogManager(this);
		providerUtils = MyTracksProviderUtils.Factory.get(this);
		
		// Loaded before updateTabs so positions coming back from the new fragment can be resolved.
		tracks = providerUtils.getAllTracksOrderedByTime();
		
		// setSelectedTrackId writes to this same file name.
		preferences = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
		
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		// Falls back to the default from resources when the user has not chosen units.
		metricUnits = preferences.getBoolean(
				getString(R.string.metric_units_key), getResources().getBoolean(
						R.bool.default_units_preference));
		recordingTrackId = preferences.getLong(getString(R.string.recording_track_key), -1);
		// A dialog that the framework restores after a rotation reads the selected ride again.
		if (savedInstanceState != null) trackId = savedInstanceState.getLong("trackId", -1);
		
		// Builds the list fragment for the first time.
		updateTabs();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the selection after a rotation.
		outState.putLong("trackId", trackId);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The superclass also handles the change before this class reacts to its own keys.
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// A null key is ignored, so no branch runs.
		if (key != null) {
			if (key.equals(getString(R.string.metric_units_key))) {
				metricUnits = sharedPreferences.getBoolean(
						getString(R.string.metric_units_key),
						getResources().getBoolean(
								R.bool.default_units_preference));
				// The list is rebuilt so distances and speeds show in the new units.
				updateTabs();
			} else if (key.equals(getString(R.string.recording_track_key))) {
				// -1 means nothing is recording. onCreate reads it first; this follows changes.
				recordingTrackId = sharedPreferences.getLong(
						getString(R.string.recording_track_key),
						-1L);
			} else if (key.equals(getString(R.string.rwgps_uploader_updated_track_key))) {
				// The id is only logged; the list is rebuilt so the uploaded ride shows its new
				// state.
				long updatedTrack = sharedPreferences.getLong(
						getString(R.string.rwgps_uploader_updated_track_key),
						-1L);
				if (Constants.DEBUG) Log.d("Velodroid", "RidesList: Rwgps Uploader Notification Seen: " + updatedTrack);
				updateTabs();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//If we return to the activity, then we may have had a track
		//title change, or even a track deletion.
		tracks = providerUtils.getAllTracksOrderedByTime();
		// Rebuilt after reloading tracks so rows and positions match again.
		updateTabs();
	}

	/**
	 * Sets the specified track as the selected track.
	 * 
	 * @param trackId
	 *            the id of the track to select
	 */
	public void setSelectedTrackId(long trackId) {
		// commit writes synchronously, so the selection is stored before any option starts another
		// screen.
		SharedPreferences settings = getSharedPreferences("VelodroidSettings", MODE_PRIVATE);
		settings.edit()
			.putLong(getString(R.string.selected_track_key), trackId)
			.commit();
	}

	@Override
	public void onMoreSelected(int position) {
		// Must be set before the dialog shows, since RideOptionsDialog reads trackId while it
		// builds its title and handler.
		trackId = tracks.get(position).getId();
		new RideOptionsDialog().show(getSupportFragmentManager(), "rideoption");
	}

	@Override
	public void onShareRide(int position) {
		trackId = tracks.get(position).getId();
		
		shareTrack();
	}
	
	@Override
	public void onFixElevations(int position) {
		trackId = tracks.get(position).getId();
		fixElevations();
	}
	
	private void fixElevations() {
		if (getTracker() != null) {
			getTracker().sendEvent(getString(R.string.ga_category_internet), getString(R.string.ga_action_fix_elevations), getString(R.string.ga_action_fix_elevations), 1L);
		}
		Intent i = new Intent(RidesList.this, ElevationFixer.class);
		i.putExtra("ElevationFixer.TrackID", trackId);
		startService(i);
	}
	
	@Override
	public void onUploadToRwgps(int position) {
		trackId = tracks.get(position).getId();
		sendToRWGPS();
	}
	
	@Override 
	public void onOpenWithRwgps(int position) {
		if (Constants.DEBUG) Log.d("Velodroid", "RidesList: Trying to Open Ride in RWGPS");
		// Reads the ride again from the provider rather than the cached list entry, so a trip id
		// stored after the list was loaded is seen; a deleted ride gives null and nothing happens.
		Track track = providerUtils.getTrack(tracks.get(position).getId());
		if (track == null) return;
		
		if (track.getRwgpsTripId() != -1) {
			if (Constants.DEBUG) Log.d("Velodroid", "RWGPS id is: " + track.getRwgpsTripId());
			if (getTracker() != null) {
				getTracker().sendEvent(getString(R.string.ga_category_internet), getString(R.string.ga_action_go_to_rwgps), getString(R.string.ga_action_open_with_rwgps), 0L);
			}
			startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://ridewithgps.com/trips/" + track.getRwgpsTripId())));
		}
	}

	/**
	 * The dialog with the options for the selected ride. It is static, and reaches the list
	 * through getActivity(), so that the framework can create it again after a rotation.
	 */
	public static class RideOptionsDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The cast means this fragment may only be shown by a RidesList.
			final RidesList list = (RidesList) getActivity();
			// When the selected track has been deleted, no options are built and the fragment is
			// dismissed.
			if (list.providerUtils.getTrack(list.trackId) != null) {
				// Use the Builder class for convenient dialog construction
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The option index handed to handleDialogSelection follows the order of
				// R.array.tracklist_dialog_options.
				builder.setTitle(list.providerUtils.getTrack(list.trackId).getName())
				        .setItems(R.array.tracklist_dialog_options, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	list.handleDialogSelection(which);
				            }
				        });
				// Create the AlertDialog object and return it
				return builder.create();
			} else {
				// Dismissed at once; the base dialog returned here is never filled with options.
				dismiss();
				return super.onCreateDialog(savedInstanceState);
			}
		}
	}
	
	/**
	 * Asks for a file format to attach; the chosen index goes to handleSendDialogSelection, which
	 * sends the ride in trackId.
	 */
	public static class SendOptionsDialog extends SherlockDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			final RidesList list = (RidesList) getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.tracklist_share_track_with_attachment))
			        .setItems(R.array.tracklist_send_dialog_options, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	list.handleSendDialogSelection(which);
			            }
			        });
			// Create the AlertDialog object and return it
			return builder.create();
		}
		
	}
	
	/**
	 * Deletes only after confirmation. The ride being recorded is not deleted; a warning shows
	 * instead.
	 */
	public void deleteTrack(final long trackId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.track_will_be_permanently_deleted));
        builder.setTitle(getString(R.string.are_you_sure_question));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(
            getString(android.R.string.yes),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Checked when the user confirms rather than when the dialog opens, so a recording
                // started meanwhile is also protected.
                if (trackId == recordingTrackId) {
                	Toast.makeText(RidesList.this, R.string.ride_in_progress_warning, Toast.LENGTH_SHORT).show();
                	return;
                }
                // The list is reloaded and rebuilt straight after, so no row keeps pointing at the
                // deleted ride.
                providerUtils.deleteTrack(trackId);
                tracks = providerUtils.getAllTracksOrderedByTime();
                updateTabs();
              }
            });
        builder.setNegativeButton(
            getString(android.R.string.no),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Handles the selections of the ride options dialog.
	 * 
	 * @param which
	 *            the index of the selected option
	 */
	private boolean handleDialogSelection(int which) {
		// Option 2 (delete) returns false; options 0 and 1 and any other index return true.
		boolean result = true;

		// Every option stores the ride as the selected track first, including delete.
		setSelectedTrackId(trackId);
		switch (which) {
			case 0:
				// Opens the ride screen, passing the id under the "trackid" extra.
				Intent newIntent = new Intent(this, RunningTabs.class);
				newIntent.putExtra("trackid", trackId);
				startActivity(newIntent);
				break;
			case 1:
				// A second dialog; it reads trackId when an item is picked, so the selection must
				// not change in between.
				SendOptionsDialog d = new SendOptionsDialog();
				d.show(getSupportFragmentManager(), "sendoptions");
				break;
			case 2:
				//Delete
				result = false;
				// Only asks for confirmation; the delete itself happens in the dialog's positive
				// button.
				deleteTrack(trackId);
				break;
			default:
				break;
		}
		return result;
	}
	
	private boolean handleSendDialogSelection(int id) {
		boolean result = false;

		// Compare the selected menu item with the menu options.
        switch (id) {
            // Email GPX Option.
            case 0:
            	// Indices 0 to 3 map to GPX, CSV, TCX and KML and must follow the order of
            	// R.array.tracklist_send_dialog_options; any other index only returns true.
            	sendTrack(trackId, TrackWriterFactory.TrackFileFormat.GPX);
                break;
            case 1:
            	if (Constants.DEBUG) Log.d("Velodroid", "SHOULD BE WRITING A GPX");
            	sendTrack(trackId, TrackWriterFactory.TrackFileFormat.CSV);
            	break;
            case 2:
            	sendTrack(trackId, TrackWriterFactory.TrackFileFormat.TCX);
            	break;
            case 3: 
            	sendTrack(trackId, TrackWriterFactory.TrackFileFormat.KML);
            	break;
            default:
            	result = true;
            	break;
        }
        return result;
	}
	
	public String getMonth(int month) {
	    // month is a zero-based index into the month names of the default locale, so 0 gives
	    // "JANUARY" in an English locale; a negative index or one past the array throws
	    // ArrayIndexOutOfBoundsException.
	    return new DateFormatSymbols().getMonths()[month].toUpperCase();
	}

	/**
	 * Updates the tabs. The best way to do this is probably to listen to updates
	 * from MyTracksProviderUtils.
	 */
	private void updateTabs() {
		try {
		
		// A new fragment replaces the old one rather than refreshing it, so the list is rebuilt
		// from scratch.
		rideListFragment = new MyRidesListFragment();

		// commitAllowingStateLoss lets this run from preference callbacks after the state has been
		// saved, where commit would throw IllegalStateException.
		getSupportFragmentManager().beginTransaction().replace(R.id.layout_list_container, rideListFragment).commitAllowingStateLoss();
		} catch (Exception e) {
		    // Any failure is only logged; the old list stays on screen.
		    Log.e("Velodroid","Velodroid RidesList, updateTabs, Not Good" );
		    Log.e("Velodroid",e.toString() + e.getMessage());
		}

	}

	@Override
	public void onRideListItemSelected(int position) {
		// The id is always stored, even when the ride is not opened.
		trackId = tracks.get(position).getId();
		// While isRecording() reports true a tap only changes the selection and opens no screen.
		if (!isRecording()) {
			// Same key and file as setSelectedTrackId, so the ride screen finds the tapped ride as
			// the selected track.
			preferences
				.edit()
				.putLong(getString(R.string.selected_track_key), trackId)
				.commit();
			
			//Set up intent
			Intent newIntent = new Intent(this, RunningTabs.class);
			newIntent.putExtra("trackid", trackId);
			startActivity(newIntent);
		}
	}

}
