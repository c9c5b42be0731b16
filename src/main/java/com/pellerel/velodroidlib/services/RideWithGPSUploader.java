/*
 * Uploads one recorded track to the RideWithGPS trips endpoint in the background and tells the
 * user the outcome. onHandleIntent reads the stored email and password and opens the settings
 * screen instead of uploading when either is missing. startUpload shows an ongoing notification
 * and has a track writer produce an RWGPS-format file in a temporary external directory. When
 * writing succeeds, a new thread streams that file to the server through sendData, which stores
 * the parsed JSON reply and an error flag in fields. doToasting then runs on the main thread and
 * reads those fields to save the returned trip id on the track or show the failure.
 */
package com.pellerel.velodroidlib.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.Dashboard;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.RideWithGpsSettings;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.io.RwgpsTrackWriter;
import com.pellerel.velodroidlib.io.TrackWriter;
import com.pellerel.velodroidlib.io.TrackWriterFactory;
import com.pellerel.velodroidlib.utils.FileUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class RideWithGPSUploader extends IntentService {
	/**
	 * Used by notify in startUpload and by both cancel calls, so all of them address the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 2340987;
	private NotificationManager mNotificationManager;
	private String username = null;
	private String password = null;
    /**
     * Set when credentials are missing so the upload is skipped; nothing in this class sets it
     * back to false.
     */
    private boolean dontSendData = false;
    private String responseCode;
    /**
     * Written on the upload thread by sendData and read on the main thread by doToasting; stays
     * null if the request fails before a reply is parsed.
     */
    private JSONObject response;
    /**
     * Set true by sendData on any exception, and false only after a reply has been parsed as JSON.
     */
    private boolean errorInComms;
    MyTracksProviderUtils providerUtils;
    long trackId;
    
    /**
     * Created during construction, so it posts to the thread that built the service, the main
     * thread, which lets toasts and notification changes leave the worker threads.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            mNotificationManager.cancel(NOTIFICATION_ID);
            doToasting();
        }
    };
    

	public RideWithGPSUploader() {
		super("RideWithGPSUploader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(Constants.DEBUG) Log.d("Velodroid","starting service.constructor");
		
		SharedPreferences prefs = getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
		// With no preferences object there are no credentials to read, so the settings screen is
		// opened instead of uploading.
		if(prefs == null) {
			//Ask user to set up password/email in prefs.
			Intent settingsIntent = new Intent(this, RideWithGpsSettings.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.putExtra("waitingonridewithgpsprefs",true);
            settingsIntent.putExtra("com.pellerel.showRideWithGPSSettings",true);
            settingsIntent.putExtra("com.pellerel.velodroid.ridewithgps.trackId",intent.getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1));
            startActivity(settingsIntent);
            dontSendData = true;
		} else {
			try {
				password = prefs.getString(this.getString(R.string.rwgps_password_key), null);
				username = prefs.getString(this.getString(R.string.rwgps_email_key), null);
				// The email is checked before the password, so the settings screen opens only once
				// even when both are missing.
				if ((username == null || username.length() == 0)) {
					//Ask user to set up password/email in prefs.
					Intent settingsIntent = new Intent(this, RideWithGpsSettings.class);
		            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            settingsIntent.putExtra("com.pellerel.showRideWithGPSSettings",true);
		            settingsIntent.putExtra("waitingonridewithgpsprefs",true);
		            // The track id goes to the settings screen as given, or as -1 when the
		            // launching intent has none.
		            settingsIntent.putExtra("com.pellerel.velodroid.ridewithgps.trackId",intent.getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1));
		            startActivity(settingsIntent);
		            dontSendData = true;
				} else if((password == null || password.length() == 0)) {
		          //Ask user to set up password/email in prefs.
					Intent settingsIntent = new Intent(this, RideWithGpsSettings.class);
		            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            settingsIntent.putExtra("com.pellerel.showRideWithGPSSettings",true);
		            settingsIntent.putExtra("waitingonridewithgpsprefs",true);
		            settingsIntent.putExtra("com.pellerel.velodroid.ridewithgps.trackId",intent.getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1));
		            startActivity(settingsIntent);
		            dontSendData = true;
				}
	
			} catch (Exception e) {
				Log.e("Velodroid", "Could not decrypt password", e);
			}
		}
		
		// -1 when the extra is absent; the id is read even when the upload is skipped.
		trackId = intent.getLongExtra("com.pellerel.velodroid.ridewithgps.trackId", -1);
		providerUtils = MyTracksProviderUtils.Factory.get(this);
		if(Constants.DEBUG) Log.d("Velodroid","Upload with trackId:" + trackId);
		
		if(!dontSendData) {
			//Set the Shared Preference to -1 to indicate that we are not finished.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(this.getString(R.string.rwgps_uploader_updated_track_key), -1);
			editor.commit();
			
			//Start the upload
			startUpload();
		}
	}
	
	private void startUpload() {
		if(Constants.DEBUG) Log.d("Velodroid","Starting Upload from RideWithGPS Uploader");
		
		//Put up a Notification
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.status_bar_upload;
		CharSequence tickerText = getString(R.string.status_uploading_rwgps);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = getString(R.string.status_uploading_rwgps);
		Intent notificationIntent = new Intent(this, Dashboard.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		
		mNotificationManager.notify(
                NOTIFICATION_ID,
                notification);
		
		//Write the file to the file system for later uploading.
		String extension = TrackWriterFactory.TrackFileFormat.RWGPS.getExtension();
		// The RWGPS format is requested here because the cast below expects getWriter to return a
		// RwgpsTrackWriter.
		TrackWriter writer = TrackWriterFactory.newWriter(this, providerUtils, trackId, TrackWriterFactory.TrackFileFormat.RWGPS);
		FileUtils fileUtils = new FileUtils();
		String dirName = fileUtils.buildExternalDirectoryPath(extension, "tmp");
		File dir = new File(dirName);

		writer.setDirectory(dir);
		RwgpsTrackWriter rwgpsWriter = (RwgpsTrackWriter) writer.getWriter();
		// The stored credentials are handed to the writer before writeTrack runs.
		rwgpsWriter.setRWGPSUsername(username);
		rwgpsWriter.setRWGPSPassword(password);
				
		// Runs once writing finishes: a failed write shows the writer's error message through the
		// main-thread handler, and a successful one uploads on a new thread so the network call
		// stays off the caller's thread.
		writer.setOnCompletion(new Runnable() {
			final Runnable mDisplayError = new Runnable() {
				public void run() {
		            mNotificationManager.cancel(NOTIFICATION_ID);
					Toast.makeText(getApplicationContext(), writer.getErrorMessage(),
							Toast.LENGTH_LONG).show();
				}
			};

			@Override
			public void run() {
				if (!writer.wasSuccess()) {
					mHandler.post(mDisplayError);
				} else {
					Thread thread = new Thread() {
						public void run() {
							sendData(writer);
							mHandler.post(mUpdateResults);
						}
					};
					thread.start();
				}
			}

		});
		
		// Starts writing; the completion callback set above decides what happens next.
		writer.writeTrack();
	}

	private void doToasting() {
		
		// errorInComms covers exceptions thrown in sendData, and a null response covers a sendData
		// run that never got as far as parsing a reply.
		if(errorInComms || response == null) {
			Toast.makeText(getApplicationContext(),getString(R.string.rwgps_upload_failed), Toast.LENGTH_LONG).show();
		} else {
			try {
				// Only probes for the key: a reply without "trip" throws JSONException and falls
				// through to the error handling below.
				response.get("trip");
				
				Track track = providerUtils.getTrack(trackId);
				// For a reply such as {"trip":{"id":123}}, 123 is stored on the track as its
				// RideWithGPS trip id.
				track.setRwgpsTripId(response.getJSONObject("trip").getLong("id"));
				providerUtils.updateTrack(track);
				
				if(Constants.DEBUG) Log.d("Velodroid","RWGPS Trip Id Saved: " + track.getRwgpsTripId() );
				
				SharedPreferences prefs = getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				// Replaces the -1 set before the upload, marking which track now has a trip id.
				editor.putLong(this.getString(R.string.rwgps_uploader_updated_track_key), trackId);
				editor.commit();
				
				Toast.makeText(getApplicationContext(),getString(R.string.rwgps_upload_success), Toast.LENGTH_LONG).show();
	
			} catch (JSONException e) {
				//if the response contains "trip" then this will not throw an exception
		
				try {
					// Probes for an "error" key; if it is also absent, the inner catch reports an
					// unknown error.
					response.get("error");
					//If it did not throw an exception then this contains the error message
					Toast.makeText(getApplicationContext(),getString(R.string.rwgps_upload_failed) + "\n Response: " + response.getString("error"), Toast.LENGTH_LONG).show();
					
					//Tell Google about it
					Tracker myTracker = EasyTracker.getTracker();
					myTracker.sendException(response.getString("error"),false);
				} catch (JSONException e1) {
					if(Constants.DEBUG) Log.d("Velodroid","RWGPS response contained neither error nor trip");
					
					//Tell Google about it
					EasyTracker.getTracker().sendException("RWGPSUploadUnknownError",false);
				}
			}
		}
	}

	private void sendData(final TrackWriter writer) {
		if(Constants.DEBUG) Log.d("Velodroid","RUNNING");
		
		HttpURLConnection urlconn = null;
		
		// The uploaded file goes to the trips.json path under the configured base URL.
		String uploadUrl = Constants.rwgpsUrl() + "/trips.json";
		
		try {
		    final URL url = new URL(uploadUrl);

		    urlconn = (HttpURLConnection) url.openConnection();			
			urlconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlconn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
			urlconn.setRequestProperty("Accept-Language", "en-GB,en;q=0.8,en-US;q=0.6,sv;q=0.4");
			urlconn.setRequestProperty("accept", "*/*");
			
			//Get the size of the File.
			FileBody fileBody = new FileBody(new File(writer.getAbsolutePath()));
			// The header carries the file's length in bytes, read through FileBody.
			urlconn.setRequestProperty("Content-length", Long.toString(fileBody.getContentLength())); 
			
			if(Constants.DEBUG) Log.d("Velodroid","starting run after writing track");
			
			// Connect timeout of 10000 ms, which is 10 seconds.
			urlconn.setConnectTimeout(10000);

			// The request method is left at its default on purpose.
			urlconn.setDoOutput(true);
			
			OutputStreamWriter wr = new OutputStreamWriter( urlconn.getOutputStream( ), "UTF-8" );
			// The file is copied into the request body 256 characters at a time.
			char[] buffer = new char [256];
			
			InputStreamReader in = new InputStreamReader(new FileInputStream(writer.getAbsolutePath()), "UTF-8");
			
			try {
				for (int numRead; (numRead = in.read(buffer)) != -1; )
					wr.write(buffer, 0, numRead);
			} finally {
				// The file reader is closed even if writing to the connection throws; wr is closed
				// afterwards so the body is flushed before the reply is read.
				in.close();
			}
			wr.close();
			
			// Reading the input stream completes the request; a body that is not valid JSON throws
			// JSONException, which the catch below records as a comms error.
			response = new JSONObject(convertStreamToString(urlconn.getInputStream()));
			if(Constants.DEBUG) Log.d("Velodroid","Response:" + response);
			
			// Cleared here so a reply that parsed counts as a success for doToasting.
			errorInComms = false; //if we get this far we have not had an error
			
			if(Constants.DEBUG) Log.d("Velodroid","Response" + urlconn.getResponseCode());
			
			//Record the Response Code in Analytics
			Tracker myTracker = EasyTracker.getTracker();
			// The label carries the HTTP status, for example "HTTP RC 200".
			myTracker.sendEvent(getString(R.string.ga_category_internet),getString(R.string.ga_action_upload_to_rwgps),"HTTP RC " + urlconn.getResponseCode(),1L);
		} catch (Exception e) {
			Log.d("Velodroid", e.toString(), e);
			errorInComms = true;
			
			//Tell Google about it
			EasyTracker.getTracker().sendException("RWGPSUploadCommsError",false);
		}  finally {
			// The connection is released whether the upload succeeded or threw.
			if(urlconn != null) urlconn.disconnect();
		}
	}

	private String convertStreamToString(InputStream is) {
		// The "\\A" delimiter matches only the start of input, so the whole stream comes back as
		// one token; an empty stream makes next() throw, and sendData's catch records that as a
		// comms error.
		return new Scanner(is).useDelimiter("\\A").next();
	}

	
}
