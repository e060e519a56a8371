package com.allalin.androidreader.UIBase;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays one movie at a time, inline at the movie's bounds or over the whole page. The player, its
 * container, controls and delay timer are static, so stopTimer in the activity can stop them.
 */
public class UIMovie {
	/** The container of the movie that plays, inline or fullscreen. */
	public static View globalmoviecontainer;
	/** Compared by identity. A fresh Movie means no movie is active. */
	public static Movie currentMovie = new Movie();
	/** Counts down the delay of an inline movie; cancelling it means the movie never starts. */
	public static CountDownTimer timer;
	public static MediaController ctlr;
	private static VideoView videoview;

	public enum MovieLayoutType {
		VANILLA, SCROLLABLE
	}

	/**
	 * Places an inline player at the movie's bounds in container and starts it after delay ms.
	 * VANILLA uses the page position of the movie; SCROLLABLE adds x and y to its scaled position
	 * inside the scrollable.
	 */
	public RelativeLayout createMovie(TwixlReaderAndroidActivity activity, final Movie m, MovieLayoutType type, int x,
			int y, RelativeLayout container, int delay) {
		TMLog.ed(getClass(), "createMovie");

		if (showsAlready(m))
			return (RelativeLayout) globalmoviecontainer;
		movieCleanup();

		RelativeLayout.LayoutParams lp;
		if (type == MovieLayoutType.SCROLLABLE) {
			lp = new RelativeLayout.LayoutParams(m.getScaledW(), m.getScaledH());
			lp.setMargins(x + m.getScaledX(), y + m.getScaledY(), 0, 0);
		} else {
			lp = m.getAboveZeroLayoutParams();
		}

		RelativeLayout moviecontainer = createPlayer(activity, m);
		container.addView(moviecontainer, lp);

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The page image below shows the poster frame once the player is gone.
				if (m.isReturnToPosterFrame())
					movieCleanup();
			}
		});

		if (delay > 0) {
			timer = new CountDownTimer(delay, delay) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					TMLog.ed(this.getClass(), "onFinish");
					if (videoview != null)
						videoview.start();
				}
			};
			timer.start();
		} else {
			videoview.start();
		}
		return moviecontainer;
	}

	/**
	 * Plays the movie over the current page at screen size with a close button tagged
	 * "closeviewvideo" plus the movie id. Its click goes to the activity, which removes
	 * globalmoviecontainer; the movie stops once its container is detached. The end of a movie
	 * that does not loop closes it the same way.
	 */
	public void createFullscreenMovie(TwixlReaderAndroidActivity activity, Movie m) {
		TMLog.ed(getClass(), "createFullscreenMovie");
		if (showsAlready(m))
			return;
		movieCleanup();

		RelativeLayout moviecontainer = createPlayer(activity, m);
		moviecontainer.setBackgroundColor(Color.BLACK);

		final Button close = new Button(activity);
		close.setText("X");
		close.setTag("closeviewvideo" + m.getId());
		close.setOnClickListener(activity);
		RelativeLayout.LayoutParams closelp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		closelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		moviecontainer.addView(close, closelp);

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				close.performClick();
			}
		});

		// The activity removes the container from the article's container, where pages are stacked
		// one screen height apart.
		RelativeLayout article = (RelativeLayout) activity.views.get(ReaderApplication.currentArticle).getChildAt(0);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width,
				(int) ReaderApplication.height);
		lp.setMargins(0, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height), 0, 0);
		article.addView(moviecontainer, lp);
		videoview.start();
	}

	/**
	 * True when m already plays, as a tap on its area does again; its controls are shown instead
	 * of a second player.
	 */
	private static boolean showsAlready(Movie m) {
		TMLog.ed(UIMovie.class, "showsAlready");
		if (currentMovie != m || globalmoviecontainer == null || globalmoviecontainer.getParent() == null)
			return false;
		if (ctlr != null)
			ctlr.show();
		return true;
	}

	/**
	 * Builds the container with a VideoView for the movie's file and makes it the current movie.
	 */
	private RelativeLayout createPlayer(Activity activity, final Movie m) {
		TMLog.ed(getClass(), "createPlayer");
		final RelativeLayout moviecontainer = new RelativeLayout(activity);
		final VideoView vv = new VideoView(activity);
		RelativeLayout.LayoutParams vvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		vvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		moviecontainer.addView(vv, vvlp);

		try {
			vv.setVideoPath(getMediaPath(activity, m.getUrl()));
		} catch (IOException e) {
			TMLog.e(getClass(), e);
		}
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(m.isLoop());
			}
		});
		if (m.isShowControls()) {
			ctlr = new MediaController(activity);
			vv.setMediaController(ctlr);
		}

		// Removing the container, by the close button or a page change, stops its movie.
		moviecontainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				vv.stopPlayback();
				// Cleared first, so movieCleanup does not remove the container a second time.
				if (globalmoviecontainer == moviecontainer) {
					globalmoviecontainer = null;
					movieCleanup();
				}
			}
		});

		videoview = vv;
		globalmoviecontainer = moviecontainer;
		currentMovie = m;
		return moviecontainer;
	}

	/**
	 * Pauses the movie that plays; showControls shows its controls so it can be resumed.
	 */
	public static void pauseMovie(boolean showControls) {
		TMLog.ed(UIMovie.class, "pauseMovie");
		if (videoview != null) {
			videoview.pause();
			if (showControls && ctlr != null)
				ctlr.show();
		}
	}

	/**
	 * Stops the movie and its delay timer and removes its container.
	 */
	public static void movieCleanup() {
		TMLog.ed(UIMovie.class, "movieCleanup");
		if (timer != null)
			timer.cancel();
		timer = null;
		View container = globalmoviecontainer;
		globalmoviecontainer = null;
		if (videoview != null)
			videoview.stopPlayback();
		videoview = null;
		ctlr = null;
		currentMovie = new Movie();
		if (container != null && container.getParent() != null)
			((ViewGroup) container.getParent()).removeView(container);
	}

	/**
	 * Resolves a media url to what a player opens: web urls as they are, bundled files of a
	 * magazine build copied once from assets/magazine/ to the cache (a player path cannot name an
	 * asset), everything else through FileLocator.
	 */
	public static String getMediaPath(Activity activity, String url) throws IOException {
		TMLog.ed(UIMovie.class, "getMediaPath");
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		if (ReaderApplication.appType == Publication.Type.magazine) {
			File file = new File(activity.getCacheDir(), "magazine/" + url);
			if (!file.exists())
				FileUtils.copyInputStreamToFile(activity.getAssets().open("magazine/" + url), file);
			return file.getPath();
		}
		return FileLocator.getPathForUrl(url, activity, 0, 0, 0, false).toString();
	}
}
