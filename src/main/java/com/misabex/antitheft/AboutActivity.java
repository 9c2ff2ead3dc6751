/*
 * Shows the about screen and fills the installed package's version name into the about text
 * template.
 */
package com.misabex.antitheft;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * "AboutActivity" shows what the app is and its version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// Fill the app's version name into the about text
		TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
		try {
			// Flag 0 asks for no extra package details, since only versionName is read; in the
			// tests this is "1.0".
			String VersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvAbout.setText(getString(R.string.about_text, VersionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
