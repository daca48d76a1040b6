package com.raldedor.echoLinkFinder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Search preferences: the max number of results and the search range, read back by
 * EchoLinkFinder when this screen returns.
 */
public class EchoLinkPreferences extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.userpreferences);
	}
}
