package com.raldedor.echoLinkFinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the phone does from its manifest (EchoLinkFinderApp, then the launcher
 * activity EchoLinkFinder) and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		EchoLinkFinder finder = Robolectric.setupActivity(EchoLinkFinder.class);
		System.out.println("Screen: " + finder.getTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println(shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
		}
	}
}
