// Stand-in for Google Maps v1 (com.google.android.maps.Overlay), which no registry serves:
// something drawn over a MapView that may also take its taps and touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	/** Called twice per frame by the MapView: first with shadow true, then with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
