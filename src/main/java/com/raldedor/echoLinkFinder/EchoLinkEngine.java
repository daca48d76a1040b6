/*
 * Posts a latitude/longitude search to a links page (URL taken from the "links.url" system
 * property when set) and walks the returned HTML table one row at a time, turning each row into an
 * EchoLinkNode. search() must run first: it fills html and places html_offset at the table header.
 * hasNext() and getNext() then read from that offset. Every successful getNodeAttribute call moves
 * the offset past the text it returns, so the calls in getNext must follow the table's column
 * order.
 */
package com.raldedor.echoLinkFinder;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EchoLinkEngine {
	
	/**
	 * Search center, used both to build the query and to compute each node's distance.
	 */
	GeoPoint center;
	String html = "";
	/**
	 * Read cursor into html; if the header is missing it becomes -1, which indexOf treats the same
	 * as 0.
	 */
	int html_offset = 0;
	
	public EchoLinkEngine( GeoPoint c ) 
	{
	    center = c;
	}
	
	public void search() throws IOException, ClientProtocolException
	{
	    DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(System.getProperty("links.url", "http://www.echolink.org/links.jsp"));
		
		// First we must convert the location to the format used by echolink.org for location searches
		double lat = center.getLatitudeE6() / 1E6;
		double lon = center.getLongitudeE6() / 1E6;
		double lat_abs = Math.abs( lat );
		double lon_abs = Math.abs( lon );
		// Splits absolute degrees into whole degrees and decimal minutes; e.g. lat -33.75 gives
		// lat_deg 33, lat_min 45.0 and, below, South.
		long lat_deg = Math.round( Math.floor( lat_abs ) );
		double lat_min = (60.0) * (lat_abs - lat_deg);
		long lon_deg = Math.round( Math.floor( lon_abs ) );
		double lon_min = (60.0) * (lon_abs - lon_deg);
		
		String lat_NS, lon_EW;
		// Exactly zero falls to South (and West below), since the test is strictly greater than
		// zero.
		if( lat > 0.0 )
		    lat_NS = "North";
		else
		    lat_NS = "South";
		
		if( lon > 0.0 )
		    lon_EW = "East";
		else
		    lon_EW = "West";
		
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("sel", "latlon"));
        nameValuePairs.add(new BasicNameValuePair("lat_deg", Long.toString( lat_deg ) ) );
        nameValuePairs.add(new BasicNameValuePair("lat_min", Double.toString( lat_min ) ) );
        nameValuePairs.add(new BasicNameValuePair("lon_deg", Long.toString( lon_deg ) ) );
        nameValuePairs.add(new BasicNameValuePair("lon_min", Double.toString( lon_min ) ) );
        nameValuePairs.add(new BasicNameValuePair("lat_NS", lat_NS ) );
        nameValuePairs.add(new BasicNameValuePair("lon_EW", lon_EW ) );
        
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        
        HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();
		BufferedReader in = new BufferedReader( new InputStreamReader( is ) );
		
		StringBuffer buf = new StringBuffer();
		String line;
		// readLine drops line terminators, so lines are joined with no separator between them.
		while( true )
		{
		    line = in.readLine();
		    if( line == null )
		        break;
		    buf.append( line );
		}
		
		html = buf.toString();
		// Starts the cursor at the Call header so rows before the results table are skipped.
		html_offset = html.indexOf( "<th>Call</th>" );
	}
	
	public boolean hasNext()
	{
	    // Only checks that another "<tr" follows the cursor, not that it is a complete node row.
	    return html.indexOf( "<tr", html_offset ) != -1;
	}
	
	public EchoLinkNode getNext()
	{
	    // Moves to the next row, then reads the clat and clon query values from its first link;
	    // only the text before the first space is parsed.
	    html_offset = html.indexOf( "<tr", html_offset );
	    String latStr = getNodeAttribute( "<a", "clat=", "&" );
		latStr = latStr.trim();
		String lonStr = getNodeAttribute( "clon=", "", "&" );
		lonStr = lonStr.trim();
		double lat = Double.valueOf( latStr.split( " " )[0] );
		double lon = Double.valueOf( lonStr.split( " " )[0] );
		
	    // The cursor now sits on the "&" ending clon, so this reads the link text, which becomes
	    // the node name.
	    String name = getNodeAttribute( ">", "", "<" );
		
		float[] distance = new float[1];
        // Result is in meters; it is converted to miles by dividing by 1609.344 when stored.
        Location.distanceBetween(center.getLatitudeE6()/1E6, center.getLongitudeE6()/1E6, lat, lon, distance);
        // Back to microdegrees for GeoPoint; intValue truncates toward zero.
        Double geoLat = (lat*1E6);
		Double geoLon = (lon*1E6);
		EchoLinkNode returnValue = new EchoLinkNode( name );
		returnValue.location = new GeoPoint(geoLat.intValue(), geoLon.intValue());
		
		// Each "<td" call takes the next cell's text up to its first tag: description, node
		// number, three skipped columns, frequency, tone, power and HAAT.
		String description = getNodeAttribute( "<td", ">", "<" );
		description = description.trim();
		String nodeNumberStr = getNodeAttribute( "<td", ">", "<" );
		nodeNumberStr = nodeNumberStr.trim();
		int nodeNumber = Integer.valueOf( nodeNumberStr.split( " " )[0] );
		// skip three columns that are not used
		getNodeAttribute( "<td", ">", "<" );
		getNodeAttribute( "<td", ">", "<" );
		getNodeAttribute( "<td", ">", "<" );
		String freq = getNodeAttribute( "<td", ">", "<" );
		freq = freq.trim();
		String tone = getNodeAttribute( "<td", ">", "<" );
		tone = tone.trim();
		String power = getNodeAttribute( "<td", ">", "<" );
		power = power.trim();
		String haat = getNodeAttribute( "<td", ">", "<" );
		haat = haat.trim();
		// Status is read from inside a font tag rather than directly from a cell.
		String status = getNodeAttribute( "<font", ">", "<" );
		status = status.trim();
		String comment = getNodeAttribute( "<td", ">", "<" );
		comment = comment.trim();
		
		// An empty tone cell holds the non-breaking-space entity and is shown as "n/a".
		if( tone.equals( "&nbsp;" ) )
		    tone = "n/a";
		
		returnValue.description = description;
		returnValue.frequency = freq;
		returnValue.power = power;
		returnValue.haat = haat;
		returnValue.comment = comment;
		returnValue.tone = tone;
		returnValue.status = status;
		returnValue.nodeNumber = nodeNumber;
		returnValue.distance = distance[0]/1609.344;
		return returnValue;
	}
	
	/**
	 * Finds before1 from the cursor, then before2 after it if one is given, and returns the text
	 * up to the next occurrence of after. On success the cursor moves to the start of that after,
	 * so the next call resumes there. If any marker is missing it returns null and leaves the
	 * cursor unchanged.
	 */
	public String getNodeAttribute( String before1, String before2, String after )
	{
		int start = html.indexOf( before1, html_offset );
		if( start == -1 )
			return null;
		start += before1.length();
		if( before2 != "" )
		{
			start = html.indexOf( before2, start );
			if( start == -1 )
				return null;
			start += before2.length();
		}
		int end = html.indexOf( after, start );
		if( end == -1 )
			return null;
	    html_offset = end;
		return html.substring( start, end );
	}
}
