/*
 * Pins the music stream to one volume: the level is captured when the observer is built, and every
 * settings-change callback writes it back if the current level differs.
 */
package com.misabex.antitheft;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * "VolumeKeyObserver" watches the system settings while the alert sounds. When the volume keys
 * change the music stream, it is set back to the volume the alert plays at.
 */
public class VolumeKeyObserver extends ContentObserver {

	private AudioManager mAudioManager;
	/**
	 * Read only in the constructor, so the alert volume must already be set when the observer is
	 * created, or the old level gets pinned instead.
	 */
	private int AlertVolume;

	public VolumeKeyObserver(Context context, Handler handler) {
		super(handler);
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The alert's volume is the one set when the observer is created
		AlertVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Comparing first skips a needless write; flag 0 sets the level without showing any volume
		// UI.
		if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != AlertVolume) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, AlertVolume, 0);
		}
	}
}
