/*
 * Drives the receivers, the movement service and the alert activity on Robolectric's shadow
 * devices: a fake accelerometer fed with hand-built events, a shadow media player, keyguard,
 * vibrator, notifications and wake locks. Broadcasts are delivered by idling the main looper, and
 * preferences are written straight into the default shared preferences. Each test then checks the
 * started activities or services, the sensor listeners and the audio level. Where a test leaves a
 * preference unset, it relies on the default: the cable and movement triggers on and max volume
 * on.
 */
package com.misabex.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7 to 11: the receivers, the movement service and the alert screen, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Built fresh in device() before each test, so every event is sent to the same sensor the
	 * service is expected to listen to.
	 */
	private Sensor accelerometer;
	/**
	 * Holds the most recently created MediaPlayer; the tests treat it as the alert's player, and
	 * after a recreate it is the new instance's player.
	 */
	private MediaPlayer player;

	@Before
	public void device() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Registers the alert sound's resource URI with a 1000 ms duration and no preparation
		// delay; without this entry the shadow player has no media info for that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.misabex.antitheft/" + R.raw.myalertsound),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs the queued receiver callbacks before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setTrigger(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
	}

	private void lock(boolean locked) {
		// The shadow's restricted input mode stands for a locked screen; the cable test expects an
		// alert only while it is true.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
	}

	private void accelerate(float z, double seconds) {
		// Timestamps are in nanoseconds, so 6.5 s becomes 6 500 000 000. Only z is set: 9.8 means
		// lying flat face up and -9.8 means face down.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, z}).setTimestamp((long) (seconds * 1e9)).build());
	}

	private TriggerMoveService startMonitoring() {
		// Creating the service does not register a listener by itself; the tests expect the
		// screen-off broadcast to start monitoring.
		TriggerMoveService service = Robolectric.buildService(TriggerMoveService.class).create().get();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		return service;
	}

	private MyAlert alert(Integer senderId) {
		// The fixed "12:3:4" lets tests check that the time is shown exactly as passed; a null
		// sender leaves out SenderID so the default reason is used.
		Intent intent = new Intent(app, MyAlert.class).putExtra("AlerTime", "12:3:4");
		if (senderId != null) {
			intent.putExtra("SenderID", senderId.intValue());
		}
		return Robolectric.buildActivity(MyAlert.class, intent).setup().get();
	}

	private String text(MyAlert alert, int id) {
		return ((TextView) alert.findViewById(id)).getText().toString();
	}

	@Test
	public void cableConnectedWhileLockedStartsTheAlert() {
		lock(true);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MyAlert.class.getName(), started.getComponent().getClassName());
		// SenderID 1 marks the cable trigger, and AlerTime must be three colon-separated numbers.
		assertEquals(1, started.getIntExtra("SenderID", -1));
		assertTrue(started.getStringExtra("AlerTime").matches("\\d+:\\d+:\\d+"));

		// Two broadcasts follow, one with the cable trigger off and one while unlocked; a single
		// null check covers both, because neither may queue an activity.
		setTrigger("prefCableAlert", false);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		setTrigger("prefCableAlert", true);
		lock(false);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void movementWhileFlatAndMovedLongEnoughStartsTheAlert() {
		TriggerMoveService service = startMonitoring();
		assertTrue(shadowOf(sensors).hasListener(service, accelerometer));
		// While monitoring, the service holds a wake lock and shows exactly one notification.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// At default sensitivity, 9.0 still counts as at rest and 5.0 counts as moved. The moved
		// time is counted from the first moved reading at 2 s, and the default limit falls between
		// 4.5 s and 5.5 s of continuous movement.
		accelerate(9.8f, 0);    // lying flat: observing
		accelerate(9.0f, 1);    // above the normal threshold: not moved
		accelerate(5.0f, 2);    // moved
		accelerate(5.0f, 6.5);  // 4.5 s moved: not yet
		assertNull(shadowOf(app).getNextStartedActivity());
		accelerate(5.0f, 7.5);  // 5.5 s moved: alarm
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MyAlert.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("SenderID", -1));
		// On alarm, everything taken at screen off is given back: the listener, the wake lock and
		// the notification.
		assertFalse(shadowOf(sensors).hasListener(service));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void startPositionRuleDecidesWhetherMonitoringGoesOn() {
		TriggerMoveService service = startMonitoring();
		accelerate(5.0f, 0);    // not flat: monitoring stops until the next screen off
		assertFalse(shadowOf(sensors).hasListener(service));

		// After "2" is written, the next screen off registers the listener again, and the same 5.0
		// reading no longer stops it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefMoveStartPos", "2").commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		accelerate(5.0f, 0);    // any position: observing goes on
		assertTrue(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void tiltThresholdFollowsSensitivityOnEitherFlatSide() {
		startMonitoring();
		// Face down counts as flat as well; with no change in tilt over 7 s, nothing fires.
		accelerate(-9.8f, 0);   // lying still face down
		accelerate(-9.8f, 1);
		accelerate(-9.8f, 7);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Sensitivity "3" lowers the tilt needed: the 9.8 to 9.0 change that was not movement at
		// default now is, and 6 s of it raises SenderID 2.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefMoveSensitivity", "3").commit();
		startMonitoring();
		accelerate(9.8f, 0);
		accelerate(9.0f, 1);    // a small tilt is enough on high sensitivity
		accelerate(9.0f, 7);
		assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("SenderID", -1));
	}

	@Test
	public void startDelayWaitsWithoutBlockingAndUnlockCancelsIt() {
		// With the delay set to "2", the listener appears only after the looper is advanced by 2
		// s; this shows the wait is a posted callback and not a blocking sleep.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefMoveStartTime", "2").commit();
		TriggerMoveService service = startMonitoring();
		assertFalse(shadowOf(sensors).hasListener(service));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(sensors).hasListener(service));

		// An unlock right after the second screen off must cancel that pending delayed start, so
		// advancing 2 s leaves no listener.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void unlockStopsMonitoringAndTriggerOffStopsTheService() {
		TriggerMoveService service = startMonitoring();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));   // off again before the first reading
		// Unlocking releases the listener and the wake lock even when no reading has arrived yet.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(shadowOf(sensors).hasListener(service));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// With the movement trigger off, the next screen off makes the service stop itself instead
		// of monitoring.
		setTrigger("prefMoveAlert", false);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void ringingPhonePausesMonitoring() {
		TriggerMoveService service = startMonitoring();
		// IDLE must not pause monitoring; only RINGING or OFFHOOK are passed on by
		// PhoneCallReceiver as the pause broadcast.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(shadowOf(sensors).hasListener(service));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertFalse(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void bootStartsTheServiceOnlyWithTheMovementTrigger() {
		// Boot with the default movement trigger on queues the service; with the trigger off,
		// nothing is queued.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(TriggerMoveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		setTrigger("prefMoveAlert", false);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alertSoundsAtMaxVolumeUntilUnlocked() {
		// Starting at 3 lets the test see the alert raise the level to max and later put 3 back.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		MyAlert alert = alert(1);
		assertEquals(app.getString(R.string.MyAlert_Cable_Reason), text(alert, R.id.tvAlertReason));
		assertEquals("12:3:4", text(alert, R.id.tvAlerTimestamp));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// the volume keys can't lower it; back does not close it
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		// A settings-change notification, handled once the main looper is idled, must push the
		// lowered level back up to max.
		app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		alert.onBackPressed();
		assertFalse(alert.isFinishing());

		// Unlocking stops the sound and restores the level from before the alert; a later
		// notification must leave it at 3, so volume pinning has stopped.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(player.isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The dismiss button finishes the activity.
		alert.findViewById(R.id.btDismissAlert).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void recreatedAlertStillStopsOnUnlockAndDismiss() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// No AlerTime extra here; recreate() destroys and rebuilds the activity, and the rebuilt
		// one must still stop and restore on unlock.
		MyAlert alert = Robolectric.buildActivity(MyAlert.class, new Intent(app, MyAlert.class).putExtra("SenderID", 1))
				.setup().recreate().get();   // e.g. the device is turned
		assertTrue(player.isPlaying());
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(player.isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		alert.findViewById(R.id.btDismissAlert).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void alertReasonBySenderAndVolumeLeftWithoutMaxVolume() {
		// With max volume off, the alert must leave the level at 3.
		setTrigger("prefMaxVolume", false);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		MyAlert alert = alert(2);
		assertEquals(app.getString(R.string.MyAlert_Move_Reason), text(alert, R.id.tvAlertReason));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// onCreateOptionsMenu returning true means the menu is shown.
		assertTrue(alert.onCreateOptionsMenu(new RoboMenu(alert)));
		// Without SenderID, the default reason text is shown.
		assertEquals(app.getString(R.string.MyAlert_Default_Reason), text(alert(null), R.id.tvAlertReason));
	}
}
