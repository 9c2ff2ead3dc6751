/*
 * Shows the static help screen from its layout, with no state or logic beyond inflating that view.
 */
package com.misabex.antitheft;

import android.app.Activity;
import android.os.Bundle;

/**
 * "HelpActivity" shows what each trigger and setting does.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
