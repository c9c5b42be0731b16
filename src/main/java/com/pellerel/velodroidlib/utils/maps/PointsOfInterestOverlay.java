/*
 * Shows up to two map markers, one for maximum elevation and one for maximum speed. Each marker is
 * an ExpandableOverlayItem that switches between a compact icon and an icon with a text label when
 * tapped. The set methods build both drawables, swap out any earlier marker of that kind and
 * repopulate, and clear empties the list. Taps reach a marker either through ItemizedOverlay's own
 * onTap or through the hit test in onSingleTapEvent.
 */
package com.pellerel.velodroidlib.utils.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.MotionEvent;

import com.pellerel.velodroidlib.Constants;
import com.pellerel.velodroidlib.R;
import com.pellerel.velodroidlib.content.ExtendedLocation;
import com.pellerel.velodroidlib.utils.LocationUtils;
import com.pellerel.velodroidlib.utils.ui.DrawableTextBox;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class PointsOfInterestOverlay extends ItemizedOverlay {

	/**
	 * The current markers are kept so a new one can replace the old; each is null when there is
	 * none.
	 */
	private ExpandableOverlayItem maxElevation;
	private ExpandableOverlayItem maxSpeed;
	private boolean metricUnits=true;
	private Context mContext;
	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	/**
	 * The max elevation icon, anchored at its bottom centre, is the default marker. Calling
	 * populate on the empty list readies the overlay before any item is added.
	 */
	public PointsOfInterestOverlay(Context context) {
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.map_marker_max_elevation)));
		mContext=context;
		populate();
	}

	/**
	 * Resetting the focused index stops the overlay from keeping an index from the old list.
	 * Populate must follow every list change so that size and createItem are read again.
	 */
	private void addItem(OverlayItem item) {
        mItems.add(item);
        setLastFocusedIndex(-1);
        populate();
    }
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		/* Currently needed to remove Marker shadow, by default Markers have a half transparent shadow
		 * since only a map marker is required this is overridden here     */
		if (!shadow) 
			super.draw(canvas, mapView, false);
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	protected boolean onTap(int index) {
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: onTap Index: " + index);
		ExpandableOverlayItem item = (ExpandableOverlayItem)mItems.get(index);
		item.toggle();
		return true;
	}

	public void setMaxSpeed(ExtendedLocation loc, String maxSpeedString) {
		DrawableTextBox expandedDrawable = new DrawableTextBox(mContext, (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.map_marker_background), mContext.getResources().getDrawable(R.drawable.map_marker_max_speed), maxSpeedString);
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: setMaxSpeed: " + maxSpeedString);
		
		// mutate gives this drawable its own state, so the alpha of 216 out of 255 dims only the
		// compact marker's background and not other uses of the resource.
		Drawable d = mContext.getResources().getDrawable(R.drawable.map_marker_background).mutate();
		d.setAlpha(216);
		
		DrawableTextBox contractedDrawable = new DrawableTextBox(mContext, (NinePatchDrawable) d, mContext.getResources().getDrawable(R.drawable.map_marker_max_speed), "");
		
		if (maxSpeed != null) {
			if (Constants.DEBUG) Log.d("Velodroid","PoIO: Removing old Max Speed");
			// Removing the old marker before adding keeps at most one max-speed marker.
			mItems.remove(maxSpeed);
		}
		
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: Drawing Max Speed");
		maxSpeed = new ExpandableOverlayItem(LocationUtils.getGeoPoint(loc), contractedDrawable, expandedDrawable);
		
		addItem(maxSpeed);
	}
	
	public void setMaxElevation(ExtendedLocation loc, String maxElevationString) {
		DrawableTextBox expandedDrawable = new DrawableTextBox(mContext, (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.map_marker_background), mContext.getResources().getDrawable(R.drawable.map_marker_max_elevation), maxElevationString);
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: setMaxElevation: " + maxElevationString);
		
		Drawable d = mContext.getResources().getDrawable(R.drawable.map_marker_background).mutate();
		d.setAlpha(216);	
		
		DrawableTextBox contractedDrawable = new DrawableTextBox(mContext, (NinePatchDrawable) d, mContext.getResources().getDrawable(R.drawable.map_marker_max_elevation), "");
		
		if (maxElevation != null) {
			if (Constants.DEBUG) Log.d("Velodroid","PoIO: Removing old Max Elevation");
			// Same replacement as for speed, which keeps at most one max-elevation marker.
			mItems.remove(maxElevation);
		}
		
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: Drawing Max Elevation");
		maxElevation = new ExpandableOverlayItem(LocationUtils.getGeoPoint(loc), contractedDrawable, expandedDrawable);
		
		addItem(maxElevation);
	}
	
	public void clear() {
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: No of Items:" + mItems.size());
		// Both marker fields are reset as well, so the next set call does not try to remove an
		// item that is already gone.
		mItems.clear();
		maxSpeed=null;
		maxElevation=null;
		setLastFocusedIndex(-1);
        populate();
	}
	
	/**
	 * Each marker's hit rectangle starts at its projected point, spans the marker's intrinsic size
	 * and is shifted by the map view's screen offset. The first hit is toggled and ends the
	 * search, and false means no marker was hit.
	 */
	public boolean onSingleTapEvent(MotionEvent e, Projection projection, Point mapViewOffset) {
		boolean success=false;
		if (Constants.DEBUG) Log.d("Velodroid","PoIO: HitTest: Begin");
        for (final OverlayItem i : mItems) {
        	if (Constants.DEBUG) Log.d("Velodroid","PoIO: HitTest:");
            Point mapPosition = projection.toPixels(i.getPoint(), null);
            Rect rect =new Rect(mapPosition.x+mapViewOffset.x, mapPosition.y+mapViewOffset.y, mapPosition.x+i.getMarker(0).getIntrinsicWidth()+mapViewOffset.x, mapPosition.y+i.getMarker(0).getIntrinsicHeight()+mapViewOffset.y);
            if (rect.contains((int)e.getX(), (int)e.getY())) {
            	((ExpandableOverlayItem)i).toggle();
            	if (Constants.DEBUG) Log.d("Velodroid","PoIO: HitTest: Winner!");
                success=true;
                return success;
            }
        }
        if (Constants.DEBUG) Log.d("Velodroid","PoIO: HitTest: Done");
        return success;
    }
	
}
