/*
 * Writes single-article publications from inline page XML and checks the interactive views the
 * reader builds from them: plain and zooming scrollables, long pages, and multistate flippers.
 * Positions are expected as page units times ReaderApplication.scale plus the reader's offset.
 * Strip tests follow the top margins of the reused strip ImageViews as the view scrolls. Touches
 * are synthesised MotionEvents, and time moves by advancing the main looper. A tap is judged to
 * have reached a button when the button's drawable object changes from its normal image to hl.png.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScrollablesTest {

	/**
	 * Button at page point 10,10, 50x30. The %s sets the normal image, and the highlighted image
	 * is always hl.png.
	 */
	private static final String BUTTON = "<button x=\"10\" y=\"10\" w=\"50\" h=\"30\" normal=\"%s\" highlighted=\"hl.png\"/>";

	/** Starts the reader on one article of the given pages' inner XML, each page 320x480. */
	private static TwixlReaderAndroidActivity start(String... pages) throws Exception {
		// A string starting with "<page" is taken whole, as for long pages. Any other string
		// becomes the inner XML of a 320x480 page with background p.png, so "" gives an empty
		// page. Every image is written for every test. s.png is 160 rows high, long.png 160, and
		// tail.png 180.
		StringBuilder xml = new StringBuilder("<publication><article name=\"a\"><portrait>");
		for (String page : pages) {
			xml.append(page.startsWith("<page") ? page : "<page full=\"p.png\" width=\"320\" height=\"480\">" + page + "</page>");
		}
		xml.append("</portrait></article></publication>");
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", ReaderTestSupport.writePublication("publication_480x320.xml", xml.toString(),
				"p.png 32x48", "s.png 20x160", "long.png 32x160", "tail.png 32x180", "b1.png 8x8", "b2.png 8x8", "b3.png 8x8", "hl.png 8x8", "m1.png 10x10", "m2.png 10x10",
				"m3.png 10x10", "m4.png 10x10"));
		// Lets work posted during setup, such as strip and multistate loading, run before the test
		// looks at views.
		idle(100);
		return activity;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getClass() == type) {
				return (T) group.getChildAt(i);
			}
		}
		return null;
	}

	/** The strip image views of a strip view's background container, in child order. */
	private static List<ImageView> strips(ViewGroup stripView) {
		// The strip view's first child holds the background container. Non-ImageView children,
		// such as a long page's interactive container, are skipped.
		ViewGroup background = (ViewGroup) ((ViewGroup) stripView.getChildAt(0)).getChildAt(0);
		List<ImageView> strips = new ArrayList<>();
		for (int i = 0; i < background.getChildCount(); i++) {
			if (background.getChildAt(i) instanceof ImageView) {
				strips.add((ImageView) background.getChildAt(i));
			}
		}
		return strips;
	}

	/**
	 * A strip's top margin is its vertical position in the scrolled content, in pixels.
	 */
	private static int top(View v) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin;
	}

	/** The top of the highest of the three reused strips. */
	private static int topmost(List<ImageView> strips) {
		return Math.min(top(strips.get(0)), Math.min(top(strips.get(1)), top(strips.get(2))));
	}

	/** The top of the lowest of the three reused strips. */
	private static int bottommost(List<ImageView> strips) {
		return Math.max(top(strips.get(0)), Math.max(top(strips.get(1)), top(strips.get(2))));
	}

	/** Sends a gesture through (x, y) points 10 ms apart; fingers down at the first, up at the last. */
	private static void gesture(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, action, xy[i], xy[i + 1], 0));
		}
		idle(500);
	}

	/** Two fingers moving apart along y = 40, from a span of 180 to 300. */
	private static void pinchOut(View v) {
		long t = SystemClock.uptimeMillis();
		float[][] steps = { { 60 }, { 60, 240 }, { 30, 270 }, { 0, 300 }, { 0, 300 }, { 0 } };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
		for (int i = 0; i < steps.length; i++) {
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[steps[i].length];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[steps[i].length];
			for (int p = 0; p < props.length; p++) {
				props[p] = new MotionEvent.PointerProperties();
				props[p].id = p;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = steps[i][p];
				coords[p].y = 40;
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/**
	 * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled. A live
	 * timer accepts the no-op task, and the test fails.
	 */
	private static void assertCancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("timer still running");
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * Scrolling in 20-pixel steps past the first strip moves strip 0 from 0 down to 3*split, below
	 * the other two. A jump to 5*split must put the lowest strip at 4*split, and scrolling back
	 * must bring one strip to 0. The zoom view's width has no offset added, but its top margin
	 * does. After the pinch scales the content, a drag towards the top-left must scroll both axes.
	 * The test scrolls back to 0 first so the tap at 20,20 lands on the button.
	 */
	@Test
	public void scrollablesShowContentScrollAndTakeTaps() throws Exception {
		TwixlReaderAndroidActivity activity = start("<scrollable x=\"20\" y=\"20\" w=\"200\" h=\"150\" contentW=\"200\" contentH=\"1600\" file=\"s.png\">"
				+ String.format(BUTTON, "b1.png") + "</scrollable><scrollable x=\"10\" y=\"200\" w=\"300\" h=\"200\" contentW=\"300\" contentH=\"400\" file=\"s.png\" "
				+ "enableZooming=\"true\">" + String.format(BUTTON, "b2.png") + "</scrollable>");
		RelativeLayout page = activity.getInteractiveContainer();

		ScrollableView plain = find(page, ScrollableView.class);
		assertEquals(Math.round(20 * ReaderApplication.scale + ReaderApplication.offsetX), ((RelativeLayout.LayoutParams) plain.getLayoutParams()).leftMargin);
		List<ImageView> strips = strips(plain);
		assertTrue(strips.get(0).getDrawable() != null);
		int split = strips.get(0).getLayoutParams().height;
		for (int y = 0; y <= split + 10; y += 20) {
			plain.scrollTo(0, y);
		}
		assertEquals(3 * split, top(strips.get(0)));
		plain.scrollTo(0, 0);
		// A jump, as a fling makes, moves a strip for each strip it passes.
		plain.scrollTo(0, 5 * split);
		assertEquals(4 * split, bottommost(strips));
		plain.scrollTo(0, 0);
		assertEquals(0, topmost(strips));
		UIButton button = (UIButton) plain.findViewWithTag("b1.png");
		Object normal = button.getDrawable();
		gesture(plain, 20, 20, 20, 20);
		assertNotSame(normal, button.getDrawable());

		ScrollableZoomView zoom = find(page, ScrollableZoomView.class);
		RelativeLayout.LayoutParams bounds = (RelativeLayout.LayoutParams) zoom.getLayoutParams();
		assertEquals(Math.round(300 * ReaderApplication.scale), bounds.width);
		assertEquals(Math.round(200 * ReaderApplication.scale + ReaderApplication.offsetY), bounds.topMargin);
		View content = zoom.getChildAt(0);
		pinchOut(zoom);
		assertTrue(content.getScaleX() > 1);
		gesture(zoom, 150, 150, 100, 100, 50, 50, 40, 40);
		assertTrue(zoom.getScrollX() > 0 && zoom.getScrollY() > 0);
		zoom.scrollTo(0, 0);
		button = (UIButton) zoom.findViewWithTag("b2.png");
		normal = button.getDrawable();
		gesture(zoom, 20, 20, 20, 20);
		assertNotSame(normal, button.getDrawable());
	}

	/**
	 * The first start expects a zoom view for content wider than its frame (400 versus 200) and a
	 * plain one otherwise. The second start expects the same plain scrollable to become a zoom
	 * view once the article has a second page.
	 */
	@Test
	public void zoomViewChosenForWideContentOrSeveralPages() throws Exception {
		String plain = "<scrollable x=\"20\" y=\"20\" w=\"200\" h=\"150\" contentW=\"200\" contentH=\"400\" file=\"s.png\"/>";
		RelativeLayout page = start(plain + "<scrollable x=\"20\" y=\"200\" w=\"200\" h=\"150\" contentW=\"400\" contentH=\"150\" file=\"s.png\"/>").getInteractiveContainer();
		assertTrue(find(page, ScrollableView.class) != null && find(page, ScrollableZoomView.class) != null);

		page = start(plain, "").getInteractiveContainer();
		assertTrue(find(page, ScrollableView.class) == null && find(page, ScrollableZoomView.class) != null);
	}

	/**
	 * A long page 1600 units high with button b3.png at 10,10.
	 */
	private static final String LONG_PAGE = "<page full=\"long.png\" width=\"320\" height=\"1600\" longPage=\"true\">" + String.format(BUTTON, "b3.png") + "</page>";

	/**
	 * The long page is the article's view, and its interactive container is the one the activity
	 * reports. That container is the last child of the strip background, so it lies above the
	 * strips. Strips start at top margin first rather than 0. Scrolling past one strip moves strip
	 * 0 down by 3*split, and scrolling back up moves it back. The tap point is the button's page
	 * position plus the offset.
	 */
	@Test
	public void longPageSwapsStripsAndTakesTaps() throws Exception {
		TwixlReaderAndroidActivity activity = start(LONG_PAGE);
		LongpageScrollview longpage = (LongpageScrollview) activity.views.get(0);
		assertSame(longpage.interactiveContainer, activity.getInteractiveContainer());
		ViewGroup background = (ViewGroup) longpage.interactiveContainer.getParent();
		assertSame(longpage.interactiveContainer, background.getChildAt(background.getChildCount() - 1));

		List<ImageView> strips = strips(longpage);
		int split = strips.get(0).getLayoutParams().height;
		int first = top(strips.get(0));
		for (int y = 0; y <= split + 10; y += 20) {
			longpage.scrollTo(0, y);
		}
		assertEquals(first + 3 * split, top(strips.get(0)));
		for (int y = split; y >= 0; y -= 20) {
			longpage.scrollTo(0, y);
		}
		assertEquals(first, top(strips.get(0)));

		UIButton button = (UIButton) longpage.interactiveContainer.findViewWithTag("b3.png");
		Object normal = button.getDrawable();
		gesture(longpage, (float) (ReaderApplication.offsetX + 20), (float) (ReaderApplication.offsetY + 20), (float) (ReaderApplication.offsetX + 20),
				(float) (ReaderApplication.offsetY + 20));
		assertNotSame(normal, button.getDrawable());
	}

	/** Reuse stops once the bottom view holds the last full strip; the shorter tail strip stays put. */
	@Test
	public void stripReuseStopsAtLastFullStrip() throws Exception {
		LongpageScrollview longpage = (LongpageScrollview) start(LONG_PAGE).views.get(0);
		List<ImageView> strips = strips(longpage);
		int split = strips.get(0).getLayoutParams().height;
		int first = top(strips.get(0));
		int fullStrips = (int) (1600 * ReaderApplication.scale) / split;
		ImageView tail = strips.get(3);
		int tailTop = top(tail);
		assertEquals(first + fullStrips * split, tailTop);

		// One jump to the end, as a fling makes, and one back.
		longpage.scrollTo(0, fullStrips * split);
		assertEquals(first + (fullStrips - 1) * split, bottommost(strips));
		assertEquals(first + (fullStrips - 3) * split, topmost(strips));
		assertEquals(tailTop, top(tail));
		longpage.scrollTo(0, 0);
		assertEquals(first, topmost(strips));
	}

	/**
	 * 1917 page units are 5 strips of 313 px and a 312 px tail. The image, 180 rows, gives strips of
	 * 30 rows and leaves 30 for the tail; the same holds for a scrollable of that content.
	 */
	@Test
	public void tailStripTakesTheImageRowsTheFullStripsLeave() throws Exception {
		// Index 3 is the tail after the three reused strips. The same 30-row check is then made on
		// the scrollable inside the long page.
		LongpageScrollview longpage = (LongpageScrollview) start("<page full=\"tail.png\" width=\"320\" height=\"1917\" longPage=\"true\">"
				+ "<scrollable x=\"0\" y=\"0\" w=\"320\" h=\"400\" contentW=\"320\" contentH=\"1917\" file=\"tail.png\"/></page>").views.get(0);
		List<ImageView> strips = strips(longpage);
		assertEquals(312, strips.get(3).getLayoutParams().height);
		assertEquals(30, ((BitmapDrawable) strips.get(3).getDrawable()).getBitmap().getHeight());
		strips = strips(find(longpage.interactiveContainer, ScrollableView.class));
		assertEquals(30, ((BitmapDrawable) strips.get(3).getDrawable()).getBitmap().getHeight());
	}

	/** A scrollable or long page whose image is missing is left empty; showing and leaving them goes on. */
	@Test
	public void missingStripImagesLeaveTheirViewsEmpty() throws Exception {
		// Both the scrollable and the long page point at none.png, which is never written. Only
		// p.png exists.
		String xml = "<publication><article name=\"a\"><portrait><page full=\"p.png\" width=\"320\" height=\"480\"><scrollable x=\"20\" y=\"20\" "
				+ "w=\"200\" h=\"150\" contentW=\"200\" contentH=\"1600\" file=\"none.png\"/></page></portrait></article><article name=\"b\"><portrait>"
				+ "<page full=\"none.png\" width=\"320\" height=\"1600\" longPage=\"true\"/></portrait></article></publication>";
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", ReaderTestSupport.writePublication("publication_480x320.xml", xml, "p.png 32x48"));
		idle(100);
		// The empty scrollable has no children, but the long page still gets its
		// LongpageScrollview. The test then swipes to article 1 and back, each with settled scroll
		// state 0, and expects to end on article 0.
		assertEquals(0, find(activity.getInteractiveContainer(), ScrollableView.class).getChildCount());
		assertEquals(LongpageScrollview.class, activity.views.get(1).getClass());
		activity.myPager.setCurrentItem(1, false);
		activity.onPageScrollStateChanged(0);
		activity.myPager.setCurrentItem(0, false);
		activity.onPageScrollStateChanged(0);
		idle(100);
		assertEquals(0, ReaderApplication.currentArticle);
	}

	/**
	 * The first flipper has four states and may go fullscreen. The second has two states and an
	 * interval of 0.1, so it changes by itself. They are the last two children of the interactive
	 * container.
	 */
	private static final String MULTISTATES = "<multistate x=\"20\" y=\"20\" w=\"100\" h=\"100\" allowFullscreen=\"true\"><state>m1.png</state>"
			+ "<state>m2.png</state><state>m3.png</state><state>m4.png</state></multistate>"
			+ "<multistate x=\"20\" y=\"200\" w=\"100\" h=\"100\" interval=\"0.1\"><state>m1.png</state><state>m2.png</state></multistate>";

	/**
	 * The flipper keeps its current state index as an Integer tag under R.id.currentslide.
	 */
	private static int slide(View vf) {
		return (Integer) vf.getTag(R.id.currentslide);
	}

	/**
	 * A tap moves the slide from 0 to 1, a right-to-left swipe to 2, and a left-to-right swipe
	 * back to 1. The displayed child follows. Four events 60 ms apart, alternating DOWN and UP at
	 * one point, form a double tap. It must move the flipper under root, and back must return it
	 * to the page still on slide 1. cleanUp must clear the zero view's bitmap and cancel the timer
	 * kept under R.id.timer.
	 */
	@Test
	public void multistatesChangeStateAndGoFullscreen() throws Exception {
		TwixlReaderAndroidActivity activity = start(MULTISTATES);
		RelativeLayout page = activity.getInteractiveContainer();
		MultistateViewFlipper vf = (MultistateViewFlipper) page.getChildAt(page.getChildCount() - 2);
		final MultistateViewFlipper timed = (MultistateViewFlipper) page.getChildAt(page.getChildCount() - 1);
		assertEquals(Math.round(20 * ReaderApplication.scale + ReaderApplication.offsetY), ((RelativeLayout.LayoutParams) vf.getLayoutParams()).topMargin);
		assertTrue(((ImageView) vf.findViewById(R.id.zero)).getDrawable() != null);

		gesture(vf, 50, 50, 50, 50);
		assertEquals(1, slide(vf));
		gesture(vf, 90, 50, 60, 50, 30, 50, 10, 50);
		assertEquals(2, slide(vf));
		gesture(vf, 10, 50, 30, 50, 60, 50, 90, 50);
		assertEquals(1, slide(vf));
		assertEquals(1, vf.getDisplayedChild());
		assertTrue(ReaderTestSupport.waitFor(() -> slide(timed) != 0));

		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			vf.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
		}
		idle(500);
		assertTrue(activity.isMultistateFullscreen);
		assertSame(vf, activity.currentFullscreenVF);
		assertSame(TwixlReaderAndroidActivity.root, vf.getParent());
		activity.onBackPressed();
		assertFalse(activity.isMultistateFullscreen);
		assertSame(page, vf.getParent());
		assertEquals(1, slide(vf));

		timed.cleanUp();
		assertNull(((BitmapDrawable) ((ImageView) timed.findViewById(R.id.zero)).getDrawable()).getBitmap());
		assertCancelled((Timer) timed.getTag(R.id.timer));
	}

	/**
	 * Pausing must cancel the timed flipper's timer, so its slide stays put over 300 ms of real
	 * time. Resuming must start it again. The flipper without an interval stays on slide 0
	 * throughout.
	 */
	@Test
	public void multistateTimerStopsOnPauseAndRunsAgainOnResume() throws Exception {
		RelativeLayout page = start(MULTISTATES).getInteractiveContainer();
		View still = page.getChildAt(page.getChildCount() - 2);
		View timed = page.getChildAt(page.getChildCount() - 1);
		ReaderTestSupport.controller.pause();
		idle(10);
		int slide = slide(timed);
		assertCancelled((Timer) timed.getTag(R.id.timer));
		Thread.sleep(300);
		idle(10);
		assertEquals(slide, slide(timed));

		ReaderTestSupport.controller.resume();
		assertTrue(ReaderTestSupport.waitFor(() -> slide(timed) != slide));
		assertEquals(0, slide(still));
	}
}
