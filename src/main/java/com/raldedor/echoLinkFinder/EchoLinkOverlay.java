package com.raldedor.echoLinkFinder;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Node markers plus at most one home marker. homeIndex is -1 when no home marker exists.
 */
public class EchoLinkOverlay extends ItemizedOverlay<OverlayItem> {

	private Context context;
	private ArrayList<NodeMarker> items;
	private int homeIndex;

	public EchoLinkOverlay(Drawable defaultMarker, Context c) {
		super(boundCenterBottom(defaultMarker));

		context = c;
		homeIndex = -1;
		items = new ArrayList<NodeMarker>();
		// populate must follow every change to items so that createItem and size are read again.
		populate();		
	}

	public void addItem(GeoPoint p, int nodeIndex, Drawable marker) {
		NodeMarker node = new NodeMarker(p, nodeIndex);
		node.item.setMarker(boundCenterBottom(marker));
		items.add(node);

		// Removes any lingering highlight of a marker that has been dismissed
		// but not
		// yet returned.
		setLastFocusedIndex(-1);
		populate();		
	}

	/**
	 * Removes the old home entry and appends the new one, so homeIndex is always the last position
	 * right after this call.
	 */
	public void setHome(GeoPoint p, Drawable marker) {
		NodeMarker node = new NodeMarker(p, -1);

		if (homeIndex != -1) {
			items.remove(homeIndex);
		}
		
		node.item.setMarker(boundCenterBottom(marker));
		items.add(node);
		homeIndex = items.size() - 1;

		// Removes any lingering highlight of a marker that has been dismissed
		// but not
		// yet returned.
		setLastFocusedIndex(-1);
		
		populate();
	}
	
	/**
	 * Also clears the home marker, so homeIndex returns to -1.
	 */
	public void clearItems() {
		items.clear();
		
		homeIndex = -1;
		setLastFocusedIndex(-1);
		
		populate();		
	}

	protected OverlayItem createItem(int i) {
		return items.get(i).item;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns false for the home marker, so the tap is not consumed.
	 */
	@Override
	protected boolean onTap(int index) {
		// taps on the home marker are ignored
		if(index != homeIndex) {
			((EchoLinkFinder) context).showNodeTapDialog(items.get(index).nodeIndex);
			return true;
		}
		
		return false;
	}

}
