/*
 * Holds one search result whose fields callers fill in directly; toString gives the one-line label
 * used in the results list, and describe gives the full detail text.
 */
package com.raldedor.echoLinkFinder;

import com.google.android.maps.GeoPoint;

import java.text.DecimalFormat;

public class EchoLinkNode {
	
	public int nodeNumber;
	public String name;
	public String frequency;
	public String tone;
	public String description;
	public String status;
	public String power;
	public String haat;
	public String comment;
	public double distance;
	
	public GeoPoint location;
	
	private static DecimalFormat df;
	
	public EchoLinkNode(String callsign) {
		// The pattern keeps at most two decimals and drops trailing zeros, so 3.456 prints as 3.46
		// and 12.0 prints as 12.
		df = new DecimalFormat("########.##");
		name = callsign;
	}
	
	public String toString() {
		
		return "Node " + nodeNumber + ": " + df.format(distance) + " miles";
	}
	
	public String describe() {
		// Latitude and longitude are stored as E6 integers and are divided by 1E6 here to print
		// them in degrees.
		return "Node: " + nodeNumber +
		"\nDescription: " + description +
	    "\nCallsign: " + name +
	    "\nFrequency: " + frequency +
	    "\nTone: " + tone +
	    "\nStatus: " + status +
	    "\nPower: " + power +
	    "\nHaat: " + haat +
	    "\nComment: " + comment +
	    "\nDistance: " + df.format(distance) + " miles" +
	    "\nLatitude: " + location.getLatitudeE6()/1E6 +
	    "\nLongitude: " + location.getLongitudeE6()/1E6;
	}
}
