/*
 * Plays a movie inside a page on a TextureView and drives an overlay of playback controls for it.
 * createScaleableMovie either builds a new TextureView for a newly tapped movie or toggles the
 * controls when the same movie is tapped again. Once the view's surface is ready,
 * onSurfaceTextureAvailable loads and starts a single MediaPlayer that all instances share.
 * initMovieControls wires the play/pause, seek and fullscreen buttons to that player and a
 * repeating CountDownTimer. It needs setIds and MOVIE_CONTROLS_HEIGHT, which createScaleableMovie
 * sets first, and the static player, timer and control layout are shared by every instance.
 */
package com.allalin.androidreader.UIBase;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.MovieFullScreen;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;

public class UINestedMovie implements TextureView.SurfaceTextureListener {
	/**
	 * Starts as a blank Movie, so the identity check in createScaleableMovie matches a real movie
	 * only after one has been opened; stopping or destroying the surface puts a new blank Movie
	 * back.
	 */
	public static Movie currentMovie = new Movie();
	public static MediaPlayer mMediaPlayer;
	private TextureView mTvMovie;
	private Surface mSurface;
	public boolean isMoviePlaying = false, isMovieFullscreen = false;
	public static CountDownTimer timer;
	private TwixlReaderAndroidActivity mActivity;
	public static RelativeLayout videocontrols;
	private SeekBar seekbar;
	protected int rtvProgressCurrent, rtvProgressLeft, ribPlayPause,
			ribFullscreen, rsbSeekbar;
	public static int MOVIE_CONTROLS_HEIGHT;
	/**
	 * Alpha 60 out of 255 gives a mostly see-through grey strip laid over the bottom of the video.
	 */
	private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
	public static String nestedmovietag = "nestedmovie";
	Movie mMovie = new Movie();
	Util util = new Util();

	public enum MovieLayoutType {
		VANILLA, MULTISTATE, SCROLLABLE
	}

	/**
	 * Returns null when the movie is already current, so callers must handle a null view and add a
	 * view only when one is returned.
	 */
	public TextureView createScaleableMovie(TwixlReaderAndroidActivity activity,
			Movie m, MovieLayoutType type, int nestedX, int nestedY) {
		TMLog.ed(this.getClass(), "createScaleableMovie");

		mActivity = activity;
		// The controls height is 40 density-independent pixels; with a screen density of 2.0 it is
		// 80 px.
		MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);

		setIds();

		// This is an identity comparison, so only the same Movie object counts as the same movie.
		if (currentMovie == m) {
			// Same movie tapped again: toggle the controls
			if (m.isShowControls() && videocontrols != null && timer != null) {
				if (videocontrols.getVisibility() != View.VISIBLE) {
					videocontrols.setVisibility(View.VISIBLE);
					timer.start();
				} else {
					videocontrols.setVisibility(View.INVISIBLE);
					timer.cancel();
				}
			}
			return null;
		} else {
			mTvMovie = new TextureView(activity);
			mMovie = m;
			currentMovie = m;
			mTvMovie.setSurfaceTextureListener(this);
			mTvMovie.setTag(nestedmovietag);
			return mTvMovie; // Only creates new view for a new target
		}
	}

	// MEDIA PLAYER
	public void pauseMovie() {
		TMLog.ed(UINestedMovie.class, "pauseMovie");
		if (mMediaPlayer!=null)
			mMediaPlayer.pause();
	}

	private void stopMovie() {
		TMLog.ed(UINestedMovie.class, "stopMovie");
		pauseMovie();
		currentMovie = new Movie();
		if (timer != null)
			timer.cancel();
		isMoviePlaying = false;
		isMovieFullscreen = false;
		currentMovie = new Movie();
		if (videocontrols != null)
			videocontrols.setVisibility(View.INVISIBLE);
		if (mTvMovie != null) {
			RelativeLayout parentLayout = (RelativeLayout) mTvMovie.getParent();
			if (parentLayout != null)
				parentLayout.removeView(mTvMovie);
		}
	}

	// TEXTUREVIEW LISTENER
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		TMLog.ed(this.getClass(), "onSurfaceTextureAvailable");

		mSurface = new Surface(surface);

		try {

			// A single static MediaPlayer is reused across movies; reset returns it to the idle
			// state so a new data source can be set.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				mMediaPlayer.reset();
			}

			// Web URLs are streamed directly; any other value is treated as a local path.
			if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")) {
				mMediaPlayer.setDataSource(mMovie.getUrl());
			} else {

				// Magazine builds read the movie from the packaged assets under "magazine/",
				// passing offset and length because the asset sits inside a larger file.
				if (ReaderApplication.appType == Publication.Type.magazine) {
					AssetFileDescriptor afd = ReaderApplication.getAppContext()
							.getAssets().openFd("magazine/" + mMovie.getUrl());
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
				} else {
					mMediaPlayer
							.setDataSource(FileLocator
									.getPathForUrl(mMovie.getUrl(), mActivity,
											0, 0, 0, false).toString());
				}
			}
			
			mMediaPlayer.setSurface(mSurface);
			// prepare is synchronous and blocks until the player is ready, so start can follow at
			// once.
			mMediaPlayer.prepare();

			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					if (timer != null)
						timer.start();
				}
			});

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// currentMovie is the same object as mMovie once createScaleableMovie has run.
			mMediaPlayer.setLooping(currentMovie.isLoop());
			mMediaPlayer.start();

			// When the movie ends and the model asks to return to the poster frame, the
			// TextureView is removed and currentMovie is cleared so a later tap builds a new view.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer m) {

					m.setLooping(mMovie.isLoop());

					// Change to this video to the poster frame

					if (mMovie.isReturnToPosterFrame()) {
						if (mTvMovie != null) {
							RelativeLayout parentLayout = (RelativeLayout) mTvMovie
									.getParent();
							if (parentLayout != null)
								parentLayout.removeView(mTvMovie);
						}

						UINestedMovie.currentMovie = new Movie();
					}

					if (mMovie.isReturnToPosterFrame() && m.isPlaying()) {
						if (mTvMovie != null)
							mActivity.removePreviousMovies((RelativeLayout) mTvMovie
									.getParent());
					}
				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false means the error is not handled here, so MediaPlayer goes on
					// to call the completion listener.
					return false;
				}
			});

			// The seekbar works in milliseconds, so its maximum is the movie duration.
			if (seekbar != null && mMediaPlayer != null)
				seekbar.setMax(mMediaPlayer.getDuration());

		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		TMLog.ed(this.getClass(), "onSurfaceTextureSizeChanged");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		TMLog.ed(this.getClass(), "onSurfaceTextureDestroyed");

		pauseMovie();
		currentMovie = new Movie();
		if (timer != null)
			timer.cancel();
		isMoviePlaying = false;
		isMovieFullscreen = false;
		currentMovie = new Movie();
		if (mSurface != null)
			mSurface.release();

		// Returning false tells TextureView not to release the SurfaceTexture itself; only the
		// Surface wrapper is released above.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		TMLog.ed(this.getClass(), "onSurfaceTextureUpdated");
	}

	public RelativeLayout initMovieControls(
			final TwixlReaderAndroidActivity activity, Movie movie,
			Scrollable scrollable) {
		TMLog.ed(this.getClass(), "initMovieControls");
		final int width = movie.getScaledW();
		final int height = movie.getScaledH();

		// The control layout is inflated once and kept in a static field, so later movies reuse
		// the same views with new layout params.
		if (videocontrols == null)
			videocontrols = (RelativeLayout) LayoutInflater.from(activity)
					.inflate(R.layout.video, null);

		RelativeLayout.LayoutParams videocontrolslp = new RelativeLayout.LayoutParams(
				width, MOVIE_CONTROLS_HEIGHT);

		// Places the controls along the bottom edge of the movie; for example scaledY 100, height
		// 300 and controls height 80 put them at y 320.
		if (scrollable == null) {
			videocontrolslp.setMargins(movie.getScaledX(), movie.getScaledY()
					+ (height - MOVIE_CONTROLS_HEIGHT), 0, 0);
		} else {
			final int xPosition = (int) (movie.getX() + scrollable
					.getContentX());
			final int yPosition = (int) (movie.getY() + (height - MOVIE_CONTROLS_HEIGHT) + scrollable
					.getContentY());
			videocontrolslp.setMargins(xPosition, yPosition, 0, 0);
		}

		videocontrols.setLayoutParams(videocontrolslp);
		videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);

		videocontrols.setTag("videocontrols");
		final TextView tvProgressCurrent = (TextView) videocontrols
				.findViewById(rtvProgressCurrent);
		final TextView tvProgressLeft = (TextView) videocontrols
				.findViewById(rtvProgressLeft);

		// play/pause button
		final ImageButton ibPlayPause = (ImageButton) videocontrols
				.findViewById(ribPlayPause);
		ibPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play starts the timer so the progress labels update and the controls hide again
				// after five seconds; pause cancels it so they stay visible.
				if (!mMediaPlayer.isPlaying()) {
					ibPlayPause.setImageResource(R.drawable.media_pause);
					mMediaPlayer.start();
					timer.start();
				} else {
					ibPlayPause.setImageResource(R.drawable.media_play);
					mMediaPlayer.pause();
					timer.cancel();
				}
			}
		});

		seekbar = ((SeekBar) videocontrols.findViewById(R.id.sbSeekbar));
		if (mMediaPlayer != null)
			seekbar.setMax(mMediaPlayer.getDuration());

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mMediaPlayer.isPlaying())
					timer.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,

			boolean fromUser) {

				// Only user drags seek the player; the timer is cancelled so its ticks don't move
				// the thumb during the drag.
				if (fromUser) { // user drag

					timer.cancel();
					mMediaPlayer.seekTo(progress);

					// Integer division drops milliseconds before formatting; 65300 ms gives 65
					// seconds, shown as "1:05".
					double seconds = (mMediaPlayer.getCurrentPosition() / 1000);
					int minutes = (int) (seconds / 60);
					int modulo = (int) (seconds % 60);

					tvProgressCurrent.setText((minutes)
							+ ((modulo < 10) ? ":0" : ":") + modulo);
				}
			}
		});

		// Runs for 5 seconds with a tick every 300 ms; onFinish restarts it, so ticks keep
		// refreshing the labels while the controls hide every five seconds.
		timer = new CountDownTimer(5000, 300) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mMediaPlayer != null) {
					double currentSeconds = (mMediaPlayer.getCurrentPosition() / 1000);

					int currentMinutes = (int) (currentSeconds / 60);
					int currentModulo = (int) (currentSeconds % 60);

					tvProgressCurrent.setText((currentMinutes)
							+ ((currentModulo < 10) ? ":0" : ":")
							+ currentModulo);

					// Remaining time is whole seconds of duration minus elapsed; 200000 ms total
					// at 75 s elapsed gives 125 s, shown as "-2:05".
					double remainingSeconds = (mMediaPlayer.getDuration() / 1000)
							- currentSeconds;
					int remainingMinutes = (int) (remainingSeconds / 60);
					int remainingModulo = (int) (remainingSeconds % 60);

					tvProgressLeft.setText(("-") + (remainingMinutes)
							+ ((remainingModulo < 10) ? ":0" : ":") + remainingModulo);

					// A maximum below 1 means the duration was not known when the controls were
					// built, so it is filled in here before progress is set.
					if (seekbar.getMax() < 1) {
						seekbar.setMax(mMediaPlayer.getDuration());
					} else {
						seekbar.setProgress(mMediaPlayer.getCurrentPosition());
					}

					if (videocontrols.getVisibility() == View.VISIBLE) {
						if (mMediaPlayer.isPlaying()) {
							ibPlayPause.setImageResource(R.drawable.media_pause);
						} else {
							ibPlayPause.setImageResource(R.drawable.media_play);
						}
					}
				}
			}

			@Override
			public void onFinish() {
				TMLog.ed(this.getClass(), "onFinish");
				if (videocontrols.getVisibility() == View.VISIBLE)
					videocontrols.setVisibility(View.INVISIBLE);
				timer.cancel();
				timer.start();
			}
		};

		// fullscreen button
		ImageButton ibFull = (ImageButton) videocontrols
				.findViewById(R.id.ibFullscreen);
		ibFull.invalidate();

		final ImageButton ibFullscreen = (ImageButton) videocontrols
				.findViewById(ribFullscreen);
		ibFullscreen.setEnabled(true);
		ibFullscreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickFullscreen(width, height, v);
			}
		});
		return videocontrols;
	}

	// FULLSCREEN BUTTON
	private void clickFullscreen(int width, int height, View v) {
		TMLog.ed(this.getClass(), "clickFullscreen");
		// The flag stops a second tap from launching another fullscreen activity; stopMovie clears
		// it.
		if (!isMovieFullscreen) {
			isMovieFullscreen = true;

			RelativeLayout parent = (RelativeLayout) mTvMovie.getParent();
			goToFullscreenMovie((int) ReaderApplication.width,
					(int) ReaderApplication.height, parent, videocontrols);
		}
	}

	private void goToFullscreenMovie(int width, int height,
			RelativeLayout parent, RelativeLayout controls) {
		TMLog.ed(UINestedMovie.class, "goToFullscreenMovie");
		Intent mvFullScreen = new Intent(mActivity, MovieFullScreen.class);
		mvFullScreen.putExtra("Movie", currentMovie);
		// The position in milliseconds is read before stopMovie pauses the player and removes the
		// view, so the fullscreen activity can resume from the same point.
		mvFullScreen.putExtra("position", mMediaPlayer.getCurrentPosition());
		mActivity.startActivity(mvFullScreen);
		stopMovie();
	}

	/**
	 * The resource ids are copied into fields that initMovieControls uses to find the text views
	 * and buttons.
	 */
	private void setIds() {
		TMLog.ed(this.getClass(), "setIds");
		rsbSeekbar = R.id.sbSeekbar;
		rtvProgressCurrent = R.id.tvProgressCurrent;
		rtvProgressLeft = R.id.tvProgressLeft;
		ribPlayPause = R.id.ibPlayPause;
		ribFullscreen = R.id.ibFullscreen;
	}

}
