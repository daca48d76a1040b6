/*
 * Pairs a map item with its node's index in the shared list; the home marker uses -1.
 */
package com.raldedor.echoLinkFinder;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

class NodeMarker {
		OverlayItem item;
		int nodeIndex;
		
		public NodeMarker(GeoPoint point, int nodeIndex) {
			this.item = new OverlayItem(point, "", "");
			this.nodeIndex = nodeIndex;
		}
}
