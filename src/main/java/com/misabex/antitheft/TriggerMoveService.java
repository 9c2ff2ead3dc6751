/*
 * Background service that raises the movement alarm, driven by its registered receivers. Screen
 * off starts monitoring, either at once or after the start-delay setting; unlock and the custom
 * phone call broadcast stop it. While monitoring, it holds a partial wake lock and a notification
 * and feeds accelerometer events through the MoveStatus state machine. The first event checks the
 * starting orientation, later ones wait for the z acceleration to drop below the threshold, and
 * once the alarm delay has passed MyAlert opens with SenderID 2 and monitoring stops. Sensitivity
 * is read once in onCreate; other settings are read on each use.
 */
package com.misabex.antitheft;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;

/**
 * "TriggerMoveService" is a service monitoring if the device has been moved while a certain idle time
 * to trigger the alarm
 */
public class TriggerMoveService extends Service implements SensorEventListener {
	
	// Status codes
	private static final int MOVESTATUS_MOVED = 3;
	private static final int MOVESTATUS_OBSERVING = 2;
	private static final int MOVESTATUS_FIRST_CALL = 1;
	private static final int MOVESTATUS_INITIAL = 0;
	private static final int MOVESTATUS_ALARM = 4;
	private static final int MOVESTATUS_USER_PRESENT = 5;
	private static final int MOVESTATUS_PHONECALL = 6;
	/**
	 * Base threshold for the z axis: 0.85 × 9.80665 ≈ 8.34 m/s², scaled by SensFactor.
	 */
	private static final double NormalSensitivity = SensorManager.GRAVITY_EARTH * 0.85;

	//sensor data
	private Sensor mAccelerometer;
    private SensorManager sensorManager;
	/**
	 * Latest accelerometer readings in m/s², reset to 0 on each start and overwritten on every
	 * event.
	 */
	private float cax;
	private float cay;
	private float caz;
	private PowerManager mPM;
	private PowerManager.WakeLock mPartialWakeLock;

	//status and shared prefs
	private int MoveStatus;
	/**
	 * Multiplies NormalSensitivity. A higher factor raises the threshold, so a smaller tilt is
	 * enough to count as movement.
	 */
	private double SensFactor;
	SharedPreferences sharedPrefs;
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;

	//variable for the time of the movement
	private long SensorTimestamp;

	// delayed start of the monitoring (start delay setting)
	private Handler mHandler = new Handler();
	/**
	 * Posted on mHandler when a start delay is set. unregisterAccelSensor removes it, so a pending
	 * start cannot fire after unlock or a call.
	 */
	private Runnable DelayedStart = new Runnable() {
		public void run() {
			registerAccelSensor();
		}};

	/**
	 * The service is started only; binding is not supported.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	public void onCreate(){
		super.onCreate();
		
		// Define the filter for the screen on/off|user_present watcher
		IntentFilter Screenfilter = new IntentFilter();
		Screenfilter.addAction(Intent.ACTION_SCREEN_ON);
		Screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
		Screenfilter.addAction(Intent.ACTION_USER_PRESENT);
		// Register the filter
		registerReceiver(ScreenToggler, Screenfilter);
		
		// Define the filter for the phone state change
		IntentFilter Callfilter = new IntentFilter();
		// Custom action; receiving it stops monitoring.
		Callfilter.addAction("com.misabex.antitheft.phonecall");
		// Register the filter to a receiver
		registerReceiver(IncomingCall, Callfilter);
		
		// Create a notification
		mBuilder = new NotificationCompat.Builder(this)
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setContentTitle(getString(R.string.moveservice_noti_title))
	    .setContentText(getString(R.string.moveservice_noti_text));
		
		mNotificationManager =
	    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Sensor initialisation and definition
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// Request partial wake lock so the tablet doesnt go back to sleep if its shuffled through a bag (or similiar)
        mPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU and sensor delivery running while the screen is off.
        mPartialWakeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LOG");
        // Acquired on each start of the monitoring, released once when it stops
        mPartialWakeLock.setReferenceCounted(false);

        // Set Sensitivity based on the sensitivity setting (shared prefs)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Preference values are stored as strings. A missing or non-numeric value leaves
    	// Sensitivity at 2 (normal).
    	String strSens = sharedPrefs.getString("prefMoveSensitivity", "2");
    	int Sensitivity = 2;
    	try
    	  {
    		Sensitivity = Integer.parseInt(strSens);
    	  }
    	catch(NumberFormatException nfe)
    	  {
    	  // keep the default value
    	  }
    	// Resulting thresholds: 1 gives 0.8 × 8.34 ≈ 6.67 m/s², 2 gives ≈ 8.34 and 3 gives ≈ 9.34.
    	// Any other number falls back to a factor of 1.
    	switch(Sensitivity){
    	case 1:
    		//low
    		SensFactor = 0.8;
    		break;
    	case 2:
    		//normal
    		SensFactor = 1;
    		break;
    	case 3:
    		//high
    		SensFactor = 1.12;
    		break;
		default:
    		SensFactor = 1;
    		break;
    	}

    	// Set initial status

        MoveStatus=MOVESTATUS_INITIAL;
	}

	public void onDestroy(){
		super.onDestroy();

		unregisterReceiver(ScreenToggler);
		unregisterReceiver(IncomingCall);
		// Stops any running or pending monitoring so the wake lock and notification do not outlive
		// the service.
		unregisterAccelSensor();
	}

	private BroadcastReceiver ScreenToggler = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
		// Screen off starts a new monitoring run unless one is already observing.
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			// If screen is turned off and this service is NOT in use, start idle delay and sensor check. not started if service state = OBSERVING
			// moved triggersettings into this case, to make sure activating this alert only if required (e.g. by the Boot completed action)
			if (MoveStatus != MOVESTATUS_OBSERVING){
				// Get user settings, if triggersettings is false, abort function
		    	boolean MovementTrigger = sharedPrefs.getBoolean("prefMoveAlert", true);
		    	// With the movement alert off, the service stops itself, and onDestroy then
		    	// removes its receivers and sensor listener.
		    	if (MovementTrigger){
			    	String strStartDelay = sharedPrefs.getString("prefMoveStartTime", "0");
			    	int StartDelay = 0;
			    	try
			    	  {
			    		StartDelay = Integer.parseInt(strStartDelay);
			    	  }
			    	catch(NumberFormatException nfe)
			    	  {
			    	  // keep the default value
			    	  }
			    	// The setting is in seconds, e.g. "10" posts DelayedStart 10000 ms later. 0 or
			    	// a non-numeric value starts at once.
			    	if (StartDelay != 0){
			    		int StartDelayms = StartDelay * 1000;
						// Start the service after the delay, without blocking the main thread
						mHandler.postDelayed(DelayedStart, StartDelayms);
			    	} else {
			    	// Start the service
					registerAccelSensor();
			    	}
		    	} else {
		    	//Movement trigger is disabled. If the service is running, remove it from the task queue
		    	stopSelf();
		    	}
			}
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			//Currently not used
		}else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
			// Unlock ends monitoring. unregisterAccelSensor then resets the status to INITIAL, so
			// the next screen-off starts a fresh run.
			MoveStatus=MOVESTATUS_USER_PRESENT;
			unregisterAccelSensor();
		}
	}};

	public void registerAccelSensor(){	
		// Runs on every start; because the lock is not reference-counted, the single release in
		// unregisterAccelSensor balances any number of acquires.
		mPartialWakeLock.acquire();
	    // 10031742 is the notification ID that unregisterAccelSensor cancels; the two must stay
	    // equal.
	    mNotificationManager.notify(10031742, mBuilder.build());
	    // FIRST_CALL makes the next sensor event run the orientation check.
	    MoveStatus=MOVESTATUS_FIRST_CALL;
	    // Reset the times
	    SensorTimestamp = 0;
	    // Reset the offsets
	    cax = 0;
	    cay = 0;
	    caz = 0;
		// Make sure the sensor is not registered more than once
		sensorManager.unregisterListener(this);
		// Start the sensor (in normal delay)
	sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Works even when nothing is running: removing callbacks, cancelling, unregistering and the
	 * isHeld check all handle an idle state.
	 */
	public void unregisterAccelSensor(){
		//Cancel a delayed start that is still waiting
		mHandler.removeCallbacks(DelayedStart);
		//Cancel the notification
		mNotificationManager.cancel(10031742);
		//unregister the accel sensor
		sensorManager.unregisterListener(this);
		// Release the wakelock
		if (mPartialWakeLock.isHeld()) {
			mPartialWakeLock.release();
	      }
		//set status to initial
		MoveStatus=MOVESTATUS_INITIAL;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Currently not used.
	}
	
    @Override
    public void onSensorChanged(SensorEvent event) {
    	// Threshold in m/s², compared with |z|. Flat on either face, |z| is about 9.81; tilting
    	// lowers it.
    	double MoveThreshold = NormalSensitivity * SensFactor;

    	// get the values within each event
        cax = event.values[0];
        cay = event.values[1];
        caz = event.values[2];
        
        // Events in INITIAL, ALARM, USER_PRESENT or PHONECALL status fall through without effect.
        switch(MoveStatus){
        	case MOVESTATUS_FIRST_CALL:
        		//Get the needed angle to trigger the alarm (SharedPrefs)
            	String strStartOrient = sharedPrefs.getString("prefMoveStartPos", "1");
            	Log.d("ANTITHEFT", "strStartOrient " + strStartOrient);
            	int StartOrient = 1;
            	try
            	  {
            		StartOrient = Integer.parseInt(strStartOrient);
            	  }
            	catch(NumberFormatException nfe)
            	  {
            	  // keep the default value
            	  }
            	// Orientation 1 requires the device to lie flat. If |z| is under 9 m/s² on the
            	// first event, the run aborts and stays off until the next screen-off. Any other
            	// orientation value skips this check.
            	if (StartOrient == 1) { //Wait for flatside (front or back)
                	Log.d("ANTITHEFT", "INTEGER START ORIENTATION 1");
            		if (Math.abs(caz) < 9) { //accel is needed....
                    	Log.d("ANTITHEFT", "CAZ<9");
            			//this path aborts; then er need to reenter the case at first_call
            			MoveStatus=MOVESTATUS_INITIAL;
            			unregisterAccelSensor();
            		}
            	}
            	// Only a run that passed the check moves on to OBSERVING.
            	if (MoveStatus != MOVESTATUS_INITIAL){ //if abort, skip this change again to TOO OBSERVING
            		MoveStatus=MOVESTATUS_OBSERVING;
            	}
        		break;
        	
        	case MOVESTATUS_OBSERVING:
        		//If the z value (on either flat side) dropped below the threshold, set a timestamp for comparison
        		if (Math.abs(caz) < MoveThreshold){
        			// event.timestamp is in nanoseconds, and the first event below the threshold
        			// marks when movement began. At normal sensitivity, tilting until |z| falls
        			// under about 8.34 m/s² (roughly 32° from flat) starts the countdown.
        			SensorTimestamp = event.timestamp;
        			MoveStatus=MOVESTATUS_MOVED;
        		}
        		break;
        		
        	case MOVESTATUS_MOVED:
        		// Get the delay time from the movement event, compare it with the desired delaytime an trigger an alarm if needed
        		double timeSinceMoved = (event.timestamp - SensorTimestamp)/Math.pow(10, 9);
            	String strAlertDelay = sharedPrefs.getString("prefMoveAlarmTime", "5");
            	int AlertDelay = 5;
            	try
            	  {
            		AlertDelay = Integer.parseInt(strAlertDelay);
            	  }
            	catch(NumberFormatException nfe)
            	  {
            	  // keep the default value
            	  }
            	// The alarm delay setting is in seconds (default 5); the alarm fires only once the
            	// elapsed time strictly exceeds it.
            	if (timeSinceMoved > AlertDelay){
            			// Throw the alarm and reset the sensor
            			MoveStatus=MOVESTATUS_ALARM;
            			// Opens MyAlert; unregisterAccelSensor then resets the status to INITIAL
            			// so the next screen-off can arm again.
            			throwMyAlarm();
            			//Refresh android sensor
            			unregisterAccelSensor();
        		}
        		break;
        }

    }
    
    private void throwMyAlarm(){
    	// Alarm sending method. define the intent from service an add the ID "2" to this intent (will be read back inside the alert activity)
    	Intent MyAlertIntent = new Intent(this, MyAlert.class);
    	// SenderID 2 selects the movement reason in MyAlert. The time uses the same unpadded h:m:s
    	// format as PowerConnectionReceiver.
    	MyAlertIntent.putExtra("SenderID", 2);
    	Time now = new Time();
    	now.setToNow();
    	MyAlertIntent.putExtra("AlerTime", Integer.toString(now.hour) + ":" + Integer.toString(now.minute) + ":" + Integer.toString(now.second) );
    	// Starting an activity from a service context requires a new task.
    	MyAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(MyAlertIntent);
	    }
    
	private BroadcastReceiver IncomingCall = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (intent == null || 
	            	(!intent.getAction().equals("com.misabex.antitheft.phonecall"))) {
	                return;
	            }
	    	// Stops monitoring for the call. unregisterAccelSensor then sets the status to
	    	// INITIAL, so PHONECALL does not persist.
	    	MoveStatus=MOVESTATUS_PHONECALL;
	    	unregisterAccelSensor();
	    }};

	} //end of public class
