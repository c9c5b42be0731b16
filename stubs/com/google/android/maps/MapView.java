// Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no registry serves: a map
// renderer is not rebuilt, so this plain view draws no tiles, only a background and its
// overlays through a simple linear Projection around its centre. It hands touches to its
// overlays, reports taps to their onTap, and, while clickable, pans by dragging and zooms by
// pinching.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MAX_ZOOM = 21;
	// The view size used before the first layout.
	private static final int UNLAID_SIZE = 256;

	int latitudeE6, longitudeE6, zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float lastX, lastY, downX, downY, pinchStart;
	private boolean dragged;

	/**
	 * Accepts any context and needs no API key, whereas the Maps MapView throws unless it is
	 * created in a MapActivity and given an apiKey.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(latitudeE6, longitudeE6);
	}

	public int getLatitudeSpan() {
		return (int) Math.min(Integer.MAX_VALUE, height() / projection.scaleY());
	}

	public int getLongitudeSpan() {
		return (int) Math.min(Integer.MAX_VALUE, width() / projection.scaleX());
	}

	/** Only changes the background tone: no imagery is drawn. */
	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	int width() {
		return getWidth() > 0 ? getWidth() : UNLAID_SIZE;
	}

	int height() {
		return getHeight() > 0 ? getHeight() : UNLAID_SIZE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF4F5F4A : 0xFFEDE9DF);
		for (Overlay o : overlays) o.draw(canvas, this, true);
		for (Overlay o : overlays) o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(e, this)) return true;
		}
		if (!isClickable()) return super.onTouchEvent(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pinchStart = spacing(e);
			dragged = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() >= 2 && pinchStart > 10f) {
				float ratio = spacing(e) / pinchStart;
				if (ratio > 1.5f || ratio < 0.67f) {
					if (ratio > 1) controller.zoomIn(); else controller.zoomOut();
					pinchStart = spacing(e);
				}
			} else {
				if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > 10) dragged = true;
				if (dragged) {
					longitudeE6 -= (int) Math.round((e.getX() - lastX) / projection.scaleX());
					latitudeE6 += (int) Math.round((e.getY() - lastY) / projection.scaleY());
					invalidate();
				}
			}
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						invalidate();
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	private static float spacing(MotionEvent e) {
		return e.getPointerCount() < 2 ? 0f : (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}
}
