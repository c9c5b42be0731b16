// Stand-in for Google Maps v1 (com.google.android.maps.Projection), which no registry serves:
// a linear projection around the map's centre. At zoom level z a degree of longitude is
// 256 * 2^z / 360 pixels wide; a degree of latitude is that divided by the cosine of the
// centre's latitude, so shapes keep their proportions near the centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	/** Pixels per microdegree of longitude. */
	double scaleX() {
		return 256.0 * (1 << map.zoom) / 360e6;
	}

	/** Pixels per microdegree of latitude. */
	double scaleY() {
		// Every latitude gets the centre's stretch here, whereas the Mercator projection of Google
		// Maps stretches each point by its own latitude.
		return scaleX() / Math.max(0.01, Math.cos(Math.toRadians(map.latitudeE6 / 1e6)));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		out.x = (int) Math.round(map.width() / 2.0 + (in.getLongitudeE6() - map.longitudeE6) * scaleX());
		out.y = (int) Math.round(map.height() / 2.0 - (in.getLatitudeE6() - map.latitudeE6) * scaleY());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint((int) Math.round(map.latitudeE6 - (y - map.height() / 2.0) / scaleY()),
				(int) Math.round(map.longitudeE6 + (x - map.width() / 2.0) / scaleX()));
	}
}
