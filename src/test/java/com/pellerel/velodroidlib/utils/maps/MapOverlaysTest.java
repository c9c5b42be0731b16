/*
 * Tests the map overlays against a MapView: MapOverlay's path and markers, GeoRect containment,
 * and taps on a PointsOfInterestOverlay marker. RecordingCanvas keeps the last drawLines array and
 * every drawCircle call as an "x,y,colour" string. The expected pixels come from the same MapView
 * projection, so the tests compare what the overlays send to the canvas rather than rendered
 * pixels. draw() first runs the shadow pass and requires it to draw nothing, then runs the normal
 * pass on the same canvas.
 */
package com.pellerel.velodroidlib.utils.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.utils.ui.DrawableTextBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final MapView map = new MapView(context, null);

	/** Records the segments and the markers (x, y, colour) drawn on it. */
	private static class RecordingCanvas extends Canvas {
		float[] lines;
		final List<String> circles = new ArrayList<String>();

		@Override
		public void drawLines(float[] pts, Paint paint) {
			// Only the last drawLines call is kept, so a path sent in several calls would show
			// only its final piece.
			lines = pts.clone();
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// The coordinates are truncated to int to match the integer pixels that px() gives.
			circles.add((int) cx + "," + (int) cy + "," + Integer.toHexString(paint.getColor()));
		}
	}

	private static ExtendedLocation at(double latitude, double longitude) {
		ExtendedLocation loc = new ExtendedLocation("gps");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		return loc;
	}

	private Point px(ExtendedLocation loc) {
		// Multiplying by 1e6 and casting to int truncates to microdegrees, so the expected pixels
		// follow that conversion exactly.
		return map.getProjection().toPixels(new GeoPoint((int) (loc.getLatitude() * 1e6), (int) (loc.getLongitude() * 1e6)), null);
	}

	private String marker(ExtendedLocation loc, int colour) {
		return px(loc).x + "," + px(loc).y + "," + Integer.toHexString(colour);
	}

	private RecordingCanvas draw(MapOverlay overlay) {
		RecordingCanvas canvas = new RecordingCanvas();
		overlay.draw(canvas, map, true);
		// The same canvas is reused for the normal pass, so anything drawn in the shadow pass
		// would still be recorded and would fail the later checks.
		assertTrue("nothing in the shadow pass", canvas.lines == null && canvas.circles.isEmpty());
		overlay.draw(canvas, map, false);
		return canvas;
	}

	@Test
	public void mapOverlayDrawsThePathThroughTheProjectionWithItsMarkers() {
		// The zoom and centre fix the projection that both the overlay and px() read.
		map.getController().setZoom(15);
		map.getController().setCenter(new GeoPoint(51001000, -1000));
		ExtendedLocation a = at(51.0, 0.0), b = at(51.001, 0.0005), c = at(51.002, -0.002);
		MapOverlay overlay = new MapOverlay(context);
		overlay.addLocation(a);
		overlay.addLocation(b);
		overlay.addLocation(c);

		RecordingCanvas canvas = draw(overlay);
		Point pa = px(a), pb = px(b), pc = px(c);
		// drawLines takes pairs of endpoints, so the path a→b→c is sent as two segments with b
		// repeated: 8 floats for 3 points.
		float[] expected = { pa.x, pa.y, pb.x, pb.y, pb.x, pb.y, pc.x, pc.y };
		assertArrayEquals(expected, canvas.lines, 0f);
		// The start marker only, until the end marker is asked for.
		assertEquals(List.of(marker(a, MapOverlay.START_COLOUR)), canvas.circles);

		overlay.setShowEndMarker(true);
		overlay.setMyLocation(b);
		// The markers are expected in this order: start, end, then my location.
		assertEquals(List.of(marker(a, MapOverlay.START_COLOUR), marker(c, MapOverlay.END_COLOUR), marker(b, MapOverlay.MY_LOCATION_COLOUR)),
				draw(overlay).circles);

		// After clearPoints neither the path nor any marker is drawn, not even the my-location
		// marker set earlier.
		overlay.clearPoints();
		canvas = draw(overlay);
		assertTrue(canvas.lines == null && canvas.circles.isEmpty());
	}

	@Test
	public void geoRectContainsItsEdges() {
		// The rectangle is centred on the point with spans of 2000 and 4000 microdegrees, so it
		// reaches ±1000 in latitude and ±2000 in longitude. Points exactly on an edge count as
		// inside, and one microdegree beyond an edge does not.
		GeoRect rect = new GeoRect(new GeoPoint(10000000, 20000000), 2000, 4000);
		assertTrue(rect.contains(new GeoPoint(10001000, 20002000)));
		assertTrue(rect.contains(new GeoPoint(9999000, 19998000)));
		assertFalse(rect.contains(new GeoPoint(10001001, 20000000)));
		assertFalse(rect.contains(new GeoPoint(9998999, 20000000)));
		assertFalse(rect.contains(new GeoPoint(10000000, 20002001)));
		assertFalse(rect.contains(new GeoPoint(10000000, 19997999)));
	}

	@Test
	public void aTapOnAPointOfInterestTogglesItsLabel() {
		PointsOfInterestOverlay pois = new PointsOfInterestOverlay(context);
		// A second max speed at the same place replaces the first marker instead of adding one, so
		// size stays 1 and the newer text "31 km/h" is the one shown.
		pois.setMaxSpeed(at(51.0, 0.0), "old");
		pois.setMaxSpeed(at(51.0, 0.0), "31 km/h");
		assertEquals("one max-speed marker", 1, pois.size());

		// Taps are placed relative to the point's pixel plus this offset: +2,+2 is expected to hit
		// the marker and −2,−2 to miss it.
		Point offset = new Point(5, 40);
		Point p = px(at(51.0, 0.0));
		MotionEvent onIt = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x + offset.x + 2, p.y + offset.y + 2, 0);
		MotionEvent beside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x + offset.x - 2, p.y + offset.y - 2, 0);
		// The label starts empty. A hit shows the speed, a second hit clears it again, and a miss
		// returns false and leaves the label unchanged.
		assertEquals("", ((DrawableTextBox) pois.getItem(0).getMarker(0)).getText());
		assertTrue(pois.onSingleTapEvent(onIt, map.getProjection(), offset));
		assertEquals("31 km/h", ((DrawableTextBox) pois.getItem(0).getMarker(0)).getText());
		assertFalse(pois.onSingleTapEvent(beside, map.getProjection(), offset));
		assertTrue(pois.onSingleTapEvent(onIt, map.getProjection(), offset));
		assertEquals("", ((DrawableTextBox) pois.getItem(0).getMarker(0)).getText());
	}
}
