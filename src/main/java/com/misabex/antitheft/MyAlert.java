/*
 * Full-screen alarm opened by PowerConnectionReceiver with SenderID 1 and by TriggerMoveService
 * with SenderID 2. It shows the reason and the time string passed in the intent. On the first
 * start for an intent it raises the music stream to maximum if allowed, loops the alarm sound and
 * vibrates. An unlock broadcast stops the sound, restores the saved volume and removes the
 * observers, while the back button is ignored. The instance hands itself across configuration
 * changes, so the recreated instance keeps the playing MediaPlayer and saved volume instead of
 * starting a second alarm.
 */
package com.misabex.antitheft;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyAlert extends Activity {

	// Define variables
	private MediaPlayer mediaPlayer;
	private AudioManager mAudioManager;
	/**
	 * Music stream volume read before the alarm raised it; restored at unlock.
	 */
	private int origionalVolume;
	private String MyAlertReason;
	private String MyAlertTimestamp;
	private ContentObserver mSettingsContentObserver;
	private boolean MaxVolume;
	// End of variables
	
	// Start onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myalert);
                
		// Define the filter for the user_present watcher
		IntentFilter Screenwatcher = new IntentFilter();
		// Stays registered until either the unlock handler or onDestroy removes it, whichever
		// comes first.
		Screenwatcher.addAction(Intent.ACTION_USER_PRESENT);
		// Register the filter
		registerReceiver(UserWatcher, Screenwatcher);

        // Dismiss button to clear alarm
        Button Dismissbutton = (Button) findViewById(R.id.btDismissAlert);
        Dismissbutton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {

        		// Releasing the player ends the looping sound before the activity closes.
        		mediaPlayer.release();
        		finish();
        		}
        });
        
		// Get the sender ID to choose the alert reason
        Intent MyAlertIntent = getIntent();		
        // Returns -1 when the extra is absent, which falls to the default reason like any value
        // other than 1 or 2.
        int AlertID = MyAlertIntent.getIntExtra("SenderID", -1);

        switch (AlertID) {
		case 1:
			MyAlertReason = getString(R.string.MyAlert_Cable_Reason);
			break;
		case 2:
			MyAlertReason = getString(R.string.MyAlert_Move_Reason);
			break;
		default:
			MyAlertReason = getString(R.string.MyAlert_Default_Reason);
			break;
		}
        
        // and set values accordingly to the text views
        MyAlertTimestamp = MyAlertIntent.getStringExtra("AlerTime");
        // The extra key "AlerTime" must match the spelling used by both senders.
        TextView tvAlertReason = (TextView) findViewById(R.id.tvAlertReason);
        TextView tvTimestamp = (TextView) findViewById(R.id.tvAlerTimestamp);
        
        tvAlertReason.setText(MyAlertReason);
        tvTimestamp.setText(MyAlertTimestamp);

		// Only start sound and vibration if the alert has not been started yet for this intent
		boolean wasAlertStarted = MyAlertIntent.getBooleanExtra("AlertSarted", false);
        // The flag is set at the end of this branch on the activity's own intent. When it is true,
        // the else branch takes over the previous instance's player instead of starting the alarm
        // again.
        if (!wasAlertStarted){

	        // get MaxVolume setting from preferences
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			MaxVolume = sharedPrefs.getBoolean("prefMaxVolume", true);
	        // Get the AudioManager
	        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	        // Get the original volume
	        origionalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// With prefMaxVolume on (default true), the music stream goes to its maximum. Flags 0
			// means no volume panel or sound accompanies the change.
			if (MaxVolume) {
				// Raise it to max
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0 /* flags */);
			}

	        // Registered on Settings.System with descendants, so it hears every system setting
	        // change; the unlock receiver unregisters it.
	        mSettingsContentObserver = new VolumeKeyObserver(this, new Handler());
	        getContentResolver().registerContentObserver(
	        		android.provider.Settings.System.CONTENT_URI, true,
	        		mSettingsContentObserver );
	        
	        // MediaPlayer.create returns a prepared player, so start can follow directly. Looping
	        // keeps it playing until unlock stops it or Dismiss releases it.
	        mediaPlayer = MediaPlayer.create(this, R.raw.myalertsound);
	        mediaPlayer.setLooping(true);
	        mediaPlayer.setVolume(1.0F,1.0F); //left and right speaker separately (at max here)
	        mediaPlayer.start();
	        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        // Vibration is one 5000 ms pulse and is not repeated, unlike the looping sound.
	        vibrator.vibrate(5000);
	        
	        // Status flag set to avoid starting the alert again for this intent
	        MyAlertIntent.putExtra("AlertSarted", true);
        } else if (getLastNonConfigurationInstance() != null) {
        	// Recreated (e.g. rotation): take over the alert that the previous instance started
        	MyAlert LastAlert = (MyAlert) getLastNonConfigurationInstance();
        	// Only the player, audio manager, saved volume and observer are carried over from the
        	// previous instance.
        	mediaPlayer = LastAlert.mediaPlayer;
        	mAudioManager = LastAlert.mAudioManager;
        	origionalVolume = LastAlert.origionalVolume;
        	mSettingsContentObserver = LastAlert.mSettingsContentObserver;
        }
    }

    // Start onCreateMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_alert, menu);
        return true;
    }

    // Receiver watching for the "unlock" point. When this point occurs, 
    // this class should release the defined resources
    private BroadcastReceiver UserWatcher = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored.
        if (intent == null || 
        		(!intent.getAction().equals(Intent.ACTION_USER_PRESENT))) {
            return;
        }
        
        // Stop sound, unregister the volume key observer,
        // set volume back to it's original value (before theft alert) and 
        // unregister this receiver
		mediaPlayer.stop();
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		// Restores the volume captured before the alarm, undoing the raise to maximum.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, origionalVolume, 0);
		
				// Because the receiver is removed here, onDestroy has to tolerate finding it
				// already gone.
				unregisterReceiver(UserWatcher);
    }
	};
	
	// Start onBackpressed to block the back button
	@Override
	public void onBackPressed(){
		// do nothing, blocks back button
	}

	// Hand the running alert on to the instance recreated after a configuration change
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the whole instance lets the next onCreate read its fields through
		// getLastNonConfigurationInstance.
		return this;
	}

	// Start onDestroy: unregister the unlock watcher unless the unlock already did
	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException if the unlock handler already
			// removed the receiver; that case is swallowed.
			unregisterReceiver(UserWatcher);
		} catch (IllegalArgumentException e) {
			// already unregistered at unlock
		}
	}

	
} // End of class
