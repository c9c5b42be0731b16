// Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no registry serves:
// moves and zooms its MapView (at once: there is no animation).
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		map.latitudeE6 = point.getLatitudeE6();
		map.longitudeE6 = point.getLongitudeE6();
		map.postInvalidate();
	}

	/** Levels run from 1 to 21; returns the level set. */
	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.postInvalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int before = map.zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = map.zoom;
		return setZoom(before - 1) != before;
	}

	/** Zooms in as far as the given spans (in microdegrees) still fit in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int z = MapView.MAX_ZOOM;
		while (z > 1) {
			setZoom(z);
			if (map.getLatitudeSpan() >= latSpanE6 && map.getLongitudeSpan() >= lonSpanE6) break;
			z--;
		}
		setZoom(z);
	}
}
