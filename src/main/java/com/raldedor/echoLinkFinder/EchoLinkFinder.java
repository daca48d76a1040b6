/*
 * Shows a map where the user picks a search point, either from the device's last known fix or from
 * a location-entry screen, then runs a background search that adds nearby nodes as red markers
 * around a green home marker. Results live in the application-wide nodes list, so the map markers
 * and the results screen share list indexes, and a marker tap passes its index to the node detail
 * dialog. The station count and range limits come from preferences. The search point and how it
 * was chosen are saved on pause and restored on create, and Search stays disabled until a point
 * exists.
 */
package com.raldedor.echoLinkFinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class EchoLinkFinder extends MapActivity {

    /**
     * PREF_HOME_LAT, PREF_HOME_LON and PREF_SEARCH_TYPE are written together by
     * savePersistentState; the MAXNUM and RANGE keys are only read, in updateFromPreferences.
     */
    private static final String PREF_HOME_LAT = "PREF_HOME_LAT";
    private static final String PREF_HOME_LON = "PREF_HOME_LON";
    private static final String PREF_SEARCH_TYPE = "PREF_SEARCH_TYPE";
    private static final String PREF_SEARCH_MAXNUM = "PREF_SEARCH_MAXNUM";
    private static final String PREF_SEARCH_RANGE = "PREF_SEARCH_RANGE";
    private static final String STATE_TAP_INDEX = "STATE_TAP_INDEX";

    public static final int MENU_ITEM_MYLOCATION = 1;
    public static final int MENU_ITEM_ENTERLOCATION = 2;
    public static final int MENU_ITEM_SEARCH = 3;
    public static final int MENU_ITEM_NODELIST = 4;
    public static final int MENU_ITEM_PREFERENCES = 5;

    /**
     * Records how searchLocation was set; SEARCH_NOLOCATION means no point yet, which disables
     * Search and skips saving, and the int value itself is persisted.
     */
    private static final int SEARCH_NOLOCATION = 0;
    private static final int SEARCH_ENTERLOCATION = 1;
    private static final int SEARCH_MYLOCATION = 2;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int SHOW_ENTERLOCATION = 0;
    private static final int SHOW_PREFERENCES = 1;

    static final int DIALOG_SEARCHING_ID = 0;
    static final int DIALOG_NODE_TAP = 1;

    /**
     * Index into the shared nodes list of the last tapped marker, kept in the instance state so it
     * survives recreation.
     */
    private int tapIndex;

    private MapView mapView;
    private MapController mapController;

    private GeoPoint searchLocation;
    private int searchType;
    private int searchMaxNum;
    private int searchRange;

    private String locationProvider;
    private LocationManager locationManager;

    private EchoLinkOverlay myEchoLinkOverlay;
    private Drawable redMarker;
    private Drawable greenMarker;

    private SharedPreferences preferences;

    /**
     * Kept from onCreateDialog so SearchTask can change the title and message of the progress
     * dialog while a search runs.
     */
    private AlertDialog searchDialog;

    /**
     * Runs only the first time each id is shown; later showDialog calls reuse the same dialog, so
     * the node text is also set again in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_SEARCHING_ID:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Initial Message")
                        .setTitle("Title")
                        .setCancelable(true)
                        .setNegativeButton("Dismiss",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d,
                                            int id) {
                                        d.cancel();
                                    }
                                });
                searchDialog = builder.create();
                dialog = searchDialog;
                break;
            case DIALOG_NODE_TAP:
                builder = new AlertDialog.Builder(this);
                // tapIndex can point past the end of the list after a newer search returned fewer
                // nodes, so an out-of-range index shows a placeholder message instead of a node.
                EchoLinkNode e = tapIndex < EchoLinkFinderApp.get().nodes.size()
                        ? EchoLinkFinderApp.get().nodes.get(tapIndex) : null;
                if (e != null) {
                    builder.setMessage(e.describe());
                } else {
                    builder.setMessage("No search results available.");
                }
                builder.setTitle("Node Detail");
                builder.setNegativeButton("Dismiss",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of the reused node dialog, so the dialog shows the node for the
     * current tapIndex rather than the first one tapped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_NODE_TAP:
                EchoLinkNode e = tapIndex < EchoLinkFinderApp.get().nodes.size()
                        ? EchoLinkFinderApp.get().nodes.get(tapIndex) : null;
                if (e != null) {
                    ((AlertDialog) dialog).setMessage(e.describe());
                } else {
                    ((AlertDialog) dialog)
                            .setMessage("No search results available.");
                }
                break;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(true);

        redMarker = this.getResources().getDrawable(R.drawable.marker);
        greenMarker = this.getResources().getDrawable(R.drawable.marker_green);

        List<Overlay> mapOverlays = mapView.getOverlays();
        myEchoLinkOverlay = new EchoLinkOverlay(redMarker, this);
        mapOverlays.add(myEchoLinkOverlay);

        GeoPoint loc;
        // Results outlive the activity, for example across a rotation, so markers are rebuilt
        // here, and marker i carries list index i so a tap opens the matching node.
        if (EchoLinkFinderApp.get().nodes.size() > 0) {
            for (int i = 0; i < EchoLinkFinderApp.get().nodes.size(); i++) {
                EchoLinkNode e = EchoLinkFinderApp.get().nodes.get(i);
                loc = e.location;
                myEchoLinkOverlay.addItem(loc, i, redMarker);
            }
        }

        if (savedInstanceState != null) {
            // Restoring the index lets a re-shown detail dialog describe the same node as before
            // recreation.
            tapIndex = savedInstanceState.getInt(STATE_TAP_INDEX, 0);
        }
        // Starts with no point; loadPersistentState below may replace this with the saved point
        // and type.
        searchType = SEARCH_NOLOCATION;

        // Must be set before updateFromPreferences and loadPersistentState, which both read from
        // it.
        preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // read preferences
        updateFromPreferences();

        // read the Home Marker and the searchType from last run
        loadPersistentState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up location criteria.
        Criteria criteria = new Criteria();
        // Fine accuracy is preferred, while cost is allowed and power is not limited, so the
        // choice is left to whichever enabled provider best fits.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

        // Get a reference to the LocationManager.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (locationManager != null) {
            // With enabledOnly set to true, getBestProvider considers only enabled providers and
            // returns null when none fits, which setMyLocation reports as no provider available.
            locationProvider = locationManager
                    .getBestProvider(criteria, true);
            if (locationProvider != null) {
                // Asks for updates at most every 1000 ms or 10 m. The listener ignores them, and
                // setMyLocation reads getLastKnownLocation instead.
                locationManager
                        .requestLocationUpdates(locationProvider, 1000, 10,
                                locationListener);
            }
        } else {
            locationProvider = null;
        }

    }

    /**
     * Every callback is empty; the object exists so that updates can be requested in onResume and
     * removed in onPause.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates started in onResume, then saves the search point so the next onCreate
        // can restore it.
        locationManager.removeUpdates(locationListener);
        savePersistentState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added once here; their enabled states are set on each menu opening in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_ITEM_MYLOCATION, 0, "Use My Location").setShortcut(
                '0', 'm').setIcon(android.R.drawable.ic_menu_mylocation);
        menu.add(0, MENU_ITEM_ENTERLOCATION, 0, "Enter Location").setShortcut(
                '0', 'e').setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, MENU_ITEM_SEARCH, 0, "Search").setShortcut('0', 's')
                .setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_ITEM_NODELIST, 0, "Results").setShortcut('0', 'r')
                .setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, MENU_ITEM_PREFERENCES, 0, "Preferences").setShortcut('1',
                'p').setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(EchoLinkFinder.MENU_ITEM_SEARCH);
        // A search needs a point, so this stays disabled until one is chosen or restored from a
        // previous run.
        if (searchType == SEARCH_NOLOCATION) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }

        item = menu.findItem(EchoLinkFinder.MENU_ITEM_NODELIST);
        EchoLinkFinderApp app = EchoLinkFinderApp.get();
        // Results is disabled while the shared list is empty, for example before any search or
        // after one that found nothing.
        if (app.nodes.isEmpty()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean returnVal = true;

        switch (item.getItemId()) {
            case (EchoLinkFinder.MENU_ITEM_MYLOCATION):
                setMyLocation();
                break;
            case (EchoLinkFinder.MENU_ITEM_ENTERLOCATION):
                i = new Intent(this, EchoLinkEnterLocation.class);
                startActivityForResult(i, SHOW_ENTERLOCATION);
                break;
            case (EchoLinkFinder.MENU_ITEM_SEARCH):
                // A fresh task is made on each selection, because an AsyncTask instance can be
                // executed only once.
                SearchTask s = new SearchTask();
                s.execute();
                break;
            case (EchoLinkFinder.MENU_ITEM_NODELIST):
                i = new Intent(this, EchoLinkNodeList.class);
                startActivity(i);
                break;
            case (EchoLinkFinder.MENU_ITEM_PREFERENCES):
                i = new Intent(this, EchoLinkPreferences.class);
                startActivityForResult(i, SHOW_PREFERENCES);
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SHOW_ENTERLOCATION:
                // Coordinates come back as E6 integers in the lat and lon extras; a cancelled
                // screen or missing extras leaves the current point unchanged.
                if ((resultCode == RESULT_OK)
                        && (data.hasExtra("lat") && data.hasExtra("lon"))) {
                    searchLocation = new GeoPoint(data.getIntExtra("lat", 0),
                            data.getIntExtra("lon", 0));
                    searchType = SEARCH_ENTERLOCATION;

                    mapController.setZoom(12);
                    updateHomeMarker();
                }
            // The case above has no break, so an entered location also falls through here, and
            // preferences are read again after either screen returns.
            case SHOW_PREFERENCES:
                updateFromPreferences();
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAP_INDEX, tapIndex);
    }

    private void setMyLocation() {
        if (locationProvider == null) {
            Toast t = Toast.makeText(getApplicationContext(),
                    "No location provider available.", Toast.LENGTH_SHORT);
            t.show();
        } else {
            Location l = locationManager.getLastKnownLocation(locationProvider);
            if (l == null) {
                Toast t = Toast.makeText(getApplicationContext(),
                        "My location is unavailable", Toast.LENGTH_SHORT);
                t.show();
            } else {
                // GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated:
                // 37.4219983 becomes 37421998.
                Double lat = l.getLatitude() * 1E6;
                Double lng = l.getLongitude() * 1E6;
                searchLocation = new GeoPoint(lat.intValue() , lng.intValue());
                searchType = SEARCH_MYLOCATION;

                mapController.setZoom(12);
                updateHomeMarker();
            }
        }
    }

    /**
     * Replaces any previous green marker and centres the map on searchLocation, so callers must
     * set the point first.
     */
    private void updateHomeMarker() {
        myEchoLinkOverlay.setHome(searchLocation, greenMarker);
        mapController.setCenter(searchLocation);
    }

    private void updateFromPreferences() {
        // Both limits are stored as strings and parsed here; unset keys give 5 stations and a
        // range of 50.
        String maxNumPref = preferences.getString(PREF_SEARCH_MAXNUM, "5");
        String rangePref = preferences.getString(PREF_SEARCH_RANGE, "50");

        searchMaxNum = Integer.parseInt(maxNumPref);
        searchRange = Integer.parseInt(rangePref);
    }

    private void loadPersistentState() {
        // All three keys are written together, so their presence means a point was saved on an
        // earlier pause; until then the welcome screen appears on every start.
        if (preferences.contains(PREF_HOME_LAT)
                && preferences.contains(PREF_HOME_LON)
                && preferences.contains(PREF_SEARCH_TYPE)) {

            int lat = preferences.getInt(PREF_HOME_LAT, 0);
            int lon = preferences.getInt(PREF_HOME_LON, 0);
            searchLocation = new GeoPoint(lat, lon);
            searchType = preferences.getInt(PREF_SEARCH_TYPE,
                    SEARCH_NOLOCATION);
            updateHomeMarker();
        } else {
            // show first run welcome message
            showWelcomeScreen();
        }
    }

    private void showWelcomeScreen() {
        String message = "Welcome to EchoLink Finder! \n\n"
                + "To use this app, simply:\n" + "  1) Open the Menu \n"
                + "  2) Set a search location \n" + "  3) Select 'Search' \n\n"
                + "The green marker is the search location. \n\n"
                + "The red markers are EchoLink nodes. \n\n"
                + "Tap the nodes to get more information.";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Welcome")
                .setMessage(message)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    private void savePersistentState() {
        // Nothing is written until a point exists, so a run that never sets a location leaves any
        // earlier saved point in place.
        if (searchType != SEARCH_NOLOCATION) {

            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt(PREF_HOME_LAT, searchLocation.getLatitudeE6());
            editor.putInt(PREF_HOME_LON, searchLocation.getLongitudeE6());
            editor.putInt(PREF_SEARCH_TYPE, searchType);
            editor.commit();
        }
    }

    /**
     * Called from the overlay's tap handler with the node's list index; showDialog then reaches
     * onPrepareDialog, which loads that node.
     */
    public void showNodeTapDialog(int i) {
        tapIndex = i;
        showDialog(DIALOG_NODE_TAP);
    }

    /**
     * Keeps the network work off the UI thread. onPreExecute opens the progress dialog,
     * doInBackground feeds nodes to the map, onProgressUpdate relays the messages, and
     * onPostExecute fits the map to the results.
     */
    private class SearchTask extends AsyncTask<Void, CharSequence, Integer> {
        /**
         * Bounding box, in E6 units, of the search point and every accepted node, used to zoom and
         * centre the map once the search finishes.
         */
        private int minLat;
        private int maxLat;
        private int minLon;
        private int maxLon;

        protected void  onPreExecute() {
            super.onPreExecute();
            // On first use, showDialog runs onCreateDialog, which assigns searchDialog before the
            // lines below touch it.
            showDialog(DIALOG_SEARCHING_ID);
            searchDialog.setMessage("Starting new search");
            if (searchType == SEARCH_MYLOCATION) {
                searchDialog.setTitle("Location Provider: " + locationProvider);
            } else {
                searchDialog.setTitle("User Specified Location");
            }
        }

        protected Integer doInBackground(Void... noParams) {
            try {
                EchoLinkEngine e = new EchoLinkEngine(searchLocation);

                publishProgress("Sending request");
                e.search();

                // The box starts at the search point itself, so the home marker stays inside the
                // final view.
                minLat = searchLocation.getLatitudeE6();
                maxLat = minLat;
                minLon = searchLocation.getLongitudeE6();
                maxLon = minLon;

                GeoPoint l;
                int stationsFound = 0;

                // This also removes the home marker. onPostExecute puts it back through
                // updateHomeMarker. Both lists are changed on the UI thread, which reads them.
                runOnUiThread(new Runnable() {
                    public void run() {
                        myEchoLinkOverlay.clearItems();
                        EchoLinkFinderApp.get().nodes.clear();
                    }
                });

                // Reading stops at the first node farther than searchRange or once searchMaxNum
                // stations are accepted; a null node is reported and skipped without counting.
                while (e.hasNext()) {
                    final EchoLinkNode n = e.getNext();
                    if (n != null) {
                        if (n.distance > searchRange) {
                            break;
                        }

                        stationsFound++;

                        l = n.location;

                        publishProgress("Stations found: " + stationsFound);
                        if (l.getLatitudeE6() < minLat) {
                            minLat = l.getLatitudeE6();
                        }
                        if (l.getLatitudeE6() > maxLat) {
                            maxLat = l.getLatitudeE6();
                        }

                        if (l.getLongitudeE6() < minLon) {
                            minLon = l.getLongitudeE6();
                        }
                        if (l.getLongitudeE6() > maxLon) {
                            maxLon = l.getLongitudeE6();
                        }

                        // The node is appended on the UI thread, so the marker index is the list
                        // size after the add minus one, which equals the node's position in the
                        // list.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                EchoLinkFinderApp.get().nodes.add(n);
                                myEchoLinkOverlay.addItem(n.location,
                                        EchoLinkFinderApp.get().nodes.size() - 1,
                                        redMarker);
                            }
                        });

                        // With searchMaxNum at 5, the fifth accepted node ends the loop.
                        if (stationsFound == searchMaxNum) {
                            break;
                        }
                    } else {
                        // hit an error in the node
                        publishProgress("", "Error found in node");
                    }
                }
                if (stationsFound > 0) {
                    publishProgress("Drawing map");
                }
                return stationsFound;
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // A network failure returns -1, so onPostExecute tells it from no station found.
            return -1;
        }

        protected void onProgressUpdate(CharSequence... msg) {
            super.onProgressUpdate(msg);
            // A single argument replaces the dialog message; the two-argument form used for bad
            // nodes shows its second value as a toast instead.
            if (msg.length == 1) {
                searchDialog.setMessage(msg[0]);
            } else {
                Toast t = Toast.makeText(getApplicationContext(), msg[1],
                        Toast.LENGTH_SHORT);
                t.show();
            }
        }

        protected void onPostExecute(Integer stationsFound) {
            super.onPostExecute(stationsFound);
            updateHomeMarker();
            if (stationsFound > 0) {
                // Span and centre come from the box: latitudes 40000000 and 41000000 give a span
                // of 1000000, which is one degree, and a centre of 40500000.
                mapController.zoomToSpan(
                        Math.abs(maxLat - minLat),
                        Math.abs(maxLon - minLon));
                GeoPoint center = new GeoPoint((maxLat + minLat) / 2,
                        (maxLon + minLon) / 2);
                mapController.animateTo(center);

                // The dialog closes only when stations were found; otherwise it stays open,
                // showing the failure or empty outcome, until the user dismisses it.
                dismissDialog(DIALOG_SEARCHING_ID);
            } else {
                searchDialog.setMessage(stationsFound < 0 ? "Search failed."
                        : "No station found.");
            }
        }
    }
}
