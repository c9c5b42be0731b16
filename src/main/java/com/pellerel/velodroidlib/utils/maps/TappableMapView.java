/*
 * Map view that runs each touch through a gesture detector wired to its hosting context before the
 * map's own handling.
 */
package com.pellerel.velodroidlib.utils.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pellerel.velodroidlib.Constants;
import com.google.android.maps.MapView;

/**
 * TappableMapView extends the MapView from maps.jar. 
 * Touch events are first offered to the gesture listeners of the hosting context.
 *
 */
public class TappableMapView extends MapView {

    private 	Context 	context;
    private 	GestureDetector gestureDetector;

    /**
     * The context must implement both GestureDetector.OnGestureListener and OnDoubleTapListener,
     * or the casts throw ClassCastException.
     */
    public TappableMapView(Context aContext, AttributeSet attr){
    	super( aContext, attr);
    	context = aContext;
    	gestureDetector = new GestureDetector((GestureDetector.OnGestureListener) context);
    	gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the detector consumes never reaches the map, so the map neither pans nor zooms
        // on it.
        if (gestureDetector.onTouchEvent( event )) {
        	if (Constants.DEBUG) {Log.d("Velodroid","TappableMap: processed");}
            return true ;
        } else {
        	if (Constants.DEBUG) {Log.d("Velodroid","TappableMap: passed on");}
            return super.onTouchEvent(event);
        }
    }
}
