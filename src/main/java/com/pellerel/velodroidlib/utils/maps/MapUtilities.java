/*
 * Drives a tappable map view for ride tracks, feeding points to a path overlay and moving two
 * markers (highest elevation and top speed) onto the points that reach the track's recorded
 * maxima. It either replays a stored track from the content provider in a background task or
 * appends live locations one at a time. The replay task and live updates share the selected track
 * id, the maximum thresholds and a drawing flag, and live points are dropped while a replay runs.
 * It also follows the units preference, recentres and zooms the map, and forwards touch and tap
 * events.
 */
package com.pellerel.velodroidlib.utils.maps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.content.MyTracksProviderUtils;
import com.pellerel.velodroidlib.content.Track;
import com.pellerel.velodroidlib.statistics.RideStatistics;
import com.pellerel.velodroidlib.utils.LocationUtils;
import com.pellerel.velodroidlib.utils.UnitConversions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

import java.text.NumberFormat;

public class MapUtilities implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TappableMapView mapView;
	private MapController mapController;
	
	private MapOverlay mapOverlay = null;
	private PointsOfInterestOverlay pointsOfInterestOverlay = null;
	/**
	 * True from the replay task's start on the UI thread until its result is handled; while set,
	 * no new replay starts and live locations are ignored.
	 */
	private boolean overlayIsDrawing = false;
	private boolean metricUnits = true;
	/**
	 * Highest elevation in tenths of a metre, rounded, so 123.45 m is stored as 1235; -1 means the
	 * track has no elevation data.
	 */
	private long maxElevation = -1;
	/**
	 * Top speed in tenths of km/h (m/s times 3.6 times 10), so 5.0 m/s is stored as 180.
	 */
	private long maxSpeed = -1;
	/**
	 * Written by the replay task and read by live updates to fetch this track's statistics.
	 */
	long selectedTrackId;
	private Activity activity;
	private MyTracksProviderUtils providerUtils;
	
	/**
	 * Needs the activity layout to hold a TappableMapView with id mapview; an unset units choice
	 * falls back to the resource default.
	 */
	public MapUtilities(Activity parent) {
        mapView = (TappableMapView) parent.findViewById(R.id.mapview);
        SharedPreferences prefs = parent.getSharedPreferences("VelodroidSettings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        if (prefs != null) {
            metricUnits = prefs.getBoolean(parent.getString(R.string.metric_units_key), parent.getResources().getBoolean(R.bool.default_units_preference));      	
        }
        
        mapView.setSatellite(true);
        
        mapController = mapView.getController();
        mapController.setZoom(15);
        
        mapOverlay = new MapOverlay(parent);
        pointsOfInterestOverlay = new PointsOfInterestOverlay(parent);

        // The path overlay is added first so the markers are drawn above it.
        mapView.getOverlays().add(mapOverlay);   
        mapView.getOverlays().add(pointsOfInterestOverlay);
        
        activity=parent;
        
        providerUtils = MyTracksProviderUtils.Factory.get(parent);
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (Constants.DEBUG) Log.d("Velodroid","MapUtils: onSharedPreferences changed "+ key);
		if (key!=null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
			        if (key.equals(activity.getString(R.string.metric_units_key))) {
			            metricUnits = sharedPreferences.getBoolean(activity.getString(R.string.metric_units_key), activity.getResources().getBoolean(R.bool.default_units_preference));
			        }
				}
			});
		}
	}
	
	public void invalidateMap() {
		mapView.invalidate();
	}
	
    /**
     * Converts the tap's pixel position into map coordinates, pans there and zooms in one level.
     */
    public void setCentreAfterTap(MotionEvent e){
	    // Get the coordinates where the tap occurred
	    GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	    
	    mapController.animateTo(p);
	    mapController.zoomIn();
	}
	
	/**
	 * Passes the map view's screen position so the overlay can shift marker rectangles by it; the
	 * map is redrawn only when a marker was toggled.
	 */
	public void onSingleTap(MotionEvent e) {
		if (Constants.DEBUG) Log.d("Velodroid","MapUtils: onSingleTap");
		int[] xy= new int[2];
		mapView.getLocationOnScreen(xy);
		Point mapViewOffset= new Point(xy[0], xy[1]);
		if (this.pointsOfInterestOverlay.onSingleTapEvent(e, mapView.getProjection(), mapViewOffset)) mapView.invalidate();
	}
	
    public void setEndMarkerVisible(boolean draw) {
    	mapOverlay.setShowEndMarker(draw);
    }

    /**
     * Clears both overlays, then replays the given track in a background task unless one is
     * already running.
     */
    public void updateMap(Long trackIdArg) {
    	clearAllOverlays();
   	 	if (!overlayIsDrawing) new CreateTrack().execute(trackIdArg);	
    }
    
    /*
     * Update the map Overlays with the latest new information.
     * */
    public void updateMap(ExtendedLocation loc) {
    	// Adds one live location to the path and marks it as the current position, and pans to it
    	// if it lies outside the visible area.
    	if (Constants.DEBUG) Log.d("Velodroid","MapUp: Begin");
        if (mapOverlay!=null && loc != null && mapView!=null && !overlayIsDrawing) {
        	mapOverlay.addLocation(loc);
        	mapOverlay.setMyLocation(loc);
 
        	if (!locationIsVisible(loc)) {
               	GeoPoint locPoint = LocationUtils.getGeoPoint(loc);	
               	mapController.animateTo(locPoint);
            }
        	
        	// Update max Elevation marker
        	Track trackToPlot = providerUtils.getTrack(selectedTrackId);
        	// The >= lets a point equal to the stored maximum take over the marker, so the latest
        	// such point keeps it. For example, 123.5 m rounds to 1235 tenths, which matches a
        	// stored 1235. The elevation marker only moves when the track has recorded an
        	// elevation.
        	if (trackToPlot.getStatistics().getMaxElevation() != Double.NEGATIVE_INFINITY && Math.round(loc.getAltitude() * 10.0) >= maxElevation) {
        		if (Constants.DEBUG) Log.d("Velodroid","MapUp: New maxElevation for track");
        		NumberFormat nf = NumberFormat.getInstance();
    			nf.setMaximumFractionDigits(0);
    			pointsOfInterestOverlay.setMaxElevation(loc, metricUnits ? nf.format(Math.round(loc.getAltitude()))+activity.getResources().getString(R.string.metre) : nf.format(Math.round(loc.getAltitude()*UnitConversions.M_TO_FT)) + activity.getResources().getString(R.string.feet));
        		// The threshold rises with each new maximum, so later points must match or beat
        		// it.
        		maxElevation = Math.round(loc.getAltitude() * 10.0);
        	}
        	
        	// Update max Speed marker
        	if (Math.round(loc.getSpeed() * 3.6 * 10.0) >= maxSpeed){
        		if (Constants.DEBUG) Log.d("Velodroid","MapUp: New maxSpeed for track");
        		NumberFormat nf = NumberFormat.getInstance();
    			nf.setMaximumFractionDigits(0);
        		pointsOfInterestOverlay.setMaxSpeed(loc, metricUnits ? nf.format(Math.round(loc.getSpeed() * 3.6)) + activity.getResources().getString(R.string.metricspeed) : nf.format(Math.round(loc.getSpeed() * 3.6 * UnitConversions.KM_TO_MI)) + activity.getResources().getString(R.string.imperialspeed));
        		maxSpeed = Math.round(loc.getSpeed() * 3.6 * 10.0);
        	} 
        	
        	// postInvalidate schedules the redraw on the UI thread and may be called from any
        	// thread.
        	mapView.postInvalidate();
        	if (Constants.DEBUG) Log.d("Velodroid","MapUp: Done");
        }
    }
    
    /**
     * Removes the path points and both markers.
     */
    public void clearAllOverlays() {
	    mapOverlay.clearPoints();
	    pointsOfInterestOverlay.clear();
    }
    
    /**
     * Replays a stored track: onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs on a worker thread. The result is false when the provider, the track or
     * its locations are missing.
     */
    private class CreateTrack extends AsyncTask<Long, Void, Boolean> {
    	private Track trackToPlot;
    	
		@Override
		protected void onPreExecute() {
			if (Constants.DEBUG) Log.d("Velodroid","overlay.about to draw the overlay");
			overlayIsDrawing = true;
		}
		
		@Override
        protected Boolean doInBackground(final Long... trackIdArg) {
			MyTracksProviderUtils.LocationIterator locIterator = null;
			// Stored on the shared field so later live updates read this track's statistics.
			selectedTrackId = trackIdArg[0];
			
			if (providerUtils!= null)
				trackToPlot = providerUtils.getTrack(selectedTrackId);
			
			if (providerUtils == null) {
				if (Constants.DEBUG) Log.d("Velodroid","overlay.returning providerUtils=null FALSE");
				return false;
			}
			
			if (trackToPlot == null) {
				if (Constants.DEBUG) Log.d("Velodroid","overlay.returning trackToPlot=null FALSE");
				return false;
			}
			
			locIterator = providerUtils.getLocationIterator(selectedTrackId, 0L, false, MyTracksProviderUtils.DEFAULT_LOCATION_FACTORY);
			
			// An empty track closes the iterator and ends early; otherwise the finally block below
			// closes it.
			if (!locIterator.hasNext()) {
				locIterator.close();
				return false;
			}
			
			try {
				ExtendedLocation previousLocation = locIterator.next();
										
				if (previousLocation == null){
					if (Constants.DEBUG) Log.d("Velodroid","drawOverlayTask-previouslocationwasnull");
					return false;
				} 
										
				// Thresholds come from the track's saved statistics in the same tenths that live
				// updates use, so the markers land on points reaching those maxima.
				// NEGATIVE_INFINITY marks a track without elevation, which disables the elevation
				// marker through -1.
				maxSpeed = Math.round(trackToPlot.getStatistics().getMaxSpeed() * 3.6 * 10.0);	
				if (trackToPlot.getStatistics().getMaxElevation() != Double.NEGATIVE_INFINITY) {
					maxElevation = Math.round(trackToPlot.getStatistics().getMaxElevation() * 10.0);
				} else {
					maxElevation = -1;
				}
										
				if (Constants.DEBUG) Log.d("Velodroid","Max Elevation for this track was: " + maxElevation);
				if (Constants.DEBUG) Log.d("Velodroid","Max Speed for this track was: " + maxSpeed);
										
				while (locIterator.hasNext()) {
					final ExtendedLocation loc = locIterator.next();
											
					// Invalid locations are left out of both the markers and the path.
					boolean isValid = LocationUtils.isValidLocation(loc);
					if (isValid){
						if (Constants.DEBUG) Log.d("Velodroid","Elevation at this point: " + Math.round(loc.getAltitude() * 10.0));							
												
						// Draw maximum elevation point of interest
						if (maxElevation != -1 && Math.round(loc.getAltitude() *10.0) >= maxElevation){
							if (Constants.DEBUG) Log.d("Velodroid","Setting maxElevation for track");
							NumberFormat nf = NumberFormat.getInstance();
							nf.setMaximumFractionDigits(0);
							pointsOfInterestOverlay.setMaxElevation(loc, metricUnits ? nf.format(Math.round(maxElevation/10.0))+activity.getResources().getString(R.string.metre) : nf.format(Math.round((maxElevation/10.0)*UnitConversions.M_TO_FT)) + activity.getResources().getString(R.string.feet));
						}
												
						if (Constants.DEBUG) Log.d("Velodroid","Speed at this point: " + Math.round(loc.getSpeed() * 3.6 * 10.0));
												
						// Draw maximum speed point of interest
						if (Math.round(loc.getSpeed() * 3.6 * 10.0) >= maxSpeed) {
							if (Constants.DEBUG) Log.d("Velodroid","Setting maxSpeed for track");		
							NumberFormat nf = NumberFormat.getInstance();
							nf.setMaximumFractionDigits(0);
							pointsOfInterestOverlay.setMaxSpeed(loc, metricUnits ? nf.format(Math.round(loc.getSpeed() * 3.6)) + activity.getResources().getString(R.string.metricspeed) : nf.format(Math.round(loc.getSpeed() * 3.6 * UnitConversions.KM_TO_MI)) + activity.getResources().getString(R.string.imperialspeed));
						}
												
						mapOverlay.addLocation(loc); 
					} else {
						if (Constants.DEBUG) Log.d("Velodroid","Invalid Loc found: ");	
					}
				}
				
				return true;
			} finally {
				locIterator.close();
			}
		}
		
		@Override
        protected void onPostExecute(final Boolean result) {
			if (result) {
				mapView.invalidate();				
			}
			zoomMapToBoundaries(trackToPlot);
			
			trackToPlot=null;
			overlayIsDrawing = false;
        }
	}
	     
    /**
     * Fits the map to the track's bounding box from its statistics, in microdegrees as GeoPoint
     * uses. It needs at least two points and spans within the ranges of latitude and longitude.
     * For example, bottom 51,000,000 and top 51,020,000 give latSpan 20,000 and a centre latitude
     * of 51,010,000.
     */
    public void zoomMapToBoundaries(Track track) {
		boolean validBoundaries = false;
		if (mapView!=null && track!=null && track.getNumberOfPoints()>=2) {
			
			RideStatistics stats= track.getStatistics();
	    	int bottom = stats.getBottom();
	    	int left = stats.getLeft();
	    	int latSpan = stats.getTop() - bottom;
	    	int lonSpan = stats.getRight() - left;
	    	
			if (latSpan > 0 && latSpan < 180e6 && lonSpan > 0 && lonSpan < 360e6) {
				validBoundaries = true;
			}
			
	        if (validBoundaries) {
	        	GeoPoint center = new GeoPoint(bottom + latSpan / 2, left + lonSpan / 2);
	        	if (LocationUtils.isValidGeoPoint(center)) {
	        		mapView.getController().setCenter(center);
	        		mapView.getController().zoomToSpan(latSpan, lonSpan);
	        	}
	        }
		}
		
	}
	
    /**
     * Builds a GeoRect from the current centre and spans and tests whether the location's point
     * falls inside it; a null location counts as not visible.
     */
    private boolean locationIsVisible(Location loc) {
        boolean isVisible = false;
        if (loc != null && mapView != null) {
            GeoPoint mapCenter = mapView.getMapCenter();
            int latitudeSpan = mapView.getLatitudeSpan();
            int longitudeSpan = mapView.getLongitudeSpan();
            GeoRect displayedArea = new GeoRect(mapCenter, latitudeSpan, longitudeSpan);

            GeoPoint locGeoPoint = LocationUtils.getGeoPoint(loc);   
            isVisible = displayedArea.contains(locGeoPoint);
        }
        
        return isVisible;
    }
    
    /**
     * Panning is turned off by making the map view not clickable, and enablePan turns it back on.
     */
    public void disablePan() {
    	mapView.setClickable(false);
    }

    public void enablePan() {
    	mapView.setClickable(true);
    }

    /**
     * Forwards to the map view, which first offers the event to its gesture detector.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	return mapView.onTouchEvent(event);
    }
}
