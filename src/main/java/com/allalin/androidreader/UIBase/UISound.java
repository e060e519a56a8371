package com.allalin.androidreader.UIBase;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Sound;

/**
 * Plays the sounds of the pages. One player is shared, so a sound that starts stops the one
 * playing before it.
 */
public class UISound {
	public static MediaPlayer audiostream;
	/** The sound that plays in audiostream, or null. */
	public static Sound mSound;

	/**
	 * Plays the sound's file in audiostream after delay ms. A sound still waiting when stopTimer
	 * replaces audiostream never starts.
	 */
	public static void createAudio(final TwixlReaderAndroidActivity activity, final Sound sound, int delay) {
		TMLog.ed(UISound.class, "createAudio");
		if (audiostream == null)
			audiostream = new MediaPlayer();
		if (delay <= 0) {
			play(activity, sound);
			return;
		}
		final MediaPlayer player = audiostream;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (player == audiostream)
					play(activity, sound);
			}
		}, delay);
	}

	private static void play(TwixlReaderAndroidActivity activity, Sound sound) {
		TMLog.ed(UISound.class, "play");
		try {
			// reset() stops whatever plays and returns the player to idle for the new file.
			audiostream.reset();
			mSound = null;
			audiostream.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audiostream.setDataSource(UIMovie.getMediaPath(activity, sound.getUrl()));
			audiostream.prepare();
			audiostream.start();
			mSound = sound;
		} catch (Exception e) {
			TMLog.e(UISound.class, e);
		}
	}
}
