/*
 * Lets the user type an address, geocodes it in the background and returns the first match to the
 * calling activity as microdegree int extras "lat" and "lon". The OK button starts a SearchTask.
 * Its onPreExecute shows dialog DIALOG_SEARCHING_ID and relabels it as a progress message,
 * doInBackground calls the Geocoder, and onPostExecute either finishes with RESULT_OK or turns the
 * same dialog back into an error message.
 */
package com.raldedor.echoLinkFinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Search for location with text box.
 */
public class EchoLinkEnterLocation extends Activity {
	/**
	 * Read by the background task when it runs.
	 */
	EditText addressfield;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.location);

		addressfield = (EditText) findViewById(R.id.address);
		Button buttonOK = (Button)findViewById(R.id.ok);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SearchTask search = new SearchTask();
				search.execute();
			}
		});

	}

	/**
	 * A single dialog id serves both the progress state and the error state.
	 */
	static final int DIALOG_SEARCHING_ID = 0;
	private AlertDialog searchDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog( id );
		Dialog dialog = null;
		switch( id )
		{
		case DIALOG_SEARCHING_ID:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Could not find a location associated with this address.")
				.setTitle("Error")
				.setCancelable(true)
				.setNegativeButton("Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface 
									dialog, int id) {
								dialog.cancel();
							}
						});
				// Kept in a field so the task can change its title and message. The activity
				// caches managed dialogs, so this builder runs only on the first showDialog call
				// for this id.
				searchDialog = builder.create();
				dialog = searchDialog;
			}
			break;
		default:
			break;
		}
		return dialog;
	}

	private class SearchTask extends AsyncTask<Void,CharSequence,GeoPoint>
	{		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// display working dialog
			showDialog( DIALOG_SEARCHING_ID );
			// Overwrites the error text set when the dialog was built, because the same dialog is
			// reused for each search.
			searchDialog.setMessage("Searching...");
			searchDialog.setTitle("Address Lookup");
		}


		@Override
		protected GeoPoint doInBackground(Void... params) {
			String address = addressfield.getText().toString();
			Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
			List<Address> locations;
			Address a;
			try {
				// Asks for at most one match.
				locations = geocoder.getFromLocationName(address, 1);
				if( locations != null && locations.size() > 0 )
				{
					a = locations.get( 0 );
					if( a.hasLatitude() && a.hasLongitude() ) 
					{
						// Degrees times 1E6, truncated to int; e.g. 40.7128 becomes 40712800.
						return new GeoPoint(Double.valueOf(a.getLatitude() * 1E6).intValue(),
								Double.valueOf(a.getLongitude() * 1E6).intValue());
					}
				}	
			} catch (IOException e) {
			}
			
			// No match, missing coordinates or an IOException all give null, which onPostExecute
			// shows as an error.
			return null;
		}


		@Override
		protected void onPostExecute(GeoPoint result) {
			super.onPostExecute(result);
			
			if( result != null )
			{
				// The dialog is dismissed only on success; on failure it stays open with the error
				// text and the Dismiss button.
				dismissDialog( DIALOG_SEARCHING_ID );

				Intent returnValue = new Intent("location");
				returnValue.putExtra("lat", result.getLatitudeE6());
				returnValue.putExtra("lon", result.getLongitudeE6());
				setResult(RESULT_OK, returnValue);
				finish();
			}else {
				// Restores the error title and message that onPreExecute replaced.
				searchDialog.setTitle("Error");
				searchDialog.setMessage("Could not find a location associated with this address.");
			}
		}


	}
	
}
