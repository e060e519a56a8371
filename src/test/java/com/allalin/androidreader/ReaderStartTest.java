/*
 * Tests reader start-up: the sample publication opening with its page images, the scale and
 * centring offsets worked out from screen size in both orientations, and how a scrolling article
 * settles and keeps pages loaded after real touch drags. Scale, offsets, screen height and current
 * page are read from ReaderApplication statics once the activity has started.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

	private static PageImageView page(TwixlReaderAndroidActivity activity, int article, int page) {
		// Page views in an article view are tagged with their Integer index; article picks the
		// view from views.
		return (PageImageView) activity.views.get(article).findViewWithTag(page);
	}

	@Test
	public void opensTheSample() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", ReaderTestSupport.sampleFolder());

		// The sample gives the pager two items, and the first article's view sits directly in the
		// pager.
		assertEquals(2, activity.getPager().getAdapter().getCount());
		assertEquals(activity.getPager(), activity.views.get(0).getParent());
		assertNotNull(page(activity, 0, 0).getDrawable());
		// The splash image is hidden once the reader has opened.
		assertEquals(View.GONE, activity.findViewById(R.id.ivSplashScreen).getVisibility());
	}

	/**
	 * The 480x320 XML on a 360x640 screen: 360 / 320 across, 640 / 480 down, so the scale is 1.125
	 * and the 540-high page leaves 100 pixels, half of them above it.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-port-mdpi")
	public void portraitScaleAndOffsets() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", ReaderTestSupport.sampleFolder());

		assertEquals(1.125, ReaderApplication.scale, 1e-9);
		assertEquals(0, ReaderApplication.offsetX, 1e-9);
		assertEquals(50, ReaderApplication.offsetY, 1e-9);
		// topMargin is one screen height, 640, plus the 50 px offset, so each page sits in its own
		// screen-high slot.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) page(activity, 0, 1).getLayoutParams();
		assertEquals(360, lp.width);
		assertEquals(540, lp.height);
		assertEquals(640 + 50, lp.topMargin);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void landscapeScaleAndOffsets() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", ReaderTestSupport.sampleFolder());

		// Landscape: 640 / 480 across is 1.333 and 360 / 320 down is 1.125; the smaller wins, so
		// the layout becomes 540 wide and the 100 spare pixels are split, 50 on the left.
		assertEquals(1.125, ReaderApplication.scale, 1e-9);
		assertEquals(50, ReaderApplication.offsetX, 1e-9);
		assertEquals(0, ReaderApplication.offsetY, 1e-9);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) page(activity, 0, 0).getLayoutParams();
		assertEquals(540, lp.width);
		assertEquals(50, lp.leftMargin);
	}

	/**
	 * A slow drag of two thirds of a screen, released, settles on the next page. Two of them reach
	 * page 2: the window around it (pages 1 to 3) is rendered and the other pages are dropped.
	 */
	@Test
	public void dragSettlesOnTheNextPage() throws Exception {
		StringBuilder pages = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			// Five pages, so that pages 0 and 4 fall outside the window around page 2.
			pages.append("<page number=\"" + i + "\" full=\"p" + i + ".png\" width=\"320\" height=\"480\"/>");
		}
		// scrollEnabled is set, and the article view is then used as an ArticleScrollview.
		File folder = ReaderTestSupport.writePublication("publication_480x320.xml", "<publication version=\"4.0\" scrollEnabled=\"true\">"
				+ "<article name=\"Long\"><portrait>" + pages + "</portrait></article></publication>", "p1.png 32x48", "p2.png 32x48",
				"p3.png 32x48", "p4.png 32x48", "p5.png 32x48");
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", folder);
		ArticleScrollview scrollview = (ArticleScrollview) activity.views.get(0);
		// One page is one screen height, so page n starts at scrollY n times height.
		int height = (int) ReaderApplication.height;
		// The activity's posted scroll to the remembered page runs first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		drag(scrollview, height);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		drag(scrollview, height);

		// Two drags leave page 2 exactly aligned, at twice the screen height.
		assertEquals(2 * height, scrollview.getScrollY());
		assertEquals(2, ReaderApplication.getCurrentPagePosition());
		// Page 2's neighbours 1 and 3 keep their images; pages 0 and 4 have dropped theirs.
		assertNull(page(activity, 0, 0).getDrawable());
		assertNotNull(page(activity, 0, 1).getDrawable());
		assertNotNull(page(activity, 0, 3).getDrawable());
		assertNull(page(activity, 0, 4).getDrawable());
	}

	private static void drag(ArticleScrollview scrollview, int height) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above the bottom and moves up height / 6 every 500 ms, four times, so the
		// drag covers two thirds of the screen slowly: with a 480 px screen that is 80 px a step
		// and 320 px in all.
		scrollview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, height - 10, 0));
		for (int i = 1; i <= 4; i++) {
			scrollview.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 100, height - 10 - i * height / 6, 0));
		}
		scrollview.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 100, height - 10 - 4 * height / 6, 0));
		// Three seconds of looper time let the settle animation finish, and computeScroll applies
		// its final position before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		scrollview.computeScroll();
	}
}
