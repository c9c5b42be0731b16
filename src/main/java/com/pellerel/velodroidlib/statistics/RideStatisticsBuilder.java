/*
 * Turns a stream of GPS fixes into running ride statistics held in one RideStatistics record.
 * Callers pass fixes to addLocation between resumeAt and pauseAt. Each moving fix adds distance,
 * moving time, smoothed speed, bounds and elevation, while a stationary fix only advances the last
 * location. Elevation uses two rolling buffers: GPS altitude weighted by accuracy, and ground
 * heights fetched in a background task for three points along the bearing, which also give the
 * grade. The task's main-thread callback writes into the same buffers and fields and records
 * network availability in shared preferences.
 */
package com.pellerel.velodroidlib.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideStatisticsBuilder {
	
	private SharedPreferences.Editor editor = null;
	private SharedPreferences preferences = null;
	private Context context = null;
	
	private final RideStatistics data;
	
	/**
	 * Stays true until the web and GPS elevation buffers are both full; while it is true the
	 * reported elevation is the latest single sample and no gain is accumulated.
	 */
	private boolean initElevationInProgress = true;
	/**
	 * Set to 1 after a lookup gives a usable centre height and to 0 after a lookup returns null;
	 * copied into the statistics on each live elevation update.
	 */
	private int network_elevation = 0;
	/**
	 * Starts true so that the resumeAt call in a constructor takes effect; addLocation rejects
	 * fixes while it is true.
	 */
	private boolean paused = true;
	private final DoubleBuffer speedBuffer = new DoubleBuffer(25, 0.5, false);
	private final DoubleBuffer gpsElevationBuffer = new DoubleBuffer(25, .05, false);
	private final DoubleBuffer webElevationBuffer = new DoubleBuffer(60, 0.08, false);
	private final DoubleBuffer gradeBuffer = new DoubleBuffer(25, 0.05, false); 
	/**
	 * Counts every fix accepted while running, stationary ones included; it becomes the init
	 * points count when elevation initialisation ends.
	 */
	private long totalLocations =0;
	boolean usingAltWebService = true;
	
	/**
	 * Web buffer average minus GPS buffer average, recomputed when initialisation ends and after
	 * each successful lookup.
	 */
	private double elevationOffset = 0;
	private Location currentLocation;
	private double currentGrade;
	private double currentSpeed;
	private Location lastElevationLocation;
	private Location lastLocation;
	private Location lastMovingLocation;
	/**
	 * Baseline for elevation gain; it starts at 0 and is replaced on every restored or
	 * post-initialisation sample.
	 */
	private double previousElevation;
	private boolean logging = false;
	File elevationLogFile;
	File gradeLogFile;
	File speedLogFile;
	FileWriter elevationWriter;
	FileWriter gradeWriter;
	FileWriter speedWriter;
	
	private static final double DISTANCE_AROUND_POINT = 30.0; //meters around center
	private static final double DISTANCE_BETWEEN_WEBSERVICE_LOOKUPS = 60.0;
	private static final double MIN_DISTANCE_FOR_VALID_WEBLOOKUP = 300.0;
	private static final double ACCURACY_OF_WEBSERVICE = 30.0;
	
	/**
	 * Without a context there are no preferences or editor, so lookups ignore low power mode and
	 * network flags are never written. Because paused starts true, resumeAt here sets the start
	 * time and marks the ride as running.
	 */
	public RideStatisticsBuilder(Context context, long startTime, boolean log){
		if (context != null){
			this.context = context;
			this.preferences = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
			this.editor = preferences.edit();
		}
		this.data = new RideStatistics();
		//Logs are only saved in debug builds
		if (Constants.DEBUG){
			createLogsOnSD();
		}
		resumeAt(startTime);
		resetBuffers();
		this.initElevationInProgress = true;
		this.logging = Constants.DEBUG;
	}

	/**
	 * Resumes only when the saved start time is positive; otherwise the builder stays paused and
	 * addLocation rejects fixes until resumeAt is called. initElevationInProgress keeps its
	 * default of true.
	 */
	public RideStatisticsBuilder(Context context, RideStatistics stats,boolean log){
		if (context != null){
			this.context = context;
			this.preferences = context.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
			this.editor = preferences.edit();
		}
		this.data = new RideStatistics(stats);
		//Logs are only saved in debug builds
		if (Constants.DEBUG){
			createLogsOnSD();
		}
		if(data.getStartTime() > 0L){
			resumeAt(data.getStartTime());
		}
		resetBuffers();
		this.logging = Constants.DEBUG;
	}
	
	private void resetBuffers(){
		webElevationBuffer.reset();
		speedBuffer.reset();
		gpsElevationBuffer.reset();
		gradeBuffer.reset();
	}
	
	/**
	 * Returns true only when the fix counted as movement. The order matters: count and total time
	 * come first, then the first-fix seeding and the stopped test, and only moving fixes reach
	 * distance, elevation, bounds and speed.
	 */
	public boolean addLocation(Location location, long systemTime, boolean restoring){
		if(paused){
			Log.w("Velodroid","Tried to account for location while track is paused");
			return false;
		}
		
		totalLocations++;
		currentLocation = location;	
		// Measured from the start time to the fix time, so stopped periods are included.
		data.setTotalTime(location.getTime() - data.getStartTime());
		currentSpeed = location.getSpeed();
		
		// Get the initial elevation
		if(!webElevationBuffer.isFull() && !restoring)
		{
			// Until the web buffer fills, every live fix starts its own lookup, so several can run
			// at once; restored fixes start none.
			DownloadAltitudeTask dlTask = new DownloadAltitudeTask();
			
			dlTask.execute(location);
		}
		// Reached on the first fix after construction or after pauseAt clears lastLocation; it
		// only seeds the references, so no distance or speed is measured across a pause.
		if(this.lastLocation == null){
			this.lastLocation = location;
			this.lastMovingLocation = location;
			return false;
		}

		// Speed is in metres per second. A fix 1.5 m away at 0.1 m/s counts as stopped. Only
		// lastLocation moves on, so getIdleTime grows and the next moving fix measures its
		// distance from lastMovingLocation.
		boolean stopped = (lastLocation.distanceTo(location) < 2 && currentSpeed < .224);
		if(stopped){ 
			this.lastLocation = location;
			return false; //ignore
		}
		//If we're not restoring, the webbuffer is full, we have a last elevation and more than 3 seconds have passed since it
		if(!restoring){
			// lastElevationLocation stays null until a lookup succeeds, so periodic lookups begin
			// only after that, and then at most once per fix more than 3000 ms after the last
			// successful one.
			if(webElevationBuffer.isFull() && (lastElevationLocation != null) && 
					((location.getTime() - lastElevationLocation.getTime()) > 3000)){
				DownloadAltitudeTask dlTask = new DownloadAltitudeTask();
						
				dlTask.execute(location);
			}
		}
		
		// Measured from the last moving fix rather than the last fix, so any drift while stopped
		// is counted at once here.
		data.addTotalDistance(lastMovingLocation.distanceTo(location));
		// current elevation
		double curElevation = location.getAltitude();
		updateElevation(curElevation, restoring);
		// extremes
		updateBounds(location);
		// Last update
		updateSpeed(location.getTime(), currentSpeed, lastLocation.getTime(), lastLocation.getSpeed());
		
		this.lastLocation = location;
		this.lastMovingLocation = location;
		return true;
	}
	
	
	private void updateBounds(Location location) {
		data.updateLatitudeExtremities(location.getLatitude());
		data.updateLongitudeExtremities(location.getLongitude());
	}
	
	/**
	 * Live (non-restoring) path; it needs currentLocation already set by addLocation.
	 */
	void updateElevation(double elevation){
		updateElevation(elevation, false);
	}
	
	/**
	 * Restored samples are used as they are. Live samples pass through the buffers and also
	 * rewrite the altitude of currentLocation.
	 */
	void updateElevation(double elevation, boolean restoring) {
		
		if (restoring) {
			//We don't smooth on restore.  We have smooth samples from historical data
			data.setCurrentElevation(elevation);
			data.updateElevationExtremities(elevation);
			
			// A rise of 10 m or more is treated as a jump and a drop adds nothing, but either way
			// the baseline moves on. From 100 to 104 adds 4; from 100 to 115 adds nothing and the
			// baseline becomes 115.
			double elevationDiff = elevation - previousElevation;
			if (elevationDiff  < 10){
				if (elevationDiff > 0 ){
					data.addTotalElevationGain(elevationDiff);
				}
			}
			previousElevation = elevation;
			
		} else {
			// At accuracy 20 m, a reading of 120 against an average of 100 is stored as 0.05*120 +
			// 0.95*100 = 101.
			if (currentLocation.getAccuracy() > 10) {
				// Inaccurate fixes are weighted by 1/accuracy against the running average
				gpsElevationBuffer.setNext((1 / currentLocation
						.getAccuracy())
						* elevation
						+ (gpsElevationBuffer.getAverage() * (1 - (1 / currentLocation
								.getAccuracy()))));
			} else {
				gpsElevationBuffer.setNext(elevation);
			}
			
			// The only place initialisation ends; it needs both buffers full.
			if(initElevationInProgress && webElevationBuffer.isFull() && gpsElevationBuffer.isFull()){
				initElevationInProgress = false;
				data.setInitPointsCount(totalLocations);
				elevationOffset = webElevationBuffer.getAverage() - gpsElevationBuffer.getAverage();
			}

			
			if(initElevationInProgress){
				double offsetElevation;
				//If webBuffer has points, we'll use that as the origin
				if(webElevationBuffer.getPrevious() > 0){
					offsetElevation = webElevationBuffer.getPrevious();
					if(Constants.DEBUG)Log.d("Velodroid", "Init elevation - normalised from webbuffer:"+offsetElevation);
				}else{
					offsetElevation = gpsElevationBuffer.getPrevious();
					if(Constants.DEBUG)Log.d("Velodroid", "Init elevation - normalised from gpsBuffer:"+offsetElevation);
				}				
				data.setCurrentElevation(offsetElevation);
				// Rewriting the fix's altitude means anyone who keeps this Location sees the
				// adjusted elevation.
				currentLocation.setAltitude(offsetElevation);
			} else {
			
				// After initialisation the reported elevation is the web buffer average. GPS
				// altitude only feeds the GPS buffer and the offset.
				double offsetElevation = webElevationBuffer.getAverage();
				double elevationDiff = offsetElevation - previousElevation;
				//filter data before we accumulate
				if ((elevationDiff  < 10) && (webElevationBuffer.isFull() || gpsElevationBuffer.isFull())){
					if (elevationDiff > 0 ){
						if(Constants.DEBUG)Log.d("Velodroid","Elevation gained old:"+previousElevation+" New:"+offsetElevation);
						data.addTotalElevationGain(elevationDiff);
					}
				}
				data.setNetwork_elevation(network_elevation);
				data.setCurrentElevation(offsetElevation);
				data.updateElevationExtremities(offsetElevation);
				currentLocation.setAltitude(offsetElevation);
				previousElevation = offsetElevation;
			}
		}
	}
	/**
	 * Returns the point behind loc, loc itself (the same object, not a copy) and the point ahead,
	 * each one angular distance away along the bearing or its opposite, using the great-circle
	 * destination formula.
	 */
	private Location[] calculateSurroundingLocations(Location loc){
		Location[] points = new Location[3];// = {"Previous Point", "Center Point", "Next Point"};
		for(int i = 0; i < points.length; i++){
			points[i] = new Location("Empty");
		}
		if(Constants.DEBUG)Log.d("Velodroid","BEARING:"+ loc.getBearing());
		double bearing = Math.toRadians(loc.getBearing());
		//Angular distance in radians: 30m over an earth radius of 6378km
		double angularDistance = 4.703668861712135e-06;
		double lat1 = Math.toRadians(loc.getLatitude());
		double long1 = Math.toRadians(loc.getLongitude());
		
		
		if(Constants.DEBUG){
			Log.d("Velodroid","LAT1:"+lat1);
		}
		//LAT2 = asin(sin(LAT1)*cos(AD)+cos(LAT1)*sin(AD)*cos(brng))
		double lat2 = Math.asin(Math.sin(lat1)*Math.cos(angularDistance)+
				    		Math.cos(lat1)*Math.sin(angularDistance)*Math.cos(bearing));
		//LON2 = LON1 + atan2(sin(brng)*sin(AD)*cos(LAT1),cos(AD)-sin(LAT1)*sin(LAT2))
		double lon2 = long1 + Math.atan2(Math.sin(bearing)*
							Math.sin(angularDistance)*
							Math.cos(lat1), 
							Math.cos(angularDistance)-
							Math.sin(lat1)*
							Math.sin(lat2));
		
		//Get previous point using the opposite bearing
		double lat0 = Math.asin(Math.sin(lat1)*Math.cos(angularDistance)+
	    		Math.cos(lat1)*Math.sin(angularDistance)*Math.cos(bearing + Math.PI));
		//LON2 = LON1 + atan2(sin(brng)*sin(AD)*cos(LAT1),cos(AD)-sin(LAT1)*sin(LAT2))
		double lon0 = long1 + Math.atan2(Math.sin(bearing + Math.PI)*
							Math.sin(angularDistance)*
							Math.cos(lat1), 
							Math.cos(angularDistance)-
							Math.sin(lat1)*
							Math.sin(lat0));
		
		//Normalise longitudes to -PI..PI
		lon0 = ((3*(Math.PI)) + lon0) % (2*(Math.PI)) - Math.PI;
		// For example, 3.2 rad becomes (3π + 3.2) mod 2π − π ≈ −3.083, which equals 3.2 − 2π.
		lon2 = ((3*(Math.PI)) + lon2) % (2*(Math.PI)) - Math.PI;
		
		points[0].setLatitude(Math.toDegrees(lat0));
		points[0].setLongitude(Math.toDegrees(lon0));
		
		points[1] = loc;
		
		points[2].setLatitude(Math.toDegrees(lat2));
		points[2].setLongitude(Math.toDegrees(lon2));
		if(Constants.DEBUG)Log.d("Velodroid","LAT LONG PAIRS: " + 
													"(" +points[0].getLatitude()+ "," +points[0].getLongitude()+ ") " +
													" (" +points[1].getLatitude()+ "," +points[1].getLongitude()+ ") " +
													" (" +points[2].getLatitude()+ "," +points[2].getLongitude()+ ")");
		return points;
	}
	
	/**
	 * Returns null if the URL, the connection, the read or the JSON fails, and an empty or partial
	 * list if anything else throws. Heights come back in the order behind, centre, ahead, and
	 * non-positive heights are replaced by -9999.
	 */
	private ArrayList<Double> getElevationFromWebservice(Location loc){	
		ArrayList<Double> elevations = new ArrayList<Double>();
		Location[] locations = calculateSurroundingLocations(loc);
		double[] lats = new double[locations.length];
		double[] lons = new double[locations.length];		
		
		double[] elevArray = null;
		if(Constants.DEBUG)Log.d("Velodroid","Looking up "+ locations.length+"elevations");
		
		try{
			String elevationQuery = Constants.elevationUrl() + "/elevation/v1/profile?"+
								"key=YOUR_MAPQUEST_KEY"+
							  "&shapeFormat=raw"+
							  "&latLngCollection=";		
			// Each pair is latitude then longitude, and each value is followed by a comma, so the
			// list ends with a comma before the next parameter.
			for(int i = 0; i < locations.length; i++){
				elevationQuery = elevationQuery +  locations[i].getLatitude();
				elevationQuery = elevationQuery +  ",";
				elevationQuery = elevationQuery +  locations[i].getLongitude();
				elevationQuery = elevationQuery +  ",";
			}
								 elevationQuery = elevationQuery + "&unit=m&useFilter=true";
			
			if(Constants.DEBUG){
				Log.d("Velodroid",elevationQuery); 
			}
			
			InputStream inputStream = null;
			BufferedInputStream  bufferedInputStream = null;
			ByteArrayBuffer byteArrBuffer = null;
			String elevResult = "";
			int bytesRead = -1;
			HttpURLConnection connection = null;
			try {
				//Open our connection
		        connection = (HttpURLConnection) new URL(elevationQuery).openConnection();
		        connection.setAllowUserInteraction(false);
		        // Both timeouts are 5 seconds. This code runs in doInBackground, so it blocks only
		        // the worker thread.
		        connection.setConnectTimeout(5 * 1000);
		        connection.setReadTimeout(5 * 1000);
		        connection.connect();

		        //Open the stream
		        inputStream = connection.getInputStream();
		        bufferedInputStream = new BufferedInputStream(inputStream);
		        
		        //Read everything in
		        byteArrBuffer = new ByteArrayBuffer(50);
		        byte[] buffer = new byte[512];
		        // Reads in chunks of up to 512 bytes until end of stream. The whole body is
		        // collected before parsing.
		        while((bytesRead = bufferedInputStream.read(buffer))!=-1) {
		          byteArrBuffer.append(buffer, 0, bytesRead);
		        }

		        //now we have a string!
		        elevResult = new String(byteArrBuffer.toByteArray());
			} catch (MalformedURLException e) {
				Log.e("DEBUG: ", e.toString());
				return null;
			} catch (IOException e) {
				Log.e("DEBUG: ", e.toString());
				return null;
			} finally {
				// Releases the connection and its stream, whether the read ended or failed.
				if (connection != null) connection.disconnect();
			}

			//This object will pull our information
			try{
				//Create our correct Json Object
				JSONObject jObject = new JSONObject(elevResult);
				
				// Expects an elevationProfile array whose entries each have a height; a missing
				// key throws JSONException and the method returns null.
				JSONArray elevationProfile = jObject.getJSONArray("elevationProfile");
				elevArray = new double[elevationProfile.length()]; 
				for(int i = 0; i < elevationProfile.length(); i++){
					elevArray[i] = elevationProfile.getJSONObject(i).getDouble("height");
				}
			} catch (JSONException e) {
				Log.e("DEBUG: ", e.toString());
				return null;
			}	
			for(double d : elevArray){
  				if(Constants.DEBUG)Log.d("Velodroid","ELEVATION RETURNED:"+d);
  				//Non-positive elevations are marked invalid
  				elevations.add(d > 0 ? d : -9999d);
	  		
			}
			 	
		} catch (Exception e) {
			if(Constants.DEBUG)Log.d("Velodroid","Error Getting elevation from webservice", e);
		}

		return elevations;
	}
	
	/**
	 * doInBackground performs the blocking lookup; onPostExecute runs on the main thread and
	 * updates the shared buffers, grade and network flag. A null result comes from either a failed
	 * lookup or low power mode.
	 */
	private class DownloadAltitudeTask extends AsyncTask<Location, Void, ArrayList<Double>>{
		@Override
		protected ArrayList<Double> doInBackground(Location... locations) {
			// Low power mode also yields null and so also clears the network-available flag. A builder
			// without a context has no settings, so it looks up as with low power mode off.
			if(preferences == null || !preferences.getBoolean(context.getString(R.string.low_power_mode_key),false)){
				return getElevationFromWebservice(locations[0]);
			}else{
				return null;
			}
		}
		@Override
		protected void onPostExecute(ArrayList<Double> elevations){
			if (elevations == null){
				// The preference is written only when it changes, so commits happen only when
				// availability switches.
				if(editor != null && preferences.getBoolean(context.getString(R.string.network_available_key), true)){
					if(Constants.DEBUG)Log.d("Velodroid","RSBuilder: Setting the network Unavailable");
					editor.putBoolean(context.getString(R.string.network_available_key), false);
					editor.commit();
				}
				network_elevation = 0;
			} else {
				// The centre height at index 1 must be positive, so a -9999 marker causes the
				// whole result to be ignored.
				if (elevations != null && elevations.size() > 0 && elevations.get(1) > 0) {
					lastElevationLocation = currentLocation; //set the last time this was executed
					webElevationBuffer.setNext(elevations.get(1));
					// With heights of 100, 102 and 103 m this gives (103 − 100) / (30 × 2) = 0.05,
					// a 5% grade. Samples of magnitude 0.45 or more are not buffered.
					currentGrade = (elevations.get(elevations.size()-1) - elevations.get(0)) / (DISTANCE_AROUND_POINT * (elevations.size()-1));
					if(Math.abs(currentGrade) < .45) //-> A 45% grade, up or down, seems mildly extreme
						gradeBuffer.setNext(currentGrade);
					updateGrade();
					elevationOffset = webElevationBuffer.getAverage() - gpsElevationBuffer.getAverage();
					network_elevation = 1;
					if(editor != null && !preferences.getBoolean(context.getString(R.string.network_available_key), true)){
						if(Constants.DEBUG)Log.d("Velodroid","RSBuilder: Setting the network Available");
						editor.putBoolean(context.getString(R.string.network_available_key), true);
						editor.commit();
					}
				}
			}
		}
	}

	
	/**
	 * Moving time is added whether or not the speed passes validation, including a negative gap,
	 * which is only logged.
	 */
	void updateSpeed(long currentTimeInMillis, double speed, long lastTimeInMillis,
			double lastSpeed) {
		
		final long timeElapsedInMillis = (currentTimeInMillis - lastTimeInMillis);
		if (timeElapsedInMillis<0){
			Log.e("Velodroid","Found negative time change: "+timeElapsedInMillis);
		}
		data.addMovingTime(timeElapsedInMillis);
		if (isValidSpeed(currentTimeInMillis, speed, lastTimeInMillis, lastSpeed, speedBuffer)) { 
			speedBuffer.setNext(speed);
			double tmpSpeed = speedBuffer.getAverage();
			data.setCurrentSpeed(tmpSpeed);
			data.updateSpeedExtremities(tmpSpeed);
		}else{
			if(Constants.DEBUG)Log.d("Velodroid", "RideStatistics ignoring big change: "
					+ "Raw Speed: "+ speed + " old: " + lastSpeed + " [" + this.toString() +"]");
		}
	}
	
	/**
	 * Rejects a zero speed, any speed within 1 of 128, and any change from lastSpeed larger than
	 * 0.01 per elapsed millisecond. Over 1000 ms, a change from 5 to 18 differs by 13, which
	 * exceeds 10, so it is rejected. While the buffer is not yet full every other speed passes.
	 * Once it is full, the speed must also be under ten times the running average and within 0.01
	 * per millisecond of it.
	 */
	public static boolean isValidSpeed(long currentTimeInMillis,
			double speed, long lastTimeInMillis,
			double lastSpeed, DoubleBuffer speedBuffer) {
		//First check speed
		if (speed == 0){
			return false;
		}
		//Then Time
		final long timeElapsedInMillis = (currentTimeInMillis - lastTimeInMillis);
		
		//That weird number 128 pops up every so often 
		if (Math.abs(speed - 128) < 1){
			return false;
		}
		// Test for abnormal change
		final double speedDifference = Math.abs(lastSpeed - speed);
		if(speedDifference > (.01*timeElapsedInMillis)){
			return false;
		}else{
			//Then use the buffer if we can
			double runningSpeed =  speedBuffer.getAverage();
			double absDif = Math.abs(runningSpeed - speed);
			if (!speedBuffer.isFull() || (speed < (10.0*runningSpeed)) && absDif < (.01*timeElapsedInMillis)){ 
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * The grade is published only once the buffer is full and its average is below 0.45; until
	 * then the statistics keep their previous grade.
	 */
	void updateGrade() {
		//If the gradebuffer is full and its average is below a 45% grade
		if(gradeBuffer.isFull() && gradeBuffer.getAverage() < .45){
			data.setCurrentGrade(gradeBuffer.getAverage());
			data.updateGradeExtremities(gradeBuffer.getAverage());
		}
	}
	
	private void updateDistance(double speed) {
	}
	
	/**
	 * Does nothing if already paused. Clearing lastLocation makes the first fix after resuming
	 * reseed the references.
	 */
	public void pauseAt(long stopTime) {
		if (!paused){
			data.setStopTime(stopTime);
			data.setTotalTime(stopTime - data.getStartTime());
			this.lastLocation = null;
			paused = true;
		}
	}
	
	/**
	 * Replaces the start time, so total time after resuming is measured from the new start; a stop
	 * time of -1 marks the ride as running.
	 */
	public void resumeAt(long startTime) {
		if (paused){
			data.setStartTime(startTime);
			data.setStopTime(-1L);
			paused = false;
		}
	}
	
	@Override
	public String toString() {
		return "RideStatistics { " +
			   "Data: " + data.toString() +
			   "; Total Locations: " + totalLocations  +
			   "; Paused: " + paused  +
			   "; Current speed: "+ currentSpeed +
			   "; Current grade: "+ currentGrade+  "}";
	}

	/**
	 * The time between the latest fix and the last moving fix; it is 0 before the first fix and
	 * after a pause.
	 */
	public long getIdleTime() {
		if((lastLocation != null) && (lastMovingLocation != null))
			return lastLocation.getTime() - lastMovingLocation.getTime();
		else
			return 0;
	}
	
	/**
	 * The GPS buffer average, not the reported elevation, which comes from the web buffer once
	 * initialisation ends.
	 */
	public double getSmoothedElevation() {
		return gpsElevationBuffer.getAverage();
	}
	
	public RideStatistics getStatistics(){
		return new RideStatistics(data);
	}
	
	public long getMovingTime(){
		return data.getMovingTime();
	}
	
	public double getTotalDistance(){
		return data.getTotalDistance();
	}
	
	public double getCurrentSpeed(){
		return data.getCurrentSpeed();
	}
	
	public long getTotalLocationsAdded() {
		return totalLocations;
	}

	/**
	 * Opens the two CSV writers in append mode at the external storage root; if opening fails it
	 * only logs the error, and any writer not opened stays null.
	 */
	private void createLogsOnSD(){
		File root = Environment.getExternalStorageDirectory();
		elevationLogFile = new File(root, "elevationLog.csv");
		gradeLogFile = new File(root, "gradeLog.csv");
		try {
			elevationWriter = new FileWriter(elevationLogFile, true);
			gradeWriter = new FileWriter(gradeLogFile, true);
		} catch (IOException e) {
			Log.e("Velodroid",e.toString());
		}
	}
}
