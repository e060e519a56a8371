/*
 * Robolectric tests of the reader's media: inline and fullscreen movies, movies nested in
 * scrollables, tapped and automatic sounds, per-article background music, and image sequences. The
 * first article's page holds examples of each, and the second article holds a fullscreen movie.
 * Much media state lives in static fields of UIMovie, UINestedMovie, UISound and
 * UIBackgroundMusic, so startReader clears those before the activity starts, and nothing carries
 * over from an earlier test. Time moves only through idle on the main looper, which runs delayed
 * autoplay, delayed sounds and sequence timers. Taps go either through the activity's tapCheck in
 * page units or as touch events to a scrollable.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Sound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Going by the timings the tests assert, delays are in milliseconds and the sequence interval
	 * in seconds: movie 1 is still waiting after 1900 ms and has started at 2200 ms, and the auto
	 * sequence moves one frame per 500 ms.
	 */
	private static final String XML = "<publication><article name=\"a\" backgroundMusic=\"media/a.mp3\"><portrait>"
			+ "<page full=\"p.png\" width=\"320\" height=\"480\">"
			+ "<movie id=\"1\" url=\"media/m1.mp4\" x=\"10\" y=\"10\" w=\"100\" h=\"60\" autoplay=\"true\" delay=\"2000\" showControls=\"true\"/>"
			+ "<movie id=\"2\" url=\"media/m2.mp4\" x=\"150\" y=\"10\" w=\"100\" h=\"60\" returnToPosterFrame=\"true\"/>"
			+ "<sound url=\"media/s1.mp3\" x=\"10\" y=\"100\" w=\"50\" h=\"50\" auto=\"true\" delay=\"500\"/>"
			+ "<sound url=\"media/s2.mp3\" x=\"100\" y=\"100\" w=\"50\" h=\"50\"/>"
			+ "<imagesequence basepath=\"seq\" x=\"10\" y=\"180\" w=\"60\" h=\"60\" interval=\"0.5\" autoplay=\"true\">"
			+ "<image>i1.png</image><image>i2.png</image><image>i3.png</image></imagesequence>"
			+ "<imagesequence basepath=\"seq\" x=\"100\" y=\"180\" w=\"60\" h=\"60\" tapToAdvance=\"true\" loop=\"true\">"
			+ "<image>i1.png</image><image>i2.png</image></imagesequence>"
			+ "<scrollable file=\"s.png\" x=\"10\" y=\"300\" w=\"200\" h=\"100\" contentW=\"200\" contentH=\"300\" contentX=\"0\" contentY=\"20\">"
			+ "<movie id=\"5\" url=\"media/n.mp4\" x=\"0\" y=\"0\" w=\"100\" h=\"80\" autoplay=\"true\" showControls=\"true\"/>"
			+ "<sound url=\"media/s2.mp3\" x=\"110\" y=\"0\" w=\"80\" h=\"80\"/></scrollable>"
			+ "<scrollable file=\"s.png\" x=\"220\" y=\"260\" w=\"90\" h=\"200\" contentW=\"90\" contentH=\"200\">"
			+ "<movie id=\"6\" url=\"media/n6.mp4\" x=\"0\" y=\"0\" w=\"90\" h=\"90\" autoplay=\"false\" showControls=\"true\"/>"
			+ "<movie id=\"9\" url=\"media/n9.mp4\" x=\"0\" y=\"100\" w=\"90\" h=\"90\" autoplay=\"false\" showControls=\"true\"/></scrollable>"
			+ "</page></portrait></article><article name=\"b\" backgroundMusic=\"media/b.mp3\"><portrait>"
			+ "<page full=\"p.png\" width=\"320\" height=\"480\">"
			+ "<movie id=\"3\" url=\"media/f.mp4\" x=\"0\" y=\"0\" w=\"100\" h=\"100\" playFullscreen=\"true\"/>"
			+ "</page></portrait></article></publication>";

	private File folder;
	private TwixlReaderAndroidActivity act;
	private Page page;

	@Before
	public void startReader() throws Exception {
		folder = ReaderTestSupport.writePublication("publication_480x320.xml", XML, "p.png 32x48", "s.png 20x30", "seq/i1.png 10x10",
				"seq/i2.png 20x20", "seq/i3.png 30x30");
		// Each MediaPlayer data source gets a 60-second duration and no preparation delay in
		// ShadowMediaPlayer; the movies m1, m2 and f play through VideoView, whose shadow needs no
		// such entry.
		for (String media : new String[] { "a.mp3", "b.mp3", "s1.mp3", "s2.mp3", "n.mp4", "n6.mp4", "n9.mp4" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(media)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// These statics outlive an activity, so they are reset before the new activity starts, not
		// after it.
		UISound.audiostream = null;
		UISound.mSound = null;
		UIMovie.movieCleanup();
		UINestedMovie.currentMovie = new Movie();
		UINestedMovie.videocontrols = null;
		act = ReaderTestSupport.start("preview", folder);
		// The first article's portrait page, the one holding almost every element used below.
		page = TwixlReaderAndroidActivity.articles.get(0).getPortraitPages().get(0);
		// Runs posted start-up work but stays below the 500 ms sound delay and the 2000 ms movie
		// delay, which the autoplay and auto-sound tests count on.
		idle(100);
	}

	private String path(String media) {
		return new File(folder, "media/" + media).getPath();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The shared movie container holds the playing VideoView as its first child.
	 */
	private static VideoView video() {
		return (VideoView) ((ViewGroup) UIMovie.globalmoviecontainer).getChildAt(0);
	}

	private static int state(VideoView v) {
		return shadowOf(v).getCurrentVideoState();
	}

	/** Taps the centre of an element given in page units. */
	private void tap(double x, double y, double w, double h) {
		// Converts page units to pixels as the layout does, offset plus centre times scale: at
		// scale 1.0 with zero offsets, the movie at 150,10 sized 100x60 is tapped at 200,40.
		act.tapCheck(ReaderApplication.offsetX + (x + w / 2) * ReaderApplication.scale,
				ReaderApplication.offsetY + (y + h / 2) * ReaderApplication.scale, false, true);
	}

	@Test
	public void tappedMoviePlaysInlineAtItsBoundsAndReturnsToPosterFrame() {
		// Movie 2: no autoplay, returnToPosterFrame set.
		Movie m2 = page.getMovies().get(1);
		tap(150, 10, 100, 60);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) UIMovie.globalmoviecontainer.getLayoutParams();
		assertSame(act.getInteractiveContainer(), UIMovie.globalmoviecontainer.getParent());
		assertEquals(m2.getScaledX(), lp.leftMargin);
		assertEquals(m2.getScaledY(), lp.topMargin);
		assertEquals(m2.getScaledW(), lp.width);
		assertEquals(path("m2.mp4"), shadowOf(video()).getVideoPath());
		assertEquals(ShadowVideoView.START, state(video()));
		// Unlike the autoplay movie, which sets showControls, this movie gets no controller.
		assertNull(UIMovie.ctlr);

		View container = UIMovie.globalmoviecontainer;
		// A second tap on the playing movie must keep the same container, not build a new one.
		tap(150, 10, 100, 60);
		assertSame(container, UIMovie.globalmoviecontainer);
		// Completion is fired by hand through the shadow's listener; with returnToPosterFrame the
		// container is removed and currentMovie goes back to id -1.
		shadowOf(video()).getOnCompletionListener().onCompletion(null);
		assertNull(container.getParent());
		assertEquals(-1, UIMovie.currentMovie.getId());
	}

	@Test
	public void autoplayMovieWaitsForItsDelayUnlessStopped() {
		// Movie 1 is loaded at start-up but held by its 2000 ms delay: after 100 + 1800 ms it is
		// not playing, and after 300 ms more it has started.
		assertEquals(path("m1.mp4"), shadowOf(video()).getVideoPath());
		assertNotNull(UIMovie.ctlr);
		idle(1800);
		assertFalse(video().isPlaying());
		idle(300);
		assertEquals(ShadowVideoView.START, state(video()));

		// A page change stops the movie before its delay runs out: it never starts.
		act.checkAutoPlay(page);
		VideoView again = video();
		// stopTimer must cancel the pending start and drop the container, so the VideoView
		// captured just before never plays, even after 3000 ms.
		act.stopTimer();
		idle(3000);
		assertFalse(again.isPlaying());
		assertNull(UIMovie.globalmoviecontainer);
	}

	@Test
	public void fullscreenMovieClosesThroughTheActivity() {
		// Moving to article 2 and reporting scroll state 0 (idle) lets the activity start the new
		// page's media, so the fullscreen movie plays with no tap.
		act.myPager.setCurrentItem(1, false);
		act.onPageScrollStateChanged(0);
		idle(100);
		View container = UIMovie.globalmoviecontainer;
		VideoView v = video();
		assertEquals(path("f.mp4"), shadowOf(v).getVideoPath());
		assertEquals(ShadowVideoView.START, state(v));
		// Fullscreen means the container fills the reader's width and height instead of the
		// movie's 100x100 box.
		assertEquals((int) ReaderApplication.width, container.getLayoutParams().width);
		assertEquals((int) ReaderApplication.height, container.getLayoutParams().height);

		// The close view's tag ends with the movie id, 3.
		View close = container.findViewWithTag("closeviewvideo3");
		close.performClick();
		assertNull(container.getParent());
		assertEquals(ShadowVideoView.STOP, state(v));
		assertNull(UIMovie.globalmoviecontainer);
	}

	@Test
	public void nestedMovieControlsOpenTheFullscreenPlayer() {
		// Controls already exist after start, because movie 5 in the first scrollable autoplays
		// with showControls.
		RelativeLayout controls = UINestedMovie.videocontrols;
		assertTrue(controls.findViewById(R.id.tvProgressCurrent) instanceof TextView);
		assertTrue(controls.findViewById(R.id.sbSeekbar) instanceof SeekBar);
		assertTrue(controls.findViewById(R.id.ibPlayPause) instanceof ImageButton);

		TextureView tv = (TextureView) controls.getRootView().findViewWithTag(UINestedMovie.nestedmovietag);
		// No real surface is created under Robolectric, so the texture listener is called by hand;
		// the nested player is expected to play only after it.
		tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 80);
		assertTrue(UINestedMovie.mMediaPlayer.isPlaying());
		UINestedMovie.mMediaPlayer.seekTo(1500);
		// The position after seeking is the one the fullscreen player must resume from.
		int position = UINestedMovie.mMediaPlayer.getCurrentPosition();

		// The fullscreen button starts MovieFullScreen by intent, and the test builds that
		// activity from the same intent.
		controls.findViewById(R.id.ibFullscreen).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(MovieFullScreen.class.getName(), intent.getComponent().getClassName());
		MovieFullScreen full = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
		VideoView v = (VideoView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(path("n.mp4"), shadowOf(v).getVideoPath());
		assertEquals(position, v.getCurrentPosition());
		assertEquals(ShadowVideoView.START, state(v));
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		// The movie ending must finish the fullscreen activity.
		assertTrue(full.isFinishing());
	}

	/** Taps a scrollable at x, y of its content, through the scrollable's own touch handling. */
	private static void tapScrollable(View content, int x, int y) {
		// Walks up the parents to the enclosing ScrollableView, so the touch goes through the
		// scrollable's own handling; x and y are in its pixels.
		View scrollable = content;
		while (!(scrollable instanceof ScrollableView)) {
			scrollable = (View) scrollable.getParent();
		}
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap, and idle(500) then runs what the
		// tap posted.
		scrollable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		scrollable.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	/** Taps the middle of a nested movie's placeholder and returns the movie its shared view plays. */
	private DataSource tapNestedMovie(RelativeLayout movies, int id) {
		// Placeholders are tagged "Placeholder" plus the movie id, and their margins are relative
		// to the movies container, so the centre is leftMargin + width / 2 and topMargin + height
		// / 2.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) movies.findViewWithTag("Placeholder" + id).getLayoutParams();
		tapScrollable(movies, lp.leftMargin + lp.width / 2, lp.topMargin + lp.height / 2);
		TextureView tv = (TextureView) movies.findViewWithTag(UINestedMovie.nestedmovietag);
		// Fires the surface listener by hand again so the one shared player loads and plays; the
		// controls must then sit in this same container.
		tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), lp.width, lp.height);
		assertSame(movies, UINestedMovie.videocontrols.getParent());
		// The data source shows which movie the shared TextureView now plays.
		return shadowOf(UINestedMovie.mMediaPlayer).getDataSource();
	}

	@Test
	@Config(qualifiers = "w800dp-h1200dp-port-mdpi")
	public void nestedMoviesAndSoundsPlayInTheirOwnPlaceOnAScaledPage() {
		// 800 / 320 across and 1200 / 480 down both give 2.5.
		assertEquals(2.5, ReaderApplication.scale, 0.01);
		RelativeLayout first = (RelativeLayout) act.getInteractiveContainer().findViewWithTag("Placeholder5").getParent();
		RelativeLayout.LayoutParams placeholder = (RelativeLayout.LayoutParams) first.findViewWithTag("Placeholder5").getLayoutParams();
		// Autoplaying movie 5's TextureView must lie exactly on its placeholder; one string
		// comparison shows all four values when it fails.
		RelativeLayout.LayoutParams autoplay = (RelativeLayout.LayoutParams) first.findViewWithTag(UINestedMovie.nestedmovietag).getLayoutParams();
		assertEquals(placeholder.width + "x" + placeholder.height + "+" + placeholder.leftMargin + "+" + placeholder.topMargin,
				autoplay.width + "x" + autoplay.height + "+" + autoplay.leftMargin + "+" + autoplay.topMargin);
		RelativeLayout.LayoutParams controls = (RelativeLayout.LayoutParams) UINestedMovie.videocontrols.getLayoutParams();
		// Controls span the placeholder's width and sit MOVIE_CONTROLS_HEIGHT above its bottom
		// edge.
		assertEquals(placeholder.width + "+" + (placeholder.topMargin + placeholder.height - UINestedMovie.MOVIE_CONTROLS_HEIGHT),
				controls.width + "+" + controls.topMargin);

		RelativeLayout movies = (RelativeLayout) act.getInteractiveContainer().findViewWithTag("Placeholder9").getParent();
		// Tapping 6, then 9, then 6 again checks that the single nested view follows each tap
		// instead of sticking to the first movie.
		assertEquals(DataSource.toDataSource(path("n6.mp4")), tapNestedMovie(movies, 6));
		assertEquals(DataSource.toDataSource(path("n9.mp4")), tapNestedMovie(movies, 9));
		TextureView tv = (TextureView) movies.findViewWithTag(UINestedMovie.nestedmovietag);
		// The TextureView takes the tapped placeholder's own LayoutParams object, so assertSame
		// holds.
		assertSame(movies.findViewWithTag("Placeholder9").getLayoutParams(), tv.getLayoutParams());
		assertEquals(9, UINestedMovie.currentMovie.getId());
		assertEquals(DataSource.toDataSource(path("n6.mp4")), tapNestedMovie(movies, 6));

		// The sound at 110,0 80x80 in the first scrollable, tapped in its middle.
		tapScrollable(first, (int) (150 * ReaderApplication.scale), (int) (40 * ReaderApplication.scale));
		// The sound must come from the scrollable's own list, not from the page's sounds.
		assertSame(page.getScrollables().get(0).getSounds().get(0), UISound.mSound);
	}

	@Test
	public void autoSoundPlaysWithThePage() {
		// Sound 1 is auto with a 500 ms delay: start-up's 100 ms is not enough, 500 ms more is.
		Sound s1 = page.getSounds().get(0);
		assertNull(UISound.mSound);
		idle(500);
		assertSame(s1, UISound.mSound);
		assertTrue(UISound.audiostream.isPlaying());
		assertEquals(DataSource.toDataSource(path("s1.mp3")), shadowOf(UISound.audiostream).getDataSource());
	}

	@Test
	public void soundTappedWhileAnotherPlaysReplacesIt() {
		idle(500);
		assertSame(page.getSounds().get(0), UISound.mSound);
		// Tapping sound 2 at 100,100 while sound 1 plays replaces both the current sound and the
		// stream's source.
		tap(100, 100, 50, 50);
		assertSame(page.getSounds().get(1), UISound.mSound);
		assertTrue(UISound.audiostream.isPlaying());
		assertEquals(DataSource.toDataSource(path("s2.mp3")), shadowOf(UISound.audiostream).getDataSource());
	}

	@Test
	public void backgroundMusicFollowsArticleAndActivity() {
		// The first article's music plays from launch, and pausing or resuming the activity
		// controller pauses or resumes it.
		assertEquals(DataSource.toDataSource(path("a.mp3")), shadowOf(UIBackgroundMusic.player).getDataSource());
		assertTrue(UIBackgroundMusic.player.isPlaying());
		ReaderTestSupport.controller.pause();
		assertFalse(UIBackgroundMusic.player.isPlaying());
		ReaderTestSupport.controller.resume();
		assertTrue(UIBackgroundMusic.player.isPlaying());

		// Switching to article b must swap the player's source to b.mp3 and keep it playing.
		act.myPager.setCurrentItem(1, false);
		assertEquals(DataSource.toDataSource(path("b.mp3")), shadowOf(UIBackgroundMusic.player).getDataSource());
		assertTrue(UIBackgroundMusic.player.isPlaying());
	}

	@Test
	public void imageSequencesAdvanceByIntervalOrTap() {
		UIImageSequence auto = null, tapped = null;
		ViewGroup container = act.getInteractiveContainer();
		// Sequences are taken in child order: the first found is treated as the autoplay one, the
		// second as the tap one, matching their order in the XML.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof UIImageSequence) {
				if (auto == null) {
					auto = (UIImageSequence) container.getChildAt(i);
				} else {
					tapped = (UIImageSequence) container.getChildAt(i);
				}
			}
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) auto.getLayoutParams();
		assertEquals(page.getImagessequences().get(0).getScaledY(), lp.topMargin);
		// Frames are told apart by bitmap width, matching the sizes the images were written with:
		// i1 10, i2 20, i3 30.
		assertEquals(10, width(auto));
		idle(500);
		assertEquals(20, width(auto));
		// 1500 ms is three more intervals, yet the sequence stays on i3: it has no loop, so it
		// does not wrap back to i1.
		idle(1500);
		assertEquals(30, width(auto));

		assertEquals(10, width(tapped));
		// The tap sequence ignores time; only clicks advance it.
		idle(1000);
		assertEquals(10, width(tapped));
		tapped.performClick();
		assertEquals(20, width(tapped));
		// With loop set, the click after the last frame wraps back to i1.
		tapped.performClick();
		assertEquals(10, width(tapped));
	}

	private static int width(UIImageSequence is) {
		// Assumes the sequence shows a BitmapDrawable; any other drawable makes the cast throw.
		return ((BitmapDrawable) is.getDrawable()).getBitmap().getWidth();
	}
}
