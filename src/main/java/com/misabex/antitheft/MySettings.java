/*
 * Shows the settings screen built from the preferences XML, so the framework stores each change in
 * the default shared preferences.
 */
package com.misabex.antitheft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * "MySettings" shows the user settings (default shared prefs) read by the triggers and the alert.
 */
public class MySettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
