/*
 * Builds a latitude/longitude box around a centre point and tests whether other points fall inside
 * it.
 */
package com.pellerel.velodroidlib.utils.maps;

import com.google.android.maps.GeoPoint;

/**
 * A rectangle of latitude and longitude in microdegrees, spread around its centre. A point on an
 * edge counts as inside.
 */
public class GeoRect {
	private final int top, bottom, left, right;

	public GeoRect(GeoPoint center, int latitudeSpan, int longitudeSpan) {
		// Bottom is found first and top is bottom plus the span, so an odd span keeps its full
		// width: centre 1000 with span 5 gives bottom 998 and top 1003.
		bottom = center.getLatitudeE6() - latitudeSpan / 2;
		top = bottom + latitudeSpan;
		left = center.getLongitudeE6() - longitudeSpan / 2;
		right = left + longitudeSpan;
	}

	public boolean contains(GeoPoint point) {
		return point.getLatitudeE6() >= bottom && point.getLatitudeE6() <= top
				&& point.getLongitudeE6() >= left && point.getLongitudeE6() <= right;
	}
}
