package com.allalin.androidreader.UIBase;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Loops the background music of the current article. Articles that name the same music keep it
 * playing across a page change; an article without music stops it.
 */
public class UIBackgroundMusic {
	private static TwixlReaderAndroidActivity mActivity;
	public static MediaPlayer player;
	/** The url that plays, or null. */
	private static String currentUrl;

	public static void setup(TwixlReaderAndroidActivity activity, int currentArticle) {
		TMLog.ed(UIBackgroundMusic.class, "setup");
		mActivity = activity;
		stop();
		pageChanged(currentArticle);
	}

	/**
	 * Switches to the music of the article at position when it differs from what plays.
	 */
	public static void pageChanged(int position) {
		TMLog.ed(UIBackgroundMusic.class, "pageChanged");
		if (mActivity == null || position < 0 || position >= TwixlReaderAndroidActivity.articles.size())
			return;
		String url = TwixlReaderAndroidActivity.articles.get(position).getBackgroundMusic();
		if (url == null ? currentUrl == null : url.equals(currentUrl))
			return;
		stop();
		if (url == null)
			return;
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(UIMovie.getMediaPath(mActivity, url));
			player.setLooping(true);
			player.prepare();
			player.start();
			currentUrl = url;
		} catch (Exception e) {
			TMLog.e(UIBackgroundMusic.class, e);
			stop();
		}
	}

	public static void onActivityPause() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
		if (player != null && player.isPlaying())
			player.pause();
	}

	public static void onActivityResume() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
		if (player != null && currentUrl != null && !player.isPlaying())
			player.start();
	}

	private static void stop() {
		TMLog.ed(UIBackgroundMusic.class, "stop");
		if (player != null)
			player.release();
		player = null;
		currentUrl = null;
	}
}
