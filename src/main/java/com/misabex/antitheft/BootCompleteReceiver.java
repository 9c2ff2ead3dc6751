/*
 * When its broadcast arrives, reads the default shared preferences and starts TriggerMoveService
 * if the movement alert setting is on. The setting defaults to true, so a device with no saved
 * value still gets the service started.
 */
package com.misabex.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * "BootCompleteReceiver" starts app "TriggerMoveService" after boot if enabled in SharedPrefs.
 * 
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Get user settings for move trigger. If false, exit
		SharedPreferences SharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean StartMoveService = SharedPrefs.getBoolean("prefMoveAlert", true);
    	if(StartMoveService){
			Intent i = new Intent(context, TriggerMoveService.class);
			context.startService(i);    		
    	}
	}
}
