// Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay), which no registry serves:
// an overlay of OverlayItems that draws each item's marker at its point and reports taps on a
// marker by the item's index.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	// populate() swaps in a new list, so a draw on the UI thread never sees a half-built one.
	private volatile List<Item> items = Collections.emptyList();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the drawable so that its bottom centre lies on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem, after the subclass changed them. */
	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) fresh.add(createItem(i));
		items = fresh;
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		if (d == null) d = defaultMarker;
		if (d != null && d.getBounds().isEmpty()) boundCenterBottom(d);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped here, whereas the Maps ItemizedOverlay draws a skewed marker
		// shadow in it.
		if (shadow) return;
		Point p = new Point();
		for (Item item : items) {
			Drawable d = markerOf(item);
			if (d == null) continue;
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		List<Item> shown = items;
		Point t = mapView.getProjection().toPixels(tap, null), p = new Point();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Drawable d = markerOf(shown.get(i));
			mapView.getProjection().toPixels(shown.get(i).getPoint(), p);
			if (d != null && d.getBounds().contains(t.x - p.x, t.y - p.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}
}
