/*
 * Covers the three ways the map screen gets its home point: an address looked up through Enter
 * Location (the geocoder shadow answers from places.csv), the device's last known GPS fix, and the
 * home kept from an earlier launch. In every case the home marker must end up last in the first
 * overlay, the map must centre on it at zoom 12, and Search must become enabled. lookUp types an
 * address, presses OK and runs the main looper, and searchEnabled asks the activity to build and
 * prepare a fresh menu.
 */
package com.raldedor.echoLinkFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Before
	public void runTasksAtOnce() {
		// lookUp idles the main looper after each OK, so work posted by the lookup is applied
		// before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void enteredAddressBecomesTheSearchLocation() {
		EchoLinkFinder finder = Robolectric.setupActivity(EchoLinkFinder.class);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_ENTERLOCATION);
		Intent request = shadowOf(finder).getNextStartedActivityForResult().intent;
		EchoLinkEnterLocation enter = Robolectric.buildActivity(EchoLinkEnterLocation.class, request).setup().get();

		// An empty name matches no place, so the screen stays open and shows an error dialog
		// instead of returning.
		lookUp(enter, "");
		assertFalse(enter.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Could not find a location associated with this address.", shadowOf(dialog).getMessage());

		// The geocoder shadow trims the name and ignores case, so this matches the Kansas City
		// entry: 39.0997 and -94.5786, scaled to 39099700 and -94578600.
		lookUp(enter, "  kansas city ");
		assertTrue(enter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
		Intent result = shadowOf(enter).getResultIntent();
		assertEquals(39099700, result.getIntExtra("lat", 0));
		assertEquals(-94578600, result.getIntExtra("lon", 0));

		shadowOf(finder).receiveResult(request, Activity.RESULT_OK, result);
		assertHomeAt(finder, 39099700, -94578600);
	}

	@Test
	public void myLocationIsTheLastKnownFix() {
		// The controller is kept so the test can pause and resume the same instance further down.
		ActivityController<EchoLinkFinder> controller = Robolectric.buildActivity(EchoLinkFinder.class).setup();
		EchoLinkFinder finder = controller.get();
		ShadowLocationManager locations = shadowOf((LocationManager) finder.getSystemService(Context.LOCATION_SERVICE));

		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_MYLOCATION);
		// No fix has been set yet, so the menu item only shows a toast.
		assertEquals("My location is unavailable", ShadowToast.getTextOfLatestToast());

		// Scaled to microdegrees, -33.4489 becomes -33448900, as asserted next.
		setFix(finder, -33.4489, -70.6693);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_MYLOCATION);
		assertHomeAt(finder, -33448900, -70669300);

		// Every provider is switched off, then the activity is paused and resumed. The last fix is
		// still set, yet the click after that must report that no provider is available.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER}) {
			locations.setProviderEnabled(provider, false);
		}
		controller.pause().resume();
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_MYLOCATION);
		assertEquals("No location provider available.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeLocationIsKeptForTheNextLaunch() {
		ActivityController<EchoLinkFinder> controller = Robolectric.buildActivity(EchoLinkFinder.class).setup();
		setFix(controller.get(), 39.7392, -104.9903);
		shadowOf(controller.get()).clickMenuItem(EchoLinkFinder.MENU_ITEM_MYLOCATION);
		// The first instance is destroyed before the second launch, so only stored state can carry
		// the home point across.
		controller.pause().stop().destroy();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();

		EchoLinkFinder finder = Robolectric.setupActivity(EchoLinkFinder.class);
		// No new dialog appears, meaning the welcome is not shown again once a home point has been
		// kept.
		assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
		// With the kept home point, Search is enabled straight away without choosing a location.
		assertTrue(searchEnabled(finder));
		EchoLinkOverlay overlay = (EchoLinkOverlay) map(finder).getOverlays().get(0);
		// Only the home marker is present, because no search has run in this instance.
		assertEquals(1, overlay.size());
		GeoPoint home = overlay.createItem(0).getPoint();
		assertEquals(39739200, home.getLatitudeE6());
		assertEquals(-104990300, home.getLongitudeE6());
	}

	/** The device's last known fix on its GPS provider. */
	private static void setFix(EchoLinkFinder finder, double lat, double lon) {
		// Only the GPS provider's last known location is set; the test puts no fix on the other
		// providers.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf((LocationManager) finder.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static void lookUp(EchoLinkEnterLocation enter, String address) {
		((EditText) enter.findViewById(R.id.address)).setText(address);
		enter.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The home marker, the map's centre and zoom, and Search enabled. */
	private static void assertHomeAt(EchoLinkFinder finder, int latE6, int lonE6) {
		MapView map = map(finder);
		EchoLinkOverlay overlay = (EchoLinkOverlay) map.getOverlays().get(0);
		// The home marker is always the last item, at size() - 1, which is index 0 when there are
		// no nodes.
		GeoPoint home = overlay.createItem(overlay.size() - 1).getPoint();
		assertEquals(latE6, home.getLatitudeE6());
		assertEquals(lonE6, home.getLongitudeE6());
		// assertSame requires the map centre to be the very GeoPoint object used for the home
		// marker.
		assertSame(home, map.getMapCenter());
		assertEquals(12, map.getZoomLevel());
		assertTrue(searchEnabled(finder));
	}

	private static boolean searchEnabled(EchoLinkFinder finder) {
		// A new menu run through both callbacks reflects the activity's current state, not a menu
		// cached from earlier.
		RoboMenu menu = new RoboMenu(finder);
		finder.onCreateOptionsMenu(menu);
		finder.onPrepareOptionsMenu(menu);
		return menu.findItem(EchoLinkFinder.MENU_ITEM_SEARCH).isEnabled();
	}

	private static MapView map(EchoLinkFinder finder) {
		return (MapView) finder.findViewById(R.id.mapView);
	}
}
