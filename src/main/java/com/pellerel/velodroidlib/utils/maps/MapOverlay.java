/*
 * Keeps a growing list of ride points and draws it on each map redraw. addLocation appends under a
 * lock on the list, and draw copies the list under the same lock before projecting each point to
 * screen pixels, so drawing never iterates the list while another thread adds to it. The current
 * position and the end-marker flag are volatile fields that draw reads once per pass. clearPoints
 * empties both the path and the current position.
 */
package com.pellerel.velodroidlib.utils.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.pellerel.velodroidlib.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the ride's path through the map's projection, a start marker on its first point, an end
 * marker on its last point once setShowEndMarker(true), and the current position given to
 * setMyLocation. Points may be added from a background thread while the map draws.
 */
public class MapOverlay extends Overlay {
	static final int PATH_COLOUR = 0xFF1E88E5;
	static final int START_COLOUR = 0xFF43A047;
	static final int END_COLOUR = 0xFFE53935;
	static final int MY_LOCATION_COLOUR = 0xFFFFB300;

	/**
	 * Every access synchronizes on this list, and draw works only on a copy taken inside the lock.
	 */
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private volatile GeoPoint myLocation = null;
	private volatile boolean showEndMarker = false;
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The radius scales with screen density: at density 2 it is 14 pixels.
	 */
	private final float markerRadius;

	public MapOverlay(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		markerRadius = 7 * density;
		pathPaint.setColor(PATH_COLOUR);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(4 * density);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		markerPaint.setStyle(Paint.Style.FILL);
	}

	public void addLocation(Location loc) {
		GeoPoint point = LocationUtils.getGeoPoint(loc);
		synchronized (points) {
			points.add(point);
		}
	}

	public void setMyLocation(Location loc) {
		myLocation = loc == null ? null : LocationUtils.getGeoPoint(loc);
	}

	public void setShowEndMarker(boolean show) {
		showEndMarker = show;
	}

	public void clearPoints() {
		synchronized (points) {
			points.clear();
		}
		myLocation = null;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws, so nothing is painted twice.
		if (shadow) return;
		GeoPoint[] shown;
		synchronized (points) {
			shown = points.toArray(new GeoPoint[points.size()]);
		}
		Projection projection = mapView.getProjection();
		// One Point is reused for every projection, including inside drawMarker, so no point is
		// allocated per path point.
		Point p = new Point();
		if (shown.length >= 2) {
			// One segment per pair of neighbouring points: x0, y0, x1, y1 each.
			float[] lines = new float[(shown.length - 1) * 4];
			projection.toPixels(shown[0], p);
			for (int i = 1; i < shown.length; i++) {
				lines[4 * i - 4] = p.x;
				lines[4 * i - 3] = p.y;
				projection.toPixels(shown[i], p);
				lines[4 * i - 2] = p.x;
				lines[4 * i - 1] = p.y;
			}
			canvas.drawLines(lines, pathPaint);
		}
		// Markers are drawn after the path so they sit on top of it. A single point gets only the
		// start marker, or the end marker as well on the same spot when that is enabled.
		if (shown.length > 0) {
			drawMarker(canvas, projection, shown[0], START_COLOUR, p);
			if (showEndMarker) drawMarker(canvas, projection, shown[shown.length - 1], END_COLOUR, p);
		}
		// The field is read into a local once, so a concurrent setMyLocation(null) cannot clear it
		// between the null test and the draw.
		GeoPoint here = myLocation;
		if (here != null) drawMarker(canvas, projection, here, MY_LOCATION_COLOUR, p);
	}

	private void drawMarker(Canvas canvas, Projection projection, GeoPoint point, int colour, Point p) {
		projection.toPixels(point, p);
		markerPaint.setColor(colour);
		canvas.drawCircle(p.x, p.y, markerRadius, markerPaint);
	}
}
