// Stand-in for the map library's MapActivity (no registry here serves the library).
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity that holds a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
