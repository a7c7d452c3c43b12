/*
 * Holds one app-wide SoundPool in static fields and maps each CenSoundEffect to the sound id the
 * pool returns when loading its raw resource. Calls go in the order init, loadSounds, playSound,
 * cleanup, and each method checks the pool itself, so an out-of-order call does nothing. cleanup
 * releases the pool and clears all state, so a later init starts afresh.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.EnumMap;

/**
 * Plays the scanner's short sounds. Nothing plays before init or after cleanup.
 */
public class CenSoundManager {

	private static SoundPool soundPool = null;
	private static Context mContext = null;
	/**
	 * Empty until loadSounds runs; an empty map is also how loadSounds knows it has not loaded
	 * yet.
	 */
	private static EnumMap<CenSoundEffect, Integer> soundIds = new EnumMap<CenSoundEffect, Integer>(CenSoundEffect.class);

	/**
	 * A second init keeps the pool that is already there.
	 */
	@SuppressWarnings("deprecation")
	public static void init(Context context) {
		if (soundPool == null) {
			// At most two sounds play at the same time.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			// The application context is kept, so the static field does not hold on to an
			// activity.
			mContext = context.getApplicationContext();
		}
	}

	public static void loadSounds() {
		// Needs init first; once ids are present, a repeat call loads nothing.
		if (soundPool != null && soundIds.isEmpty()) {
			soundIds.put(CenSoundEffect.BEEP, soundPool.load(mContext, R.raw.beep, 1));
			soundIds.put(CenSoundEffect.BUZZ, soundPool.load(mContext, R.raw.buzz, 1));
		}
	}

	public static void playSound(CenSoundEffect effect) {
		Integer soundId = soundIds.get(effect);
		if (soundPool != null && soundId != null) {
			soundPool.play(soundId, 1.f, 1.f, 1, 0, 1.f);
		}
	}

	public static void cleanup() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			mContext = null;
			// Clearing the ids lets loadSounds run again after the next init.
			soundIds.clear();
		}
	}
}
