/*
 * Checks the main screen through Robolectric: the EULA dialog and how its acceptance is stored,
 * the trigger list and status image built from the default shared preferences, the start of the
 * movement service, and opening settings, about and help. Each start() builds a new MainActivity,
 * so preference changes show on the next start or on resume.
 */
package com.misabex.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 6: the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Robolectric resets app state between tests, so each test begins with the default preference
	 * values.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private MainActivity start() {
		// setup() runs create, start and resume, so everything done in onCreate and onResume has
		// happened.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String[] triggerList(MainActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvActiveTrigger)).getAdapter();
		String[] entries = new String[adapter.getCount()];
		for (int i = 0; i < entries.length; i++) {
			// Assumes the adapter holds String items.
			entries[i] = (String) adapter.getItem(i);
		}
		return entries;
	}

	private int statusImage(MainActivity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.ivProtectionStatus);
		// Returns the resource id the drawable was loaded from, to compare against R.drawable
		// constants.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void eulaAcceptIsStoredForThisVersion() {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message must be the version line, a blank line and then the EULA string.
		assertEquals("Hello", shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.startsWith("App Version: 1.0\n\n"));
		assertTrue(message.endsWith(RuntimeEnvironment.getApplication().getString(R.string.DialogEULA)));

		// Accepting stores Version1 as true in the "EULAlist" preferences.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("EULAlist", 0).getBoolean("Version1", false));

		// reset() clears the recorded dialog, so a null result proves the second start shows no
		// EULA.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eulaDeclineClosesTheApp() {
		MainActivity activity = start();
		// Declining must finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void triggerListIsNumberedOnlyForSeveralTriggers() {
		MainActivity activity = start();
		// With both triggers on by default, entries get "1. " and "2. " prefixes; a single trigger
		// is not numbered, and none shows a placeholder and the no-protection image.
		assertEquals("1. Cable alarm,2. Movement alarm", String.join(",", triggerList(activity)));
		assertEquals(R.drawable.yesprotection, statusImage(activity));

		prefs.edit().putBoolean("prefMoveAlert", false).commit();
		assertEquals("Cable alarm", String.join(",", triggerList(start())));

		prefs.edit().putBoolean("prefCableAlert", false).commit();
		activity = start();
		assertEquals("No trigger active", String.join(",", triggerList(activity)));
		assertEquals(R.drawable.noprotection, statusImage(activity));
	}

	@Test
	public void movementTriggerStartsTheService() {
		start();
		// start() queues the service because the movement trigger is on by default.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TriggerMoveService.class.getName(), service.getComponent().getClassName());

		prefs.edit().putBoolean("prefMoveAlert", false).commit();
		start();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void settingsOpenFromButtonAndMenuAndChangesShowOnResume() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The button and the menu item each open MySettings; each started intent is taken from the
		// queue in turn.
		main.get().findViewById(R.id.btMainSettings).performClick();
		assertEquals(MySettings.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main.get()).clickMenuItem(R.id.action_settings);
		Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MySettings.class.getName(), settingsIntent.getComponent().getClassName());

		MySettings settings = Robolectric.buildActivity(MySettings.class, settingsIntent).setup().get();
		// Every key read by the triggers and the alert must exist in the preferences XML.
		for (String key : new String[] {"prefCableAlert", "prefMoveAlert", "prefMaxVolume", "prefMoveSensitivity",
				"prefMoveStartTime", "prefMoveStartPos", "prefMoveAlarmTime"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		((CheckBoxPreference) settings.findPreference("prefCableAlert")).setChecked(false);

		main.pause().resume();
		assertEquals("Movement alarm", String.join(",", triggerList(main.get())));
	}

	@Test
	public void aboutAndHelpOpenFromTheMenu() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.action_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The about text must contain the version name read from the package.
		assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().toString().contains("version 1.0"));

		shadowOf(main).clickMenuItem(R.id.action_help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// Counts the views that show the help's movement text, which proves the layout was
		// inflated with it exactly once.
		ArrayList<View> shown = new ArrayList<View>();
		Robolectric.buildActivity(HelpActivity.class, help).setup().get().getWindow().getDecorView()
				.findViewsWithText(shown, "Movement alarm: after the screen turns off", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
	}
}
