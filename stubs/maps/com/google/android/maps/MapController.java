// Stand-in for the map library's MapController (no registry here serves the library); it keeps
// what it is given and draws nothing.
package com.google.android.maps;

/**
 * Moves and zooms a MapView.
 */
public class MapController {
	int zoom;
	GeoPoint center;
	int latSpanE6;
	int lonSpanE6;

	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}
}
