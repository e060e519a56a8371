package com.allalin.androidreader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;

/**
 * Plays the "Movie" extra over the whole screen from the "position" extra (ms), where the nested
 * movie left off. It closes when the movie ends or on back.
 */
public class MovieFullScreen extends Activity {
	private VideoView videoview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		Movie movie = (Movie) getIntent().getSerializableExtra("Movie");

		videoview = new VideoView(this);
		setContentView(videoview);
		videoview.setMediaController(new MediaController(this));
		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		try {
			videoview.setVideoPath(UIMovie.getMediaPath(this, movie.getUrl()));
		} catch (Exception e) {
			TMLog.e(getClass(), e);
		}
		videoview.seekTo(getIntent().getIntExtra("position", 0));
		videoview.start();
	}

	@Override
	protected void onDestroy() {
		TMLog.ed(getClass(), "onDestroy");
		videoview.stopPlayback();
		super.onDestroy();
	}
}
