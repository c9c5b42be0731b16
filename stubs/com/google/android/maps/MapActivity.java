// Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), which no registry serves:
// the activity that hosts a MapView; subclasses say whether they show a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
