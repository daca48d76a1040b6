package com.raldedor.echoLinkFinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EchoLinkFinderTest {

	@Test
	public void firstLaunchShowsWelcome() {
		Robolectric.setupActivity(EchoLinkFinder.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Welcome", shadowOf(dialog).getTitle());
	}

	@Test
	public void preferenceChosenIsStoredUnderTheKeyReadBack() {
		EchoLinkFinder finder = Robolectric.setupActivity(EchoLinkFinder.class);
		shadowOf(finder).clickMenuItem(EchoLinkFinder.MENU_ITEM_PREFERENCES);
		Intent intent = shadowOf(finder).getNextStartedActivityForResult().intent;
		assertEquals(EchoLinkPreferences.class.getName(), intent.getComponent().getClassName());

		EchoLinkPreferences screen = Robolectric.buildActivity(EchoLinkPreferences.class, intent).setup().get();
		ListPreference range = (ListPreference) screen.findPreference("PREF_SEARCH_RANGE");
		assertEquals("50", range.getValue());
		range.setValue(range.getEntryValues()[0].toString());
		shadowOf(finder).receiveResult(intent, Activity.RESULT_CANCELED, null);

		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(finder)
				.getString("PREF_SEARCH_RANGE", null));
	}
}
