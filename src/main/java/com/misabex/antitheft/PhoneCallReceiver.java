/*
 * Turns system phone-state broadcasts into the app's own "phonecall" broadcast, so a listener can
 * pause while a call rings or is answered.
 */
package com.misabex.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * "PhoneCallReceiver" tells "TriggerMoveService" that a call rings or is taken, so it pauses monitoring.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The state extra may be missing, and IDLE is ignored; calling equals on the constants
		// means a null state sends nothing instead of throwing.
		String CallState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(CallState)
				|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(CallState)) {
			context.sendBroadcast(new Intent("com.misabex.antitheft.phonecall"));
		}
	}
}
