/*
 * If the keyguard is showing and the cable alert setting (default true) is on, opens MyAlert with
 * SenderID 1 and the current time.
 */
package com.misabex.antitheft;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

/**
 * "PowerConnectionReceiver" throws an alarm if the device is connected to power while it is locked.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {
	
	    @Override
	    public void onReceive(Context context, Intent intent){
			boolean CableTrigger;
			SharedPreferences sharedPrefs =
					PreferenceManager.getDefaultSharedPreferences(context);
			CableTrigger = sharedPrefs.getBoolean("prefCableAlert", true);
			
	    	//Get isLocked data
	        KeyguardManager myKM = 
	                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	        
	        // If device is locked and the
	        // trigger is enabled -> start alert activity and append ID "1" to the intent
	        if (myKM.inKeyguardRestrictedInputMode() && CableTrigger) {
	           	Intent MyAlertIntent = new Intent(context, MyAlert.class);
	           	MyAlertIntent.putExtra("SenderID", 1);
	        	Time now = new Time();
	        	now.setToNow();
	           	// The time is built from unpadded fields, so 9:05:03 appears as "9:5:3".
	           	MyAlertIntent.putExtra("AlerTime", Integer.toString(now.hour) + ":" + Integer.toString(now.minute) + ":" + Integer.toString(now.second) );
	        	// A receiver's context is not an activity, so starting an activity from it needs a
	        	// new task.
	        	MyAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           	context.startActivity(MyAlertIntent);
	        }
	    }
	}
