/*
 * Keeps a map marker's two drawables and flips which one is shown each time toggle() is called,
 * starting from the contracted one.
 */
package com.pellerel.velodroidlib.utils.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A map marker shown contracted at first; toggle() switches it between its contracted and its
 * expanded drawable.
 */
public class ExpandableOverlayItem extends OverlayItem {
	private final Drawable contracted;
	private final Drawable expanded;
	/**
	 * Records which drawable is set. Each toggle flips this flag first, then picks the marker from
	 * it.
	 */
	private boolean isExpanded = false;

	public ExpandableOverlayItem(GeoPoint point, Drawable contracted, Drawable expanded) {
		super(point, "", "");
		this.contracted = contracted;
		this.expanded = expanded;
		setMarker(contracted);
	}

	public void toggle() {
		isExpanded = !isExpanded;
		setMarker(isExpanded ? expanded : contracted);
	}
}
