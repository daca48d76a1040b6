/*
 * Drives the map screen, EchoLinkFinder, through Robolectric against a node directory HTTP server
 * that runs in the same process and is started fresh for each test. finderAt gives the screen a
 * home location through the same result intent that Enter Location returns, and search taps Search
 * and runs the main looper so the results reach the screen. The tests then read the shared node
 * list in EchoLinkFinderApp.get().nodes and the markers of the map's first overlay. Several tests
 * also save a screen's state, clear that shared list and rebuild the screen, to check how it
 * behaves once the results are gone.
 */
package com.raldedor.echoLinkFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standins.NodeDirectory;

@RunWith(RobolectricTestRunner.class)
public class EchoLinkFinderTest {
	/**
	 * A new server for each test, created in startNodeDirectory and stopped in stopNodeDirectory,
	 * so no test sees another test's port.
	 */
	private NodeDirectory directory;

	@Before
	public void startNodeDirectory() throws Exception {
		directory = new NodeDirectory();
		// The port is picked freshly on each run, so the full URL goes into the links.url system
		// property before any activity is built.
		System.setProperty("links.url", directory.url());
		// runs each AsyncTask's background part at once; its results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopNodeDirectory() {
		// Frees the port; without this, each test would leave a listening server behind.
		directory.stop();
	}

	@Test
	public void firstLaunchShowsWelcome() {
		// A first launch with no earlier state must put up the welcome dialog during setup alone.
		Robolectric.setupActivity(EchoLinkFinder.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Welcome", shadowOf(dialog).getTitle());
	}

	@Test
	public void searchFillsTheListAndTheMapNearestFirst() {
		EchoLinkFinder finder = finderAt(39.0, -94.5);
		EchoLinkOverlay overlay = search(finder);

		List<EchoLinkNode> nodes = EchoLinkFinderApp.get().nodes;
		// Node numbers expected nearest first from the home point at 39.0, -94.5.
		int[] nearest = {100101, 100202, 100303, 100404, 100505};
		assertEquals(nearest.length, nodes.size()); // default max number: 5 of the 8 in range
		for (int i = 0; i < nearest.length; i++) {
			assertEquals(nearest[i], nodes.get(i).nodeNumber);
			// assertSame checks that marker i reuses node i's GeoPoint object, so list order and
			// marker order stay in step.
			assertSame(nodes.get(i).location, overlay.createItem(i).getPoint());
		}
		assertEquals("Hilltop Link", nodes.get(1).description);
		// When the PL column is empty, the directory page writes &nbsp; in that cell, and the node
		// is expected to show that as "n/a".
		assertEquals("n/a", nodes.get(1).tone);
		assertEquals("107.2", nodes.get(0).tone);
		assertEquals("In conference", nodes.get(2).comment);
		assertEquals("BUSY", nodes.get(2).status);

		// One marker per node plus the home marker, which comes last: 5 + 1 = 6, with home at
		// index 5.
		assertEquals(nearest.length + 1, overlay.size());
		assertPoint(39.0, -94.5, overlay.createItem(nearest.length).getPoint());
		MapView map = (MapView) finder.findViewById(R.id.mapView);
		// The map is centred on the midpoint of the outermost points. Latitude runs from 38.8 to
		// 39.35, giving 39.075, and longitude from -94.5 to -94.2, giving -94.35.
		assertPoint((39.35 + 38.8) / 2, (-94.5 + -94.2) / 2, map.getMapCenter());
		// The spans are in microdegrees: (39.35 - 38.8) * 1E6 = 550000, and (-94.2 - -94.5) * 1E6
		// = 300000.
		assertEquals(550000, map.getLatitudeSpan());
		assertEquals(300000, map.getLongitudeSpan());
		// After a search that finds nodes, neither the welcome dialog nor a "No station found"
		// dialog is left showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void searchChangesTheListAndTheMarkersOnTheMainThreadOnly() throws Exception {
		EchoLinkFinder finder = finderAt(39.0, -94.5);
		EchoLinkOverlay overlay = overlay(finder);
		// A real worker thread here replaces the run-at-once executor set in startNodeDirectory.
		ExecutorService background = Executors.newSingleThreadExecutor(); // as on the phone
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_SEARCH);
		background.shutdown();
		// Once the executor has terminated, the background part has finished, but whatever it
		// posted to the main looper has not run yet.
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));

		assertTrue(EchoLinkFinderApp.get().nodes.isEmpty()); // until the main thread runs
		assertEquals(1, overlay.size());
		// Only here do the list and the markers change, so both must be updated from main-thread
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, EchoLinkFinderApp.get().nodes.size());
		assertEquals(6, overlay.size());
	}

	@Test
	public void searchWithNothingInRangeSaysSo() {
		// At 60.0, -150.0 no node lies within the default range, which
		// searchObeysThePreferencesChosenOnTheirScreen shows to be "50".
		EchoLinkOverlay overlay = search(finderAt(60.0, -150.0));
		assertTrue(EchoLinkFinderApp.get().nodes.isEmpty());
		assertEquals(1, overlay.size()); // the home marker stays
		assertPoint(60.0, -150.0, overlay.createItem(0).getPoint());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No station found.", shadowOf(dialog).getMessage());
	}

	@Test
	public void searchSouthAndWestFindsTheNodesThere() {
		// The directory makes a latitude negative only when lat_NS is South, and a longitude
		// negative only when lon_EW is West. This checks that negative coordinates go out in that
		// form and that negative node positions come back.
		search(finderAt(-33.44, -70.65));
		List<EchoLinkNode> nodes = EchoLinkFinderApp.get().nodes;
		assertEquals(2, nodes.size());
		assertEquals(201313, nodes.get(0).nodeNumber);
		assertPoint(-33.45, -70.7, nodes.get(0).location);
	}

	@Test
	public void searchObeysThePreferencesChosenOnTheirScreen() {
		EchoLinkFinder finder = finderAt(39.0, -94.5);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_PREFERENCES);
		// Preferences must be opened for a result, because the screen rereads them when that
		// result arrives.
		Intent intent = shadowOf(finder).getNextStartedActivityForResult().intent;
		assertEquals(EchoLinkPreferences.class.getName(), intent.getComponent().getClassName());
		EchoLinkPreferences screen = Robolectric.buildActivity(EchoLinkPreferences.class, intent).setup().get();
		ListPreference range = (ListPreference) screen.findPreference("PREF_SEARCH_RANGE");
		ListPreference maxNum = (ListPreference) screen.findPreference("PREF_SEARCH_MAXNUM");
		assertEquals("50", range.getValue());
		range.setValue("10");
		maxNum.setValue("20");
		// ListPreference.setValue writes to the default shared preferences, which is where the
		// finder reads them.
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(finder)
				.getString("PREF_SEARCH_RANGE", null));
		// CANCELED is what the back key returns, and the new values must still take effect.
		shadowOf(finder).receiveResult(intent, Activity.RESULT_CANCELED, null);

		search(finder);
		// With range "10" and max "20", only two nodes remain, well under the limit of 20.
		assertEquals(2, EchoLinkFinderApp.get().nodes.size()); // the third is 13.8 miles away

		// With max 1 inside the same 10-mile range, the count drops from 2 to 1.
		maxNum.setValue("1");
		shadowOf(finder).receiveResult(intent, Activity.RESULT_CANCELED, null);
		search(finder);
		assertEquals(1, EchoLinkFinderApp.get().nodes.size());
	}

	@Test
	public void tappingANodeMarkerShowsItsDetailButNotTheHomeMarker() {
		EchoLinkFinder finder = finderAt(39.0, -94.5);
		EchoLinkOverlay overlay = search(finder);
		MapView map = (MapView) finder.findViewById(R.id.mapView);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		// A tap on the home point must return false and open no dialog. The previous dialog is
		// checked to still be the latest one.
		assertFalse(overlay.onTap(new GeoPoint(39000000, -94500000), map));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		EchoLinkNode node = EchoLinkFinderApp.get().nodes.get(2);
		assertTrue(overlay.onTap(node.location, map));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Node Detail", shadowOf(dialog).getTitle());
		// The detail dialog shows exactly the text from the tapped node's describe().
		assertEquals(node.describe(), shadowOf(dialog).getMessage());

		assertNoResultsAfterTheProcessIsKilled(finder, Robolectric.buildActivity(EchoLinkFinder.class),
				EchoLinkFinder.DIALOG_NODE_TAP);
	}

	@Test
	public void resultsListsTheNodesAndShowsARowsDetail() {
		EchoLinkFinder finder = finderAt(39.0, -94.5);
		search(finder);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_NODELIST);
		// The results list is started as a plain activity, not for a result.
		Intent intent = shadowOf(finder).getNextStartedActivity();
		EchoLinkNodeList results = Robolectric.buildActivity(EchoLinkNodeList.class, intent).setup().get();
		ListView list = (ListView) results.findViewById(R.id.nodelist);

		assertEquals(5, list.getCount());
		// The distance has two decimals, such as 3.45. The directory page only gives %.1f, so this
		// value is not copied from its Miles column.
		assertEquals("Node 100101: 3.45 miles", ((TextView) list.getAdapter().getView(0, null, list)).getText());
		assertEquals("Node 100404: 16.15 miles", ((TextView) list.getAdapter().getView(3, null, list)).getText());

		// Clicking row 1 must show the detail of nodes.get(1), so rows keep the order of the
		// shared list.
		shadowOf(list).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Node Detail", shadowOf(dialog).getTitle());
		assertEquals(EchoLinkFinderApp.get().nodes.get(1).describe(), shadowOf(dialog).getMessage());

		assertNoResultsAfterTheProcessIsKilled(results, Robolectric.buildActivity(EchoLinkNodeList.class, intent),
				EchoLinkNodeList.DIALOG_SHOW_NODE);
	}

	/** Launches the map screen and hands it a location as Enter Location returns one. */
	private static EchoLinkFinder finderAt(double lat, double lon) {
		EchoLinkFinder finder = Robolectric.setupActivity(EchoLinkFinder.class);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_ENTERLOCATION);
		Intent request = shadowOf(finder).getNextStartedActivityForResult().intent;
		// Coordinates travel as int microdegrees under "lat" and "lon". Math.round gives a long,
		// hence the cast: -94.5 becomes -94500000.
		Intent location = new Intent("location").putExtra("lat", (int) Math.round(lat * 1E6))
				.putExtra("lon", (int) Math.round(lon * 1E6));
		// RESULT_OK with this data sets the home marker that the searches start from.
		shadowOf(finder).receiveResult(request, Activity.RESULT_OK, location);
		return finder;
	}

	private static EchoLinkOverlay search(EchoLinkFinder finder) {
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_SEARCH);
		// The background part has already run at once, so idling the looper is what applies the
		// posted results.
		shadowOf(Looper.getMainLooper()).idle();
		return overlay(finder);
	}

	private static EchoLinkOverlay overlay(EchoLinkFinder finder) {
		// The node overlay is expected to be the map's first overlay.
		return (EchoLinkOverlay) ((MapView) finder.findViewById(R.id.mapView)).getOverlays().get(0);
	}

	/**
	 * Restores a screen from its saved state after the node list was lost with the process, and
	 * brings back its open node dialog, as Android does (onCreateDialog, then onPrepareDialog).
	 */
	private static void assertNoResultsAfterTheProcessIsKilled(Activity before, ActivityController<?> again,
			int dialogId) {
		// Saves state the way Android does before it kills the process.
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(before, state);
		// The shared node list lives in the application object, not in the Bundle, so clearing it
		// imitates losing it with the process.
		EchoLinkFinderApp.get().nodes.clear();
		// setup(state) restores from the Bundle. showDialog then builds and prepares the dialog
		// with the saved id but an empty list, so the dialog must say there are no results instead
		// of reading a node.
		again.setup(state).get().showDialog(dialogId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No search results available.", shadowOf(dialog).getMessage());
	}

	private static void assertPoint(double lat, double lon, GeoPoint p) {
		// Compares against rounded microdegrees; for example, a latitude of 39.075 must give
		// 39075000.
		assertEquals(Math.round(lat * 1E6), p.getLatitudeE6());
		assertEquals(Math.round(lon * 1E6), p.getLongitudeE6());
	}
}
