/*
 * Main screen of the app. On creation it shows a non-cancelable licence dialog once per app
 * version code, records acceptance in the private "EULAlist" preferences, and wires the settings
 * button. Each onResume rebuilds the list of enabled triggers from the default preferences and
 * shows a protected or unprotected status image. It also restarts TriggerMoveService when movement
 * monitoring is on, so settings changed in MySettings take effect on return. The options menu
 * opens the settings, about and help screens.
 */
package com.misabex.antitheft;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	
	//Start of Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//Pass on savedInstanceState
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		// EULA-started
		// Check if this version's EULA has been accepted 
		SharedPreferences EULApref = getSharedPreferences("EULAlist", Activity.MODE_PRIVATE);
		// The key is the version code string, e.g. "Version7", so every new version code asks
		// again even if an earlier one was accepted. The default of false shows the dialog on
		// first run.
		boolean veraccepted = EULApref.getBoolean(getVersionString(), false);

		// Check if a Dialog is needed at all before building the content message
		if (!veraccepted) { // not accepted
				String EulaContent = getVersionStringAsName() + "\n\n" + getString(R.string.DialogWelcome) + "\n\n" + getString(R.string.DialogEULA);
				
				AlertDialog.Builder alertDialogEULA = new AlertDialog.Builder(this);
					alertDialogEULA.setTitle("Hello");
					alertDialogEULA.setMessage(EulaContent);
					// The only ways out of the dialog are Accept, which records acceptance, or
					// Decline, which finishes the activity.
					alertDialogEULA.setCancelable(false);
					alertDialogEULA.setPositiveButton("Accept",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences saveEULA = getSharedPreferences("EULAlist", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = saveEULA.edit();
							// Uses the same key as the check above, so this version code is not
							// asked again. apply writes in the background without blocking the
							// click.
							editor.putBoolean(getVersionString(), true);
							editor.apply();
							dialog.cancel();
						}

					}).setNegativeButton("Decline",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.this.finish();
						}
					});
					
					// Show Dialog
					AlertDialog EULADialog = alertDialogEULA.create();
					EULADialog.show();
					
					// Set Dialog text to 14sp
					EULADialog.getWindow().getAttributes();

					// The message view only exists after show(), which is why the size is set
					// here. setTextSize takes sp by default.
					TextView tv = (TextView) EULADialog.findViewById(android.R.id.message);
					tv.setTextSize(14);
			
		}
		// EULA-completed
		
	final Button Settingsbutton = (Button) findViewById(R.id.btMainSettings);
	     Settingsbutton.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	     
	    	 // Open the MySettings activity
	    	 Intent intent = new Intent(MainActivity.this, MySettings.class);
	    	 startActivity(intent);
	    	 }
	     });
	     
	} //End of onCreate
	
	// Start of onResume to update the TriggerList
    @Override
    public void onResume() {
        super.onResume();
        
		// Define naming of active trigger according to preference setting
		List<String> TriggerList = new ArrayList<String>();
		// Starts true and becomes false only when no trigger is enabled.
		boolean protectionactive = true;
		TriggerList.clear();
		
		// Get triggersettings from shared prefs
		SharedPreferences sharedPrefs = 
	    		PreferenceManager.getDefaultSharedPreferences(this);
		
		// add active trigger to list
		boolean CableTrigger = sharedPrefs.getBoolean("prefCableAlert", true);
		// Both triggers default to true, matching PowerConnectionReceiver and TriggerMoveService,
		// so an unset preference counts as enabled.
		if (CableTrigger){
			TriggerList.add(getString(R.string.TList_Cable));
		}
		boolean MovementTrigger = sharedPrefs.getBoolean("prefMoveAlert", true);
		if (MovementTrigger){
			TriggerList.add(getString(R.string.TList_Move));
		}
		
		// Check if list is empty
		if (TriggerList.size() == 0){
			// With both triggers off, a single placeholder entry is shown and the status image
			// switches to no protection.
			protectionactive = false;
			TriggerList.add(getString(R.string.TList_empty));
		}
		
		// Set list entries to final array ListValues
		String[] ListValues = new String[TriggerList.size()];
		// Entries are numbered only when there are two or more. With both triggers on, the entries
		// get "1. " and "2. " prefixes; a single trigger or the placeholder appears without a
		// number.
		for(int i=0;i<TriggerList.size();i++){
			// Check if numbering of list entries is needed
			if (TriggerList.size() == 1) {
				ListValues[i] = TriggerList.get(i);			
			} else {
				ListValues[i] =  Integer.toString(i+1) +". " + TriggerList.get(i);
			}
		}
		
		// Pass ListValues array to the active trigger view
		ArrayAdapter<String> ListAdapter = new ArrayAdapter<String>(this,R.layout.lvactrig_layout,ListValues);
		ListView ActiveTriggerList = (ListView) findViewById(R.id.lvActiveTrigger);
		ActiveTriggerList.setAdapter(ListAdapter);
		
		// Update protectionstatus image 
		ImageView StatusImage = (ImageView) findViewById(R.id.ivProtectionStatus);
		if(protectionactive){
			StatusImage.setImageResource(R.drawable.yesprotection);
		} else {
			StatusImage.setImageResource(R.drawable.noprotection);
		}
        
    	// Method to start the move trigger service. Restarts service if already running
    	if(MovementTrigger){
    		// Stopping first makes startService below run the service's onCreate again. That
    		// rereads the sensitivity setting, which the service only reads there.
    		if (isMoveServiceRunning()){
    			Intent StopIntent = new Intent(this, TriggerMoveService.class);
    			stopService(StopIntent);
    		}    		
			Intent StartIntent = new Intent(this, TriggerMoveService.class);
			startService(StartIntent);
    	}
    	    	
    } // end of onResume

	// Start of menu creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	// Start of OptionItemSelected for top right menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle action bar item clicks here. The action bar will
	    // automatically handle clicks on the Home/Up button, so long
	    // as you specify a parent activity in AndroidManifest.xml.
	    int id = item.getItemId();
		if (id == R.id.action_settings) {
			//Start settings activity
		    Intent intentsettings = new Intent(this, MySettings.class);
		    startActivity(intentsettings);
		    return true;
		}else if(id == R.id.action_about) {
			//Start about activity
			Intent intentabout = new Intent(this, AboutActivity.class);
			startActivity(intentabout);
			return true;
		}else if(id == R.id.action_help) {
			//Start help activity
			Intent intenthelp = new Intent(this, HelpActivity.class);
			startActivity(intenthelp);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// App Version Code
	private String getVersionString() {
		PackageInfo appInfo = null;
		try {
			appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int intvercode = appInfo.versionCode;
		// Builds the licence preference key from the numeric version code, e.g. code 3 gives
		// "Version3".
		String appcode = "Version" + Integer.toString(intvercode);
		return appcode;
	}
	
	// App Version Name
	private String getVersionStringAsName() {
		PackageInfo appInfo = null;
		try {
			appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Human-readable version name, shown at the top of the licence dialog.
		String appcode = "App Version: " + appInfo.versionName;
		return appcode;
	}
	
	
	private boolean isMoveServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans every service the system reports as running (Integer.MAX_VALUE asks for all
	    // entries) and matches on the fully qualified class name of TriggerMoveService.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TriggerMoveService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

} //End MainActivity
